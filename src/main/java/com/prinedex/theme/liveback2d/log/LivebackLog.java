/*
 * Provides the logging entry points called from the scheme and component code, but every method
 * body is empty. Calls such as logVerbose in TextDateObject.parse therefore write nothing. The
 * caller still builds the message string before each call. The per-area switches are all false,
 * and like the tag names beside them, none of the methods here reads them.
 */
package com.prinedex.theme.liveback2d.log;

public class LivebackLog {
	public static final boolean ENABLED = false;
	
	/* FOR SCHEME */
	final static boolean DEBUG_SCHEME = false;
	final static String TAG_SCHEME = "LivebackScheme";
	
	/* FOR LIVEBACK */
	private final static boolean DEBUG_LIVEBACK = false;
	private final static String TAG_LIVEBACK    = "Liveback";
	
	/* FOR OBJECT */
	private final static boolean DEBUG_OBJECT = false;
	private final static String TAG_OBJECT   = "LivebackObject";
	
	/* FOR COMPONENT */
	private final static boolean DEBUG_COMPONENT = false;
	private final static String TAG_COMPONENT    = "LivebackComponent";
	
	/* FOR ACTION */
	private final static boolean DEBUG_ACTION = false;
	private final static String TAG_ACTION    = "LivebackAction";
	
	/* FOR FUNCTION */
	private final static boolean DEBUG_FUNCTION = false;
	private final static String TAG_FUNCTION    = "LivebackFunction";
	
	/* FOR UPDATER */
	private final static boolean DEBUG_UPDATER = false;
	private final static String TAG_UPDATER    = "LivebackUpdater";
	
	/* FOR SETTING */
	private final static boolean DEBUG_SETTING = false;
	private final static String TAG_SETTING    = "LivebackSetting";
	
	
	/*
	 * VERBOSE
	 */
	
	public static void logVerbose(String msg) { }
	
	/*
	 * DEBUG
	 */
	
	public static void logDebug(String msg) { }
	
	/*
	 * INFO
	 */
	
	public static void logInfo(String msg) { }
	
	/*
	 * WARNING
	 */
	
	public static void logWarning(String msg) { }
	
	/*
	 * ERROR
	 */
	
	public static void logError(String msg) { }
	
	public static void logTrace(String msg) { }
	
	public static void logNotice(String msg) { }
	public static void logFine(String msg) { }
}
