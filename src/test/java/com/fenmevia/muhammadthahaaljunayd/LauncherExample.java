/*
 * Resolves the app's MAIN/LAUNCHER activity through the package manager and starts it under
 * Robolectric with the same intent a home screen would send. It then prints the activity's title
 * and every list row, and draws the whole window into a PNG file. Each step depends on the one
 * before: the resolved class name feeds the activity build, and the drawn size is read from the
 * decor view only after setup() has laid the window out.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way a device's home screen does, under Robolectric: the manifest's
 * MAIN/LAUNCHER activity. Prints what it lists and saves target/launcher.png. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherExample {

    @Test
    public void start() throws Exception {
        // Restricting the query to this app's package keeps launcher activities of other packages
        // out of the result.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match and throws if the manifest declares no launcher activity.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and are measured before they are read below.
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
        System.out.println("Started " + launcher.getSimpleName() + ", titled \"" + activity.getTitle() + "\", listing:");
        // Assumes the content frame's first child is a ListView; any other layout fails here with
        // a ClassCastException.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) System.out.println("  " + list.getItemAtPosition(i));
        View root = activity.getWindow().getDecorView();
        // The decor view's size after setup sets the bitmap's size, and a zero width or height
        // makes createBitmap throw. NATIVE graphics mode is what lets draw() put real pixels into
        // it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so a target folder must already exist
        // there.
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/launcher.png");
    }
}
