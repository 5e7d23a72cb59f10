package a.a.a.a;

import android.content.Context;

/**
 * Stand-in for the crash-reporting SDK's entry point (registers its kits), which no package
 * registry serves. It keeps the kits and reports nothing.
 */
public class f {
    public static Object[] kits = new Object[0];

    public static void a(Context context, Object... kits) {
        f.kits = kits;
    }
}
