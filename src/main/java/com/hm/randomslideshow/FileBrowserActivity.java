/*
 * Browses one folder tree and turns the checked items into a saved slideshow. The tree can be a
 * local directory, an SMB share, the image or video media library grouped into folders, or a
 * readable document tree. browse() records history and starts a ListDirTask. That task lists on a
 * worker thread, picking a branch from the source flags set in onCreate, and reports to
 * onDirectoryListed, which updates the breadcrumb, the adapter and the error panel. The create
 * dialog starts a CreateSSTask, which expands, orders and saves the slideshow and reports to
 * onSlideshowCreated. Both tasks share one progress dialog and the static history stack, and the
 * listTask and createTask fields decide which task may report a cancel.
 */
package com.hm.randomslideshow;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Stack;

/**
 * Implements the adapter's click listener so taps on rows reach onFileItemClick, where only plain
 * taps on directories lead to navigation.
 */
public class FileBrowserActivity extends AppCompatActivity implements FileBrowserAdapter.FileItemClickListener {
    /**
     * Grid column counts for icon mode. setListType uses 5 for the landscape layout and 4 for
     * portrait, and also compares the current span against 5 to tell whether the grid already
     * matches.
     */
    private static final int COLUMNS_PORTRAIT = 4;
    private static final int COLUMNS_LANDSCAPE = 5;
    /**
     * Source flags are set once in onCreate from the root path's prefix. At most one of isSmb,
     * isContent and isDocument is true, and when none is, the root is listed as a local directory.
     * isVideoContent narrows isContent to the video library.
     */
    private boolean isSmb;
    private boolean isContent;
    private boolean isDocument;
    private boolean isVideoContent;

    /**
     * Navigation history, static so it is shared by every instance of this activity. browse pushes
     * the path being left, back presses and canceled pushed listings pop it, and onCreate decides
     * whether to keep, restore or clear it.
     */
    private static Stack<String> prevDirs;
    private SlideshowSettings settings;

    private RecyclerView rvFileList;
    private FileBrowserAdapter adapter;
    private LinearLayout navBar;
    private HorizontalScrollView nvHsv;
    /**
     * Path currently shown. browse overwrites it before the listing finishes, so it already names
     * the target while a task runs. A canceled listing that had pushed history gets the old value
     * back from prevDirs.
     */
    private String path;
    private String rootName;
    /**
     * rootPath is the PATH extra the activity was opened with. Breadcrumb entries, document
     * lookups and the bounds of navigation are all measured against it.
     */
    private String rootPath;
    private String rootTitle;
    private Handler fbHandler;
    /**
     * The most recently started listing and creation tasks. Their cancel handlers compare
     * themselves against these fields, so only the latest task of each kind reports back.
     */
    private ListDirTask listTask;
    private CreateSSTask createTask;
    /**
     * One progress dialog shared by listing and slideshow creation. Both result handlers and
     * onDestroy dismiss it and set it back to null, so the next show call builds a fresh one.
     */
    private ProgressDialog pd;
    /**
     * Current media filter: VIEW_BOTH, VIEW_IMAGES or VIEW_VIDEOS. The options menu changes it,
     * and listing tasks read it through shouldIncludeFile on their worker thread.
     */
    private int viewType;
    /**
     * Last large-mode value written to settings. updateUiType saves only when the checked radio
     * button disagrees with it.
     */
    private boolean currentLargeMode;
    private RadioButton viewTypeList;
    private RadioButton viewTypeIcon;
    private RadioButton viewTypeList2;
    private RadioButton viewTypeIcon2;
    private RadioGroup viewTypeGroup2;
    private View bottomBar;
    /**
     * True while the single automatic SMB retry after a network error is running, so a second
     * network failure in a row is shown instead of retried again.
     */
    private boolean isRetry;

    public static final int VIEW_BOTH = 0;
    public static final int VIEW_IMAGES = 1;
    public static final int VIEW_VIDEOS = 2;

    /**
     * Passed to BackgroundTask as its progress interval and returned again by each onProgress to
     * keep ticking at the same pace.
     */
    private static final int SHOW_PROGRESS_TIME = 1000;

    /**
     * Upper bound on the history entries that onSaveInstanceState writes into the bundle.
     */
    public static final int SAVED_HISTORY_LIMIT = 10;

    /**
     * Positions of the time unit spinner in the create dialog. The entered timer is multiplied by
     * 60 for minutes and by 3600 for hours, and is used as typed for seconds.
     */
    public static final int TIME_UNIT_SECONDS = 0;
    public static final int TIME_UNIT_MINUTES = 1;
    public static final int TIME_UNIT_HOURS = 2;

    /**
     * Filters file names against viewType using Utils' image and video checks; directories never
     * pass through here. Any viewType other than images or videos falls through to accepting both
     * kinds. Local, document and SMB listings call this from their worker thread.
     */
    public boolean shouldIncludeFile(String fn) {
        if (viewType == VIEW_IMAGES) {
            return Utils.isImage(fn);
        } else if (viewType == VIEW_VIDEOS) {
            return Utils.isVideo(fn);
        } else {
            return Utils.isImage(fn) || Utils.isVideo(fn);
        }
    }

    /**
     * Picks the feedback style from the layout. updateUiType shows createSS2 only in landscape, so
     * its visibility tells which branch applies.
     */
    private void displayMessage(String msg) {
        View v = findViewById(R.id.createSS2);
        if (v.getVisibility() == View.VISIBLE) {
            //Landscape: Fixed panel at bottom. Use Snackbar
            Utils.snackMsg(rvFileList, msg);
        } else {
            //Portrait: No fixed panel at bottom. Use a centered toast
            Utils.toastMsgCenter(this, msg);
        }
    }

    /**
     * Handles the end of every listing on the UI thread, called from taskCompleted or from
     * cancelPost of the latest task. A cancel only undoes the history push. Any other outcome
     * refreshes the breadcrumb and adapter. The lists arrive empty on errors, because every error
     * path clears them or never filled them. A negative code then switches to the error panel, and
     * a non-negative one restores the list.
     */
    public void onDirectoryListed(int error, ArrayList<FileItem> dirs, ArrayList<FileItem> files, boolean pushCurrent) {
        // Dismissed first so the progress dialog never outlives the listing, whatever the outcome.
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }

        TextView tvErrorText = findViewById(R.id.list_error);
        RelativeLayout errorLayout = findViewById(R.id.list_error_layout);
        // Whether the error panel is already up decides below whether the two views need their
        // visibility swapped.
        boolean isErrorState = (errorLayout.getVisibility() == View.VISIBLE);

        // Canceling an SMB listing goes through SmbFileSystem.cancel in cancelPre, which can come
        // back as a network error. When the task was canceled, this is folded into a plain cancel,
        // so it neither triggers the retry nor shows an error.
        if (error == Errors.NETWORK && listTask.isCanceled() && isSmb) {
            error = Errors.CANCELED;
        }

        if (error == Errors.CANCELED) {
            //Canceled: restore history without displaying the list error screen
            if (pushCurrent && prevDirs.size() > 0) {
                // A canceled listing that had pushed the folder being left pops it again, so the
                // history and path match what they were before the click.
                path = prevDirs.pop();
            }
            // Resumes the thumbnail loading that browse paused; the list itself is left unchanged
            // on a cancel.
            Glide.with(this).resumeRequests();
        } else {
            // Rebuilds the breadcrumb for the path browse already stored, then hands the new lists
            // to the adapter.
            setNavBarPath(path);
            adapter.refresh(dirs, files);
            Glide.with(this).resumeRequests();

            if (error >= 0) {
                //Take out of error state
                if (isErrorState) {
                    View listView = findViewById(R.id.files_list);
                    errorLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }

                // A successful listing ends any retry cycle, so the next network error gets its
                // own retry again.
                isRetry = false;
            } else

            //Error display?
            {
                //Silent smb-retry?
                if (isRetry) {
                    // Second failure in a row: the flag is cleared and control falls through to
                    // showing the error.
                    isRetry = false;
                } else if (isSmb && error == Errors.NETWORK) {
                    //Cancel smb and try once more
                    SmbFileSystem.getSingleton(getApplicationContext()).cancel();
                    // The retry lists the same path without pushing history, so the stack is not
                    // changed twice. Returning skips the error display, and the retry's own
                    // onDirectoryListed decides what is shown.
                    isRetry = true;
                    browse(path, false);
                    return;
                }

                //Get error text
                String strError = Errors.getString(this, error);
                // When Errors.getString yields null for a code, neither the panel text nor the
                // visibilities change and no message appears.
                if (strError != null) {
                    tvErrorText.setText(strError);

                    //Not in error state yet?
                    if (!isErrorState) {
                        //Activate
                        View listView = findViewById(R.id.files_list);
                        listView.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.VISIBLE);
                    }

                    //No extra message for empty folders
                    if (error != Errors.NO_MEDIA && error != Errors.DIR_EMPTY) {
                        displayMessage(strError);
                    }
                }
            }

            // Posted rather than run directly, so the scroll happens after the adapter refresh has
            // been handled. Focus is requested only when a listing succeeded and there is a list
            // to focus.
            fbHandler.post(() -> rvFileList.scrollToPosition(0));

            if (error >= 0) {
                fbHandler.post(() -> rvFileList.requestFocus());
            }
        }
    }

    /**
     * Called through ListDirTask.onProgress; the null check makes repeated progress ticks reuse
     * the one dialog. Its Cancel button cancels the active listing, and that listing's cancelPost
     * then reports a cancel through onDirectoryListed.
     */
    public void showListProgress() {
        if (pd == null) {
            String waitText = getResources().getString(R.string.wait_progress_list);
            String cancelLabel = getResources().getString(R.string.cancel);
            pd = new ProgressDialog(this);
            pd.setMessage(waitText);
            pd.setCancelable(false);
            pd.setButton(DialogInterface.BUTTON_NEGATIVE, cancelLabel, (dialog, which) -> {
                if (listTask != null && listTask.isActive()) {
                    listTask.cancel();
                }
            });
            pd.show();
        }
    }

    /**
     * Defaults to a cancel with empty lists, so an instance created after a null task result
     * already reads as canceled.
     */
    static class ListDirResult {
        public int error = Errors.CANCELED;
        public ArrayList<FileItem> dirs = new ArrayList<>();
        public ArrayList<FileItem> files = new ArrayList<>();
    }

    /**
     * Lists one directory off the UI thread. task() picks a branch from the activity's source
     * flags and sorts results by name except for the media library. taskCompleted forwards the
     * lists and pushCurrent to onDirectoryListed. result, canceled and thread come from
     * BackgroundTask, and each branch assigns result itself so returnError can fill it in place.
     */
    class ListDirTask extends BackgroundTask<ListDirResult> implements SmbFileSystem.SmbListCallback {
        private final String path;
        private final boolean pushCurrent;
        /**
         * Cleared once any entry is seen, before filtering. This tells an empty directory
         * (DIR_EMPTY) apart from one with nothing matching (NO_MEDIA). For SMB it is updated from
         * onFileListed.
         */
        private boolean empty;

        ListDirTask(String dirPath, boolean pCurrent) {
            super(FileBrowserActivity.this, SHOW_PROGRESS_TIME);
            pushCurrent = pCurrent;
            path = dirPath;
            empty = true;
        }

        /**
         * Stores the code and empties both lists, so callers never see partial entries together
         * with an error.
         */
        private ListDirResult returnError(int err) {
            result.error = err;
            result.dirs.clear();
            result.files.clear();
            return result;
        }

        /**
         * Lists a local directory. The first seven characters of the path are dropped before it is
         * opened as a File. A null from listFiles is reported as access denied rather than as an
         * empty folder.
         */
        private ListDirResult taskLocal() {
            result = new ListDirResult();

            File rootDir = new File(path.substring(7));

            try {
                File[] allFiles = rootDir.listFiles();
                if (allFiles == null) {
                    return returnError(Errors.ACCESS_DENIED);
                }

                for (File f : allFiles) {
                    // Marked before the cancel check and the filter, so a folder that holds only
                    // non-media files still counts as non-empty.
                    empty = false;

                    // Returning null rather than an error lets task() turn it into a default
                    // ListDirResult, which reads as canceled.
                    if (canceled) {
                        return null;
                    }

                    FileItem item = FileItem.fromLocalFS(f.getAbsolutePath(), f.isDirectory());

                    if (item.isDir) {
                        result.dirs.add(item);
                    } else if (shouldIncludeFile(item.name)) {
                        result.files.add(item);
                    }

                }
            } catch (Exception ex) {
                if (canceled) {
                    return null;
                }
                return returnError(Errors.GENERIC);
            }

            //Directory has no entries at all
            if (empty) {
                return returnError(Errors.DIR_EMPTY);
            }

            // Only directories and files that passed the filter are counted. For example, a folder
            // of three text files has empty false but a total of 0, and ends with NO_MEDIA.
            int totalCount = result.dirs.size() + result.files.size();

            if (totalCount == 0) {
                return returnError(Errors.NO_MEDIA);
            }

            result.error = 0;
            return result;
        }

        /**
         * Lists an SMB directory through the shared SmbFileSystem. That object fills dirs and
         * files and calls onFileListed for each entry to decide what to keep, while this method
         * maps cancels and empty outcomes onto error codes.
         */
        private ListDirResult taskSmb() {
            result = new ListDirResult();
            SmbFileSystem smb = SmbFileSystem.getSingleton(getApplicationContext());
            result.error = smb.listDirectory(path, result.dirs, result.files, this);

            //Any cancel is reported as a plain cancel
            if (result.error != Errors.CANCELED && canceled) {
                result.error = Errors.CANCELED;
            }

            // Returning null makes task() build a fresh ListDirResult whose default error is
            // CANCELED.
            if (result.error == Errors.CANCELED) {
                return null;
            }

            // A successful listing with nothing kept gets one of two negative codes, chosen by
            // whether onFileListed saw any entry at all. Because the code is negative, it is then
            // returned through returnError.
            if (result.error >= 0 && result.dirs.size() == 0 && result.files.size() == 0) {
                result.error = empty ? -3 : -4;
            }

            //Dir listing failed?
            if (result.error < 0) {
                return returnError(result.error);
            }

            return result;
        }

        /**
         * Android Q and later: one folder per distinct BUCKET_ID in the image table, in the
         * provider's order by bucket label. Each folder path has the form B<bucketId>:<label>,
         * which contentImageSub parses back. A bucket id is recorded before its label is checked,
         * so a bucket whose first row has a null label is skipped for all of its rows.
         */
        private ListDirResult contentImageRoot29() {
            final String dirColumn = MediaStore.Images.Media.BUCKET_ID;
            final String labelColumn = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
            String[] projection = {
                    dirColumn,
                    labelColumn
            };

            HashSet<Long> directories = new HashSet<>();
            final String sortOrder = labelColumn + " ASC";

            ContentResolver cr = getApplicationContext().getContentResolver();

            try {
                Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);
                if (cursor == null) {
                    return returnError(Errors.GENERIC);
                }

                int bucketColIdx = cursor.getColumnIndexOrThrow(dirColumn);
                int labelColIdx = cursor.getColumnIndexOrThrow(labelColumn);

                while (cursor.moveToNext()) {
                    long bucketId = cursor.getLong(bucketColIdx);

                    //Skip duplicates
                    if (directories.contains(bucketId)) {
                        continue;
                    }
                    directories.add(bucketId);

                    //Skip invalid
                    String displayLabel = cursor.getString(labelColIdx);
                    if (displayLabel == null) {
                        continue;
                    }

                    // Example: bucket 42 labelled Camera becomes the folder path B42:Camera, shown
                    // with the label Camera.
                    String newPath = "B" + bucketId + ":" + displayLabel;

                    result.dirs.add(FileItem.fromContent(null, displayLabel, newPath, true, 0, false));
                    empty = false;
                }
                cursor.close();

            } catch (Exception ex) {
                // A failure after at least one folder was found keeps the partial list and still
                // reports success. Only a failure with nothing found becomes GENERIC.
                ex.printStackTrace();
                if (empty) {
                    return returnError(Errors.GENERIC);
                }
            }

            // Success unless no folder was added, in which case the code becomes NO_MEDIA and the
            // list stays empty.
            result.error = 0;
            //No error but empty: Generate an error
            if (empty) {
                result.error = Errors.NO_MEDIA;
            }

            return result;
        }

        /**
         * Before Android Q: folders come from each image's DATA path with the file name cut off,
         * keeping the first occurrence of each folder and prefixing it with D. No sort order is
         * requested from the provider; the folders are sorted by name, ignoring case, after the
         * loop.
         */
        private ListDirResult contentImageRoot() {
            //Android 10 (Q) and later use 'bucket' IDs instead of path Strings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return contentImageRoot29();
            }

            String[] projection = {
                    MediaStore.Images.Media.DATA
            };

            HashSet<String> directories = new HashSet<>();

            ContentResolver cr = getApplicationContext().getContentResolver();

            try {
                Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
                if (cursor == null) {
                    return returnError(Errors.GENERIC);
                }

                int colIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

                while (cursor.moveToNext()) {
                    String newPath = cursor.getString(colIdx);

                    if (newPath == null) {
                        continue;
                    }

                    //Only directory
                    int lastDiv = newPath.lastIndexOf('/');
                    if (lastDiv < 0) {
                        continue;
                    }
                    // Example: /storage/x/DCIM/Camera/a.jpg gives /storage/x/DCIM/Camera, stored
                    // as D/storage/x/DCIM/Camera and labelled with Utils.fileName of that folder.
                    // A DATA value without a slash is skipped.
                    newPath = newPath.substring(0, lastDiv);

                    //Ignore dupes
                    if (directories.contains(newPath)) {
                        continue;
                    }
                    directories.add(newPath);

                    //New dir
                    String dirItemPath = "D" + newPath;

                    result.dirs.add(FileItem.fromContent(null, Utils.fileName(newPath), dirItemPath, true, 0, false));
                    empty = false;
                }
                cursor.close();

            } catch (Exception ex) {
                ex.printStackTrace();
                if (empty) {
                    return returnError(Errors.GENERIC);
                }
            }

            //Sort
            Collections.sort(result.dirs, (o1, o2) -> o1.name.compareToIgnoreCase(o2.name));

            result.error = 0;
            //No error but empty: Generate an error
            if (empty) {
                result.error = Errors.NO_MEDIA;
            }

            return result;
        }

        /**
         * Lists the images whose BUCKET_ID equals curDirId, ordered by display name. Each item is
         * a content URI built from the row id under the image table, with the provider's SIZE.
         * Rows with a null name are left out.
         */
        private ListDirResult contentImageSub29(int curDirId) {
            final String selectionSingle = MediaStore.Images.Media.BUCKET_ID + " = ?";
            String[] projection = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.SIZE
            };

            String[] selectionArgs = {
                    String.valueOf(curDirId)
            };

            final String sortOrder = MediaStore.Images.Media.DISPLAY_NAME + " ASC";

            ContentResolver cr = getApplicationContext().getContentResolver();

            try {
                Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selectionSingle, selectionArgs, sortOrder);
                if (cursor == null) {
                    return returnError(Errors.GENERIC);
                }

                int colIdxId = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                int colIdxName = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                int colIdxSize = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);

                while (cursor.moveToNext()) {
                    long id = cursor.getLong(colIdxId);
                    String fileName = cursor.getString(colIdxName);
                    long fileSize = cursor.getLong(colIdxSize);

                    Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

                    if (fileName == null) {
                        continue;
                    }

                    result.files.add(FileItem.fromContent(uri, fileName, null, false, fileSize, false));
                    empty = false;
                }
                cursor.close();

            } catch (Exception ex) {
                ex.printStackTrace();
                if (empty) {
                    return returnError(Errors.GENERIC);
                }
            }

            result.error = 0;
            //No error but empty: Generate an error
            if (empty) {
                result.error = Errors.NO_MEDIA;
            }

            return result;
        }

        /**
         * Parses a media library sub-path. The nine-character root is followed by one character
         * this code does not read, then index 10 holds the kind: B<bucketId>:<label> or D<folder
         * path>. A path of ten characters or fewer has no kind and is rejected.
         */
        private ListDirResult contentImageSub() {
            String curDir = null;
            if (path.length() <= 10) {
                return returnError(Errors.GENERIC);
            }

            //Android 10 (Q) and later use 'bucket' IDs instead of path Strings.
            int curDirId = -1;
            // Example: a path holding B42:Camera from index 10 gives tmpStr 42:Camera and curDirId
            // 42. A missing colon, or an id that does not parse as an int, leaves -1, and the path
            // then fails the D check below.
            if (path.charAt(10) == 'B') {
                String tmpStr = path.substring(11);
                int delimPos = tmpStr.indexOf(':');
                if (delimPos >= 0) {
                    try {
                        curDirId = Integer.parseInt(tmpStr.substring(0, delimPos));
                    } catch (NumberFormatException e) {
                        curDirId = -1;
                    }
                }
            }

            // Bucket paths are listed only on Android Q and later; on older versions they are
            // reported as GENERIC.
            if (curDirId != -1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    return contentImageSub29(curDirId);
                } else {
                    return returnError(Errors.GENERIC);
                }
            }

            if (path.charAt(10) != 'D') {
                return returnError(Errors.GENERIC);
            }

            // Pre-Q folder form: everything after the D is the folder path, compared against each
            // image's parent folder.
            curDir = path.substring(11);

            String[] projection = {
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.SIZE
            };

            final String sortOrder = MediaStore.Images.Media.DISPLAY_NAME + " ASC";

            ContentResolver cr = getApplicationContext().getContentResolver();

            try {
                // All images are queried and filtered in the loop, so the work grows with the
                // whole library rather than with the one folder.
                Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);
                if (cursor == null) {
                    return returnError(Errors.GENERIC);
                }

                int colIdxPath = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                int colIdxId = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                int colIdxName = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                int colIdxSize = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);

                while (cursor.moveToNext()) {
                    String dirPath = cursor.getString(colIdxPath);
                    long id = cursor.getLong(colIdxId);
                    String fileName = cursor.getString(colIdxName);
                    long fileSize = cursor.getLong(colIdxSize);

                    if (dirPath == null || fileName == null) {
                        continue;
                    }

                    //Only files directly in the current dir
                    int lastDiv = dirPath.lastIndexOf('/');
                    if (lastDiv < 0) {
                        continue;
                    }
                    dirPath = dirPath.substring(0, lastDiv);

                    // An exact match keeps only direct children: an image in /a/b/c is not listed
                    // for the folder /a/b.
                    if (dirPath.equals(curDir)) {
                        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

                        result.files.add(FileItem.fromContent(uri, fileName, null, false, fileSize, false));
                        empty = false;
                    }
                }
                cursor.close();

            } catch (Exception ex) {
                ex.printStackTrace();
                if (empty) {
                    return returnError(Errors.GENERIC);
                }
            }

            result.error = 0;
            //No error but empty: Generate an error
            if (empty) {
                result.error = Errors.NO_MEDIA;
            }

            return result;
        }

        /**
         * Video counterpart of contentImageRoot29: the same bucket grouping and
         * B<bucketId>:<label> paths over the video table. It passes true as the last fromContent
         * argument, where the image listings pass false.
         */
        private ListDirResult contentVideoRoot29() {
            final String dirColumn = MediaStore.Video.Media.BUCKET_ID;
            final String labelColumn = MediaStore.Video.Media.BUCKET_DISPLAY_NAME;
            String[] projection = {
                    dirColumn,
                    labelColumn
            };

            HashSet<Long> directories = new HashSet<>();
            final String sortOrder = labelColumn + " ASC";

            ContentResolver cr = getApplicationContext().getContentResolver();

            try {
                Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);
                if (cursor == null) {
                    return returnError(Errors.GENERIC);
                }

                int bucketColIdx = cursor.getColumnIndexOrThrow(dirColumn);
                int labelColIdx = cursor.getColumnIndexOrThrow(labelColumn);

                while (cursor.moveToNext()) {
                    long bucketId = cursor.getLong(bucketColIdx);

                    //Skip duplicates
                    if (directories.contains(bucketId)) {
                        continue;
                    }
                    directories.add(bucketId);

                    //Skip invalid
                    String displayLabel = cursor.getString(labelColIdx);
                    if (displayLabel == null) {
                        continue;
                    }

                    String newPath = "B" + bucketId + ":" + displayLabel;

                    result.dirs.add(FileItem.fromContent(null, displayLabel, newPath, true, 0, true));
                    empty = false;
                }
                cursor.close();

            } catch (Exception ex) {
                ex.printStackTrace();
                if (empty) {
                    return returnError(Errors.GENERIC);
                }
            }

            result.error = 0;
            //No error but empty: Generate an error
            if (empty) {
                result.error = Errors.NO_MEDIA;
            }

            return result;
        }

        /**
         * Video counterpart of contentImageRoot: folders are taken from video DATA paths, prefixed
         * with D, deduplicated and sorted by name ignoring case.
         */
        private ListDirResult contentVideoRoot() {
            //Android 10 (Q) and later use 'bucket' IDs instead of path Strings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return contentVideoRoot29();
            }

            String[] projection = {
                    MediaStore.Video.Media.DATA
            };

            HashSet<String> directories = new HashSet<>();

            ContentResolver cr = getApplicationContext().getContentResolver();

            try {
                Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
                if (cursor == null) {
                    return returnError(Errors.GENERIC);
                }

                int colIdx = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);

                while (cursor.moveToNext()) {
                    String newPath = cursor.getString(colIdx);

                    if (newPath == null) {
                        continue;
                    }

                    //Only directory
                    int lastDiv = newPath.lastIndexOf('/');
                    if (lastDiv < 0) {
                        continue;
                    }
                    newPath = newPath.substring(0, lastDiv);

                    //Ignore dupes
                    if (directories.contains(newPath)) {
                        continue;
                    }
                    directories.add(newPath);

                    //New dir
                    String dirItemPath = "D" + newPath;

                    result.dirs.add(FileItem.fromContent(null, Utils.fileName(newPath), dirItemPath, true, 0, true));
                    empty = false;
                }
                cursor.close();

            } catch (Exception ex) {
                ex.printStackTrace();
                if (empty) {
                    return returnError(Errors.GENERIC);
                }
            }

            //Sort
            Collections.sort(result.dirs, (o1, o2) -> o1.name.compareToIgnoreCase(o2.name));

            result.error = 0;
            //No error but empty: Generate an error
            if (empty) {
                result.error = Errors.NO_MEDIA;
            }

            return result;
        }

        /**
         * Video counterpart of contentImageSub29: selects video rows by BUCKET_ID and builds their
         * URIs under the video table.
         */
        private ListDirResult contentVideoSub29(int curDirId) {
            final String selectionSingle = MediaStore.Video.Media.BUCKET_ID + " = ?";
            String[] projection = {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.SIZE
            };

            String[] selectionArgs = {
                    String.valueOf(curDirId)
            };

            final String sortOrder = MediaStore.Video.Media.DISPLAY_NAME + " ASC";

            ContentResolver cr = getApplicationContext().getContentResolver();

            try {
                Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selectionSingle, selectionArgs, sortOrder);
                if (cursor == null) {
                    return returnError(Errors.GENERIC);
                }

                int colIdxId = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                int colIdxName = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
                int colIdxSize = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);

                while (cursor.moveToNext()) {
                    long id = cursor.getLong(colIdxId);
                    String fileName = cursor.getString(colIdxName);
                    long fileSize = cursor.getLong(colIdxSize);

                    Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);

                    if (fileName == null) {
                        continue;
                    }

                    result.files.add(FileItem.fromContent(uri, fileName, null, false, fileSize, true));
                    empty = false;
                }
                cursor.close();

            } catch (Exception ex) {
                ex.printStackTrace();
                if (empty) {
                    return returnError(Errors.GENERIC);
                }
            }

            result.error = 0;
            //No error but empty: Generate an error
            if (empty) {
                result.error = Errors.NO_MEDIA;
            }

            return result;
        }

        /**
         * Same path parsing as contentImageSub, with the length test folded into the bucket test.
         * Here a bucket path on a pre-Q device is not rejected at once; it reaches the D check
         * below and is reported as GENERIC there.
         */
        private ListDirResult contentVideoSub() {
            String curDir = null;

            //Android 10 (Q) and later use 'bucket' IDs instead of path Strings.
            int curDirId = -1;
            if (path.length() > 10 && path.charAt(10) == 'B') {
                String tmpStr = path.substring(11);
                int delimPos = tmpStr.indexOf(':');
                if (delimPos >= 0) {
                    try {
                        curDirId = Integer.parseInt(tmpStr.substring(0, delimPos));
                    } catch (NumberFormatException e) {
                        curDirId = -1;
                    }
                }
            }

            if (curDirId != -1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    return contentVideoSub29(curDirId);
                }
            }

            if (path.charAt(10) != 'D') {
                return returnError(Errors.GENERIC);
            }

            curDir = path.substring(11);

            String[] projection = {
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.SIZE
            };

            final String sortOrder = MediaStore.Video.Media.DISPLAY_NAME + " ASC";

            ContentResolver cr = getApplicationContext().getContentResolver();

            try {
                Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);
                if (cursor == null) {
                    return returnError(Errors.GENERIC);
                }

                int colIdxPath = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                int colIdxId = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                int colIdxName = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
                int colIdxSize = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);

                while (cursor.moveToNext()) {
                    String dirPath = cursor.getString(colIdxPath);
                    long id = cursor.getLong(colIdxId);
                    String fileName = cursor.getString(colIdxName);
                    long fileSize = cursor.getLong(colIdxSize);

                    if (dirPath == null || fileName == null) {
                        continue;
                    }

                    //Only files directly in the current dir
                    int lastDiv = dirPath.lastIndexOf('/');
                    if (lastDiv < 0) {
                        continue;
                    }
                    dirPath = dirPath.substring(0, lastDiv);

                    if (dirPath.equals(curDir)) {
                        Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);

                        result.files.add(FileItem.fromContent(uri, fileName, null, false, fileSize, true));
                        empty = false;
                    }
                }
                cursor.close();

            } catch (Exception ex) {
                ex.printStackTrace();
                if (empty) {
                    return returnError(Errors.GENERIC);
                }
            }

            result.error = 0;
            //No error but empty: Generate an error
            if (empty) {
                result.error = Errors.NO_MEDIA;
            }

            return result;
        }

        private ListDirResult taskContent() {
            result = new ListDirResult();

            if (path.startsWith("img://img")) {
                if (path.length() == 9) {
                    return contentImageRoot();
                } else {
                    return contentImageSub();
                }
            }

            if (path.startsWith("vid://vid")) {
                if (path.length() == 9) {
                    return contentVideoRoot();
                } else {
                    return contentVideoSub();
                }
            }

            return returnError(Errors.GENERIC);
        }

        /**
         * Lists a document tree, always opened from rootPath. A deeper path is resolved by taking
         * the text after its last colon and looking it up by name directly under the root with
         * findFile, so only names one level below the root are reached this way. A path equal to
         * rootPath, or one ending in a colon, lists the root itself.
         */
        private ListDirResult taskDocument() {
            result = new ListDirResult();

            DocumentFile rootDf = DocumentFile.fromTreeUri(FileBrowserActivity.this, Uri.parse(rootPath));
            if (rootDf == null || !rootDf.canRead()) {
                return returnError(Errors.ACCESS_DENIED);
            }

            DocumentFile df = rootDf;

            //Standard navigation
            if (!path.equals(rootPath) && !path.endsWith(":")) {
                int delimPos = path.lastIndexOf(':');
                if (delimPos >= 0) {
                    df = rootDf.findFile(path.substring(delimPos + 1));
                    if (df == null || !df.canRead()) {
                        return returnError(Errors.ACCESS_DENIED);
                    }

                }
            }

            //Now list the current dir
            try {
                DocumentFile[] items = df.listFiles();
                if (items == null) {
                    return returnError(Errors.ACCESS_DENIED);
                }

                for (DocumentFile docfile : items) {
                    empty = false;

                    if (canceled) {
                        return null;
                    }

                    FileItem item = FileItem.fromDocument(docfile);

                    if (item.isDir) {
                        result.dirs.add(item);
                    } else if (shouldIncludeFile(item.name)) {
                        result.files.add(item);
                    }

                }
            } catch (Exception ex) {
                if (canceled) {
                    return null;
                }
                return returnError(Errors.GENERIC);
            }

            //Directory has no entries at all
            if (empty) {
                return returnError(Errors.DIR_EMPTY);
            }

            int totalCount = result.dirs.size() + result.files.size();

            //Nothing left after filtering
            if (totalCount == 0) {
                return returnError(Errors.NO_MEDIA);
            }

            result.error = 0;
            return result;
        }

        /**
         * Runs on the worker thread. Media library results are already ordered by their queries or
         * by the folder sort, so only the other sources are sorted here, by name ignoring case.
         * List.sort needs Android N, so older versions use Collections.sort.
         */
        @Override
        protected ListDirResult task() {
            ListDirResult res;
            if (isSmb) {
                res = taskSmb();
            } else if (isContent) {
                res = taskContent();
            } else if (isDocument) {
                res = taskDocument();
            } else {
                res = taskLocal();
            }

            if (res == null) {
                res = new ListDirResult();    //So we can set the error value
            } else if (res.error >= 0 && !isContent) { //Content is already sorted
                //Sort the lists
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    res.dirs.sort((o1, o2) -> o1.name.compareToIgnoreCase(o2.name));
                    res.files.sort((o1, o2) -> o1.name.compareToIgnoreCase(o2.name));
                } else {
                    Collections.sort(res.dirs, (o1, o2) -> o1.name.compareToIgnoreCase(o2.name));
                    Collections.sort(res.files, (o1, o2) -> o1.name.compareToIgnoreCase(o2.name));
                }
            }

            return res;
        }

        /**
         * Skips reporting when result is null. Otherwise it passes the lists and pushCurrent on,
         * so that a cancel can undo the history push.
         */
        @Override
        protected void taskCompleted() {
            if (result != null) {
                onDirectoryListed(result.error, result.dirs, result.files, pushCurrent);
            }
        }

        /**
         * Shows the shared listing progress dialog and asks to be called again after the same
         * interval.
         */
        @Override
        protected int onProgress() {
            showListProgress();

            return SHOW_PROGRESS_TIME;
        }

        /**
         * An SMB listing runs inside SmbFileSystem, so it is stopped through that object's cancel.
         * Other sources get a thread interrupt, and their loops also check canceled between
         * entries.
         */
        @Override
        protected void cancelPre(Object state) {
            if (isSmb) {
                //Cancel the running SMB request
                SmbFileSystem.getSingleton(getApplicationContext()).cancel();
            } else {
                thread.interrupt();
            }
        }

        /**
         * Runs after a cancel; a stale task replaced by a newer browse stays silent. Otherwise a
         * CANCELED result with empty lists is reported, which onDirectoryListed uses to pop the
         * history if this listing had pushed it.
         */
        @Override
        protected void cancelPost(Object state) {
            //Only the latest list task reports the cancel
            if (listTask != this) {
                return;
            }

            if (result != null) {
                result.error = Errors.CANCELED;
                result.dirs.clear();
                result.files.clear();
            } else {
                result = new ListDirResult();
            }

            onDirectoryListed(result.error, result.dirs, result.files, pushCurrent);
        }

        /**
         * Per-entry callback from SmbFileSystem.listDirectory. It returns 1 for directories and
         * for files that pass the view filter, 0 for other files, and Errors.CANCELED once the
         * task is canceled. Any entry, kept or not, clears empty.
         */
        @Override
        public int onFileListed(FileItem item) {
            if (canceled) {
                return Errors.CANCELED;
            }

            empty = false;

            if (item.isDir || shouldIncludeFile(item.name)) {
                return 1;
            }

            return 0;
        }
    }

    /**
     * Entry point for every navigation. pushCurrent saves the path being left before it is
     * replaced, so the push must happen here and not after the listing. The new task replaces
     * listTask, so an older task that is still running becomes stale and its cancel is not
     * reported.
     */
    public void browse(String dir, boolean pushCurrent) {
        if (pushCurrent) {
            prevDirs.push(path);
        }

        path = dir;

        //Pause image loading while listing files
        Glide.with(this).pauseRequests();

        listTask = new ListDirTask(dir, pushCurrent);
        listTask.start();
    }

    public void goHome(View v) {
        finish();
    }

    /**
     * Breadcrumb click handler; the tag set in addNavBarPath holds the target path. Clicking the
     * current folder does nothing, and a view without a string tag ends in the catch and is
     * ignored. The navigation pushes history, so Back returns to the folder where the click
     * happened.
     */
    public void onNavBarClick(View v) {
        String strDir = null;

        try {
            TextView item = (TextView) v;

            if (item == null) {
                return;
            }

            strDir = (String) item.getTag();

            //Already in this directory
            if (strDir.equals(path)) {
                strDir = null;
            }

            if (strDir == null) {
                return;
            }

        } catch (Exception ex) {
            return;
        }

        browse(strDir, true);
    }

    /**
     * Result handler for CreateSSTask. Negative errors other than a cancel are shown, and a null
     * file list returns quietly. An empty list means nothing matched: the message is plural when
     * ss.getNumItems() is above 1 and singular otherwise.
     */
    public void onSlideshowCreated(int error, Slideshow ss, ArrayList<String> filesList, boolean startNow) {
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }

        if (error < 0) {
            if (error != Errors.CANCELED) {
                String strError = Errors.getString(this, error);
                if (strError != null) {
                    displayMessage(strError);
                }
            }
            return;
        }

        if (filesList == null) {
            return;
        }

        if (filesList.size() == 0) {
            int errNo = ss.getNumItems() > 1 ? R.string.error_no_media_files_plural : R.string.error_no_media_files_single;
            displayMessage(getString(errNo));
            return;
        }

        //Clear the checked count
        FileBrowserAdapter.clearCheck();

        // Create-and-start activates the slideshow and opens PictureActivity. Both branches finish
        // this activity with RESULT_OK; the plain create does so only after the success dialog is
        // closed.
        if (startNow) {
            ss.setActive();
            startActivity(new Intent(this, PictureActivity.class));

            setResult(RESULT_OK);
            finish();
        } else {
            Utils.simpleDialog(this, getString(R.string.create_ss_success), fbHandler, () -> {
                setResult(RESULT_OK);
                finish();
            });
        }
    }

    /**
     * Builds the creation progress text as HTML so the current folder can be shown in bold. The
     * first call creates the shared dialog with a Cancel button and the keep-screen-on flag; later
     * calls only replace the message while it is showing. A null dirPath shows just the base text.
     */
    public void setSSProgress(String dirPath) {
        String strProgress = getString(R.string.creating_slideshow);

        if (dirPath != null) {
            strProgress += "<br>" + getString(R.string.now_processing_folder) + " <b>" + Utils.friendlyFileName(getApplicationContext(), dirPath) + "</b>";
        }

        if (pd == null) {
            String cancelLabel = getString(R.string.cancel);
            pd = new ProgressDialog(this);
            pd.setMessage(Html.fromHtml(strProgress));
            pd.setCancelable(false);
            pd.setButton(DialogInterface.BUTTON_NEGATIVE, cancelLabel, (dialog, which) -> {
                if (createTask != null && createTask.isActive()) {
                    createTask.cancel();
                }
            });

            //Keep the screen on while processing the slideshow
            pd.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            pd.show();
        } else if (pd.isShowing()) {
            pd.setMessage(Html.fromHtml(strProgress));
        }
    }

    /**
     * Non-static so the Slideshow can be built with the activity's application context. Passing
     * null items leaves slideshow null, the form taskCompleted uses as a canceled placeholder.
     */
    class CreateSSResult {
        public int error = Errors.CANCELED;
        public Slideshow slideshow;
        public ArrayList<String> files = new ArrayList<>();

        CreateSSResult(String name, ArrayList<FileItem> items, boolean scanRecursive, boolean shuffle, int imageDuration, boolean watchVideo, int content, boolean endless) {
            if (items != null) {
                slideshow = new Slideshow(getApplicationContext(), name, items, scanRecursive, shuffle, imageDuration, watchVideo, content, endless);
            }
        }
    }

    /**
     * Builds, orders and saves a slideshow off the UI thread. task() expands the selection through
     * the Slideshow with this object as callback, sorts or shuffles, writes the .ss file and a PNG
     * thumbnail. taskCompleted or cancelPost then report to onSlideshowCreated, and files from a
     * failed or canceled run are deleted unless that name already existed.
     */
    class CreateSSTask extends BackgroundTask<CreateSSResult> implements Slideshow.Callback {
        private final ArrayList<FileItem> items;
        private final boolean recursive;
        private final boolean random;
        private final int imageTimer;
        private final boolean loopVideo;
        private final int content;
        private final boolean infinite;
        private final boolean start;
        private final String ssName;
        private final String filePath;
        private final String thumbFilePath;
        /**
         * Modification time of an existing slideshow file with this name, or 0 when none exists.
         * It restores the time after an overwrite and keeps deleteFiles from removing a slideshow
         * that was there before.
         */
        private final long originalDate;
        /**
         * Set in task() when the slideshow involves SMB, so cancelPre knows whether to cancel the
         * shared SMB connection.
         */
        private boolean smbConnectionDone;
        /**
         * Folder being expanded. progress() writes it on the worker thread and onProgress reads
         * it; both access it while synchronized on the task.
         */
        private String currentDir;

        CreateSSTask(String name, ArrayList<FileItem> theItems, boolean scanRecursive, boolean shuffle, int imageDuration, boolean watchVideo, int contentType, boolean endless, boolean startNow) {
            super(FileBrowserActivity.this, SHOW_PROGRESS_TIME);
            items = theItems;
            recursive = scanRecursive;
            random = shuffle;
            imageTimer = imageDuration;
            loopVideo = watchVideo;
            content = contentType;
            infinite = endless;
            start = startNow;

            ssName = name;

            //Where to save to
            String basePath = new File(getFilesDir(), MainActivity.SLIDESHOW_DIR) + File.separator + name;
            // Example: the name Holiday gives Holiday.ss and Holiday.png inside SLIDESHOW_DIR
            // under the app's files directory.
            filePath = basePath + ".ss";
            thumbFilePath = basePath + ".png";

            File file = new File(filePath);
            originalDate = file.exists() ? file.lastModified() : 0;

            smbConnectionDone = false;
        }

        //Return null for errors!
        @Override
        protected CreateSSResult task() {
            result = new CreateSSResult(ssName, items, recursive, random, imageTimer, loopVideo, content, infinite);

            //Remember whether SMB is involved, for canceling
            smbConnectionDone = result.slideshow.hasSmb();

            // expandFiles calls include, error, progress and shouldCancel on this task while it
            // walks the selection; a null return means the expansion gave up.
            result.files = result.slideshow.expandFiles(this);

            if (canceled) {
                return null;
            }

            //No files to display
            if (result.files == null) {
                //First error got from listing the files?
                if (result.error >= 0 || result.error == Errors.CANCELED) {
                    // A network, authentication or host error stored by error() is kept. Otherwise
                    // the untouched CANCELED default, or a non-negative value, becomes GENERIC.
                    result.error = Errors.GENERIC;
                }
                return result;
            }

            // An empty but non-null list skips saving and still reports success;
            // onSlideshowCreated then shows the no-media message.
            if (result.files.size() > 0) {
                //Order the items
                if (random) {
                    result.slideshow.randomize();
                } else {
                    result.slideshow.sort();
                }

                if (canceled) {
                    return null;
                }

                //Save the slideshow
                result.error = result.slideshow.saveToFile(filePath);
                // A failed save returns its own negative code, and taskCompleted then deletes what
                // was written, but only for a name that did not exist before.
                if (result.error < 0) {
                    return result;
                }

                //Restore time after successful save
                if (originalDate != 0) {
                    // After an overwrite the file gets its old modification time back, so
                    // regenerating does not change the existing slideshow's time.
                    try {
                        File file = new File(filePath);
                        file.setLastModified(originalDate);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if (canceled) {
                    return null;
                }

                //Make the thumbnail
                Bitmap thumb = result.slideshow.createThumbnail(FileBrowserActivity.this);
                //No thumbnail: nothing to save
                if (thumb != null) {
                    // The thumbnail is optional. A null bitmap skips the write, a write failure is
                    // only printed, and the slideshow still counts as created.
                    try {
                        FileOutputStream out = new FileOutputStream(thumbFilePath);
                        thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            if (canceled) {
                return null;
            }

            // Success, including the empty-list case; a cancel detected just above still wins over
            // it.
            result.error = 0;
            return result;
        }

        @Override
        protected void taskCompleted() {
            // A null result comes from a run that returned null on cancel. The placeholder carries
            // the default CANCELED code, so the files are removed and onSlideshowCreated returns
            // without a message.
            if (result == null) {
                result = new CreateSSResult(null, null, false, false, 0, false, 0, false);
            }

            //Clean up if something goes wrong.
            if (result.error < 0) {
                deleteFiles();
            }

            onSlideshowCreated(result.error, result.slideshow, result.files, start);
        }

        /**
         * Reads the folder under the same lock that progress() writes with, shows it in the shared
         * dialog, and asks for the next tick after the same interval.
         */
        @Override
        protected int onProgress() {
            final String strDir;
            synchronized (this) {
                strDir = currentDir;
            }

            setSSProgress(strDir);

            return SHOW_PROGRESS_TIME;
        }

        /**
         * Only an SMB-backed slideshow has a connection to cancel here. Other expansions see the
         * canceled flag through shouldCancel, include and error.
         */
        @Override
        protected void cancelPre(Object state) {
            if (smbConnectionDone) {
                //Cancel the running SMB request
                SmbFileSystem.getSingleton(getApplicationContext()).cancel();
            }
        }

        /**
         * Deletion runs for every canceled task, even a stale one, while only the current
         * createTask reports the cancel.
         */
        @Override
        protected void cancelPost(Object state) {
            //Clean up whatever has been created
            deleteFiles();

            //Only the latest create task reports the cancel
            if (createTask != this) {
                return;
            }

            onSlideshowCreated(Errors.CANCELED, null, null, false);
        }

        //Expander callbacks
        @Override
        public int include(String path, Slideshow slideshow) {
            //Called for each file
            if (canceled) {
                // -1 tells the expander the task was canceled.
                return -1;
            }

            //Content slideshows are already filtered.
            if (isContent) {
                return 1;
            }

            // Returns 1 to include a file and 0 to skip it. Outside the media library, the
            // slideshow's own content type decides, not the browser's viewType: images only,
            // videos only, or both for any other value.
            int contentType = slideshow.getContentType();
            if (contentType == Slideshow.CONTENT_IMAGES) {
                return Utils.isImage(path) ? 1 : 0;
            } else if (contentType == Slideshow.CONTENT_VIDEOS) {
                return Utils.isVideo(path) ? 1 : 0;
            }

            return (Utils.isImage(path) || Utils.isVideo(path)) ? 1 : 0;
        }

        /**
         * Network, authentication and host-unreachable errors are stored in result.error and stop
         * the expansion; task() keeps that code when the file list comes back null. Once canceled
         * it also returns false, and any other error is passed over so listing goes on.
         */
        @Override
        public boolean error(String path, int error) {
            //Called for dir/file errors. Returns true to continue listing.
            if (canceled) {
                return false;
            }

            if (error == Errors.NETWORK || error == Errors.AUTHENTICATION_FAILED || error == Errors.HOST_UNREACHABLE) {
                //Keep the error and stop listing
                result.error = error;
                return false;
            }

            return true;
        }

        /**
         * Called by the expander as it moves through folders; only the latest path is kept for the
         * next progress tick.
         */
        @Override
        public void progress(String path) {
            synchronized (this) {
                currentDir = path;
            }
        }

        @Override
        public boolean shouldCancel() {
            return canceled;
        }

        /**
         * Removes the .ss and .png only when no slideshow with this name existed at construction,
         * so a failed overwrite never deletes the earlier files. Exceptions while deleting are
         * printed.
         */
        private void deleteFiles() {
            if (originalDate != 0) {
                return;
            }

            try {
                File fSS = new File(filePath);
                File fThumb = new File(thumbFilePath);

                if (fSS.exists()) {
                    fSS.delete();
                }

                if (fThumb.exists()) {
                    fThumb.delete();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * These three read the selection state that FileBrowserAdapter keeps statically;
     * onCreateSSClicked uses them to preselect the content spinner.
     */
    private boolean hasImages() {
        return FileBrowserAdapter.hasImagesSelected();
    }

    private boolean hasVideos() {
        return FileBrowserAdapter.hasVideosSelected();
    }

    private boolean hasFolders() {
        return FileBrowserAdapter.hasFoldersSelected();
    }

    private boolean shouldDiscardRecursive(ArrayList<FileItem> selectedItems) {
        //No folders selected except media library folders?
        for (FileItem item : selectedItems) {
            if (item.isDir && !item.path.startsWith("img://") && !item.path.startsWith("vid://")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Switches the RecyclerView between a grid for large mode and a list with dividers.
     * directional selects the landscape grid: full width with 5 columns instead of a centered
     * wrap-content grid with 4. The early returns leave a matching manager in place instead of
     * rebuilding it.
     */
    private void setListType(boolean largeMode, boolean directional) {
        RecyclerView.LayoutManager oldManager = rvFileList.getLayoutManager();

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rvFileList.getLayoutParams();

        if (largeMode) {
            // A grid matches when whether its span is 5 agrees with directional. For example, a
            // 4-column grid with directional true falls through and is rebuilt with 5 columns.
            if (oldManager instanceof GridLayoutManager && (((GridLayoutManager) rvFileList.getLayoutManager()).getSpanCount() == COLUMNS_LANDSCAPE) == directional) {
                return;
            }
        } else {
            // GridLayoutManager extends LinearLayoutManager, so the grid must be excluded before
            // treating the manager as a plain list.
            if (oldManager instanceof LinearLayoutManager && !(oldManager instanceof GridLayoutManager)) {
                return;
            }
        }

        // The only decoration this code adds is the list divider, so removing index 0 clears it
        // before either layout is set up.
        if (rvFileList.getItemDecorationCount() > 0) {
            rvFileList.removeItemDecorationAt(0);
        }

        if (largeMode) {
            if (directional) {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.gravity = -1;
            } else {
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.CENTER;
            }

            rvFileList.setLayoutParams(params);

            int numColumns = directional ? COLUMNS_LANDSCAPE : COLUMNS_PORTRAIT;
            GridLayoutManager layoutManager = new GridLayoutManager(this, numColumns);

            rvFileList.setLayoutManager(layoutManager);
        } else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.gravity = -1;

            rvFileList.setLayoutParams(params);

            rvFileList.setLayoutManager(new LinearLayoutManager(this));
            rvFileList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        }

        // The adapter is told the mode last, so its rows match the layout manager just set.
        adapter.setMode(largeMode);
    }

    /**
     * Chooses the layout from the screen size: height greater than width is portrait, and anything
     * else, a square screen included, is landscape. Each orientation reads its own radio group,
     * which the group listener keeps mirrored. A changed mode is saved to settings, and the bottom
     * bar is swapped with createSS2 and the second radio group.
     */
    private void updateUiType() {
        final View button2 = findViewById(R.id.createSS2);
        Point screenSize = Utils.getScreenSize(this);

        boolean largeMode;

        if (screenSize.y > screenSize.x) {
            //Portrait
            largeMode = !viewTypeList.isChecked();

            if (largeMode != currentLargeMode) {
                currentLargeMode = largeMode;
                // The three flags describe the source kind to settings: image library, video
                // library and SMB.
                settings.setUseLargeMode(isContent && !isVideoContent, isVideoContent, isSmb, largeMode);
            }

            button2.setVisibility(View.GONE);
            viewTypeGroup2.setVisibility(View.GONE);
            bottomBar.setVisibility(View.VISIBLE);

            setListType(largeMode, false);
        } else {
            //Landscape
            largeMode = !viewTypeList2.isChecked();

            if (largeMode != currentLargeMode) {
                currentLargeMode = largeMode;
                settings.setUseLargeMode(isContent && !isVideoContent, isVideoContent, isSmb, largeMode);
            }

            button2.setVisibility(View.VISIBLE);
            viewTypeGroup2.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.GONE);

            setListType(largeMode, true);
        }
    }

    /**
     * Adds one breadcrumb button whose tag holds its target path for onNavBarClick; a null title
     * adds nothing. The theme's selectable background gives the button touch feedback.
     */
    private void addNavBarPath(String title, String path) {
        if (title == null) {
            return;
        }

        View layout = LayoutInflater.from(this).inflate(R.layout.navbar_item, navBar, false);

        TextView item = layout.findViewById(R.id.navButton);
        item.setText(title);
        item.setTag(path);

        //Set selectable background
        TypedValue outValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        item.setBackgroundResource(outValue.resourceId);

        navBar.addView(layout);
    }

    /**
     * Rebuilds the breadcrumb from scratch for dir. A path that does not start with rootPath gets
     * an empty bar.
     */
    private void setNavBarPath(String dir) {
        navBar.removeAllViews();

        if (dir == null || dir.length() == 0) {
            return;
        }

        if (!dir.startsWith(rootPath)) {
            return;
        }

        if (!isContent) { //File system paths
            // The cut starts rootName.length() characters before the end of rootPath. Example:
            // rootPath x/Pics with rootName Pics and dir x/Pics/Trips/Beach gives tokens Pics,
            // Trips and Beach, and buttons for x/Pics, x/Pics/Trips and x/Pics/Trips/Beach. The
            // first button is labelled rootTitle when one was given.
            String subPath = dir.substring(rootPath.length() - rootName.length());
            String[] dirTokens = subPath.split("/");

            String newPath = rootPath;

            if (isSmb) {
                // SMB paths get a leading button labelled with the host that leads back to
                // rootPath.
                addNavBarPath(SmbFileSystem.getSingleton(getApplicationContext()).getHost(), rootPath);
            }

            for (int i = 0; i < dirTokens.length; ++i) {
                String item = dirTokens[i];
                if (item.length() > 0) {
                    if (i != 0) {
                        newPath += "/" + item;
                    } else if (isSmb) {
                        // For SMB the first token is appended to rootPath as is, without a slash;
                        // for other sources the first button keeps rootPath unchanged.
                        newPath += item;
                    }

                    if (i == 0 && rootTitle != null) {
                        item = rootTitle;
                    }

                    addNavBarPath(item, newPath);
                }
            }
        } else {
            //Media library: 9-character root, then 'B<bucketId>:<name>' or 'D<dir>' from index 10
            if (dir.length() < 9) {
                return;
            }

            // The first button always targets the nine-character root. Example: a path holding
            // B42:Camera from index 10 adds a second button titled Camera, while a D path is
            // titled with Utils.fileName of its folder.
            String newPath = dir.substring(0, 9);
            String title = rootTitle != null ? rootTitle : (isVideoContent ? "[VID]" : "[IMG]");

            addNavBarPath(title, newPath);

            if (dir.length() > 10) {
                boolean bucket = dir.charAt(10) == 'B';
                String subDir = dir.substring(11);

                if (bucket) {
                    title = null;
                    int delimPos = subDir.indexOf(':');

                    if (delimPos >= 0) {
                        title = subDir.substring(delimPos + 1);
                    }
                } else {
                    title = Utils.fileName(subDir);
                }

                if (title != null) {
                    addNavBarPath(title, dir);
                }
            }
        }

        //Scroll to the end
        fbHandler.post(() -> nvHsv.fullScroll(View.FOCUS_RIGHT));
    }

    /**
     * Reads the PATH and TITLE extras to fix the root and the source kind, restores or resets
     * history, and wires the controls for both orientations. It then starts the first listing, at
     * the saved path when the activity is being recreated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fb);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTouchscreenBlocksFocus(false);

        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setElevation(0);

        fbHandler = new Handler(Looper.getMainLooper());

        Intent intent = getIntent();
        rootPath = intent.getStringExtra("PATH");
        rootName = Utils.fileName(rootPath);

        rootTitle = intent.getStringExtra("TITLE");

        isSmb = rootPath.startsWith("smb://");
        isVideoContent = !isSmb && rootPath.startsWith("vid://");
        isContent = !isSmb && (isVideoContent || rootPath.startsWith("img://"));
        if (!isSmb && !isContent && rootPath.startsWith("content://")) {
            DocumentFile folder = DocumentFile.fromTreeUri(this, Uri.parse(rootPath));
            if (folder != null && folder.canRead()) {
                isDocument = true;
            }
        }

        isRetry = false;

        settings = SlideshowSettings.getSingleton(getApplicationContext());
        // Large mode is restored for this source kind before the radio buttons are set from it
        // below.
        currentLargeMode = settings.getUseLargeMode(isContent && !isVideoContent, isVideoContent, isSmb);

        nvHsv = findViewById(R.id.h_scroll);
        navBar = nvHsv.findViewById(R.id.navBar);
        nvHsv.setHorizontalScrollBarEnabled(false);
        nvHsv.setHorizontalFadingEdgeEnabled(true);

        bottomBar = findViewById(R.id.bottom_bar);

        View.OnClickListener buttonClickListener = this::onCreateSSClicked;
        findViewById(R.id.createSS).setOnClickListener(buttonClickListener);
        findViewById(R.id.createSS2).setOnClickListener(buttonClickListener);

        RadioGroup viewTypeGroup = findViewById(R.id.view_type_group);
        viewTypeList = findViewById(R.id.view_type_list);
        viewTypeIcon = findViewById(R.id.view_type_icon);
        viewTypeGroup2 = findViewById(R.id.view_type_group2);
        viewTypeList2 = findViewById(R.id.view_type_list2);
        viewTypeIcon2 = findViewById(R.id.view_type_icon2);

        // One listener serves both radio groups and mirrors the choice into the other. The
        // mirrored clearCheck and setChecked calls fire this listener for the hidden group, which
        // returns at its visibility check. The id check also ignores the -1 that clearCheck
        // reports, so the mirroring does not loop.
        RadioGroup.OnCheckedChangeListener onSelectViewType = (group, buttonId) -> {
            if (group == viewTypeGroup) {
                //Cannot change back to portrait style while it's not visible
                if (bottomBar.getVisibility() != View.VISIBLE) {
                    return;
                }

                //Only react to these buttons. This avoids going into a recursive loop
                if (buttonId != R.id.view_type_list && buttonId != R.id.view_type_icon) {
                    return;
                }

                if (buttonId == R.id.view_type_list) {
                    if (!viewTypeList2.isChecked()) {
                        viewTypeGroup2.clearCheck();
                        viewTypeList2.setChecked(true);
                    }
                } else {
                    if (!viewTypeIcon2.isChecked()) {
                        viewTypeGroup2.clearCheck();
                        viewTypeIcon2.setChecked(true);
                    }
                }
            } else if (group == viewTypeGroup2) {
                //Cannot change back to landscape style while it's not visible
                if (group.getVisibility() != View.VISIBLE) {
                    return;
                }

                if (buttonId != R.id.view_type_list2 && buttonId != R.id.view_type_icon2) {
                    return;
                }

                if (buttonId == R.id.view_type_list2) {
                    if (!viewTypeList.isChecked()) {
                        viewTypeGroup.clearCheck();
                        viewTypeList.setChecked(true);
                    }
                } else {
                    if (!viewTypeIcon.isChecked()) {
                        viewTypeGroup.clearCheck();
                        viewTypeIcon.setChecked(true);
                    }
                }
            }

            updateUiType();
        };

        viewTypeGroup.setOnCheckedChangeListener(onSelectViewType);
        viewTypeGroup2.setOnCheckedChangeListener(onSelectViewType);

        // prevDirs is static, so it can outlive this instance. A new process rebuilds it from the
        // saved bundle, and a fresh open of the activity clears it. On recreation with a bundle,
        // the stack already in memory is kept as it is.
        if (prevDirs == null) {
            prevDirs = new Stack<>();

            if (savedInstanceState != null) {
                ArrayList<String> oldHistory = savedInstanceState.getStringArrayList("HISTORY");

                if (oldHistory != null) {
                    prevDirs.addAll(oldHistory);
                }
            }
        } else {
            //Fresh start: clear the shared history
            if (savedInstanceState == null) {
                prevDirs.clear();
            }
        }

        rvFileList = findViewById(R.id.files_list);

        adapter = new FileBrowserAdapter(this, true);
        adapter.setClickListener(this);

        // The adapter must exist before the radio buttons are checked below, because those checks
        // can reach updateUiType and setListType, which call adapter.setMode.
        rvFileList.setAdapter(adapter); //setLayoutManager sets list type

        if (currentLargeMode) {
            viewTypeIcon.setChecked(true);
            viewTypeIcon2.setChecked(true);
        } else {
            viewTypeList.setChecked(true);
            viewTypeList2.setChecked(true);
        }

        viewType = VIEW_BOTH;

        // A recreated activity lists the path it was showing. Both cases browse without pushing,
        // so the starting folder is not put into history.
        if (savedInstanceState != null) {
            browse(savedInstanceState.getString("PATH"), false);
        } else {
            browse(rootPath, false);
        }

    }

    /**
     * Media library browsing hides the view filter submenu. Otherwise the checked item reflects
     * viewType, and the click callback returns false so onOptionsItemSelected still runs and
     * applies the change.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.filebrowser_menu, menu);

        //Hide view submenu for media library browsing
        if (isContent) {
            MenuItem subMenu = menu.findItem(R.id.view_submenu);
            if (subMenu != null) {
                subMenu.setVisible(false);
            }

            return true;
        }

        MenuItem viewImages = menu.findItem(R.id.view_images);
        MenuItem viewVideos = menu.findItem(R.id.view_videos);
        MenuItem viewAll = menu.findItem(R.id.view_both);

        if (viewImages == null || viewVideos == null || viewAll == null) {
            Utils.Log("MenuItem NULL");
            return true;
        }

        //Set default checked
        if (viewType == VIEW_BOTH) {
            viewAll.setChecked(true);
        } else if (viewType == VIEW_IMAGES) {
            viewImages.setChecked(true);
        } else {
            viewVideos.setChecked(true);
        }

        //Check the selected view item
        MenuItem.OnMenuItemClickListener callback = item -> {
            if (item == viewAll || item == viewImages || item == viewVideos) {
                item.setChecked(true);
            }
            return false;
        };

        viewImages.setOnMenuItemClickListener(callback);
        viewVideos.setOnMenuItemClickListener(callback);
        viewAll.setOnMenuItemClickListener(callback);

        return true;
    }

    /**
     * Select-all and refresh are handled first. A changed filter re-lists the current path without
     * pushing history, and choosing the filter already active does nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int newViewType = viewType;
        int id = item.getItemId();

        if (id == R.id.menu_check_all) {
            if (adapter != null) {
                adapter.selectAll();
            }
            return true;
        }

        if (id == R.id.menu_refresh) {
            if (adapter != null && path != null) {
                browse(path, false);
            }
            return true;
        }

        if (id == R.id.view_both) {
            newViewType = VIEW_BOTH;
        } else if (id == R.id.view_images) {
            newViewType = VIEW_IMAGES;
        } else if (id == R.id.view_videos) {
            newViewType = VIEW_VIDEOS;
        }

        //Refresh if view has changed
        if (newViewType != viewType) {
            viewType = newViewType;

            if (adapter != null && path != null) {
                browse(path, false);
            }
        }

        return true;
    }

    /**
     * Back walks the history stack before leaving. The popped path is listed without pushing, so
     * repeated presses climb back to where browsing started.
     */
    @Override
    public void onBackPressed() {
        if (prevDirs.empty()) {
            super.onBackPressed();
            return;
        }

        String last = prevDirs.pop();
        browse(last, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateUiType();
    }

    /**
     * Only plain taps on directories navigate; checkbox taps are ignored here. Taps during an
     * active listing are dropped, so clicks cannot start a second listing while one is running.
     */
    @Override
    public void onFileItemClick(int position, boolean isCBClick, boolean chkStatus) {
        if (!isCBClick) {
            FileItem item = adapter.getFileItem(position);

            if (item != null && item.isDir) {
                if (listTask == null || !listTask.isActive()) {
                    browse(item.path, true);
                }
            }
        }
    }

    /**
     * Dismisses the shared dialog and cancels whichever tasks are still active before the activity
     * goes away.
     */
    @Override
    protected void onDestroy() {
        if (pd != null) {
            pd.dismiss();
            pd = null;
        }

        if (listTask != null && listTask.isActive()) {
            listTask.cancel();
        }

        if (createTask != null && createTask.isActive()) {
            createTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The current path is saved so that onCreate can reopen it after recreation.
        outState.putString("PATH", path);

        if (prevDirs != null) {
            ArrayList<String> history;
            // Stack index 0 is the bottom, so past the limit only the most recent entries are
            // kept. With 15 entries, entries 5 to 14 are saved and the 5 oldest are dropped.
            if (prevDirs.size() <= SAVED_HISTORY_LIMIT) {
                history = new ArrayList<>(prevDirs);
            } else {
                history = new ArrayList<>();
                for (int i = prevDirs.size() - SAVED_HISTORY_LIMIT; i < prevDirs.size(); ++i) {
                    history.add(prevDirs.get(i));
                }
            }

            outState.putStringArrayList("HISTORY", history);
        }
    }

    /**
     * Asks before replacing an existing slideshow. Only the confirming button starts the creation
     * task, with the options already read from the create dialog.
     */
    private void overwriteDialog(final String title, final ArrayList<FileItem> items, final boolean recursive, final boolean shuffle,
                                 final int timer, final boolean loopVideo, final int content, final boolean endless, final boolean startNow) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.overwrite_ss, title));

        //Add the buttons
        builder.setPositiveButton(android.R.string.yes, (dialog, id) -> {
            dialog.dismiss();

            //Overwrite the existing slideshow
            createTask = new CreateSSTask(title, items, recursive, shuffle, timer, loopVideo, content, endless, startNow);
            createTask.start();
        });
        builder.setNegativeButton(android.R.string.no, (dialog, id) -> {
            dialog.dismiss();
        });

        //Create and show
        builder.create().show();
    }

    /**
     * Opens the create dialog for the checked items. With no selection only a message is shown,
     * and nothing happens while a creation is running. Spinner positions are used as Slideshow
     * content constants, both when preselecting and when reading the choice.
     */
    public void onCreateSSClicked(View v) {
        //Create dynamic dialog and handle input
        ArrayList<FileItem> selectedItems = adapter.getSelectedItems();

        if (selectedItems.size() == 0) {
            displayMessage(getString(R.string.error_none_checked));
            return;
        }

        if (createTask != null && createTask.isActive()) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.create_slideshow);
        // The negative button serves as create-and-start. All three start with null listeners; the
        // show listener then gives create and create-and-start their own.
        builder.setPositiveButton(R.string.create, null);
        builder.setNegativeButton(R.string.create_start, null);
        builder.setNeutralButton(android.R.string.cancel, null);

        ViewGroup viewRoot = findViewById(android.R.id.content);
        final View dlgView = LayoutInflater.from(this).inflate(R.layout.create_ss_dialog, viewRoot, false);

        //Prepare some already set fields
        if (shouldDiscardRecursive(selectedItems)) {
            View recursive = dlgView.findViewById(R.id.recursive_ss);
            if (recursive != null) {
                recursive.setVisibility(View.GONE);
            }
        }

        Spinner contentSel = dlgView.findViewById(R.id.ss_content);
        if (contentSel != null) {
            // With both kinds shown, the content is preselected only when no folder is checked and
            // the checked files are all images or all videos.
            if (viewType == VIEW_BOTH) {
                if (!hasFolders()) {
                    boolean containsImages = hasImages();
                    boolean containsVideos = hasVideos();

                    if (containsImages && !containsVideos) {
                        contentSel.setSelection(Slideshow.CONTENT_IMAGES);
                    } else if (containsVideos && !containsImages) {
                        contentSel.setSelection(Slideshow.CONTENT_VIDEOS);
                    }
                }
            } else if (viewType == VIEW_IMAGES && !hasVideos()) {
                contentSel.setSelection(Slideshow.CONTENT_IMAGES);
            } else if (viewType == VIEW_VIDEOS && !hasImages()) {
                contentSel.setSelection(Slideshow.CONTENT_VIDEOS);
            }
        }

        builder.setView(dlgView);

        //Create the dialog
        final AlertDialog dialog = builder.create();

        // Button lookups and their listeners are set up here, when the dialog is shown.
        dialog.setOnShowListener(d -> {
            final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            final Button startButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            final Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            final CheckBox useTimer = dialog.findViewById(R.id.use_timer);
            final EditText timerView = dialog.findViewById(R.id.ss_timer);

            if (useTimer != null) {
                useTimer.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (timerView != null) {
                        timerView.setEnabled(isChecked);
                    }
                });
            }

            // Validation runs name first, then timer. Each failure shows a centered toast and
            // returns, leaving the dialog open for correction.
            View.OnClickListener listener = button -> {
                //Distinguish between regular create and create-and-start buttons
                final boolean startNow = (button == startButton);

                //First check if name is valid
                EditText editView = dialog.findViewById(R.id.new_ss_name);

                String input = editView != null ? editView.getText().toString().trim() : null;
                if (input != null && input.length() != 0) {
                    Character forbiddenChar = Utils.getForbiddenFilenameChar(input);
                    if (forbiddenChar != null) {
                        Utils.toastMsgCenter(this, getString(R.string.invalid_name_chars, forbiddenChar));
                        return;
                    }
                } else {
                    Utils.toastMsgCenter(this, getString(R.string.invalid_name_empty));
                    return;
                }

                //Check if timer has value
                int totalTime = 0;
                // Example: 5 with minutes gives 300 and 2 with hours gives 7200. Text that does
                // not parse as an int ends as 0, which skips unit scaling and is passed on like an
                // unchecked timer. Only parsed values of 0 or less are rejected.
                if (useTimer != null && useTimer.isChecked() && timerView != null) {
                    String timerStr = timerView.getText().toString().trim();
                    if (timerStr == null || timerStr.length() == 0) {
                        Utils.toastMsgCenter(this, getString(R.string.invalid_timer));
                        return;
                    } else {
                        try {
                            totalTime = Integer.parseInt(timerStr);
                            if (totalTime <= 0) {
                                Utils.toastMsgCenter(this, getString(R.string.invalid_timer_zero));
                                return;
                            }
                        } catch (NumberFormatException e) {
                            totalTime = 0;
                        }
                    }

                    //Get units
                    if (totalTime != 0) {
                        Spinner unitSel = dialog.findViewById(R.id.time_unit);
                        if (unitSel != null) {
                            int timeUnit = unitSel.getSelectedItemPosition();
                            if (timeUnit == TIME_UNIT_MINUTES) {
                                totalTime *= 60;
                            } else if (timeUnit == TIME_UNIT_HOURS) {
                                totalTime *= 3600;
                            }
                        }
                    }
                }

                //Create the slideshow!
                dialog.dismiss();

                //Read the options
                CheckBox recursive = dialog.findViewById(R.id.recursive_ss);
                CheckBox shuffle = dialog.findViewById(R.id.random_ss);
                CheckBox loopVideo = dialog.findViewById(R.id.loop_video);
                CheckBox endless = dialog.findViewById(R.id.infinite_ss);

                if (recursive == null || shuffle == null || loopVideo == null || endless == null) {
                    return;
                }

                // Defaults to both kinds when the dialog has no content spinner.
                int content = Slideshow.CONTENT_BOTH;
                if (contentSel != null) {
                    content = contentSel.getSelectedItemPosition();
                }

                //Check if file exists
                File file = new File(new File(getFilesDir(), MainActivity.SLIDESHOW_DIR), input + ".ss");
                // A file with the entered name in the slideshow folder means an overwrite, which
                // goes through the confirmation dialog first.
                if (file.exists()) {
                    overwriteDialog(input, selectedItems, recursive.isChecked(), shuffle.isChecked(), totalTime, loopVideo.isChecked(), content, endless.isChecked(), startNow);
                } else {
                    //Create the slideshow
                    createTask = new CreateSSTask(input, selectedItems, recursive.isChecked(), shuffle.isChecked(), totalTime, loopVideo.isChecked(), content, endless.isChecked(), startNow);
                    createTask.start();
                }
            };

            //Now also set the item name as defaults, if only one item
            if (selectedItems.size() == 1) {
                FileItem item = selectedItems.get(0);

                // Folders suggest their own name, and files suggest Utils.baseName of theirs.
                String defaultName = item.isDir ? item.name : Utils.baseName(item.name);
                EditText nameView = dialog.findViewById(R.id.new_ss_name);
                if (nameView != null) {
                    nameView.setText(defaultName);
                }
            }

            //Own listeners, so invalid input does not dismiss the dialog
            okButton.setOnClickListener(listener);
            startButton.setOnClickListener(listener);

            //Fix button width
            LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) okButton.getLayoutParams();
            // Equal weights give the three buttons the same share of the button row.
            buttonParams.weight = 10;
            okButton.setLayoutParams(buttonParams);
            startButton.setLayoutParams(buttonParams);
            cancelButton.setLayoutParams(buttonParams);
        });

        //Show it
        dialog.show();
    }
}
