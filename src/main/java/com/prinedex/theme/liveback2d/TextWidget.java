/*
 * Turns a text element of a theme XML scheme into a drawable text component and paints it. parse
 * walks parser events from the element's opening tag to its matching end tag, keeping a stack of
 * open tag names. Along the way it reads style attributes into a TextStyle and the text attribute
 * into text, parses an optional shadow child into a TextShadow, and hands trigger and action
 * children to the base Component parser. When the walk ends it builds the Typeface. draw then
 * combines these values with the inherited position, size, alpha, angle and scale fields, and
 * setName/getName expose the text as the host's name.
 */
package com.prinedex.theme.liveback2d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.prinedex.theme.liveback2d.action.ActionHost;
import com.prinedex.theme.liveback2d.action.Trigger;
import com.prinedex.theme.liveback2d.log.LivebackConstants;
import com.prinedex.theme.liveback2d.log.LivebackLog;

/**
 * Static Text(<text>) Parser Class
 *
 */
public class TextWidget extends Component implements ActionHost.NamedHost {

    /**
     * Gap in pixels that draw leaves between right-aligned text and the right edge; left alignment
     * uses no gap.
     */
    private static final int PADDING = 5;

    protected String text;
    protected TextStyle style;
    protected TextShadow shadow;
    /**
     * Reused on every draw call to receive the measured bounds of text, so no Rect is allocated
     * per frame.
     */
    private Rect textBounds = new Rect();
    /**
     * Extra tag names that parse accepts in place of "text" as a text start tag; filled through
     * addNestedTag, for example by TextTag with its own tag name.
     */
    ArrayList nestedTags = new ArrayList();

    public TextWidget(Context context, ComponentManager manager, Component parent) {
        super(context, manager, parent);
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        // A hidden component returns before touching the canvas, so no save/restore pair is
        // needed.
        if (visible == false) {
            return;
        }
        // The effective alpha is the incoming paint's alpha scaled by this.alpha, read as a
        // percentage clamped to 0..100. For example, paint alpha 200 and this.alpha 50 give
        // (int)(200*50/100.0f) = 100, and this.alpha 150 is clamped to 100, giving 200. With no
        // paint the base is 255.
        int targetAlpha = (paint != null) ? paint.getAlpha() : 255;
        int alpha = (int)(targetAlpha *
                Math.min(100, Math.max(0, this.alpha)) / 100.0f);
        // A fully transparent result skips all measuring and canvas work.
        if (alpha == 0) {
            return;
        }
        if (text == null) {
            return;
        }

        // The save/restore pair scopes the translate, clip, rotate and scale below, so none of
        // them affect drawing that happens after this component.
        canvas.save();
        canvas.translate(offsetX, offsetY);
        // The clip is set after the translate, so it is in local coordinates and cuts off any text
        // outside the width-by-height box.
        canvas.clipRect(0, 0, width, height);
        // Rotation is about the box centre; any multiple of 360, including 0 and -360, skips the
        // call.
        if ((angle % 360) != 0) {
            canvas.rotate(angle, width / 2, height / 2);
        }
        // scale is a percentage where 100 means unchanged; for example, 150 draws at 1.5x about
        // the box centre.
        if (scale != 100) {
            canvas.scale(scale / 100f, scale / 100f, width / 2, height / 2);
        }
        // The component's own paint is used for drawing; when a paint is passed in, its settings
        // are copied into that object first.
        Paint textPaint = this.paint;
        if (paint != null) {
            textPaint.set(paint);
        }

        textPaint.setAlpha(alpha);
        // The base class draws with the computed alpha before any text colour, typeface or size is
        // applied.
        super.draw(canvas, textPaint);
        
        textPaint.setColor(style.color);
        textPaint.setTypeface(style.typeface);
        // A size of -1 is the TextStyle default for a missing textSize attribute, so it falls back
        // to 15.
        textPaint.setTextSize(style.size == -1 ? 15f : style.size);
        // Alpha is set again here because Paint.setColor also replaces the alpha with the colour's
        // own alpha byte.
        textPaint.setAlpha(alpha);
        if (shadow != null) {
            // A shadow layer is set only when a shadow child was parsed.
            textPaint.setShadowLayer(shadow.radius, shadow.dx, shadow.dy, shadow.color);
        }
        // The measured bounds feed the horizontal position and the top-aligned baseline.
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        
        // if style.align is not set, default is left and top
        byte align = (byte) (style.align & 0x0f);
        // The low four bits of align hold the horizontal flag and the high four hold the vertical
        // one; for example, 0x21 splits into horizontal 1 and vertical 0x20 (32).
        if (align == 0) {
            align = 1;
        }
        byte vAlign = (byte) (style.align & 0xf0);
        if (vAlign == 0) {
            vAlign = 16;
        }
        // ascent is negative in font metrics, which is why the middle case uses its absolute
        // value.
        Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
        // Example with width 200, height 50, text bounds 80x20, descent 4 and ascent -16.
        // Horizontally, left gives x=0, right gives 200-80-5=115 and centre gives 60. Vertically,
        // top gives y=20, bottom gives 46 and middle gives (50+16)/2=33.
        int x, y;
        // horizontal: 1 = left, 2 = right, otherwise center
        x = align == 1 ? 
                0 : (align == 2 ? 
                        width - textBounds.width() - PADDING : (width - textBounds.width()) / 2);
        // vertical: 16 = top, 32 = bottom, otherwise middle
        y = vAlign == 16 ?
                textBounds.height() : (vAlign == 32 ? 
                        height - metrics.descent : (height + Math.abs(metrics.ascent)) / 2);
        // y is the baseline, so top alignment puts the baseline at the measured text height rather
        // than at 0.
        canvas.drawText(text, x, y, textPaint);
        canvas.restore();
    }

    /**
     * Registers a tag name that parse then treats like "text"; a name already present is not added
     * twice.
     */
    void addNestedTag(String name) {
        if (nestedTags.contains(name) == false) {
            nestedTags.add(name);
        }
    }

    /**
     * Removes a registered tag name; a name that is not present is ignored.
     */
    void removeNestedTag(String name) {
        if (nestedTags.contains(name) == true) {
            nestedTags.remove(name);
        }
    }

    @Override
    public void setName(String name) {
        // Setting the host name replaces the displayed text and invalidates the component so it is
        // redrawn.
        text = name;
        invalidate();
    }

    @Override
    public String getName() {
        return text;
    }

    /**
     * Expects the parser on the element's opening tag. Consumes events up to its matching end tag
     * and leaves the parser on that end tag. Returns false on any error,
     * including when themePackage is null.
     */
    @Override
    public boolean parse(XmlPullParser parser) {
        // The check comes before any parser event is read, so on this failure the parser has not
        // moved.
        if (themePackage == null) {
            return false;
        }
        
        // Only names taken by the text branch are pushed onto this stack, so each end tag seen
        // below must match the most recently pushed one.
        ArrayList tags = new ArrayList();

        // Each pass handles the current event before advancing, so the first pass processes the
        // opening tag the caller left the parser on.
        while (true) {
            int eventType;
            try {
                eventType = parser.getEventType();
                String tagName = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    // The element's own start tag and any tag with a registered name land here.
                    // Each one creates a fresh TextStyle and may overwrite text, so the last such
                    // tag read decides both.
                    if (tagName.equals("text") || nestedTags.contains(tagName)) {
                        // The base Component parser runs on the same start tag first, and its
                        // failure ends parsing.
                        if (!super.parse(parser)) {
                            return false;
                        }

                        style = new TextStyle();
                        if (!style.parseAttributes(parser)) {
                            return false;
                        }
                        // parse text from attribute
                        int count = parser.getAttributeCount();
                        // Only the attribute named exactly "text" is read here; style attributes
                        // were already taken by parseAttributes.
                        for (int i = 0; i < count; i++) {
                            String attributeName = parser.getAttributeName(i);
                            String attributeValue = parser.getAttributeValue(i);

                            if (attributeName.equals("text")) {
                                this.text = attributeValue;
                            }
                        }

                        LivebackLog.logVerbose("[Text.loadScheme]<" + tagName + ">");
                        tags.add(tagName);
                    } else if (tagName.equals("shadow")) {
                        // A shadow is accepted only while the innermost open accepted tag is named
                        // "text"; otherwise it is reported as an invalid scheme.
                        String lastTag = (String) tags.get(tags.size() - 1);
                        if (!lastTag.equals("text")) {
                            return LivebackConstants
                                    .reportErrorAtLine("invalid scheme", parser.getLineNumber());
                        }

                        // A shadow tag without attributes gives the default shadow.
                        shadow = new TextShadow();

                        // parseScheme consumes events up to and including the shadow's end tag and
                        // stops there, so the parser.next() at the bottom of this loop steps past
                        // it.
                        if (shadow != null && !shadow.parseScheme(parser)) {
                            return false;
                        }
                    } else if (Trigger.isValidType(tagName)) {
                        // Triggers follow the same placement rule as shadow and are then passed to
                        // the base Component parser.
                        String lastTag = (String) tags.get(tags.size() - 1);
                        if (!lastTag.equals("text")) {
                            return LivebackConstants
                                    .reportErrorAtLine("invalid scheme", parser.getLineNumber());
                        }
                        if (!super.parse(parser)) {
                            return false;
                        }
                    } else if (tagName.equals("action")) {
                        // Actions follow the same placement rule and are also passed to the base
                        // Component parser.
                        String lastTag = (String) tags.get(tags.size() - 1);
                        if (!lastTag.equals("text")) {
                            return LivebackConstants
                                    .reportErrorAtLine("invalid scheme", parser.getLineNumber());
                        }

                        if (!super.parse(parser)) {
                            return false;
                        }
                    } else {
                        // Any other start tag stops parsing with an error naming the element.
                        return LivebackConstants.reportErrorAtLine("unknown element " + tagName,
                                                                   parser.getLineNumber());
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // An end tag must close the name on top of the stack; otherwise parsing fails
                    // with an invalid scheme error.
                    String tag = (String) tags.get(tags.size() - 1);
                    LivebackLog.logVerbose("[Text.loadScheme]</" + parser.getName() + ">");
                    // handle nested tags..
                    if (tag.equals(parser.getName()) == false) {
                        LivebackLog.logVerbose("[Text.loadScheme]loadScheme : not match tag!");
                        return LivebackConstants.reportErrorAtLine("invalid scheme",
                                                                   parser.getLineNumber());
                    }
                    tags.remove(tags.size() - 1);

                    // stop on the element's own end tag, the last one on the stack.
                    if (tags.isEmpty()) {
                        // The parser stays on the closing tag; the caller moves past it.
                        break;
                    }
                }
                // This advance is reached only when the loop has not broken out, so after the
                // final end tag the parser is not moved.
                parser.next();
            } catch (XmlPullParserException e) {
                // Parser and I/O errors are printed and reported as a generic failure.
                e.printStackTrace();
                return LivebackConstants.reportError("unknown error");
            } catch (IOException e) {
                e.printStackTrace();
                return LivebackConstants.reportError("unknown error");
            }
        }
        // end while

        int textStyle = style.style == -1 ? Typeface.NORMAL : style.style;
        Typeface typeFace = null;
        if (style.face != null) {
            // A font name from textFont is resolved through Typeface.create(String, int); with no
            // name, the style is derived from the default typeface.
            typeFace = Typeface.create(style.face, textStyle);
        } else {
            typeFace = Typeface.create(Typeface.DEFAULT, textStyle);
        }
        style.typeface = typeFace != null ? typeFace : Typeface.create(Typeface.DEFAULT, textStyle);
        return true;
    }

    /**
     * A text component that is parsed under its own tag name. It registers that name as accepted
     * before delegating, and keeps a copy of the parsed text in savedText, which setName does not
     * change.
     */
    static class TextTag extends TextWidget {
        private String savedText;

        public TextTag(Context context, ComponentManager manager, Component parent) {
            super(context, manager, parent);
        }

        @Override
        public boolean parse(XmlPullParser parser) {
            // The name must be registered before super.parse runs, because that method rejects a
            // start tag whose name is neither "text" nor registered.
            addNestedTag(parser.getName());
            if (!super.parse(parser)) {
                return false;
            }

            savedText = text;

            return true;
        }

        @Override
        public void setName(String name) {
            // Unlike the outer setName, this changes text without invalidating the component.
            text = name;
        }

        public String getSavedText() {
            return savedText;
        }

    }

    /**
     * Holds the style attributes of one text element. The values -1, null and 0 mean unset, and
     * inheritFrom fills those from a parent style. typeface is derived from face and style rather
     * than read from XML.
     */
    static class TextStyle {
        String face = null;
        int size = -1;
        int style = -1;
        int color = -1;
        /**
         * Bit flags from textAlign; draw reads the low four bits as the horizontal flag and the
         * high four bits as the vertical one.
         */
        byte align = 0;
        Typeface typeface = null;

        /**
         * Reads only the style attributes of the current tag and ignores others. Returns false on
         * an unknown textStyle or textAlign token, or a textSize or textColor that is no number.
         */
        public boolean parseAttributes(XmlPullParser parser) {
            // parse style info from attribute
            int count = parser.getAttributeCount();

            for (int i = 0; i < count; i++) {
                String attributeName = parser.getAttributeName(i);
                String attributeValue = parser.getAttributeValue(i);

                if (attributeName.equals("textFont")) {
                    this.face = attributeValue;
                } else if (attributeName.equals("textSize")) {
                    try {
                        this.size = Integer.parseInt(attributeValue);
                    } catch (NumberFormatException e) {
                        return LivebackConstants.reportErrorAtLine("invalid attribute value "
                                                                           + attributeValue,
                                                                   parser.getLineNumber());
                    }
                } else if (attributeName.equals("textStyle")) {
                    // textStyle is a "|"-separated list of names. A name at index j of STYLE_NAMES
                    // ORs in j+1, so names at indices 0 and 1 together give 1|2 = 3.
                    StringTokenizer tokenizer = new StringTokenizer(attributeValue, "|");
                    int style = 0;

                    // The else branch runs only when the value has no tokens, that is, when it is
                    // empty or made only of "|" characters; the whole value is then compared
                    // against the names.
                    if (tokenizer.hasMoreTokens()) {
                        while (tokenizer.hasMoreTokens()) {
                            boolean bFound = false;
                            String token = tokenizer.nextToken();
                            for (int j = 0; j < LivebackConstants.STYLE_NAMES.length; j++) {
                                if (token.equals(LivebackConstants.STYLE_NAMES[j])) {
                                    style |= j + 1;
                                    bFound = true;
                                    break;
                                }
                            }
                            if (bFound == false) {
                                return LivebackConstants.reportErrorAtLine("invalid attribute value "
                                                                                   + attributeValue,
                                                                           parser.getLineNumber());
                            }
                        }
                    } else {
                        boolean bFound = false;
                        for (int j = 0; j < LivebackConstants.STYLE_NAMES.length; j++) {
                            if (attributeValue.equals(LivebackConstants.STYLE_NAMES[j])) {
                                style |= (j + 1);
                                bFound = true;
                                break;
                            }
                        }
                        if (bFound == false) {
                            return LivebackConstants.reportErrorAtLine("invalid attribute value "
                                                                               + attributeValue,
                                                                       parser.getLineNumber());
                        }
                    }
                    // This is written only after every token has matched, since an unmatched token
                    // returns before reaching here.
                    this.style = style;                    
                } else if (attributeName.equals("textColor")) {
                    try {
                        // A value starting with lowercase "0x" is parsed as hex through Long, so
                        // values with the top bit set still fit before narrowing. For example,
                        // 0xFF00FF00 becomes -16711936. Any other value is parsed as a decimal
                        // int.
                        if (attributeValue.indexOf("0x") == 0) {
                            this.color =
                                    (int) Long.parseLong(attributeValue.substring(2), 16);
                        } else {
                            this.color = Integer.parseInt(attributeValue);
                        }
                    } catch (NumberFormatException e) {
                        return LivebackConstants.reportErrorAtLine("invalid attribute value "
                                                                           + attributeValue,
                                                                   parser.getLineNumber());
                    }

                } else if (attributeName.equals("textAlign")) {
                    // textAlign uses the same tokenizing and ORs FLAG_VALUES[j] for each matched
                    // name. If two names map to 1 and 32, the result is 33, which draw splits into
                    // horizontal 1 and vertical 32.
                    StringTokenizer tokenizer = new StringTokenizer(attributeValue, "|");
                    byte align = 0;
                    if (tokenizer.hasMoreTokens()) {
                        while (tokenizer.hasMoreTokens()) {
                            boolean bFound = false;
                            String token = tokenizer.nextToken();
                            for (int j = 0; j < LivebackConstants.ALIGN_NAMES.length; j++) {
                                if (token.equals(LivebackConstants.ALIGN_NAMES[j])) {
                                    align |= LivebackConstants.FLAG_VALUES[j];
                                    bFound = true;
                                    break;
                                }
                            }
                            if (bFound == false) {
                                return LivebackConstants.reportErrorAtLine("invalid attribute value "
                                                                                   + attributeValue,
                                                                           parser.getLineNumber());
                            }
                        }
                    } else {
                        boolean bFound = false;
                        for (int j = 0; j < LivebackConstants.ALIGN_NAMES.length; j++) {
                            if (attributeValue.equals(LivebackConstants.ALIGN_NAMES[j])) {
                                align |= LivebackConstants.FLAG_VALUES[j];
                                bFound = true;
                                break;
                            }
                        }
                        if (bFound == false) {
                            return LivebackConstants.reportErrorAtLine("invalid attribute value "
                                                                               + attributeValue,
                                                                       parser.getLineNumber());
                        }
                    }
                    this.align = align;
                }
            }

            return true;
        }

        /**
         * Fills each unset field (size -1, face null, style -1, color -1, align 0) from parent,
         * then rebuilds typeface the same way parse does. parent must be non-null, and its fields
         * should be final before this call.
         */
        public void inheritFrom(TextStyle parent) {
            if (this.size == -1) {
                this.size = parent.size;
            }

            if (this.face == null) {
                this.face = parent.face;
            }

            if (this.style == -1) {
                this.style = parent.style;
            }

            if (this.color == -1) {
                this.color = parent.color;
            }
            
            if (this.align == 0) {
                this.align = parent.align;
            }
            
            int textStyle = style == -1 ? Typeface.NORMAL : style;
            Typeface typeFace = null;
            if (face != null) {
                typeFace = Typeface.create(face, textStyle);
            } else {
                typeFace = Typeface.create(Typeface.DEFAULT, textStyle);
            }
            this.typeface = typeFace != null ? typeFace : Typeface.create(Typeface.DEFAULT, textStyle);
        }

        @Override
        public String toString() {
            return "{face=" + this.face + " size=" + this.size + " style=" + this.style
                    + " color=" + this.color + " typeFace" + this.typeface + "}";
        }

    }

    /**
     * Shadow settings; a field keeps its default of radius 3, offset 3,3 and black for any
     * attribute the shadow tag omits.
     */
    static class TextShadow {
        int radius = 3;
        int dy = 3;
        int dx = 3;
        int color = Color.BLACK;

        public TextShadow() {

        }

        /**
         * Expects the parser on the shadow start tag. Accepts only the radius, dx, dy and color
         * attributes, and any other attribute name or any child element is an error. Stops on the
         * shadow's end tag and leaves the parser there.
         */
        public boolean parseScheme(XmlPullParser parser) {
            ArrayList tags = new ArrayList();

            while (true) {
                try {
                    int eventType = parser.getEventType();
                    String tagName = parser.getName();
                    if (eventType == XmlPullParser.START_TAG) {
                        if (tagName.equals("shadow")) {
                            int count = parser.getAttributeCount();
                            for (int i = 0; i < count; i++) {
                                String attributeName = parser.getAttributeName(i);
                                String attributeValue = parser.getAttributeValue(i);
                                if (attributeName.equals("radius")) {
                                    radius = Integer.parseInt(attributeValue);
                                } else if (attributeName.equals("dx")) {
                                    dx = Integer.parseInt(attributeValue);
                                } else if (attributeName.equals("dy")) {
                                    dy = Integer.parseInt(attributeValue);
                                } else if (attributeName.equals("color")) {
                                    // The colour follows the same rule as textColor: a "0x" prefix
                                    // means hex through Long, otherwise decimal.
                                    if (attributeValue.indexOf("0x") == 0) {
                                        this.color =
                                                (int) Long.parseLong(attributeValue.substring(2),
                                                                     16);
                                    } else {
                                        this.color = Integer.parseInt(attributeValue);
                                    }
                                } else {
                                    return LivebackConstants.reportErrorAtLine("unknown attribute "
                                                                                       + attributeName,
                                                                               parser.getLineNumber());
                                }
                            }

                            LivebackLog.logVerbose("[Shadow.loadScheme]<" + tagName + ">");
                            tags.add(tagName);
                        } else {
                            return LivebackConstants.reportErrorAtLine("unknown element " + tagName,
                                                                       parser.getLineNumber());
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        String tag = (String) tags.get(tags.size() - 1);
                        LivebackLog.logVerbose("[Shadow.loadScheme]</" + parser.getName() + ">");
                        // handle nested tags..
                        if (tag.equals(parser.getName()) == false) {
                            LivebackLog.logVerbose("[Shadow.loadScheme]loadScheme : not match tag!");
                            return LivebackConstants.reportErrorAtLine("invalid scheme",
                                                                       parser.getLineNumber());
                        }
                        tags.remove(tags.size() - 1);

                        // stop at the shadow's end tag.
                        if (tag.equals("shadow")) {
                            // The break comes before parser.next(), so the caller is the one that
                            // advances past the end tag.
                            break;
                        }
                    }

                    parser.next();
                } catch (Exception e) {
                    e.printStackTrace();
                    return LivebackConstants.reportErrorAtLine("unknown error",
                                                               parser.getLineNumber());
                }
            }
            return true;
        }
    }

}
