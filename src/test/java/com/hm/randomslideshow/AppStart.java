package com.hm.randomslideshow;

import static com.hm.randomslideshow.TestSupport.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.MediaStoreProvider;

/**
 * The app's start in its host (README): launches the activity that the manifest's launcher intent
 * names, takes it to resumed, lets its slideshow listing finish and prints what the screen shows.
 * Android's media provider is stood in for by stubs.MediaStoreProvider over the folder that the
 * property media.dir names (by default the emulated external storage). Not part of the test run;
 * run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        newProcess();
        Context context = context();
        MediaStoreProvider.register(context, new File(System.getProperty("media.dir", Environment.getExternalStorageDirectory().getPath())));
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        waitFor(() -> taskDone(activity, "listTask"));
        System.out.println("== " + activity.getTitle() + " (" + launcher.getSimpleName() + ")");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
