/*
 * No-op tracing hooks: the flag is off and every section and counter call does nothing.
 */
package com.example.flymestatusbarsizer.feature.launcher;

final class LauncherRecentsTrace {
    static final boolean ENABLED = false;

    private LauncherRecentsTrace() {}

    static void beginSection(String name) {}

    static void endSection() {}

    static void setCounter(String name, int value) {}
}
