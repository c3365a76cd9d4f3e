/*
 * Runs as a single Robolectric test that starts the app the way a launcher would and prints the
 * first screen. It asks the package manager for the launch intent, loads the named class as an
 * Activity and drives it through setup. It then walks the window's view tree to print the visible
 * text. No assertions are made, so the run passes unless launching throws.
 */
package com.telvavan.dialogokoreng;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start (mvn -Pstart test): does only the host's part of starting the app as Android does, in
 * Robolectric. It tells the media player how long the clips last (the device's part), launches the
 * manifest's LAUNCHER activity and prints what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Every clip reports a 200 ms duration and a 0 ms preparation delay, so screens that wait
        // for a clip to prepare or complete can proceed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        Context context = RuntimeEnvironment.getApplication();
        // Resolved from the manifest's launcher entry. If no activity is marked as the launcher
        // this is null and the next line throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the launcher component is not an Activity.
        Class<? extends Activity> main =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible in order, the same as a real
        // launch.
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        // Prints the window title and the class name, then the screen's texts indented by two
        // spaces.
        System.out.println("Screen: " + activity.getTitle() + " (" + main.getSimpleName() + ")");
        print(activity.getWindow().getDecorView());
    }

    /**
     * Walks depth-first in child order and prints one line per visible text or list item.
     */
    private static void print(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // This branch is checked before the ViewGroup branch because an AdapterView is also a
        // ViewGroup. The adapter's items are printed rather than its child views, since only
        // on-screen rows exist as children.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) System.out.println("  " + list.getItemAtPosition(i));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
