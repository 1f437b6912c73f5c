/*
 * Holds one compile-time boolean switch, which is set to false.
 */
package com.prinedex.theme;

public final class Flags {
    public static final boolean ENABLED = false;
}
