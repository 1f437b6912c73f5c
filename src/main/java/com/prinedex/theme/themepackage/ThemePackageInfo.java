/*
 * Holds the descriptive fields of one theme package and builds them from the text of its info XML.
 * parse scans that text with regular expressions instead of an XML parser, preferring tags
 * suffixed with the current locale's two-letter prefix. It returns null when no theme name is
 * found, which theme loading takes to mean the directory is not a theme. The object is Parcelable,
 * with writeToParcel and the Parcel constructor handling the same fields in the same order.
 */
package com.prinedex.theme.themepackage;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThemePackageInfo implements android.os.Parcelable {
	private static final String TAG = "ThemePackageInfo";
	
	public String packageName;
	public String label;
	public int versionCode;
	public String versionName;
	public String description;
	public String marketType;
	public String parentPkgName;
	public String packageType;
	
    /**
     * Defaults stand for any tag absent from the info text: empty strings, versionName "1.0", and
     * versionCode 0 from the int default.
     */
    public ThemePackageInfo() {
        packageName = "";
        label = "";
        versionName = "1.0";
        description = "";
        marketType = "";
        parentPkgName = "";
        packageType = "";
    }

    public void dump(){
    	Log.d(TAG, "--ThemePackageInfo dump BEGIN--");
    	Log.d(TAG, "packageName : " + packageName);
    	Log.d(TAG, "label : " + label);
    	Log.d(TAG, "versionCode : " + versionCode);
    	Log.d(TAG, "versionName : " + versionName);
    	Log.d(TAG, "description : " + description);
    	Log.d(TAG, "marketType : " + marketType);
    	Log.d(TAG, "parentPkgName : " + parentPkgName);
    	Log.d(TAG, "packageType : " + packageType);
    	Log.d(TAG, "--ThemePackageInfo dump END--");
    }
    
	@Override
    public int describeContents() {
        return 0;
    }
	
	@Override
    public void writeToParcel(Parcel dest, int parcelableFlags) {
        // The Parcel constructor must read fields in exactly this order; packageType is not
        // written.
        dest.writeString(packageName);
        dest.writeString(label);
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        dest.writeString(description);
        dest.writeString(marketType);
        dest.writeString(parentPkgName);        
    }
	
	ThemePackageInfo(Parcel source) {
        packageName = source.readString();
        label = source.readString();
        versionCode = source.readInt();
        versionName = source.readString();
        description = source.readString();
        marketType = source.readString();
        parentPkgName = source.readString();        
        // packageType is not in the parcel, so an unparcelled copy always has it empty.
        packageType = "";
    }
	
    public static final Parcelable.Creator CREATOR = new ThemePackageInfoCreator();
    	
	/**
	 * Extracts theme package information from the text of a theme info xml.
	 * Returns null if no theme name could be found.
	 */
	public static ThemePackageInfo parse(String pkgName, String xmlData) {
		ThemePackageInfo result = new ThemePackageInfo();		
		result.packageName = pkgName;
	
		Locale locale = Locale.getDefault(); 
		String strCurrentlocale = locale.toString();
		// Example: a default locale of ko_KR gives "ko", so the localized tags sought are
		// theme-name_ko and theme-description_ko.
		String localValue = strCurrentlocale.substring(0, 2);
		
		// Each pattern captures the shortest non-empty text between its tags; without DOTALL a
		// value cannot span a line break, and only the first occurrence counts.
		Pattern patternVerName = Pattern.compile("<versionName>(.+?)</versionName>");		
		Pattern patternVerCode = Pattern.compile("<versionCode>(.+?)</versionCode>");
		
		Pattern patternLocaleName = Pattern.compile("<theme-name_" + localValue + ">(.+?)</theme-name_" + localValue + ">");		
		Pattern patternName = Pattern.compile("<theme-name>(.+?)</theme-name>");
		
		Pattern patternLocaleDesc = Pattern.compile("<theme-description_" + localValue + ">(.+?)</theme-description_" + localValue + ">");
		Pattern patternDesc = Pattern.compile("<theme-description>(.+?)</theme-description>");
		Pattern patternEnDesc = Pattern.compile("<theme-description_en>(.+?)</theme-description_en>");
		
		Pattern patternMarketType = Pattern.compile("<marketType>(.+?)</marketType>");
		Pattern patternParentPkgName = Pattern.compile("<parentPkgName>(.+?)</parentPkgName>");
		Pattern patternPkgType = Pattern.compile("<packageType>(.+?)</packageType>");
		
		Matcher matchVerName = patternVerName.matcher(xmlData);
		if (matchVerName.find()) {
			result.versionName = matchVerName.group(1);
		}
		
		Matcher matchVerCode = patternVerCode.matcher(xmlData);
		if (matchVerCode.find()) {
			try {
				// A non-numeric or out-of-range versionCode leaves the default 0.
				result.versionCode = Integer.parseInt(matchVerCode.group(1));
			} catch(NumberFormatException nfe) {
				// ignore
			}			
		}
		
		// Label prefers the localized name and falls back to the plain theme-name tag.
		Matcher matchLocaleName = patternLocaleName.matcher(xmlData);
		if (matchLocaleName.find()) {
			result.label = matchLocaleName.group(1);
		}else{
			Matcher matchName = patternName.matcher(xmlData);			
			if (matchName.find()) {
				result.label = matchName.group(1);
			}
		}
		
		// Description falls back from the localized tag to the plain tag, then to the English one;
		// with locale fr and only theme-description_en present, the English text is used.
		Matcher matchLocaleDesc = patternLocaleDesc.matcher(xmlData);
		if (matchLocaleDesc.find()) {
			result.description = matchLocaleDesc.group(1);
		}else{
			Matcher matchDesc= patternDesc.matcher(xmlData);
			if(matchDesc.find()){
				result.description = matchDesc.group(1);
			}else{
				Matcher matchEnDesc = patternEnDesc.matcher(xmlData);
				if(matchEnDesc.find()){
					result.description = matchEnDesc.group(1);
				}
			}
		}
		
		Matcher matchMarketType = patternMarketType.matcher(xmlData);
		if (matchMarketType.find()) {
			result.marketType = matchMarketType.group(1);
		}
		
		Matcher matchParentPkgName = patternParentPkgName.matcher(xmlData);
		if (matchParentPkgName.find()) {
			result.parentPkgName = matchParentPkgName.group(1);
		}
		
		Matcher matchPkgType = patternPkgType.matcher(xmlData);
		if(matchPkgType.find()){
			result.packageType = matchPkgType.group(1);
		}
		
		// Matched groups are never empty, so an empty label means neither name tag matched and the
		// whole result is discarded.
		if (result.label == null || result.label.length() <= 0) {
			Log.w(TAG, "xml data extraction failed.");
			result = null;
		}
		
		return result;
	}
	
}
