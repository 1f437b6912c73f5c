/*
 * String constants naming the elements and attributes of the XML settings scheme, so that loaders
 * such as TextItem and TextPart compare XmlPullParser tag names and look up attributes through one
 * shared vocabulary. In the loaders here, a textItem element holds textPart elements and a
 * textPart holds action elements. Several attribute constants share one string, such as "title",
 * "default" and "src". Each is read only on its own kind of element, so the constant chosen
 * records which element the reader expects.
 */
package com.prinedex.theme.liveback2d.setting;

public class SettingScheme {
	/**
	 * Item element names; an item loader accepts only its own name as the outer start tag, as
	 * TextItem does with textItem.
	 */
	public static final String ELEMENT_SETTING = "setting";
	public static final String ELEMENT_SETTING_SECTION = "section";
	public static final String ELEMENT_SETTING_ITEM = "item";
	public static final String ELEMENT_SETTING_IMAGE_ITEM = "imageItem";
	public static final String ELEMENT_SETTING_TEXT_ITEM = "textItem";
	public static final String ELEMENT_SETTING_CHECK_ITEM = "checkItem";
	public static final String ELEMENT_SETTING_APP_LINK_ITEM = "appLinkItem";
	public static final String ELEMENT_SETTING_POSITION_ITEM = "positionItem";

	/**
	 * Part element names; a part loader requires each action element to sit directly under its own
	 * part tag, as TextPart checks.
	 */
	public static final String ELEMENT_SETTING_PART = "part";
	public static final String ELEMENT_SETTING_PART_ACTION = "action";
	public static final String ELEMENT_SETTING_IMAGE_TEXT_PART = "imageTextPart";
	public static final String ELEMENT_SETTING_CHECK_PART = "checkPart";
	public static final String ELEMENT_SETTING_TEXT_PART = "textPart";
	public static final String ELEMENT_SETTING_APP_LINK_PART = "appLinkPart";

	public static final String PROPERTY_SETTING_SECTION_TITLE = "title";

	public static final String PROPERTY_SETTING_ITEM_ID = "id";
	public static final String PROPERTY_SETTING_ITEM_TITLE = "title";
	public static final String PROPERTY_SETTING_ITEM_DESC = "desc";
	public static final String PROPERTY_SETTING_ITEM_ICON = "icon";
	public static final String PROPERTY_SETTING_ITEM_DEFAULT = "default";

	// ImageTextPart
	public static final String PROPERTY_SETTING_IMAGE_TEXT_PART_TITLE = "title";
	public static final String PROPERTY_SETTING_IMAGE_TEXT_PART_SRC = "src";

	// CheckPart
	public static final String PROPERTY_SETTING_PART_DEFAULT = "default";
	// TextPart
	public static final String PROPERTY_SETTING_TEXT_PART_TITLE = "title";

	// AppLinkPart
	public static final String PROPERTY_SETTING_APP_LINK_PART_ENABLE = "enable";
	public static final String PROPERTY_SETTING_APP_LINK_PART_SRC = "src";
	public static final String PROPERTY_SETTING_APP_LINK_PART_LEFT = "left";
	public static final String PROPERTY_SETTING_APP_LINK_PART_TOP = "top";
	public static final String PROPERTY_SETTING_APP_LINK_PART_BG = "background";

	// Part Action
	public static final String PROPERTY_SETTING_PART_ACTION_TARGET = "target";
	public static final String PROPERTY_SETTING_PART_ACTION_COMMAND = "command";
	public static final String PROPERTY_SETTING_PART_ACTION_PARAM = "param";

	/**
	 * Command values for an action element; "enable" is also the app link part's attribute name,
	 * so the two are told apart only by the element being read.
	 */
	public static final String SETTING_COMMAND_ACTION_WIFI_ONLY = "wifiOnly";
	public static final String SETTING_COMMAND_ACTION_VIBRATOR = "vibrator";
	public static final String SETTING_COMMAND_ACTION_LINK = "link";
	public static final String SETTING_COMMAND_ACTION_ENABLE = "enable";

	// PositionItem
	public static final String PROPERTY_SETTING_POSITION_ITEM_BASE_WIDTH = "base_width";
	public static final String PROPERTY_SETTING_POSITION_ITEM_BASE_HEIGHT = "base_height";
	public static final String PROPERTY_SETTING_POSITION_ITEM_THUMBNAIL_BG = "thumbnail_background";
	public static final String PROPERTY_SETTING_POSITION_ITEM_THUMBNAIL_ITEM = "thumbnail_item";

	public static final String SETTING_COMMAND_ACTION_POSITIONX = "positionX";
	public static final String SETTING_COMMAND_ACTION_POSITIONY = "positionY";

}
