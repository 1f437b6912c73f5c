package com.prinedex.theme.liveback2d.setting;

import org.xmlpull.v1.XmlPullParser;

/**
 * Item that keeps a selected index read from the default attribute.
 */
public abstract class SelectableItem extends Item {
	
	public int mSelected = 0;

	public SelectableItem(Section parent) {
		super(parent);
	}
	
	@Override
	protected boolean loadProperties(XmlPullParser parser) {
		if (!super.loadProperties(parser))
			return false;
		
		// default selection
        String temp = parser.getAttributeValue(null, "default");
        // A missing or non-numeric default makes parseInt throw. The item loaders catch that and
        // report it as an unknown error.
        mSelected = Integer.parseInt(temp);
		
		return true;
	}
	
	public int getSelected() {
		return mSelected;
	}

}
