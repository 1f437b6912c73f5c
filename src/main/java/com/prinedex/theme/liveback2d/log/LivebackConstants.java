/*
 * Gathers, as public static fields, the element, attribute and value names that scheme parsers
 * compare against, the single-bit flag bytes, and the error messages. Three helpers log those
 * messages and always return false, so a parser can log and fail in one return statement, as
 * TextDateObject.parse does. Many spellings repeat under separate names per element group, such as
 * the several constants equal to "src", "left" or "name". Changing one of them therefore leaves
 * its same-valued twins as they were.
 */
package com.prinedex.theme.liveback2d.log;

import android.util.Log;

public class LivebackConstants {

	/* GENERAL */
	public static final byte FLAG_1 = 0x01;
	public static final byte FLAG_2 = 0x02;
	public static final byte FLAG_4 = 0x04;
	public static final byte FLAG_16 = 0x10;
	public static final byte FLAG_32 = 0x20;
	public static final byte FLAG_64 = 0x40;
	
	/**
	 * Lists the flag bytes in rising order. Each has exactly one bit set, so they combine with OR
	 * and test with AND; for example, FLAG_2 | FLAG_16 is 0x12, and (0x12 & FLAG_16) is nonzero.
	 */
	public static final byte[] FLAG_VALUES = new byte[] {
		FLAG_1, FLAG_2, FLAG_4, FLAG_16, FLAG_32, FLAG_64
	};
	
	public static final String LIVEBACK_PREFIX = "liveback";
	
	/*
	 * package
	 */
	
	
	public static final int DEFAULT_ONE = 1;
	public static final String ATTR_TYPE = "type";
	
	public static final String TYPE_PAGE = "page";
	public static final String TYPE_COMPLEX = "complex";
	public static final String TYPE_OBJECT = "object";
	public static final String TYPE_VIDEO = "video";
	
	/**
	 * Holds exactly the four values page, complex, object and video; TYPE_WALLPAPER is declared
	 * separately and is not among them.
	 */
	public static final String[] TYPE_NAMES = new String[] {
		TYPE_PAGE, TYPE_COMPLEX, TYPE_OBJECT, TYPE_VIDEO
	};
	
	public static final String TYPE_WALLPAPER = "wallpaper";
	
	/*
	 * image
	 */
	
	public static final int DEFAULT_ONE_ALT = 1;
	public static final String ATTR_SRC = "src";
	public static final String TYPE_SIMPLE_OBJECT = "simpleObject";
	public static final String ATTR_NAME = "name";
	/**
	 * Same value as ATTR_SRC, so a comparison against either matches the same attribute.
	 */
	public static final String ATTR_SOURCE = "src";
	public static final String TRIGGER_ON_CREATION = "onCreation";
	public static final String ATTR_LEFT = "left";
	public static final String ATTR_TOP = "top";
	public static final String ATTR_STATE = "state";
	public static final String ATTR_ALPHA = "alpha";
	public static final String EMPTY = "";
	
	/*
	 * simpleObject
	 */
	
	public static final String ATTR_SRC_SIMPLE = "src";
	public static final String ATTR_LEFT_SIMPLE = "left";
	public static final String ATTR_TOP_SIMPLE = "top";
	public static final String ATTR_WIDTH_SIMPLE = "width";
	public static final String ATTR_HEIGHT_SIMPLE = "height";
	public static final String ATTR_NAME_SIMPLE = "name";
	public static final String ATTR_STATE_SIMPLE = "state";
	public static final String ATTR_ALPHA_SIMPLE = "alpha";
	public static final String ATTR_ANGLE_SIMPLE = "angle";
	public static final String ATTR_SCALE_SIMPLE = "scale";
	public static final String ATTR_TEXT_FONT_SIMPLE = "textFont";
	public static final String ATTR_TEXT_SIZE_SIMPLE = "textSize";
	public static final String ATTR_TEXT_STYLE_SIMPLE = "textStyle";
	public static final String ATTR_TEXT_COLOR_SIMPLE = "textColor";
	public static final String ATTR_TEXT_ALIGN_SIMPLE = "textAlign";
	
	// TextStyle textStyle
	public static final String STYLE_ITALIC = "italic";
	public static final String STYLE_BOLD   = "bold";
	
	/**
	 * Bold comes first here, although italic is declared first above, so an index into this array
	 * follows this order.
	 */
	public static final String[] STYLE_NAMES = new String[] {
		STYLE_BOLD, STYLE_ITALIC
	};
	
	// TextStyle textAlignment
	public static final String ALIGN_TOP = "top";
	public static final String ALIGN_BOTTOM = "bottom";
	public static final String ALIGN_VCENTER = "vcenter";
	public static final String ALIGN_LEFT = "left";
	public static final String ALIGN_RIGHT = "right";
	public static final String ALIGN_HCENTER = "hcenter";
	
	/**
	 * Horizontal values sit at indexes 0 to 2 and vertical values at 3 to 5. "left" and "top" have
	 * the same text as the ATTR_LEFT and ATTR_TOP attribute names.
	 */
	public static final String[] ALIGN_NAMES = new String[] {
		ALIGN_LEFT, ALIGN_RIGHT, ALIGN_HCENTER,
		ALIGN_TOP, ALIGN_BOTTOM, ALIGN_VCENTER
	};
	
	
	/*
	 * complex
	 */
	
	public static final String ATTR_ANGLE = "angle";
	public static final String ATTR_SCALE = "scale";
	public static final String ATTR_INSTANCE = "instance";
	public static final String ATTR_NAME_INSTANCE = "name";
	
	public static final String ATTR_LEFT_POS = "left";
	public static final String ATTR_TOP_POS = "top";
	public static final String ATTR_STATE_ITEM = "state";
	public static final String ATTR_ALPHA_ITEM = "alpha";
	public static final String ATTR_ANGLE_ITEM = "angle";
	public static final String ATTR_SCALE_ITEM = "scale";
	public static final String TYPE_OBJECT_ITEM = "object";
	
	public static final int INT_TWELVE = 12;
	public static final String ATTR_NAME_ITEM = "name";
	public static final String ATTR_SRC_ITEM = "src";
	public static final String ATTR_TYPE_ITEM = "type";
	/* complex/particle */
	public static final String ATTR_CREATION_INTERVAL = "creationInterval";
	public static final String ATTR_DIRECTION = "direction";
	public static final String ATTR_MIN_ANGLE = "minAngle";
	public static final String ATTR_MAX_ANGLE = "maxAngle";
	public static final String ATTR_START_MIN_X = "startMinX";
	public static final String ATTR_START_MAX_X = "startMaxX";
	public static final String ATTR_START_MIN_Y = "startMinY";
	public static final String ATTR_START_MAX_Y = "startMaxY";
	public static final String ATTR_END_MIN_X = "endMinX";
	public static final String ATTR_END_MAX_X = "endMaxX";
	public static final String ATTR_END_MIN_Y = "endMinY";
	public static final String ATTR_END_MAX_Y = "endMaxY";
	public static final String ATTR_MIN_SPEED = "minSpeed";
	public static final String ATTR_MAX_SPEED = "maxSpeed";
	public static final String TRIGGER_TOUCH_TRACKING = "touchTracking";
	public static final String INTERP_LINEAR = "linear";
	
	public static final String DIRECTION_UP = "up";
	public static final String DIRECTION_DOWN = "down";
	public static final String DIRECTION_LEFT = "left";
	public static final String DIRECTION_RIGHT = "right";
	
	/**
	 * Holds only linear, which is kept apart from the five interpolators in INTERP_NAMES.
	 */
	public static final String[] INTERP_LINEAR_NAMES = new String[] {
		INTERP_LINEAR
	};
	
	/**
	 * All four directions, whereas DIRECTION_NAMES further down holds only left and right.
	 */
	public static final String[] DIRECTION_NAMES_ALL = new String[] {
		DIRECTION_UP, DIRECTION_DOWN, DIRECTION_LEFT, DIRECTION_RIGHT
	};
	
	/*
	 * trigger
	 */
	
	public static final String TRIGGER_TAG = "trigger";
	public static final String ATTR_TYPE_TRIGGER = "type";
	public static final String ATTR_INTERVAL = "interval";
	public static final String ATTR_TIME = "time";
	public static final String TYPE_FLICK = "flick";
	/**
	 * Pairs the attribute name "time" with the type value "flick" in one array.
	 */
	public static String[] TIME_FLICK_NAMES = new String[] { ATTR_TIME, TYPE_FLICK };
	
	/*
	 * transition
	 */
	
	public static final String TRANSITION_TAG = "transition";
	public static final int INT_TWO = 2;
	public static final String ATTR_TYPE_TRANSITION = "type";
	public static final String TRANSITION_SLIDE = "slide";
	public static final String TRANSITION_DISSOLVE = "dissolve";
	public static final String TRANSITION_WIPE = "wipe";
	public static final String TRANSITION_ZOOM = "zoom";
	public static final String TRANSITION_NONE = "none";
	
	/**
	 * Five transition values, including none.
	 */
	public static final String[] TRANSITION_NAMES = new String[] {
		TRANSITION_SLIDE, TRANSITION_DISSOLVE, TRANSITION_WIPE, TRANSITION_ZOOM, TRANSITION_NONE
	};
	
	/*
	 * background
	 */
	
	public static final String BACKGROUND_TAG = "background";
	public static final String ATTR_SRC_BACKGROUND = "src";
	public static final String TYPE_PAGE_BG = "page";
	
	/*
	 * page
	 */
	
	public static final String PAGE_TAG = "page";
	public static final String ATTR_NAME_PAGE = "name";
	public static final String ATTR_SRC_PAGE = "src";
	public static final String ATTR_STATE_PAGE = "state";
	public static final String ATTR_TYPE_PAGE = "type";
	public static final String VALUE_FIT_XY = "fitXY";
	public static final String VALUE_CROP = "crop";
	public static final String TYPE_VIDEO_BG = "video";
	
	public static final String ATTR_SRC_VIDEO = "src";
	
	/*
	 * COMMON XML ATTR
	 */
	public static final String ATTR_X = "x";
	public static final String ATTR_Y = "y";
	public static final String ATTR_WIDTH = "width";
	public static final String ATTR_HEIGHT = "height";
	
	/*
	 * layer
	 */
	public static final String ATTR_SRC_LAYER = "src";
	public static final String ATTR_LEFT_LAYER = "left";
	public static final String ATTR_TOP_LAYER = "top";
	public static final String ATTR_WIDTH_LAYER = "width";
	public static final String ATTR_HEIGHT_LAYER = "height";
	public static final String ATTR_ALPHA_LAYER = "alpha";
	public static final String ATTR_ANGLE_LAYER = "angle";
	public static final String ATTR_SCALE_LAYER = "scale";
	public static final String ATTR_STATE_LAYER = "state";
	public static final String ATTR_NAME_LAYER  = "name";
	
	/*
	 * TIME WIDGET.
	 */
	public static final String ATTR_DEBUG = "debug";
	public static final String ATTR_BORDER_COLOR = "borderColor";
	
	public static final String TAG_ANALOG_CLOCK = "analogClock";
	public static final String TAG_HOUR_ARROW = "hourArrow";
	public static final String ATTR_SRC_HOUR = "src";
	public static final String TAG_MIN_ARROW = "minArrow";
	public static final String ATTR_SRC_MIN = "src";
	
	public static final String TAG_DIGITAL_CLOCK = "digitalClock";
	public static final String TAG_AM_PM = "amPm";
	public static final String TAG_HOUR = "hour";
	public static final String ATTR_SRC_DIGITAL = "src";
	
	public static final String TAG_SEPARATOR = "separator";
	
	public static final String TAG_MINUTE = "minute";
	
	public static final String TAG_TEXT_CLOCK   = "textClock";
	public static final String ATTR_USE_24_HOUR = "use24hourFormat";
	public static final String TAG_HOUR_TEXT    = "hourText";
	public static final String TAG_MINUTE_TEXT  = "minuteText";
	public static final String TAG_AM_PM_TEXT   = "amPmText";
	
	public static final String TAG_DATE   = "date";
	
	public static final String TAG_MONTH  = "month";
	public static final String TAG_DAY    = "day";
	public static final String TAG_YEAR   = "year";
	public static final String TAG_WEEK   = "week";
	public static final String ATTR_SEPARATOR = "separator";
	public static final String ATTR_NUM       = "num";
	
	public static final String TAG_TEXT_DATE  = "textDate";
	public static final String TAG_DATE_TEXT  = "dateText";
	public static final String TAG_WEEK_TEXT  = "weekText";
	
	public static final String TAG_TEXT_BATTERY = "textBattery";
	public static final String TAG_BATTERY_TEXT = "batteryText";
	public static final String TAG_BATTERY      = "battery";
	public static final String TAG_IMAGE        = "image";
	public static final String ATTR_NAME_IMAGE  = "name";
	public static final String ATTR_SRC_IMAGE   = "src";
	public static final String ATTR_STATE_IMAGE = "state";
	public static final String ATTR_ALPHA_IMAGE = "alpha";
	public static final String ATTR_ANGLE_IMAGE = "angle";
	public static final String ATTR_SCALE_IMAGE = "scale";
	
	public static final String ATTR_TEXT       = "text";
	public static final String ATTR_TEXT_VALUE = "text";
	public static final String ATTR_TEXT_FONT  = "textFont";
	public static final String ATTR_TEXT_SIZE  = "textSize";
	public static final String ATTR_TEXT_STYLE = "textStyle";
	public static final String ATTR_TEXT_COLOR = "textColor";
	public static final String ATTR_TEXT_ALIGN = "textAlign";
	
	public static final String TAG_SHADOW = "shadow";
	public static final String ATTR_RADIUS = "radius";
	public static final String ATTR_DX     = "dx";
	public static final String ATTR_DY     = "dy";
	public static final String ATTR_COLOR  = "color";
	public static final String ATTR_NAME_SHADOW = "name";
	public static final String ATTR_ENABLE = "enable";
	
	/*
	 * TRIGGER
	 */
	public static final String TRIGGER_TOUCH         = "touchTrigger";
	public static final String ATTR_LEFT_TOUCH       = "left";
	public static final String ATTR_TOP_TOUCH        = "top";
	public static final String ATTR_WIDTH_TOUCH      = "width";
	public static final String ATTR_HEIGHT_TOUCH     = "height";
	public static final String TRIGGER_TOUCH_DOWN    = "touchDownTrigger";
	public static final String TRIGGER_TOUCH_UP      = "touchUpTrigger";
	public static final String TRIGGER_TOUCH_MOVE    = "touchMoveTrigger";
	public static final String TRIGGER_STATE         = "stateTrigger";
	public static final String ATTR_STATE_TRIGGER    = "state";
	public static final String TRIGGER_TIME          = "timeTrigger";
	public static final String ATTR_FROM             = "from";
	public static final String ATTR_TO               = "to";
	
	public static final String TRIGGER_FOCUS         = "focusTrigger";
	public static final String VALUE_FOCUS           = "focus";
	public static final String VALUE_SET             = "set";
	public static final String VALUE_UNSET           = "unset";
	/**
	 * Holds the two values set and unset, in that order.
	 */
	public static final String[] VALUE_SET_UNSET_NAMES = new String[] {
		VALUE_SET, VALUE_UNSET
	};
	
	public static final String TRIGGER_DATE          = "dateTrigger";
	public static final String ATTR_FROM_DATE        = "from";
	public static final String ATTR_TO_DATE          = "to";
	
	public static final String TRIGGER_DAY           = "dayTrigger";
	public static final String ATTR_DISTANCE         = "distance";
	
	public static final String TRIGGER_SYSTEM        = "systemTrigger";
	public static final String ATTR_TYPE_SYSTEM      = "type";
	public static final String VALUE_POWER_CONNECTED = "powerConnected";
	public static final String VALUE_POWER_DISCONNECTED = "powerDisconnected";
	public static final String VALUE_BADGE_CALL      = "badgeCall";
	public static final String VALUE_BADGE_MESSAGE   = "badgeMessage";
	public static final String VALUE_BATTERY         = "battery";
	public static final String VALUE_SCREEN_ON       = "screenOn";
	public static final String VALUE_SCREEN_OFF      = "screenOff";
	
	/**
	 * Holds the seven system event values, in the order declared above.
	 */
	public static final String[] SYSTEM_EVENT_NAMES = new String[] {
		VALUE_POWER_CONNECTED, VALUE_POWER_DISCONNECTED,
		VALUE_BADGE_CALL, VALUE_BADGE_MESSAGE,
		VALUE_BATTERY, VALUE_SCREEN_ON,
		VALUE_SCREEN_OFF
	};
	
	public static final String TRIGGER_INSTANT = "instantTrigger";
	public static final String TRIGGER_REMOTE  = "remoteTrigger";
	public static final String ATTR_URL        = "url";
	public static final String TRIGGER_EXTERNAL = "externalTrigger";
	public static final String ATTR_PATH = "path";
	
	public static final String ATTR_TARGET    = "target";
	public static final String ATTR_IF        = "if";
	
	/*
	 * ACTION
	 */
	public static final String TAG_DO         = "do";
	/**
	 * TextDateObject.parse compares against the literal "action", which has the same value as this
	 * constant and TAG_ACTION_ALT.
	 */
	public static final String TAG_ACTION     = "action";
	public static final String TAG_PARAM      = "param";
	public static final String VALUE_INIT     = "init";
	public static final String VALUE_PRE      = "pre";
	
	public static final String TAG_ACTION_ALT          = "action";
	public static final String ATTR_NAME_ACTION        = "name";
	public static final String TAG_ACTION_SEQUENCE     = "actionSequence";
	public static final String ATTR_INTERPOLATOR       = "interpolator";
	public static final String INTERP_ACCELERATE       = "accelerate";
	public static final String INTERP_ACCELERATE_DECELERATE = "accelerateDecelerate";
	public static final String INTERP_DECELERATE       = "decelerate";
	public static final String INTERP_NORMAL           = "normal";
	public static final String INTERP_OVERSHOOT        = "overshoot";
	
	/**
	 * Holds the five named interpolators in alphabetical order.
	 */
	public static final String[] INTERP_NAMES = new String[] {
		INTERP_ACCELERATE,
		INTERP_ACCELERATE_DECELERATE,
		INTERP_DECELERATE,
		INTERP_NORMAL,
		INTERP_OVERSHOOT
	};
	
	public static final String ATTR_DIRECTION_ITEM = "direction";
	public static final String DIRECTION_LEFT_ITEM = "left";
	public static final String DIRECTION_RIGHT_ITEM= "right";
	/**
	 * Holds only left and right, a two-value subset of DIRECTION_NAMES_ALL.
	 */
	public static final String[] DIRECTION_NAMES = new String[] {
		DIRECTION_LEFT_ITEM, DIRECTION_RIGHT_ITEM
	};
	
	public static final String ATTR_DURATION = "duration";
	
	public static final String TAG_CHANGE_PAGE = "changePage";
	public static final String ATTR_TO_PAGE    = "toPage";
	public static final String ATTR_EFFECT     = "effect";
	public static final String ATTR_DIRECTION_EFFECT = "direction";
	public static final String ATTR_DURATION_EFFECT  = "duration";
	public static final String ATTR_INTERPOLATOR_EFFECT = "interpolator";
	
	public static final String TAG_CREATE      = "create";
	public static final String ATTR_NAME_CREATE = "name";
	public static final String ATTR_LEFT_CREATE = "left";
	public static final String ATTR_TOP_CREATE  = "top";
	
	public static final String TAG_REMOVE = "remove";
	
	public static final String TAG_CHANGE_LINK = "changeLink";
	public static final String ATTR_TO_LINK    = "toLink";
	public static final String TAG_CHANGE_STATE = "changeState";
	public static final String ATTR_TO_STATE    = "toState";
	
	public static final String TAG_PAUSE = "pause";
	public static final String TAG_RESUME = "resume";
	public static final String TAG_CANCEL = "cancel";
	
	public static final String VALUE_CACHE = "cache";
	
	public static final String TAG_CHANGE_ALPHA = "changeAlpha";
	public static final String ATTR_TO_ALPHA = "toAlpha";
	public static final String ATTR_DURATION_ALPHA = "duration";
	public static final String ATTR_INTERPOLATOR_ALPHA = "interpolator";
	
	public static final String ATTR_WAIT = "wait";
	public static final String ATTR_DURATION_WAIT = "duration";
	
	public static final String TRIGGER_ENABLE = "enableTrigger";
	public static final String ATTR_NAME_ENABLE = "name";
	public static final String ATTR_ENABLE_VALUE = "enable";
	
	public static final String TAG_CHANGE_TEXT = "changeText";
	public static final String ATTR_TO_TEXT = "toText";
	
	public static final String TAG_SEND_COMMAND = "sendCommand";
	public static final String ATTR_COMMAND = "command";
	public static final String ATTR_PARAM = "param";
	
	public static final String TAG_SOUND = "sound";
	public static final String ATTR_COMMAND_SOUND  = "command";
	public static final String ATTR_SRC_SOUND      = "src";
	public static final String VALUE_PLAY          = "play";
	public static final String VALUE_STOP          = "stop";
	
	/**
	 * Holds the two values play and stop.
	 */
	public static final String[] SOUND_ACTION_NAMES = new String[] {
		VALUE_PLAY, VALUE_STOP
	};
	
	/*
	 * ERROR
	 */
	
	public static final String ERROR_INVALID_SCHEME = "invalid scheme";
	/**
	 * TextDateObject.parse appends a space and the offending tag name to this message.
	 */
	public static final String ERROR_UNKNOWN_ELEMENT = "unknown element";
	public static final String ERROR_ATTR_COUNT = "incorrect attribute count";
	public static final String ERROR_UNKNOWN_ATTR = "unknown attribute";
	public static final String ERROR_UNKNOWN_ATTR_VALUE = "unknown attribute value";
	
	public static final String TAG_VIBRATE         = "vibrate";
	public static final String ATTR_DURATION_VIBRATE = "duration";
	
	public static final String TAG_MOVE = "move";
	public static final String ATTR_LEFT_MOVE = "left";
	public static final String ATTR_TOP_MOVE  = "top";
	public static final String ATTR_DURATION_MOVE = "duration";
	public static final String ATTR_INTERPOLATOR_MOVE = "interpolator";
	
	public static final String ATTR_DELTA_MOVE = "deltaMove";
	public static final String ATTR_DELTA_X    = "deltaX";
	public static final String ATTR_DELTA_Y    = "deltaY";
	public static final String ATTR_DURATION_DELTA = "duration";
	public static final String ATTR_INTERPOLATOR_DELTA = "interpolator";
	
	
	public static final String TAG_ROTATE = "rotate";
	public static final String ATTR_TO_ANGLE = "toAngle";
	public static final String ATTR_DURATION_ROTATE    = "duration";
	public static final String ATTR_INTERPOLATOR_ROTATE = "interpolator";
	
	public static final String ATTR_SCALE_SCALE = "scale";
	public static final String ATTR_TO_SCALE = "toScale";
	public static final String ATTR_DURATION_SCALE = "duration";
	public static final String ATTR_INTERPOLATOR_SCALE = "interpolator";
	
	public static final String TAG_CHANGE_IMAGE       = "changeImage";
	public static final String ATTR_TO_IMAGE          = "toImage";
	public static final String ATTR_DIRECTION_IMAGE   = "direction";
	public static final String ATTR_DURATION_IMAGE    = "duration";
	public static final String ATTR_EFFECT_IMAGE      = "effect";
	public static final String ATTR_INTERPOLATOR_IMAGE = "interpolator";
	
	/*
	 * function
	 */
	public static final String ERROR_ATTR_NOT_FOUND = "attribute not found";
	public static final String ERROR_INVALID_ATTR_VALUE = "invalid attribute value";
	
	/*
	 * parser
	 */
	public static final String ERROR_FUNCTION_SYNTAX = "function or condition syntax error";
	
	/*
	 * theme
	 */
	public static final String ERROR_RESOURCE_NOT_FOUND = "resource not found";
	public static final String ERROR_THEME_NOT_ASSIGNED = "theme package not assigned";
	/**
	 * Reported when the pull parser throws an XmlPullParserException or an IOException.
	 */
	public static final String ERROR_UNKNOWN = "unknown error";
	
	/*
	 * general
	 */
	
	public static boolean isDebugEnabled() {
		return false;
	}
	
	/**
	 * Logs at error level under the tag LivebackScheme and returns false for the caller to return
	 * directly.
	 */
	public static boolean reportError(String msg) {
		Log.e("LivebackScheme", msg);
		return false;
	}
	
	public static boolean reportErrorWithDetail(String msg, String detail) {
		// The message and detail are joined with " : ", so ("unknown attribute", "color") logs
		// "unknown attribute : color".
		Log.e("LivebackScheme", msg + " : " + detail);
		return false;
	}
	
	public static boolean reportErrorAtLine(String msg, int line) {
		Log.e("LivebackScheme", msg + " : line " + line);
		return false;
	}
}
