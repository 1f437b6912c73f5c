package com.velsanex.atom.locker.util;

// Logging hooks; intentionally empty.
public final class Logger
{
    public static void logEvent(String index_)
    {
    }

    public static void logState(String index_)
    {
    }

    public static void logError(String index_)
    {
    }
}
