/*
 * Reads one analogClock element of a theme scheme with an XmlPullParser and draws it as a clock
 * face with rotating hands. parse loads the hour and minute hand bitmaps from the inherited
 * themePackage and hands the element's own tag, triggers and actions to TimeWidget.parse. draw
 * refreshes the time, combines the parent and own alpha into the element's reused paint, lets
 * TimeWidget draw first, then paints each hand rotated about the widget centre. The two hand
 * fields are the only state shared between the methods, so draw shows no hand until parse has set
 * it.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import com.prinedex.theme.liveback2d.action.Trigger;
import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;
import com.prinedex.theme.themepackage.ThemePackage;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 시침과 분침으로 시각을 표시하는 아날로그 시계
 */
public class AnalogClock extends TimeWidget {

    /**
     * Stays null until parse reads an hourArrow src; draw skips a null hand and still draws the
     * rest.
     */
    private BitmapDrawable hourHand = null;
    private BitmapDrawable minuteHand = null;

    public AnalogClock(Context context, ComponentManager manager, Component parent) {
        super(context, manager, parent);
    }

    @Override
    public boolean parse(XmlPullParser parser) {

        // The inherited theme package is the only source of hand bitmaps, so parsing fails before
        // reading anything if it is missing.
        if (themePackage == null) {
            return false;
        }
        // xml의 위치를 나타내줌
        ArrayList<String> validator = new ArrayList<String>();

        try {
            // Each pass examines the parser's current event and advances only at the bottom, so
            // the caller must leave the parser on the analogClock start tag. The loop ends only on
            // the closing analogClock tag or on an error.
            while (true) {
                int eventType = parser.getEventType();
                String tag = parser.getName();

                if (eventType == XmlPullParser.START_TAG) {
                    if (tag.equals("analogClock")) {
                    	// The root tag goes to TimeWidget.parse first, and is pushed onto
                    	// validator only if that succeeds.
                    	if (!super.parse(parser))
                    		return false;
                        LivebackLog.logVerbose("[AnalogClock.loadScheme]<" + tag + ">");
                        validator.add(tag);
                    } else if (tag.equals("hourArrow")) {
                        // The innermost open tag must be analogClock, so a hand element is
                        // accepted only as a direct child, and an hourArrow nested in a minArrow
                        // is rejected.
                        if (!validator.get(validator.size() - 1).equals("analogClock"))
                            return LivebackConstants.reportErrorAtLine("invalid scheme",
                                    parser.getLineNumber());
                        // src is the only allowed attribute. Any other name fails the whole parse,
                        // even after src has already loaded.
                        final int count = parser.getAttributeCount();
                        for (int n = 0; n < count; ++n) {
                            final String name = parser.getAttributeName(n);
                            final String value = parser.getAttributeValue(n);
                            if (name.equals("src")) {
                                hourHand = (BitmapDrawable)themePackage.getDrawable(value, true);
                                // A src the theme cannot resolve fails the parse and names the
                                // missing value in the report.
                                if (hourHand == null)
                                    return LivebackConstants.reportErrorAtLine("resource not found "
                                            + value, parser.getLineNumber());
                            } else {
                            	return LivebackConstants.reportErrorAtLine("unknown attribute " + name, parser.getLineNumber());
                            }
                        }
                        LivebackLog.logVerbose("[AnalogClock.loadScheme]<" + tag + ">");
                        // Pushed so that the matching end tag finds it on top and pops it.
                        validator.add(tag);
                    } else if (tag.equals("minArrow")) {
                        if (!validator.get(validator.size() - 1).equals("analogClock"))
                            return LivebackConstants.reportErrorAtLine("invalid scheme",
                                    parser.getLineNumber());
                        final int count = parser.getAttributeCount();
                        for (int n = 0; n < count; ++n) {
                            final String name = parser.getAttributeName(n);
                            final String value = parser.getAttributeValue(n);
                            if (name.equals("src")) {
                                minuteHand = (BitmapDrawable)themePackage.getDrawable(value, true);
                                if (minuteHand == null)
                                    return LivebackConstants.reportErrorAtLine("resource not found "
                                            + value, parser.getLineNumber());
                            } else {
                            	return LivebackConstants.reportErrorAtLine("unknown attribute "
                                        + name, parser.getLineNumber());
                            }
                        }
                        
                        LivebackLog.logVerbose("[AnalogClock.loadScheme]<" + tag + ">");
                        validator.add(tag);
                    } else if (Trigger.isValidType(tag)) { // 트리거류 파싱
                        if (!validator.get(validator.size() - 1).equals("analogClock"))
                            return LivebackConstants.reportErrorAtLine("invalid scheme",
                                    parser.getLineNumber());
                        if (!super.parse(parser))
                    		return false;
                    } else if (tag.equals("action")) { // 액션 파싱
                    	
                        if (!validator.get(validator.size() - 1).equals("analogClock"))
                            return LivebackConstants.reportErrorAtLine("invalid scheme",
                                    parser.getLineNumber());
                        if (!super.parse(parser))
                    		return false;
                    } else {
                        return LivebackConstants.reportErrorAtLine("unknown element " + tag,
                                parser.getLineNumber());
                    }

                } else if (eventType == XmlPullParser.END_TAG) {
                    // Every end tag must close the innermost open tag, as in a stack. Popping
                    // analogClock returns true and leaves the parser on that end tag.
                    String tagOpen = validator.get(validator.size() - 1);
                    LivebackLog.logVerbose("[AnalogClock.loadScheme]</" + parser.getName() + ">");
                    if (!tagOpen.equals(parser.getName())) {
                        LivebackLog.logTrace("[AnalogClock.loadScheme]loadScheme : not match tag!");
                        return LivebackConstants.reportErrorAtLine("invalid scheme",
                                parser.getLineNumber());
                    }
                    // 닫혀야 함으로 제거한다.
                    validator.remove(validator.size() - 1);
                    if (tagOpen.equals("analogClock")) {
                        return true;
                    }
                }
                parser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return LivebackConstants.reportError("unknown error");
        } catch (IOException e) {
            e.printStackTrace();
            return LivebackConstants.reportError("unknown error");
        }

    }

    @Override
    public void draw(Canvas canvas, Paint parentPaint) {

        // A hidden clock does no work at all, not even a time update.
        if (!visible) {
            return;
        }

        // The parent alpha (0 to 255, or 255 with no parent) is scaled by this element's alpha,
        // clamped as a percentage. Example: parent 200 with alpha 50 gives 200*50/100 = 100, and
        // alpha 150 clamps to 100, giving 200.
        final int paintAlpha = ((parentPaint != null) ? parentPaint.getAlpha() : 255);
        final int alpha = (int)(paintAlpha * Math.min(100, Math.max(0, this.alpha)) / 100f);
        // A fully transparent result skips all drawing and the time update.
        if (alpha == 0) {
            return;
        }
        // element의 paint를 재사용한다.
        Paint newPaint = paint;

        // 현재시간을 update한다.
        updateTime();

        // Hands sweep smoothly using fractional time. At 3:30:30, min = 30 + 30/60 = 30.5 and hpos
        // = 3 + 30.5/60 ≈ 3.508, which rotates the hour hand about 105.3 degrees and the minute
        // hand 183 degrees. An hour of 15 gives 450 degrees, the same position as 3.
        final int hour = getHour();
        final float min = getMinute() + getSecond() / 60f;
        final float hpos = hour + min / 60f;

        // This outer save is matched by the last restore in the method. Translating to the element
        // offset makes (0,0) its top-left corner, and the clip keeps the hands inside width by
        // height.
        canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.clipRect(0, 0, width, height);

        // Rotation and scaling both pivot on the element centre and are skipped when they would
        // change nothing. scale is a percentage, so 50 draws at half size.
        if ((angle % 360) != 0) {
            canvas.rotate(angle, width / 2, height / 2);
        }

        if (scale != 100) {
            canvas.scale(scale / 100f, scale / 100f, width / 2, height / 2);
        }

        // 부모가 있다면 부모의 paint를 복사하여 적용한다.
        if (parentPaint != null) {
            // newPaint is this element's own paint object, so copying the parent's paint
            // overwrites its previous settings each frame before the combined alpha is set.
            newPaint.set(parentPaint);
        }

        // element 자신의 투명도를 적용한다.
        newPaint.setAlpha(alpha);

        // The inherited content is drawn before the hands, so the hands end up on top.
        super.draw(canvas, newPaint);

        // The centre is in local coordinates, after the translate.
        final int centerX = width / 2;
        final int centerY = height / 2;

        // Each hand gets its own save and restore, so the hour rotation does not add to the minute
        // rotation.
        canvas.save();
        canvas.rotate(hpos / 12 * 360, centerX, centerY);
        if (hourHand != null) {
            // These locals shadow the element size. The bitmap's centre sits on the clock centre,
            // so a 20x100 hand is drawn at (centerX-10, centerY-50), and the hand image must be
            // drawn about its own middle.
            final int width = hourHand.getIntrinsicWidth();
            final int height = hourHand.getIntrinsicHeight();
            hourHand.setBounds(0, 0, width, height);
            canvas.drawBitmap(hourHand.getBitmap(), centerX - width / 2, centerY - height / 2,
                    newPaint);
        }
        canvas.restore();

        canvas.save();
        // The minute angle uses the fractional minute, so the hand moves between whole minutes.
        canvas.rotate(min / 60 * 360, centerX, centerY);
        if (minuteHand != null) {
            final int width = minuteHand.getIntrinsicWidth();
            final int height = minuteHand.getIntrinsicHeight();
            minuteHand.setBounds(0, 0, width, height);
            canvas.drawBitmap(minuteHand.getBitmap(), centerX - width / 2, centerY - height / 2,
                    newPaint);
        }
        canvas.restore();
        // Undoes the translate, clip, rotation and scale of the outer save.
        canvas.restore();
    }
}
