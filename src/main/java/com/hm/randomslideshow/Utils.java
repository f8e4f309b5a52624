package com.hm.randomslideshow;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Utils {

    /**
     * Key codes that isMediaKey treats as media-control input; the set is public and mutable, so
     * anything added to it elsewhere also counts.
     */
    public static Set<Integer> mediaKeys = new HashSet<>(Arrays.asList(
            KeyEvent.KEYCODE_MEDIA_PREVIOUS,
            KeyEvent.KEYCODE_MEDIA_NEXT,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_HEADSETHOOK,
            KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_PAUSE,
            KeyEvent.KEYCODE_MEDIA_REWIND,
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
    ));

    /**
     * Returns the text after the last slash, e.g. "a/b/c.jpg" gives "c.jpg"; a string with no
     * slash comes back whole, and a trailing slash yields an empty string.
     */
    public static String fileName(String file) {
        if (file == null) return null;
        if (file.length()==0) return "";
        int p = file.lastIndexOf('/');
        if (p<0) return file;
        return file.substring(p+1);
    }

    /**
     * Cuts at the last dot and then keeps only the text after the last slash, e.g.
     * "dir/pic.tar.gz" becomes "dir/pic.tar" and then "pic.tar".
     */
    public static String baseName(String f) {
        if (f == null) return null;
        if (f.length()==0) return "";
        int p = f.lastIndexOf('.');
        if (p < 0) return fileName(f);
        return fileName(f.substring(0, p));
    }

    /**
     * Looks up the row in one MediaStore collection whose id column equals id and returns its name
     * column from the first matching row. Returns null when the cursor is null, no row matches,
     * the name is null, or any exception is thrown (logged), such as getColumnIndexOrThrow
     * rejecting the column.
     */
    private static String mediaIdToName(Context appContext, long id, Uri uri, String nameKey, String idKey) {
        String[] projection = new String[] { nameKey };
        // The id is bound through the ? placeholder, not concatenated into the selection text.
        String selection = idKey + " = ?";
        String[] selectionArgs = new String[] { String.valueOf(id) };

        try {
            ContentResolver contentResolver = appContext.getContentResolver();
            Cursor cursor = contentResolver.query(uri, projection, selection, selectionArgs, null);
            if (cursor != null) {
                int nameColumn = cursor.getColumnIndexOrThrow(nameKey);

                if (cursor.moveToNext()) {
                    String name = cursor.getString(nameColumn);
                    if (name != null) {
                        // Closed before the early return so the cursor is not left open on the
                        // success path.
                        cursor.close();
                        return name;
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String friendlyFileName(Context appContext, String file) {
        if (file.startsWith("content://")) {
            if (file.startsWith("content://media/external/images/")) {
                int p = file.lastIndexOf('/');
                if (p >= 0) {
                    try {
                        long id = Long.parseLong(file.substring(p + 1));
                        String name = mediaIdToName(appContext, id, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media._ID);
                        if (name != null)
                            return name;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            else if (file.startsWith("content://media/external/video/")) {
                int p = file.lastIndexOf('/');
                if (p >= 0) {
                    try {
                        long id = Long.parseLong(file.substring(p + 1));
                        String name = mediaIdToName(appContext, id, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media._ID);
                        if (name != null)
                            return name;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (file.startsWith("img://img/B") || file.startsWith("vid://vid/B")) {
            int p = file.indexOf(':', 11);
            if (p >= 0)
                return file.substring(1 + p);
        }
        // If no colon follows or no prefix matched, the path is split on slashes. A string with no
        // slash is returned unchanged; otherwise the last two segments are joined, e.g.
        // /sdcard/DCIM/pic.jpg gives DCIM/pic.jpg.
        String[] a = file.split("/");
        if (a.length <= 1)
            return file;
        return a[a.length - 2] + "/" + a[a.length - 1];
    }

    public static boolean isImage(String file) {
        if (file.startsWith("content://")) {
            int posImages = file.indexOf("/images/");
            int posVideo = file.indexOf("/video/");
            if (posImages >= 0) {
                if (posVideo < 0 || posImages < posVideo) {
                    return true;
                }
            }
            return false;
        }
        String[] imgExts = new String[]{
                ".jpg",
                ".jpeg",
                ".png",
                ".bmp",
                ".gif",
                ".webp"
        };
        file = file.toLowerCase();
        for (String ie : imgExts) {
            if (file.endsWith(ie)) {
                return true;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (file.endsWith(".heic") || file.endsWith(".heif")) {
                return true;
            }
        }
        return false;
    }

    public static boolean isVideo(String file) {
        if (file.startsWith("content://")) {
            int posImages = file.indexOf("/images/");
            int posVideo = file.indexOf("/video/");
            if (posVideo >= 0) {
                if (posImages < 0 || posVideo < posImages) {
                    return true;
                }
            }
            return false;
        }
        String[] videoExts = new String[]{
                ".mp4",
                ".mkv",
                ".webm",
                ".mpg",
                ".mpeg"
        };
        file = file.toLowerCase();
        for (String ve : videoExts) {
            if (file.endsWith(ve))
                return true;
        }
        return false;
    }

    /**
     * Returns the first path separator found in name, checking for '/' before backslash, so a name
     * containing both reports '/' even if the backslash comes earlier; null means neither is
     * present.
     */
    public static Character getForbiddenFilenameChar(String name) {

        int p0 = name.indexOf('/');
        if (p0 < 0) {
            p0 = name.indexOf('\\');
        }
        if (p0 < 0)
            return null;
        return name.charAt(p0);
    }

    /**
     * Removes the regular files under dir at any depth, recursing into subdirectories; only
     * non-directories are passed to delete, so the directories themselves stay. A non-directory
     * argument or a null listing does nothing, and the results of individual deletes are ignored.
     */
    public static void deleteDirRecursively(File dir) {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (null == files) {
                return;
            }
            for (File file : files) {
                if (null == file) {
                    continue;
                }
                if (file.isDirectory()) {
                    deleteDirRecursively(file);
                } else {
                    file.delete();
                }
            }
        }
    }

    /**
     * Clears the files in the app's internal cache directory; any exception thrown during the walk
     * is logged and swallowed.
     */
    public static void deleteCache(Context appContext) {
        File dir = appContext.getCacheDir();
        try {
            deleteDirRecursively(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs at info level under the fixed tag CHMRSS, so all app messages can be filtered together.
     */
    public static void Log(String s) {
        Log.i("CHMRSS", s);
    }

    public static void snackMsg(View v, String msg) {
        Snackbar.make(v, msg, Snackbar.LENGTH_LONG).show();
    }

    public static void toastMsg(Context c, String msg) {
        Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Same long toast as toastMsg, but centred on the screen with no offset.
     */
    public static void toastMsgCenter(Context c, String msg) {
        Toast toast = Toast.makeText(c, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Shows a dialog with only an OK button; pressing it queues runnable on handler's looper
     * instead of running it inside the click callback.
     */
    public static void simpleDialog(Context c, String message, Handler handler, Runnable runnable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, id) -> handler.post(runnable));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Variant whose OK button only dismisses the dialog, since its listener is null.
     */
    public static void simpleDialog(Context c, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * getRealSize reports the full display size, including areas taken by system bars, not just
     * the app window's usable area.
     */
    public static Point getScreenSize(AppCompatActivity activity) {
        final Point point = new Point();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getRealSize(point);
        return point;
    }

    public static boolean isMediaKey(int keyCode) {
        return mediaKeys.contains(keyCode);
    }

    /**
     * Decodes the file at full resolution; returns null when BitmapFactory yields no bitmap.
     */
    public static Drawable getDrawableFromFile(Context context, String filename) {
        Bitmap bitmap = BitmapFactory.decodeFile(filename);
        if (bitmap == null)
            return null;
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Cuts a newWidth by newHeight region centred in the bitmap, e.g. 1000x600 to 400x600 uses
     * offsets 300,0. A source no larger in either dimension is returned as is. If createBitmap
     * rejects the region, for instance with a negative offset when only one side is larger, the
     * original is returned.
     */
    public static Bitmap centerCrop(Bitmap bitmap, int newWidth, int newHeight) {
        int diffW = bitmap.getWidth() - newWidth;
        int diffH = bitmap.getHeight() - newHeight;
        if (diffW <= 0 && diffH <= 0)
            return bitmap;
        try {
            bitmap = Bitmap.createBitmap(bitmap, diffW / 2, diffH / 2, newWidth, newHeight);
        } catch (Exception e) {
        }
        return bitmap;
    }

    /**
     * Converts sp to pixels with the display's scaled density; the cast to int drops any
     * fractional part.
     */
    public static int getDimension(Context context, int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * Same conversion for dp, kept as a float.
     */
    public static float dpToPixels(Context c, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics());
    }

    /**
     * Tiles bitmaps into one image sized from the smallest width and height among them. One bitmap
     * is returned as is; two sit side by side; three make two top quarters over a full-width
     * bottom strip. Four or more fill a 2x2 grid at twice the minimum size, and only the first
     * four are drawn.
     */
    public static Bitmap composeThumbnail(ArrayList<Bitmap> bitmaps) {
        int size = bitmaps.size();
        if (size == 0) return null;
        if (size == 1) {
            return bitmaps.get(0);
        }
        // Minimums are taken per dimension, so they may come from different bitmaps.
        int minWidth = Integer.MAX_VALUE;
        int minHeight = Integer.MAX_VALUE;
        for (Bitmap b : bitmaps) {
            if (b.getWidth() < minWidth) {
                minWidth = b.getWidth();
            }
            if (b.getHeight() < minHeight) {
                minHeight = b.getHeight();
            }
        }
        try {
            int targetWidth = minWidth;
            int targetHeight = minHeight;
            // Example: inputs of 800x600, 1000x500, 900x700 and 1200x800 give a minimum of 800x500
            // and a 1600x1000 canvas, with each tile cropped to 800x500.
            if (size >= 4) {
                targetWidth *= 2;
                targetHeight *= 2;
            }
            // The canvas takes its pixel config from the first bitmap; every tile is drawn with a
            // null paint at its top-left offset.
            Bitmap target = Bitmap.createBitmap(targetWidth, targetHeight, bitmaps.get(0).getConfig());
            Canvas c = new Canvas(target);
            // Two inputs: each is cropped to half the minimum width by the full minimum height, so
            // a minimum of 800x500 gives two 400x500 halves at x=0 and x=400.
            if (size == 2) {
                for (int i = 0; i < size; i++) {
                    bitmaps.set(i, centerCrop(bitmaps.get(i), minWidth/2, minHeight));
                }
                c.drawBitmap(bitmaps.get(0), 0, 0, null);
                c.drawBitmap(bitmaps.get(1), minWidth / 2, 0, null);
            } else if (size == 3) {
                bitmaps.set(0, centerCrop(bitmaps.get(0), minWidth/2, minHeight/2));
                bitmaps.set(1, centerCrop(bitmaps.get(1), minWidth/2, minHeight/2));
                bitmaps.set(2, centerCrop(bitmaps.get(2), minWidth, minHeight/2));
                c.drawBitmap(bitmaps.get(0), 0, 0, null);
                c.drawBitmap(bitmaps.get(1), minWidth / 2, 0, null);
                c.drawBitmap(bitmaps.get(2), 0, minHeight / 2, null);
            }
            else {
                for (int i = 0; i < size; i++) {
                    bitmaps.set(i, centerCrop(bitmaps.get(i), minWidth, minHeight));
                }
                c.drawBitmap(bitmaps.get(0), 0, 0, null);
                c.drawBitmap(bitmaps.get(1), minWidth, 0, null);
                c.drawBitmap(bitmaps.get(2), 0, minHeight, null);
                c.drawBitmap(bitmaps.get(3), minWidth, minHeight, null);
            }
            // Every bitmap left in the list is recycled after drawing, so the caller's list
            // entries cannot be drawn afterwards; the check keeps the returned canvas bitmap from
            // being recycled.
            for (Bitmap b : bitmaps) {
                if (b != target) {
                    b.recycle();
                }
            }
            return target;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
