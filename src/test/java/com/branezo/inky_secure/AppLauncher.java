package com.branezo.inky_secure;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

/**
 * Starts the app's launcher activity under Robolectric outside Surefire:
 *   java -cp ... [-Dapp.qualifiers=w411dp-h731dp-xhdpi] com.branezo.inky_secure.AppLauncher [out.png]
 * Writes a PNG of the activity window and prints the texts that are on screen.
 * (Name does not match Surefire's *Test patterns, so `mvn test` does not run it.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("app.screenshot", args[0]);
        long t0 = System.nanoTime();
        Result r = new JUnitCore().run(AppLauncher.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.out.printf("AppLauncher: %s in %.1f s%n", r.wasSuccessful() ? "ok" : "FAILED",
                (System.nanoTime() - t0) / 1e9);
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        String qualifiers = System.getProperty("app.qualifiers");   // e.g. w411dp-h731dp-xxhdpi
        if (qualifiers != null && !qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers("+" + qualifiers);
        Context ctx = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(ctx.getPackageName());
        ResolveInfo launcher = ctx.getPackageManager().resolveActivity(main, 0);
        if (launcher == null) throw new IllegalStateException("no launcher activity in manifest");
        String name = launcher.activityInfo.name;
        System.out.println("launcher activity: " + name);

        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, new Intent(main).setClassName(ctx, name))
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("window: " + root.getWidth() + "x" + root.getHeight()
                + " graphics=" + ConfigurationRegistry.get(GraphicsMode.Mode.class));
        dumpTexts(root, "");

        String out = System.getProperty("app.screenshot", "target/screenshot.png");
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(out).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot: " + file + " (" + file.length() + " bytes)");
    }

    private static void dumpTexts(View v, String indent) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                System.out.println("text: \"" + t + "\" (" + v.getClass().getSimpleName() + ")");
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dumpTexts(g.getChildAt(i), indent + "  ");
        }
    }
}
