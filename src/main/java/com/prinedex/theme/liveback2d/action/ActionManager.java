/*
 * Keeps named action schemes, each a list of ActionSequence objects read from a theme's XML, and
 * runs sequences from a posted Handler task. loadScheme reads one <action> element into a name and
 * its sequences and stores them. getScheme, putScheme and removeScheme give direct access to the
 * same concurrent map. post wraps a sequence's actions in a DispatchTask and queues it; the task
 * later asks the given node to run the chain. Cancelling an action is handed to the host Actioner.
 */
package com.prinedex.theme.liveback2d.action;

import android.os.Handler;

import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ActionManager {
	
	/**
	 * Maps a scheme name to an ArrayList of ActionSequence; as a ConcurrentHashMap it cannot hold
	 * null keys or values.
	 */
	private Map schemes;
	
	/**
	 * Created lazily by post, so it is tied to the Looper of the thread that posts first.
	 */
	private Handler handler;
	
	private Actioner host;

	public ActionManager(Actioner host){
		this.host = host;
		schemes = new ConcurrentHashMap();
		handler = null;
	}
	
	public void init(){
		
	}
	
	public void clearSchemes(){
	    // Copies the values before walking them, so each sequence is cleared before the map is
	    // emptied.
	    Object[] scs = schemes.values().toArray();
	    ArrayList scheme;
	    for( Object s: scs ){
	        scheme = ( ArrayList )s;
	        if( scheme != null ){
	            for( Object o: scheme ){
	                ( ( ActionSequence )o ).clear();
	            }
	        }
	    }
	    schemes.clear();
	}
	
	public ArrayList getScheme(String key){
		return (ArrayList)schemes.get(key);
	}
	
	public void putScheme(String key, ArrayList actions){
		// First definition wins: a second put with the same key is ignored without error, while
		// loadScheme reports a duplicate name.
		if( !schemes.containsKey(key) ){
			schemes.put(key, actions);
		}
	}

	public void removeScheme(String key){
		if( schemes.containsKey(key) ){
			schemes.remove(key);
		}
	}

	public boolean cancelAction( Action action ){
		return host.cancelAction(action);
	}
	
	public boolean loadScheme( XmlPullParser parser ){
		// Needs the host item's theme package; without it nothing is read and false is returned.
		if( host.getItem().getThemePackage() == null ) return false;
		String name = null;
		ArrayList seqs = null;
		// Tags are pushed on open and popped on the matching close; the parser must start on the
		// <action> start tag, because the stack top is read at the first actionSequence or end
		// tag.
		ArrayList tagStack = new ArrayList();
		try{
			while(true){
				int evType = parser.getEventType();
				String tagName = parser.getName();
				if( evType == XmlPullParser.START_TAG ){
					if( tagName.equals("action") ){
						int len = parser.getAttributeCount();
						for( int i = 0; i < len; ++i ){
							String aName = parser.getAttributeName(i);
							String aVal = parser.getAttributeValue(i);
							if( aName.equals("name") ){
								name = aVal;
							} else
								return LivebackConstants.reportErrorAtLine("unknown attribute " + aName, parser.getLineNumber());
						}						
						LivebackLog.logVerbose("[ActionManager.loadScheme]<" + tagName + ">");
						tagStack.add(tagName);
					} else if( tagName.equals("actionSequence") ){
						// An actionSequence is accepted only directly inside action, and
						// ActionSequence.loadFromXml reads its content.
						String s = (String)tagStack.get(tagStack.size()-1);
						if( s.equals("action") ){
							ActionSequence seq = new ActionSequence(host);
							if( !seq.loadFromXml(parser) ) return false;
							if( seqs == null ) seqs = new ArrayList();
							seqs.add(seq);											
						} else return LivebackConstants.reportErrorAtLine("invalid scheme", 
								parser.getLineNumber());
					}
				} else if( evType == XmlPullParser.END_TAG ){
					String s = (String)tagStack.get(tagStack.size()-1);
					LivebackLog.logVerbose("[ActionManager.loadScheme]" + "</" + parser.getName() + ">");
					if( !s.equals(parser.getName()) ){
					    LivebackLog.logVerbose("[ActionManager.loadScheme]loadScheme : not match tag!");
						return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
					}
					tagStack.remove(tagStack.size()-1);
					// Stops once </action> is popped, leaving the parser on that end tag without
					// calling next.
					if( s.equals("action") ) break;
				}
				parser.next();
			}
		} catch( XmlPullParserException ex ){
			ex.printStackTrace();
			return LivebackConstants.reportError("unknown error");
		} catch( IOException ex ){
			ex.printStackTrace();
			return LivebackConstants.reportError("unknown error");
		}
		// An action with no name or no sequences is accepted but not stored.
		if( name == null || seqs == null ) return true;
		if( schemes.containsKey(name) )
			return LivebackConstants.reportError("action " + name + " already defined");
		schemes.put(name, seqs);
		return true;
	}
	
	public void post( Actioner node, ActionSequence sequence, DoItem callback, Object... values ) {
        DispatchTask task = new DispatchTask(node, sequence.actions, callback, values);
        if( handler == null ) handler = new Handler();
        handler.post(task);		
	}
	
	private void dispatch( Actioner node, List actions, DoItem callback, long value ){
		if( node != null ) node.runActionChain(actions, callback, value);
	}

	private class DispatchTask implements Runnable {		
        Actioner host;
        List actions;
        DoItem callback;
        long time;
        
        public DispatchTask( Actioner host, List actions, DoItem callback, Object... params ){
            this.host = host;
            this.actions = actions;
        	this.callback = callback;
            // Only the first extra value is used and it must be a Long, as the cast shows; with no
            // extras, time stays 0.
            if( params != null && params.length > 0 )
                time = (Long)params[0];
        }
        
        public void run(){
        	dispatch(host, actions, callback, time);
        }
	}

}
