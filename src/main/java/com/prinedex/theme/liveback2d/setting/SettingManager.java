/*
 * Builds and owns the tree of sections, items and parts parsed from a setting XML document, and
 * maps positions in that tree to keys for saving and restoring user choices. A document comes
 * either from a theme asset, read whole into a string and parsed with a pull parser, or from a
 * compiled XML resource. Both paths go through loadScheme, which expects a setting root holding
 * section elements and hands each section its own parse. save and restore build keys from section,
 * item and part indexes and pass them, with the package name, to the SettingAccessor.
 */
package com.prinedex.theme.liveback2d.setting;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SettingManager {

	private static final String ASSET_THEME_PATH = "themes";
	/**
	 * Filled with section and item indexes: section 1, item 2 gives item_1_2.
	 */
	private static final String PREF_SETTING_ITEM = "item_%d_%d"; // section index, item index
	/**
	 * Adds the part index: section 1, item 2, part 0 gives item_1_2_0.
	 */
	private static final String PREF_SETTING_PART = "item_%d_%d_%d"; // section index, item index, part index
	
	public interface SettingListener {
		public void onChanged(Item item);

		public void onExecute(Item item);
	}
	
	public interface SettingAccessor {
		public void saveInt(String packageName, String key, int value);
		public void saveString(String packageName, String key, String value);
		public int restoreInt(String packageName, String key);
		public String restoreString(String packageName, String key);
	}
	
    private ArrayList<Section> mSections = new ArrayList<Section>();
    private Context	mContext;
    private SettingListener mSettingListener = null;
    /**
     * May be null; every save then does nothing and every restore returns its default.
     */
    private SettingAccessor mSettingAccessor;
    /**
     * Passed with each key so stored values are grouped per package.
     */
    private final String mPkgName;

    public SettingManager(Context context, String pkgName, SettingAccessor accessor) {
        mContext = context;
        mPkgName = pkgName;
        mSettingAccessor = accessor;
    }
    
    public Context getContext() {
        return mContext;
    }

    /**
     * Drops the context as well as the tree, so getContext returns null afterwards.
     */
    public void clear() {
    	mContext = null;
        for (Section section : mSections)
            section.clear();
        mSections.clear();
    }

    public int getSectionCount() {
        return mSections.size();
    }

    public Section getSection(int index) {
        return mSections.get(index);
    }

    public int getSectionIndex(Section sec) {
        return mSections.indexOf(sec);
    }
    
    public void setChangeListener(SettingListener callback) {
    	mSettingListener = callback;
    }
    
    /**
     * Forwards to onExecute only when a listener is set; with no listener this does nothing.
     */
    public void execute(Item item) {
    	if (mSettingListener != null)
    		mSettingListener.onExecute(item);
    }

    /**
     * path names a folder under the themes asset directory, and the setting.xml inside it is
     * loaded. A null or empty path, a read failure or any parser exception returns false.
     */
    public boolean loadSetting(String path) {
    	
		if (path != null && path.length() > 0) {
			String settingString = getSettingString(path);
			
			if (settingString != null) {
				try {
            		// The text is re-encoded as UTF-8 bytes, and a null input encoding leaves the
            		// parser to determine the encoding from the bytes or the XML declaration.
            		InputStream inputStream = new ByteArrayInputStream(settingString.getBytes("UTF-8"));
            		
            		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            		XmlPullParser parser = factory.newPullParser();
            		parser.setInput(inputStream, null);
            		
            		// Sections loaded before a later failure stay in mSections.
            		return loadScheme(parser);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

        return false;
    }
    
    /**
     * The resource parser is closed in finally whether loading succeeds, fails or throws.
     */
    public boolean loadSetting(int xmlResourceId) {
    	XmlResourceParser parser = mContext.getResources().getXml(xmlResourceId);
    	try {
    		return loadScheme(parser);
    	} finally {
    		parser.close();
    	}
    }
    
    /**
     * Saves an int choice under the item key. An item not found in this manager's sections is
     * skipped without notice.
     */
    public void save(Item item, int selected) {    	
    	if (mSettingAccessor != null) {
	    	Section section = item.getSection();
	    	int sectionIndex = getSectionIndex(section);
	    	int itemIndex = section.getItemIndex(item);
	    	// indexOf gives -1 for a section or item that is not in the lists, and then no key is
	    	// written.
	    	if (sectionIndex >= 0 && itemIndex >= 0) {
	    		String key = String.format(PREF_SETTING_ITEM, sectionIndex, itemIndex);
	    		mSettingAccessor.saveInt(mPkgName, key, selected);
	    	}
    	}
    }
    
    /**
     * Saves a string for one part of an item under the three-index key.
     */
    public void save(Item item, Part part, String selected) {
    	if (mSettingAccessor != null) {
	    	Section section = item.getSection();
	    	int sectionIndex = getSectionIndex(section);
	    	int itemIndex = section.getItemIndex(item);
	    	int partIndex = item.getPartIndex(part);
	    	if (sectionIndex >= 0 && itemIndex >= 0 && partIndex >= 0) {
	    		String key = String.format(PREF_SETTING_PART, sectionIndex, itemIndex, partIndex);
	    		mSettingAccessor.saveString(mPkgName, key, selected);
	    	}
    	}
    }
    
    /**
     * Returns -1 when there is no accessor or the item cannot be located; otherwise it returns
     * whatever the accessor gives for the key.
     */
    public int restore(Item item) {
    	int ret = -1;
    	
    	if (mSettingAccessor != null) {
	    	Section section = item.getSection();
	    	int sectionIndex = getSectionIndex(section);
	    	int itemIndex = section.getItemIndex(item);
	    	if (sectionIndex >= 0 && itemIndex >= 0) {
	    		String key = String.format(PREF_SETTING_ITEM, sectionIndex, itemIndex);
	    		ret = mSettingAccessor.restoreInt(mPkgName, key);
	    	}
    	}
    	
    	return ret;
    }
    
    /**
     * Returns null when there is no accessor or any of the three indexes is missing.
     */
    public String restore(Item item, Part part) {
    	String ret = null;
    	
    	if (mSettingAccessor != null) {
	    	Section section = item.getSection();
	    	int sectionIndex = getSectionIndex(section);
	    	int itemIndex = section.getItemIndex(item);
	    	int partIndex = item.getPartIndex(part);
	    	if (sectionIndex >= 0 && itemIndex >= 0 && partIndex >= 0) {
	    		String key = String.format(PREF_SETTING_PART, sectionIndex, itemIndex, partIndex);
	    		ret = mSettingAccessor.restoreString(mPkgName, key);
	    	}
    	}
    	
    	return ret;
    }
    
    /**
     * Reads themes/<path>/setting.xml from assets; for example, path "ocean" opens
     * themes/ocean/setting.xml using the platform separator. Returns null on an IOException, such
     * as a missing asset.
     */
    private String getSettingString(String path) {
    	String settingString = null;
    	InputStream inputStream = null;
    	
    	try {
	        String filePath = ASSET_THEME_PATH + File.separator + path + File.separator + "setting.xml";
	        
            inputStream = mContext.getAssets().open(filePath);

	        if (inputStream != null) {
	            Writer writer = new StringWriter();

                // Text is read in 1024-char chunks into a StringWriter until read returns -1.
                char[] buffer = new char[1024];

                Reader reader = new BufferedReader(
                new InputStreamReader(inputStream, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
                
                settingString = writer.toString();
	        }
    	} catch (IOException e) {
    		e.printStackTrace();
    	} finally {
    		// Closing the raw stream in finally also covers an exception thrown mid-read.
    		closeSafely(inputStream);
    	}
    	
    	return settingString;
    }
    
    /**
     * Close failures are ignored, so they cannot replace the result or an earlier exception.
     */
    private static void closeSafely(final Closeable target) {
        if (null != target) {
            try {
                target.close();
            } catch (final IOException e) {
            }
        }
    }

    private boolean loadScheme(XmlPullParser parser) {
    	
        try {
        	int type;
            // Skips the prolog, whitespace and comments up to the first start tag or the end of
            // the document.
            do {
            	type = parser.next();
           	} while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT);
            
            // no start tag found
            type = parser.getEventType();
            // An empty document, or one with no elements, fails without reporting an error.
            if(type != XmlPullParser.START_TAG){
            	return false;
            }

            ArrayList<String> tagStack = new ArrayList<String>();

            while (true) {
                type = parser.getEventType();
                String name = parser.getName();

                switch (type) {
                    case XmlPullParser.START_TAG: {
                        // Only setting is ever pushed, and only while the stack is empty.
                        if (name.equals("setting")) {
                            if (tagStack.size() != 0)
                                return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());

                            // attributes
                            LivebackLog.logFine("[LivebackSettingManager.loadScheme]<" + name + ">");

                            tagStack.add(name); // for matching tag
                        } else if (name.equals("section")) {
                            // Each section must be directly under setting.
                            if (!(tagStack.get(tagStack.size() - 1)).equals("setting")) {
                                return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
                            }

                            // create setting section and load scheme
                            Section section = new Section(this);
                            // The section parses through its own end tag, so this loop resumes
                            // after it when next is called.
                            if (!section.loadScheme(parser))
                                return false;

                            mSections.add(section);
                        } else {
                        	// Unlike the nested loaders, an unknown element here returns false
                        	// without reporting an error.
                        	return false;
                        }
                        break;
                    }

                    case XmlPullParser.END_TAG: {
                        String startTagName = tagStack.get(tagStack.size() - 1);

                        LivebackLog.logFine("[LivebackSettingManager.loadScheme]</" + parser.getName() + ">");

                        if (!startTagName.equals(parser.getName())) {
                            LivebackLog.logFine("[LivebackSettingManager.loadScheme]" + "loadScheme : not match tag!");
                            return LivebackConstants.reportErrorAtLine("invalid scheme", parser.getLineNumber());
                        }

                        tagStack.remove(tagStack.size() - 1);

                        // Returning on the root end tag means nothing after it is read.
                        if (startTagName.equals("setting")) {
                            return true;
                        }
                        break;
                    }
                }
                parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return LivebackConstants.reportError("unknown error");
        }
    }

}
