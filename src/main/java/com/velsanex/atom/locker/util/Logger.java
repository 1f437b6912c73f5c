/*
 * Provides static logging entry points whose bodies do nothing, so every call to them has no
 * effect.
 */
package com.velsanex.atom.locker.util;

// Logging hooks; intentionally empty.
public final class Logger
{
    public static void logEvent(String message)
    {
    }

    public static void logState(String message)
    {
    }

    public static void logError(String message)
    {
    }
}
