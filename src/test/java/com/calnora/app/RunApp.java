/*
 * run builds the splash screen from the package's launch intent and calls Host.follow until it
 * returns null, so the screen it keeps is the last one reached. print then walks that screen's
 * view tree, and the decor view is drawn into a bitmap that is written as a PNG.
 */
package com.calnora.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start under Robolectric (README): mvn -q test -Dtest=RunApp. Launches the launcher activity, does the host's
 * part (runs the services and follows the activities it starts), prints the screen showing and its texts, and
 * writes target/screenshots/app.png. Not part of the default run (excluded in the pom).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {
    @Test
    public void run() throws Exception {
        StandIn.ensureRunning();
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        Activity screen = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Each pass drains what the previous screen queued; the loop ends when a pass starts no
        // activity.
        for (Activity next = Host.follow(); next != null; next = Host.follow()) {
            screen = next;
        }
        System.out.println("RunApp: device_id " + Host.prefs().getString("device_id", "") + "; showing " + screen.getClass().getName());
        View root = screen.getWindow().getDecorView();
        print(root, "  ");
        // Lets pending main-looper tasks run so the drawing shows their results.
        Host.idle();
        // The bitmap takes the decor view's laid-out size; the class's xhdpi qualifier gives 2 px
        // per dp, and NATIVE graphics mode makes draw fill in real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/app.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("RunApp: screenshot " + png.getAbsolutePath());
    }

    private static void print(View v, String indent) {
        // A hidden view hides its whole subtree, so returning here also skips its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String text = ((TextView) v).getText().toString();
            // Texts longer than 60 characters are cut to 60 plus an ellipsis.
            System.out.println(indent + v.getClass().getSimpleName() + " \"" + (text.length() > 60 ? text.substring(0, 60) + "…" : text) + "\"");
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
    }
}
