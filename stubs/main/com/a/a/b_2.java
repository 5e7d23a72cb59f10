package com.a.a;

/**
 * Stand-in for the crash reporter's user identification calls (id, name, account), which no
 * package registry serves. It records nothing.
 */
public class b_2 {
    public static void b(String userId) {}
    public static void c(String userName) {}
    public static void d(String userAccount) {}
}
