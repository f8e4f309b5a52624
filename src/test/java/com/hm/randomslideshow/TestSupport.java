package com.hm.randomslideshow;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** What the tests share: a fresh process state, waiting for background tasks, saved slideshows. */
final class TestSupport {
    private TestSupport() {}

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's singletons outlive a test in Robolectric; each test starts as a new process. */
    static void newProcess() {
        for (String[] field : new String[][]{{"Billing", "instance"}, {"SlideshowSettings", "singleton"},
                {"SmbFileSystem", "singleton"}, {"Slideshow", "active"}, {"FileBrowserActivity", "prevDirs"}}) {
            setStatic("com.hm.randomslideshow." + field[0], field[1], null);
        }
        setStatic("com.google.android.material.snackbar.SnackbarManager", "snackbarManager", null);
        FileBrowserAdapter.clearCheck();
        com.bumptech.glide.Glide.tearDown();
    }

    static void setStatic(String className, String name, Object value) {
        try {
            Field f = Class.forName(className).getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper until the condition holds, while the app's threads work; its clock moves
     * on a frame each round, so that layout passes and short delays come as on a device.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The value of the named field of owner, for what the app keeps to itself. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** True once the task in the named field of owner has delivered its result (or there is none). */
    static boolean taskDone(Object owner, String name) {
        BackgroundTask<?> task = field(owner, name);
        if (task != null && task.thread.isAlive()) return false;
        shadowOf(Looper.getMainLooper()).idle();
        // delivering the result may have started another task (a retry)
        return field(owner, name) == task;
    }

    static File slideshowDir() {
        File dir = new File(context().getFilesDir(), MainActivity.SLIDESHOW_DIR);
        dir.mkdirs();
        return dir;
    }

    /** Saves a slideshow of the given local files and folders, expanded, as files/slideshow/name.ss. */
    static Slideshow saveSlideshow(String name, long date, boolean random, File... files) {
        ArrayList<FileItem> items = new ArrayList<>();
        for (File f : files) items.add(FileItem.fromLocalFS(f.getAbsolutePath(), f.isDirectory()));
        return saveSlideshow(name, date, random, items);
    }

    /** Saves a slideshow of the given items, expanded to their media files, as files/slideshow/name.ss. */
    static Slideshow saveSlideshow(String name, long date, boolean random, ArrayList<FileItem> items) {
        Slideshow ss = new Slideshow(context(), name, items, false, random, 0, false, Slideshow.CONTENT_BOTH, false);
        ss.expandFiles(new Slideshow.Callback() {
            public int include(String file, Slideshow sls) {
                return Utils.isImage(file) || Utils.isVideo(file) ? 1 : 0;
            }
            public void progress(String path) {}
            public boolean shouldCancel() {
                return false;
            }
            public boolean error(String path, int serious) {
                return true;
            }
        });
        File file = new File(slideshowDir(), name + ".ss");
        if (ss.saveToFile(file.getAbsolutePath()) != 0) fail("not saved");
        if (date != 0) file.setLastModified(date);
        return ss;
    }

    /** The slideshow saved under that name. */
    static Slideshow load(String name) {
        Slideshow ss = new Slideshow(context());
        if (ss.loadFromFile(new File(slideshowDir(), name + ".ss").getAbsolutePath()) != 0) fail("not loaded");
        return ss;
    }

    /** Saves the slideshow again under its name, keeping the file's date. */
    static void resave(Slideshow ss) {
        File file = new File(slideshowDir(), ss.getName() + ".ss");
        long date = file.lastModified();
        ss.saveToFile(file.getAbsolutePath());
        file.setLastModified(date);
    }

    /** Writes a real PNG image. */
    static File png(File file) {
        file.getParentFile().mkdirs();
        try {
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }

    /** The dialog shown last, if it still shows: an AppCompat AlertDialog unless asked for another kind. */
    @SuppressWarnings("unchecked")
    static <T extends Dialog> T latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? (T) dialog : null;
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** True if a shown TextView under root says text. */
    static boolean shows(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return false;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
