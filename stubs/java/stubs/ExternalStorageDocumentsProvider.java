package stubs;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

/**
 * Stand-in for Android's external-storage documents provider (authority
 * com.android.externalstorage.documents), which Robolectric does not have: it serves one volume, a
 * real folder, as the document tree that the system folder picker hands the app. Document ids are
 * "<volume>:<path in the folder>", as on a device. Robolectric's content resolver calls the query form
 * that DocumentsProvider refuses, so this is a ContentProvider that answers the DocumentsContract
 * URIs of the tree itself: a document, a folder's children, and a document opened for reading.
 * Only what DocumentFile and the app call.
 */
public class ExternalStorageDocumentsProvider extends ReadOnlyProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS};

    private final String volume;
    private final File folder;

    private ExternalStorageDocumentsProvider(String volume, File folder) {
        this.volume = volume;
        this.folder = folder;
    }

    /** Serves folder as the volume of that id, registered with Robolectric's content resolver. */
    public static void register(Context context, String volume, File folder) {
        new ExternalStorageDocumentsProvider(volume, folder).register(context, AUTHORITY);
    }

    private File file(String documentId) throws FileNotFoundException {
        if (!documentId.startsWith(volume + ":")) throw new FileNotFoundException(documentId);
        File file = new File(folder, documentId.substring(volume.length() + 1));
        if (!file.exists()) throw new FileNotFoundException(documentId);
        return file;
    }

    private String id(File file) {
        String path = file.getAbsolutePath().substring(folder.getAbsolutePath().length());
        return volume + ":" + (path.startsWith("/") ? path.substring(1) : path);
    }

    private static String type(File file) {
        String type = file.isDirectory() ? Document.MIME_TYPE_DIR : URLConnection.guessContentTypeFromName(file.getName());
        return type != null ? type : "application/octet-stream";
    }

    private void addRow(MatrixCursor cursor, File file) {
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, id(file))
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, type(file))
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_FLAGS, 0);
    }

    /** The document of the URI, which must lie in the URI's tree. */
    private File document(Uri uri) throws FileNotFoundException {
        String tree = DocumentsContract.getTreeDocumentId(uri);
        String id = DocumentsContract.getDocumentId(uri);
        String parent = tree.endsWith(":") ? tree : tree + "/";
        if (!id.equals(tree) && !id.startsWith(parent)) throw new SecurityException(id + " is not in " + tree);
        return file(id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        try {
            File file = document(uri);
            // .../tree/<tree>/document/<document>/children
            if (uri.getPathSegments().size() == 5) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) addRow(cursor, child);
                }
            } else {
                addRow(cursor, file);
            }
        } catch (FileNotFoundException e) {
            return null;
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(document(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        try {
            return type(document(uri));
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
