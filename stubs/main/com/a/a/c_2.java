package com.a.a;

import com.a.a.c.l;

/**
 * Stand-in for the crash reporter's kit builder, which no package registry serves: a(core) sets
 * the core settings, a() builds the kit. The kit reports nothing.
 */
public class c_2 {
    private l core;

    public c_2 a(l core) {
        this.core = core;
        return this;
    }

    public c_2 a() {
        return this;
    }
}
