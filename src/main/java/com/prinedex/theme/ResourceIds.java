/*
 * Groups int resource ids by kind into nested holder classes. The ids are mutable static fields,
 * not constants, and the last holder declares none.
 */
package com.prinedex.theme;

/**
 * Generated resource ids.
 */
public final class ResourceIds {
    public static final class LayoutIds {
        public static int mainLayout = 0x7f040001;
        public static int secondLayout = 0x7f040000;
    }
    
    public static final class DrawableIds {
        public static int mainDrawable = 0x7f020000;
    }
    
    public static final class AnimIds {
        public static int mainAnim = 0x7f030000;
    }
    
    public static final class EmptyIds {
    }
}
