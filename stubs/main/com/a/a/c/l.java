package com.a.a.c;

/**
 * Stand-in for the crash reporter's core settings builder, which no package registry serves:
 * a(boolean) sets whether reporting is disabled, a() builds the settings.
 */
public class l {
    public boolean disabled;

    public l a(boolean disabled) {
        this.disabled = disabled;
        return this;
    }

    public l a() {
        return this;
    }
}
