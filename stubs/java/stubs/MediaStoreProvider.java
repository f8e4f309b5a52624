/*
 * Builds an in-memory SQLite index of the image and video files under one folder when it is
 * registered, then answers queries, opens and type lookups from those rows alone, so files added
 * after registration are not seen.
 */
package stubs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;


import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

/**
 * Stand-in for Android's media provider (authority "media"), which Robolectric does not have: it
 * serves the external images and video tables from the real files of a folder, whose subfolders
 * are the buckets. The rows live in an SQLite table, and the app's projection, selection, selection
 * arguments and sort order are applied to it as given. A row's file opens for reading, also when a
 * thumbnail is asked for. Only what the app calls.
 */
public class MediaStoreProvider extends ReadOnlyProvider {
    private static final String[] IMAGE_TYPES = {"png", "jpg", "jpeg", "gif", "webp", "bmp"};
    private static final String[] VIDEO_TYPES = {"mp4", "mkv", "webm", "mpg", "mpeg"};

    private final SQLiteDatabase db = SQLiteDatabase.create(null);
    private final File storage;

    private MediaStoreProvider(File storage) {
        this.storage = storage;
        for (String table : new String[]{"images", "video"}) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, _size INTEGER,"
                    + " bucket_id INTEGER, bucket_display_name TEXT, date_modified INTEGER, relative_path TEXT, mime_type TEXT)");
        }
    }

    /** Serves the media files under storage, registered with Robolectric's content resolver. */
    public static void register(Context context, File storage) {
        MediaStoreProvider provider = new MediaStoreProvider(storage);
        provider.scan(storage);
        provider.register(context, MediaStore.AUTHORITY);
    }

    private static String extension(File file) {
        String name = file.getName();
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    private static boolean isOneOf(String extension, String[] types) {
        for (String type : types) {
            if (type.equals(extension)) return true;
        }
        return false;
    }

    private void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                scan(file);
                continue;
            }
            String extension = extension(file);
            boolean image = isOneOf(extension, IMAGE_TYPES);
            if (!image && !isOneOf(extension, VIDEO_TYPES)) continue;
            File bucket = file.getParentFile();
            String relative = storage.toURI().relativize(bucket.toURI()).getPath();
            ContentValues row = new ContentValues();
            row.put("_data", file.getAbsolutePath());
            row.put("_display_name", file.getName());
            row.put("_size", file.length());
            row.put("bucket_id", bucket.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
            row.put("bucket_display_name", bucket.getName());
            row.put("date_modified", file.lastModified() / 1000);
            row.put("relative_path", relative);
            // The MIME type is built from the extension, so a .jpg file gives image/jpg and a .mkv
            // file gives video/mkv, unlike Android's media provider, which reports image/jpeg and
            // video/x-matroska.
            row.put("mime_type", (image ? "image/" : "video/") + extension);
            db.insert(image ? "images" : "video", null, row);
        }
    }

    /** The table of content://media/external/{images,video}/media[/id], or null for other URIs. */
    private static String table(Uri uri) {
        java.util.List<String> path = uri.getPathSegments();
        if (path.size() < 3 || !"external".equals(path.get(0)) || !"media".equals(path.get(2))) return null;
        return "images".equals(path.get(1)) || "video".equals(path.get(1)) ? path.get(1) : null;
    }

    private static boolean hasId(Uri uri) {
        return uri.getPathSegments().size() == 4;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        if (table == null) return null;
        if (hasId(uri)) {
            selection = "_id = ?" + (selection != null ? " AND (" + selection + ")" : "");
            String[] args = {String.valueOf(ContentUris.parseId(uri))};
            if (selectionArgs != null) {
                String[] both = new String[selectionArgs.length + 1];
                both[0] = args[0];
                System.arraycopy(selectionArgs, 0, both, 1, selectionArgs.length);
                args = both;
            }
            selectionArgs = args;
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    private File file(Uri uri) throws FileNotFoundException {
        String table = table(uri);
        if (table == null || !hasId(uri)) throw new FileNotFoundException(uri.toString());
        try (Cursor cursor = db.query(table, new String[]{"_data"}, "_id = ?", new String[]{String.valueOf(ContentUris.parseId(uri))}, null, null, null)) {
            if (!cursor.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return new File(cursor.getString(0));
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is ignored and the file always opens read only, unlike Android's media
        // provider, which can open a file the app owns for writing.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** A thumbnail is the row's own file; the caller scales it to the size it asked for. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        return new AssetFileDescriptor(openFile(uri, "r"), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public String getType(Uri uri) {
        String table = table(uri);
        if (table == null || !hasId(uri)) return null;
        try (Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
