/*
 * Runs one Robolectric test from a plain main method so the app can be started by hand. main
 * passes the optional output path on as a system property, runs launch through JUnitCore, prints
 * failure traces and the time taken, and exits with the result. launch applies optional resource
 * qualifiers and resolves the package's launcher activity. It either starts that activity directly
 * or logs in through AppDriver and taps Inbox. It then prints the visible texts of the page in
 * front and renders that page's decor view into a PNG file.
 */
package com.branezo.inky_secure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app from its launcher under Robolectric, outside Surefire, with the core stand-in answering:
 *   java -cp ... [-Dapp.login=true] [-Dapp.qualifiers=w411dp-h731dp-xhdpi] com.branezo.inky_secure.AppLauncher [out.png]
 * With app.login it then logs in with the stand-in's seeded user from the login page. It prints the page in
 * front and the texts on screen and writes a PNG of that page. (The name matches no Surefire pattern.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    public static void main(String[] args) {
        // The first argument becomes app.screenshot, which launch reads just before writing; with
        // no argument the PNG goes to target/screenshot.png.
        if (args.length > 0) System.setProperty("app.screenshot", args[0]);
        long t0 = System.nanoTime();
        // JUnitCore builds the Robolectric runner from the class annotations, so launch runs
        // inside the Android sandbox with native graphics.
        Result r = new JUnitCore().run(AppLauncher.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.out.printf("AppLauncher: %s in %.1f s%n", r.wasSuccessful() ? "ok" : "FAILED",
                (System.nanoTime() - t0) / 1e9);
        // Exit status is 0 on success and 1 otherwise, so a calling script can check the result.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        String qualifiers = System.getProperty("app.qualifiers");
        // The leading + adds the qualifiers to Robolectric's current configuration instead of
        // replacing it, before the application is fetched.
        if (qualifiers != null && !qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers("+" + qualifiers);
        Context ctx = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        // Asks the package manager which activity answers MAIN with the LAUNCHER category inside
        // this package; if none resolves, launcher is null and reading its name throws.
        ResolveInfo launcher = ctx.getPackageManager().resolveActivity(main, 0);
        String name = launcher.activityInfo.name;
        System.out.println("launcher activity: " + name);

        AppDriver app = new AppDriver();
        // Boolean.getBoolean is true only when the property equals true, ignoring case, so a bare
        // -Dapp.login takes the plain launch path.
        if (Boolean.getBoolean("app.login")) {
            app.startLoggedIn();
            app.tapText("Inbox");
        } else {
            // asSubclass throws ClassCastException if the launcher class is not an Activity; the
            // copied intent keeps MAIN and LAUNCHER but is pinned to that class.
            app.launch(Class.forName(name).asSubclass(Activity.class), new Intent(main).setClassName(ctx, name));
        }
        app.settle(3000);

        Activity front = app.front();
        View root = front.getWindow().getDecorView();
        System.out.println("page in front: " + front.getClass().getName());
        dumpTexts(root);

        String out = System.getProperty("app.screenshot", "target/screenshot.png");
        // The bitmap takes the decor view's laid-out size; a width or height of 0 makes
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(out).getAbsoluteFile();
        // getAbsoluteFile gives even a bare file name a parent directory, so getParentFile is not
        // null here.
        file.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(file)) {
            // PNG is lossless, so the encoder ignores the quality value 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot: " + file + " (" + file.length() + " bytes)");
        app.shutDown();
    }

    /**
     * Walks the view tree depth-first in child order, printing every non-empty text of a TextView,
     * which includes buttons and edit fields. A view that is not shown is skipped together with
     * its whole subtree.
     */
    private static void dumpTexts(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) System.out.println("text: \"" + t + "\" (" + v.getClass().getSimpleName() + ")");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dumpTexts(g.getChildAt(i));
        }
    }
}
