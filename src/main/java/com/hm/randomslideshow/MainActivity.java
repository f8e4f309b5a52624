/*
 * Shows the saved slideshows as a grid of thumbnails and runs the background work to list, open
 * and edit them. Each slideshow is a ".ss" file with a ".png" preview of the same base name under
 * the app's slideshow folder. ListSlideshow fills the grid, LoadSlideshowTask opens a slideshow
 * either for playing or for the edit dialog, and EditSlideshowTask applies the dialog's settings,
 * rescans, saves and redraws the preview. Their completions come back to the callback methods on
 * the main thread, which share one progress dialog and the shown and real slideshow counts. A grid
 * refresh asked for while a task runs is held in guiNeedsRefresh until a completion callback calls
 * refreshGui.
 */
package com.hm.randomslideshow;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, Billing.PremiumChangeListener
{
    /**
     * Folder name under getFilesDir() that holds every ".ss" slideshow file and its ".png"
     * preview.
     */
    static public final String SLIDESHOW_DIR="slideshow";

    /**
     * Without premium, ListSlideshow lists only this many slideshows and onNewSlideshowClick
     * offers the premium dialog once this many are shown.
     */
    private final static int
        LIMIT_NOT_PREMIUM = 2       // max num of slideshows for non-premium
    ;

    /**
     * Passed to the load and edit tasks' BackgroundTask constructor, and returned by
     * EditSlideshowTask.onProgress.
     */
    private final static int
        SHOW_PROGRESS_TIME = 1000
    ;

    /**
     * One dialog shared by the load and edit flows: created on the first progress callback,
     * dismissed and nulled by the completion callbacks.
     */
    private ProgressDialog pd;

    private SlideshowGridAdapter gridAdapter;
    /**
     * Obtained in onCreate. This activity is registered as its premium listener only between
     * onResume and onPause.
     */
    private Billing billing;

//===== class LoadSlideshowResult

    class LoadSlideshowResult
    {
        // if error < 0, return no slideshow
        public Slideshow slideshow;
        /**
         * Negative values are error codes; completion handlers treat any value below zero as
         * failure.
         */
        public int error;

        /**
         * Starts with a fresh Slideshow and Errors.CANCELED, so the result counts as failed until
         * the load stores its own code.
         */
        LoadSlideshowResult()
        {
            slideshow = new Slideshow(getApplicationContext());
            error = Errors.CANCELED;
        }

        /**
         * Wraps an existing slideshow. The error also starts at CANCELED, so the edit task must
         * set 0 explicitly when it succeeds.
         */
        LoadSlideshowResult(Slideshow ss)
        {
            slideshow = ss;
            error = Errors.CANCELED;
        }
    }

//===== class LoadSlideshowTask

    class LoadSlideshowTask extends BackgroundTask<LoadSlideshowResult>
    {
        /**
         * Absolute path of the ".ss" file, built from slideshowDir and the name shown in the grid.
         */
        private final String filePath;
        /**
         * True when loading for the edit dialog. A random slideshow is then neither reshuffled nor
         * rewritten.
         */
        private final boolean quickLoad;
        /**
         * Computed on the worker thread in task() and handed to the edit dialog, where it decides
         * whether the recursive checkbox is hidden.
         */
        private boolean hasOnlyContent;

        //===== constructor

        LoadSlideshowTask(String fileName, boolean quickLoad)
        {
            super(MainActivity.this, SHOW_PROGRESS_TIME);
            // For example, the name "Beach" gives slideshowDir + "/Beach.ss".
            filePath = (new File(slideshowDir, fileName + ".ss")).getAbsolutePath();
            this.quickLoad = quickLoad;
        }

        //===== BackgroundTask methods

        @Override
        protected MainActivity.LoadSlideshowResult task()
        {
            // Stored in the BackgroundTask result field so taskCompleted can read the same object
            // later.
            result = new LoadSlideshowResult();
            result.error = result.slideshow.loadFromFile(filePath);
            // Only when the load succeeds, the slideshow is random and it is being opened to play,
            // not to edit.
            if (result.error >= 0 && result.slideshow.isRandom() && !quickLoad)
            {
                // random slideshows are reshuffled and saved on every load
                File file = new File(filePath);
                // Taken before saving, because saveToFile changes the modification time that
                // ListSlideshow sorts the grid by.
                long date = (file.exists()) ? file.lastModified() : 0;
                result.slideshow.randomize();
                result.slideshow.saveToFile(filePath);
                // A date of 0 means the file could not be found, so there is nothing to restore.
                if (date != 0)
                {
                    // restore the original date of the slideshow file
                    try
                    {
                        // Keeps the slideshow at the same place in the grid, which is ordered by
                        // modification time.
                        file.setLastModified(date);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            hasOnlyContent = result.slideshow.hasOnlyContent(false);
            return result;
        }

        @Override
        protected void taskCompleted()
        {
            // A newer load has replaced loadTask, so this stale completion is dropped.
            if (loadTask != this) return;
            // Failed loads pass a null slideshow. The CANCELED code still reaches onSlideshowLoad,
            // which ignores it without a message.
            if (result.error < 0) result.slideshow = null;
            onSlideshowLoad(result.slideshow, result.error, quickLoad, hasOnlyContent);
        }

        @Override
        protected int onProgress()
        {
            // Creates the "loading" dialog the first time this runs. Later calls leave it as it
            // is.
            onSlideshowProgress();
            return 0;
        }
    }

    private LoadSlideshowTask loadTask;

//===== class EditSlideshowTask

    class EditSlideshowTask extends BackgroundTask<LoadSlideshowResult> implements Slideshow.Callback
    {
        /**
         * The slideshow shown in the dialog. task() changes this same object and writes it to
         * disk.
         */
        private final Slideshow slideshow;
        private final String ssName;
        /**
         * Name before editing. When it differs from ssName, the ".ss" and ".png" files are renamed
         * first.
         */
        private final String oldName;
        private final String filePath;
        private final String thumbFilePath;
        private final boolean recursive;
        private final boolean random;
        private final int imageTimer;
        private final boolean loopVideo;
        /**
         * Index of the content spinner selection, compared against Slideshow.getContentType().
         */
        private final int content;
        private final boolean infinite;
        private final boolean rescan;

        /**
         * Folder being scanned now. It is written by progress() during the scan and read by
         * onProgress(), and both lock this task.
         */
        private String currentDir;
        /**
         * Set only when a full rescan starts on a slideshow with SMB sources. cancelPre uses it to
         * decide whether to cancel the shared SMB file system.
         */
        private boolean smbConnectionDone;
        /**
         * Modification time restored after saving, so the grid order survives the edit. It is
         * re-read from the old file when the slideshow is renamed.
         */
        private long originalDate;
        /**
         * Taken from the slideshow before any change. When true, include() ignores the content
         * type.
         */
        private final boolean onlyContent;
        /**
         * Compared after the rescan to detect a slideshow that had files and now has none.
         */
        private final int originalNumExpanded;
        private boolean becameEmpty;

        //===== constructor

        public EditSlideshowTask(
            String ssName,
            Slideshow ss,
            boolean recursive,
            boolean random,
            int imageTimer,
            boolean loopVideo,
            int content,
            boolean infinite,
            boolean rescan
        )
        {
            super(MainActivity.this, SHOW_PROGRESS_TIME);
            this.slideshow = ss;
            this.recursive = recursive;
            this.random = random;
            this.imageTimer = imageTimer;
            this.loopVideo = loopVideo;
            this.content = content;
            this.infinite = infinite;
            this.rescan = rescan;
            this.ssName = ssName;
            oldName = ss.getName();
            // Same folder as slideshowDir. For example, "Trip" gives ".../slideshow/Trip.ss" and
            // ".../slideshow/Trip.png".
            String baseName = (new File(getFilesDir(), SLIDESHOW_DIR)) + File.separator + ssName;
            filePath = baseName + ".ss";
            thumbFilePath = baseName + ".png";
            File file = new File(filePath);
            // 0 when the file is missing; no date is then restored after saving.
            originalDate = (file.exists()) ? file.lastModified() : 0;
            smbConnectionDone = false;
            onlyContent = ss.hasOnlyContent(false);
            originalNumExpanded = ss.getNumExpandedItems();
            becameEmpty = false;
        }

        //===== EditSlideshowTask methods

        private LoadSlideshowResult returnError(int error)
        {
            if (result == null) result = new LoadSlideshowResult(slideshow);
            result.error = error;
            result.slideshow = null;
            return result;
        }

        //===== BackgroundTask methods

        @Override
        protected LoadSlideshowResult task()
        {
            // Starts with error CANCELED. Only the success path at the end sets 0.
            result = new LoadSlideshowResult(slideshow);
            boolean nameChanged = !ssName.equals(oldName);
            if (nameChanged)
            {
                String oldBaseName = (new File(getFilesDir(), SLIDESHOW_DIR)) + File.separator + oldName;
                File oldSsFile = new File(oldBaseName + ".ss");
                File oldPngFile = new File(oldBaseName + ".png");
                File newSsFile = new File(filePath);
                File newPngFile = new File(thumbFilePath);
                if (oldSsFile.exists())
                {
                    // The date must be read before the rename so that the renamed file gets it
                    // back.
                    originalDate = oldSsFile.lastModified();
                    // If the ".ss" rename fails, the task stops before anything is saved under the
                    // new name.
                    if (!oldSsFile.renameTo(newSsFile)) return returnError(Errors.GENERIC);
                }
                // A missing or unrenamable preview does not stop the task. A full rescan writes a
                // new one anyway.
                if (oldPngFile.exists()) oldPngFile.renameTo(newPngFile);
                slideshow.setName(ssName);
            }
            // Both flags are computed before the setters below. Afterwards, the slideshow's values
            // would already equal the dialog's and the comparisons would always be false.
            boolean fullRescan = (this.rescan || (slideshow.isRecursive() != this.recursive));
            boolean needToResort = (this.random != slideshow.isRandom());
            if (this.recursive != slideshow.isRecursive()) slideshow.setRecursive(this.recursive);
            if (this.infinite != slideshow.isInfinite()) slideshow.setInfinite(this.infinite);
            if (needToResort) slideshow.setRandom(this.random);
            if (this.loopVideo != slideshow.isLoopVideo()) slideshow.setLoopVideo(this.loopVideo);
            if (this.imageTimer != slideshow.getImageTimer()) slideshow.setImageTimer(this.imageTimer);
            // Changing between images, videos or both needs a new file list, so it also forces a
            // full rescan.
            if (this.content != slideshow.getContentType())
            {
                slideshow.setContentType(this.content);
                fullRescan = true;
            }
            if (fullRescan)
            {
                // Read before the scan starts, so a cancel during the scan knows whether an SMB
                // connection may be open.
                smbConnectionDone = slideshow.hasSmb();

                // rebuild the file list
                ArrayList<String> expandResult = slideshow.expandFiles(this);
                // A canceled scan returns null. taskCompleted then rebuilds a result, which
                // carries CANCELED.
                if (canceled) return null;
                // A null list means the scan failed. error() may already have stored a network,
                // authentication or host code, and that code is kept.
                if (expandResult == null)
                {
                    // make sure that an error has been signalled
                    if (result.error >= 0 || result.error == Errors.CANCELED) result.error = Errors.GENERIC;
                    return result;
                }
            }
            // Cancel is checked between each long step, so a cancel during sorting, saving or
            // thumbnail creation stops the task before the next step.
            if (canceled) return null;

            // new files have been added, or files became random after being sorted, resort the file list
            if (fullRescan || needToResort)
            {
                // The dialog's random flag decides the order: shuffled when set, sorted otherwise.
                if (this.random) slideshow.randomize();
                else slideshow.sort();
            }
            if (canceled) return null;
            // Written under the new name; after a rename, this replaces the moved file.
            int res = slideshow.saveToFile(filePath);
            if (res < 0) return returnError(res);
            if (canceled) return null;
            // The preview is redrawn only when the file list was rebuilt. A settings-only edit
            // keeps the old ".png".
            if (fullRescan)
            {
                Bitmap thumb = slideshow.createThumbnail(MainActivity.this);
                if (thumb != null)
                {
                    try
                    {
                        FileOutputStream thumbOut = new FileOutputStream(thumbFilePath);
                        thumb.compress(Bitmap.CompressFormat.PNG, 100, thumbOut);
                        thumbOut.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            // Set back after the save and the thumbnail, so the edited slideshow keeps its place
            // in the grid order.
            if (originalDate != 0)
            {
                // restore the original date of the slideshow file
                try
                {
                    (new File(filePath)).setLastModified(originalDate);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // For example, 12 items before the rescan and 0 after sets becameEmpty, and the
            // completion shows a warning.
            if (originalNumExpanded > 0 && result.slideshow.getNumExpandedItems() == 0) becameEmpty = true;
            // Success is only recorded here. Every earlier exit leaves a negative code or returns
            // null.
            result.error = 0;
            result.slideshow = slideshow;
            return result;
        }

        @Override
        protected void taskCompleted()
        {
            // Ignores completions from an edit that a newer editTask has replaced.
            if (editTask != this) return;
            // After a cancel inside task() the result can be null. A new result carries CANCELED,
            // so no error message is shown.
            if (result == null) result = new LoadSlideshowResult(slideshow);
            onEditSlideshowCompleted(result.error, result.slideshow, oldName, thumbFilePath, becameEmpty);
        }

        @Override
        protected int onProgress()
        {
            String dir;
            // Copies the folder under the same lock that progress() uses, so a name being written
            // by the scan is never read half-set.
            synchronized (this)
            {
                dir = currentDir;
            }
            // Creates the progress dialog with a cancel button, or updates its text with the
            // folder being scanned.
            onEditSlideshowProgress(dir);
            return SHOW_PROGRESS_TIME;
        }

        @Override
        protected void cancelPre(Object arg)
        {
            // Cancels the shared SmbFileSystem only when this scan may have opened an SMB
            // connection.
            if (smbConnectionDone)
            {
                SmbFileSystem fs = SmbFileSystem.getSingleton(getApplicationContext());
                fs.cancel();
            }
        }

        @Override
        protected void cancelPost(Object arg)
        {
            if (editTask != this) return;
            // Reports the cancel as CANCELED with no slideshow. The completion handler then
            // re-lists the grid in case a rename already happened.
            onEditSlideshowCompleted(Errors.CANCELED, null, null, null, false);
        }

        //===== Slideshow.Callback methods

        @Override
        public int include(String file, Slideshow ss)
        {
            if (canceled) return -1;
            if (onlyContent)
            {
                // Content type is ignored here; any image or video is taken.
                return ((Utils.isImage(file) || Utils.isVideo(file))) ? 1 : 0;
            }
            else
            {
                // 1 = only images, 2 = only videos
                int type = ss.getContentType();
                if (type == Slideshow.CONTENT_IMAGES) return (Utils.isImage(file)) ? 1 : 0;
                if (type == Slideshow.CONTENT_VIDEOS) return (Utils.isVideo(file)) ? 1 : 0;
                // Any other content type accepts both images and videos.
                return (Utils.isImage(file) || Utils.isVideo(file)) ? 1 : 0;
            }
        }

        @Override
        public boolean error(String file, int code)
        {
            if (canceled) return false;
            if (code == Errors.NETWORK || code == Errors.AUTHENTICATION_FAILED || code == Errors.HOST_UNREACHABLE)
            {
                result.error = code;
                return false;
            }
            return true;
        }

        @Override
        public void progress(String file)
        {
            synchronized(this)
            {
                currentDir = file;
            }
        }

        @Override
        public boolean shouldCancel()
        {
            return canceled;
        }
    }

    /**
     * The latest edit task. Completions from any other instance are ignored.
     */
    private EditSlideshowTask editTask;

//===== class ListSlideshow

    class ListSlideshow extends BackgroundTask<Integer>
    {
        /**
         * Folder listed: slideshowDir, read when the task is created.
         */
        private final File dir;
        private final ArrayList<String> fileNames;
        /**
         * Preview URIs, parallel to fileNames: index i of both refers to the same slideshow.
         */
        private final ArrayList<String> previews;
        /**
         * Counts every ".ss" file, including those left out by the non-premium limit.
         */
        private int realCount;

        //===== constructor

        ListSlideshow()
        {
            super(MainActivity.this);
            dir = new File(slideshowDir);
            fileNames = new ArrayList<>();
            previews = new ArrayList<>();
            realCount = 0;
        }

        //===== BackgroundTask methods

        @Override
        protected Integer task()
        {
            try
            {
                Billing.PurchasedState state;
                // Without a billing object, or before the state is known, the full list is shown.
                if (billing == null) state = Billing.PurchasedState.UNDETERMINED;
                else state = billing.getPremiumState();
                // Only PURCHASED and UNDETERMINED count as premium here; PENDING and other states
                // get the limited list.
                boolean premium = (state == Billing.PurchasedState.UNDETERMINED || state == Billing.PurchasedState.PURCHASED);
                // Returns null when the folder cannot be read. The task then returns -2 and the
                // grid is left as it was.
                File[] files = dir.listFiles();
                if (files == null) return -2;
                // Oldest first by modification time. Comparator.comparingLong needs API 24; older
                // devices keep the order listFiles returns.
                if (Build.VERSION.SDK_INT >= 24) Arrays.sort(files, Comparator.comparingLong(File::lastModified));
                for (File file : files)
                {
                    String fileName = file.getName();
                    if (file.isDirectory()) continue;
                    if (!fileName.endsWith(".ss")) continue;
                    realCount++;
                    // Without premium, files past the first two are still counted in realCount but
                    // not listed. For example, 5 files give 2 names and realCount 5.
                    if (!premium && fileNames.size() >= LIMIT_NOT_PREMIUM) continue;
                    String path = file.getAbsolutePath();
                    String pngPath = "file://" + path.substring(0, path.length() - 2) + "png";
                    // Drops ".ss", so "Beach.ss" becomes "Beach".
                    String name = fileName.substring(0, fileName.length() - 3);
                    fileNames.add(name);
                    previews.add(pngPath);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Any failure returns -1, and taskCompleted then leaves the grid and the counts
                // unchanged.
                return -1;
            }
            return 0;
        }

        @Override
        protected void taskCompleted()
        {
            // Results from an older listing are dropped, and so are negative results.
            if (listTask != this) return;
            if (result >= 0) onSlideshowListed(fileNames, previews, realCount);
        }
    }

    private ListSlideshow listTask;
    /**
     * Main-thread handler used by refreshGui to start a new listing.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String slideshowDir;
    /**
     * Set when the grid must be listed again. refreshGui clears it and starts ListSlideshow, so a
     * request made while a task runs is served when that task completes.
     */
    private boolean guiNeedsRefresh;
    /**
     * Number of names in the grid. Compared with LIMIT_NOT_PREMIUM and with numRealSlideshows to
     * decide whether a premium change must redraw the grid.
     */
    private int numSlideshowShown;
    /**
     * Number of ".ss" files on disk, whether shown or not.
     */
    private int numRealSlideshows;

//=============================================================================
// initializations

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Passes this activity as the listener. onPause and onResume then detach it and attach it
        // again.
        billing = Billing.getInstance(getApplicationContext(), this);
        File dir = new File(getFilesDir(), SLIDESHOW_DIR);
        slideshowDir = dir.getAbsolutePath();
        try
        {
            dir.mkdir(); // can fail if already exists
        }
        catch (Exception ignored) {}
        // Tapping a cell plays that slideshow; a long press opens the edit or delete menu.
        GridView grid = findViewById(R.id.ss_grid);
        gridAdapter = new SlideshowGridAdapter(this);
        grid.setAdapter(gridAdapter);
        grid.setOnItemClickListener(this);
        registerForContextMenu(grid);
    }

    @Override
    public void onPause()
    {
        // Detached while paused, so premium changes do not start listings in the background.
        if (billing != null) billing.setPremiumChangeListener(null);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (billing != null)
        {
            billing.setPremiumChangeListener(this);
            // Asks billing for a new state. Any change arrives in onPremiumStateChanged.
            billing.refresh();
        }
        // Lists again each time the activity comes back, so slideshows created or removed in other
        // screens appear.
        listTask = new ListSlideshow();
        listTask.start();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

//=============================================================================
// options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean showPremium = false;
        // The premium item stays hidden unless the product can be bought and the state is neither
        // PURCHASED nor PENDING.
        if (billing != null && billing.isPremiumProductAvailable())
        {
            Billing.PurchasedState state = billing.getPremiumState();
            showPremium = (state != Billing.PurchasedState.PURCHASED && state != Billing.PurchasedState.PENDING);
        }
        MenuItem item = menu.findItem(R.id.premium);
        if (item != null) item.setVisible(showPremium);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.settings)
        {
            Intent intent = new Intent(this, SlideshowSettingsActivity.class);
            startActivity(intent);
        }
        else if (id == R.id.premium)
        {
            buyPremium();
        }
        return true;
    }

//=============================================================================
// context menu

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.slideshow_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // position is the index in gridAdapter of the cell that was long-pressed.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        int id = item.getItemId();
        if (id == R.id.edit_ss)
        {
            editSlideshow(info.position);
        }
        else if (id == R.id.delete_ss)
        {
            deleteSlideshow(info.position);
        }
        return super.onContextItemSelected(item);
    }

//=============================================================================
// grid OnItemClickListener methods

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        String fileName;
        try
        {
            // The cell's tag holds the slideshow name. A tag of another type makes the click do
            // nothing.
            fileName = (String)view.getTag();
        }
        catch (ClassCastException e)
        {
            return;
        }
        // Taps are ignored while any of the three tasks runs, so only one task works on the
        // slideshow files at a time.
        if (listTask != null && listTask.isActive()) return;
        if (loadTask != null && loadTask.isActive()) return;
        if (editTask != null && editTask.isActive()) return;
        // Not a quick load: a random slideshow is reshuffled, and on success PictureActivity
        // starts.
        loadTask = new LoadSlideshowTask(fileName, false);
        loadTask.start();
    }

//=============================================================================
// PremiumChangeListener methods

    @Override
    public void onPremiumProductAvailableChanged(boolean available)
    {

    }

    @Override
    public void onPremiumStateChanged(Billing.PurchasedState state)
    {
        boolean changed;

        // if premium activated, refresh screen only if a limited view was shown
        // if premium expired, refresh screen only if full view was shown
        if (state == Billing.PurchasedState.PURCHASED) changed = (numSlideshowShown != numRealSlideshows);
        else changed = (numSlideshowShown > LIMIT_NOT_PREMIUM);
        if (changed)
        {
            // A running task will call refreshGui when it completes, so only the flag is set here.
            if (listTask != null && listTask.isActive()) guiNeedsRefresh = true;
            else if (loadTask != null && loadTask.isActive()) guiNeedsRefresh = true;
            else if (editTask != null && editTask.isActive()) guiNeedsRefresh = true;
            else
            {
                guiNeedsRefresh = true;
                refreshGui();
            }
        }
    }

//=============================================================================

    public static void buyPremium(Activity activity, Billing billing)
    {
        if (billing == null || !billing.isPremiumProductAvailable())
        {
            Utils.simpleDialog(activity, activity.getString(R.string.billing_unavailable));
            return;
        }
        billing.purchasePremium(activity);
    }

    private void buyPremium()
    {
        buyPremium(this, billing);
    }

    private void refreshGui()
    {
        // Does nothing unless a refresh was asked for. The flag is cleared before posting, so one
        // request starts exactly one listing.
        if (!guiNeedsRefresh) return;
        guiNeedsRefresh = false;
        // Posted to the main looper, so the listing also starts correctly when the billing
        // callback runs on another thread.
        handler.post(() -> {
            listTask = new ListSlideshow();
            listTask.start();
        });
    }

    private void errorMessage(int error)
    {
        // Shows the text for an Errors code as a snackbar on the grid.
        View gridView = findViewById(R.id.ss_grid);
        Utils.snackMsg(gridView, Errors.getString(this, error));
    }

//=============================================================================

    private void editSlideshow(int position)
    {
        // The adapter item at this position is the slideshow's base name.
        String slideshowName = (String)gridAdapter.getItem(position);
        if (listTask != null && listTask.isActive()) return;
        if (loadTask != null && loadTask.isActive()) return;
        if (editTask != null && editTask.isActive()) return;
        // A quick load: the file is read without reshuffling, and onSlideshowLoad opens the edit
        // dialog.
        loadTask = new LoadSlideshowTask(slideshowName, true);
        loadTask.start();
    }

    private void deleteSlideshow(int position)
    {
        // Deletes both files directly on the main thread; no listing runs.
        String slideshowName = (String)gridAdapter.getItem(position);
        File ssFile = new File(slideshowDir, slideshowName + ".ss");
        File pngFile = new File(slideshowDir, slideshowName + ".png");
        try
        {
            if (ssFile.exists()) ssFile.delete();
            if (pngFile.exists()) pngFile.delete();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Updates the grid and both counters by hand, so the premium checks see the new count
        // without a relisting.
        gridAdapter.removeSlideshowAt(position);
        numSlideshowShown--;
        numRealSlideshows--;
    }

//=============================================================================
// various callbacks called by background tasks

    public void onSlideshowListed(ArrayList<String> names, ArrayList<String> pngFiles, int numRealSs)
    {
        // Kept for the premium logic: shown names versus all ".ss" files on disk.
        numSlideshowShown = names.size();
        numRealSlideshows = numRealSs;
        if (names.size() > 0)
        {
            View warningLabel = findViewById(R.id.no_slideshow);
            View gridView = findViewById(R.id.ss_grid);
            warningLabel.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            // The adapter gets the same lists that ListSlideshow built, as parallel name and
            // preview lists.
            gridAdapter.setData(names, pngFiles);
            gridAdapter.notifyDataSetChanged();
        }
        else
        {
            // Slideshows removed outside the app leave the grid, and the label shows again.
            findViewById(R.id.no_slideshow).setVisibility(View.VISIBLE);
            findViewById(R.id.ss_grid).setVisibility(View.GONE);
            gridAdapter.setData(names, pngFiles);
            gridAdapter.notifyDataSetChanged();
        }
        // Serves a refresh that a premium change asked for while this listing ran.
        refreshGui();
    }

    /**
     * Completion of LoadSlideshowTask. editMode is the task's quickLoad flag: true opens the edit
     * dialog, false plays the slideshow.
     */
    public void onSlideshowLoad(Slideshow slideshow, int error, boolean editMode, boolean onlyContent)
    {
        if (pd != null)
        {
            pd.dismiss();
            pd = null;
        }
        if (error >= 0)
        {
            if (editMode)
            {
                onEditSlideshow(slideshow, onlyContent);
            }
            else
            {
                // Marks this slideshow as the one PictureActivity will show; the intent carries no
                // data.
                slideshow.setActive();
                Intent intent = new Intent(this, PictureActivity.class);
                startActivity(intent);
            }
        }
        else
        {
            // -1000: task was canceled
            if (error == Errors.CANCELED) return;
            errorMessage(error);
        }
        // Serves any refresh deferred while this load ran, including after a failure.
        refreshGui();
    }

    public void onSlideshowProgress()
    {
        // Created once per task and reused until a completion callback dismisses it; it has no
        // cancel button.
        if (pd == null)
        {
            String message = getResources().getString(R.string.loading);
            pd = new ProgressDialog(this);
            pd.setMessage(message);
            pd.setCancelable(false);
            pd.show();
        }
    }

    public void onEditSlideshow(Slideshow slideshow, boolean onlyContent)
    {
        // Builds the edit dialog from the create-slideshow layout, filled from the loaded
        // slideshow. Its buttons start the edit with or without a forced rescan.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.edit_slideshow);
        // The positive and negative buttons start with null listeners; the show listener gives
        // both a View listener, so a failed check leaves the dialog open.
        builder.setPositiveButton(R.string.edit, null);
        builder.setNegativeButton(R.string.edit_rescan, null);
        builder.setNeutralButton(android.R.string.cancel, null);

        ViewGroup viewGroup = findViewById(android.R.id.content);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View dialogView = layoutInflater.inflate(R.layout.create_ss_dialog, viewGroup, false);
        Spinner spin = dialogView.findViewById(R.id.ss_content);
        // For these slideshows the recursive checkbox is hidden and the content spinner keeps its
        // default selection.
        if (onlyContent)
        {
            // hide recursive checkbox
            View recView = dialogView.findViewById(R.id.recursive_ss);
            if (recView != null) recView.setVisibility(View.GONE);
        }
        else if (spin != null)
        {
            // initialize content type spinner
            spin.setSelection(slideshow.getContentType());
        }

        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        EditText nameText = dialogView.findViewById(R.id.new_ss_name);
        CheckBox recCheckbox = dialogView.findViewById(R.id.recursive_ss);
        CheckBox randomCheckbox = dialogView.findViewById(R.id.random_ss);
        CheckBox infiniteCheckbox = dialogView.findViewById(R.id.infinite_ss);
        CheckBox useTimerCheckbox = dialogView.findViewById(R.id.use_timer);
        EditText timerText = dialogView.findViewById(R.id.ss_timer);
        Spinner timeUnit = dialogView.findViewById(R.id.time_unit);
        CheckBox loopVideoCheckbox = dialogView.findViewById(R.id.loop_video);
        // Timer in seconds; 0 or less means no timer.
        int timer = slideshow.getImageTimer();

        if (nameText != null) nameText.setText(slideshow.getName());
        if (recCheckbox != null) recCheckbox.setChecked(slideshow.isRecursive());
        if (randomCheckbox != null) randomCheckbox.setChecked(slideshow.isRandom());
        if (infiniteCheckbox != null) infiniteCheckbox.setChecked(slideshow.isInfinite());
        if (useTimerCheckbox != null) useTimerCheckbox.setChecked(timer > 0);
        if (timerText != null && timeUnit != null && timer > 0)
        {
            // Picks the largest unit that divides the timer exactly. For example, 7200 shows "2"
            // hours, 180 shows "3" minutes and 90 shows "90" seconds.
            if (timer >= 3600 && timer % 3600 == 0)
            {
                timerText.setText(Integer.valueOf(timer/3600).toString());
                timeUnit.setSelection(FileBrowserActivity.TIME_UNIT_HOURS);
            }
            else if (timer >= 60 && timer % 60 == 0)
            {
                timerText.setText(Integer.valueOf(timer/60).toString());
                timeUnit.setSelection(FileBrowserActivity.TIME_UNIT_MINUTES);
            }
            else
            {
                timerText.setText(Integer.valueOf(timer).toString());
                timeUnit.setSelection(FileBrowserActivity.TIME_UNIT_SECONDS);
            }
        }
        if (loopVideoCheckbox != null) loopVideoCheckbox.setChecked(slideshow.isLoopVideo());

        dialog.setOnShowListener(dialogInterface -> {
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

            if (useTimerCheckbox != null)
            {
                // The timer field follows the checkbox only after the user toggles it. Its first
                // enabled state comes from the layout.
                useTimerCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (timerText != null) timerText.setEnabled(isChecked);
                });
            }

            View.OnClickListener onPositiveClickListener = (View view) -> {
                // The same handler serves both buttons. Only the "edit and rescan" button asks for
                // a full rescan.
                boolean rescan = (view == negativeButton);
                String newName = (nameText != null) ? nameText.getText().toString().trim() : null;
                if (newName == null || newName.length() == 0)
                {
                    Utils.toastMsgCenter(this, getString(R.string.invalid_name_empty));
                    return;
                }
                // Names with a character Utils treats as forbidden in file names are refused, and
                // the toast shows that character.
                Character c = Utils.getForbiddenFilenameChar(newName);
                if (c != null)
                {
                    Utils.toastMsg(this, getString(R.string.invalid_name_chars, c));
                    return;
                }
                int newTimer = 0;
                if (useTimerCheckbox != null && useTimerCheckbox.isChecked() && timerText != null)
                {
                    String timerStr = timerText.getText().toString().trim();
                    if (timerStr == null || timerStr.length() == 0)
                    {
                        Utils.toastMsg(this, getString(R.string.invalid_timer));
                        return;
                    }
                    try
                    {
                        // The number is multiplied by the selected unit below. For example, "2"
                        // with hours gives 7200 seconds.
                        newTimer = Integer.parseInt(timerStr);
                        if (newTimer <= 0)
                        {
                            Utils.toastMsg(this, getString(R.string.invalid_timer_zero));
                            return;
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        // A non-numeric entry leaves newTimer at 0, the same value as an unchecked
                        // timer box.
                        newTimer = 0;
                    }
                    if (newTimer != 0 && timeUnit != null)
                    {
                        int sel = timeUnit.getSelectedItemPosition();
                        if (sel == FileBrowserActivity.TIME_UNIT_HOURS) newTimer *= 3600;
                        else if (sel == FileBrowserActivity.TIME_UNIT_MINUTES) newTimer *= 60;
                    }
                }
                // Another slideshow already owns the new name. Keeping the current name is allowed
                // even though its own file exists.
                boolean ssExists = new File(new File(getFilesDir(), SLIDESHOW_DIR), newName + ".ss").exists();
                if (!newName.equals(slideshow.getName()) && ssExists)
                {
                    Utils.toastMsg(this, getString(R.string.ss_already_exists));
                    return;
                }
                // The dialog closes only after every check has passed.
                dialog.dismiss();
                if (recCheckbox != null && randomCheckbox != null && loopVideoCheckbox != null && infiniteCheckbox != null)
                {
                    // Without a spinner the content type is both images and videos.
                    int newContent = (spin != null) ? spin.getSelectedItemPosition() : Slideshow.CONTENT_BOTH;
                    // The edit runs on the same Slideshow object that the dialog was filled from.
                    editTask = new EditSlideshowTask(newName, slideshow, recCheckbox.isChecked(), randomCheckbox.isChecked(), newTimer, loopVideoCheckbox.isChecked(), newContent, infiniteCheckbox.isChecked(), rescan);
                    editTask.start();
                }
            };
            positiveButton.setOnClickListener(onPositiveClickListener);
            negativeButton.setOnClickListener(onPositiveClickListener);

            // give all buttons the same weight
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)positiveButton.getLayoutParams();
            params.weight = 10;
            positiveButton.setLayoutParams(params);
            negativeButton.setLayoutParams(params);
            neutralButton.setLayoutParams(params);
        });
        dialog.show();
    }

    /**
     * Completion of EditSlideshowTask on success, failure or cancel: it closes the progress dialog
     * and updates or re-lists the grid.
     */
    public void onEditSlideshowCompleted(int error, Slideshow slideshow, String oldName, String pngFile, boolean becameEmpty)
    {
        if (pd != null)
        {
            pd.dismiss();
            pd = null;
        }
        if (error < 0)
        {
            // A rename may have been done before the error or cancel, so the list is read again;
            // this also runs a refresh that a premium change deferred.
            guiNeedsRefresh = true;
            // -1000: task was canceled, which shows no error
            if (error != Errors.CANCELED) errorMessage(error);
            refreshGui();
            return;
        }
        // The edit saved a slideshow whose rescan found no files, and the user is told so.
        if (becameEmpty)
        {
            View gridView = findViewById(R.id.ss_grid);
            Utils.snackMsg(gridView, getString(R.string.slideshow_became_empty));
        }
        // Renames the cell in place and points it at the new preview path, so no full listing is
        // needed after a success.
        gridAdapter.updateNameAndPreview(oldName, slideshow.getName(), pngFile);
        // Lists again only if a premium change asked for it during the edit.
        refreshGui();
    }

    /**
     * Builds the HTML dialog text; when a folder is known, its readable name is added in bold.
     */
    public void onEditSlideshowProgress(String file)
    {
        String message = getString(R.string.updating_slideshow);

        if (file != null)
            message += "<br>" + getString(R.string.now_processing_folder) + " <b>" + Utils.friendlyFileName(getApplicationContext(), file) + "</b>";
        if (pd == null)
        {
            String cancel = getString(R.string.cancel);

            pd = new ProgressDialog(this);
            pd.setMessage(Html.fromHtml(message));
            pd.setCancelable(false);
            // Only this dialog has a cancel button. It stops the edit task, whose cancelPost then
            // reports CANCELED.
            pd.setButton(AlertDialog.BUTTON_NEGATIVE, cancel, (DialogInterface dialog, int id) -> {
                // user asked to cancel the scanning for images and videos
                if (editTask != null && editTask.isActive()) editTask.cancel();
            });
            // Keeps the screen on during a long scan, so the device does not sleep while the
            // dialog is shown.
            pd.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            pd.show();
        }
        else if (pd.isShowing())
        {
            // Later calls only update the text, and only while the dialog is still visible.
            pd.setMessage(Html.fromHtml(message));
        }
    }

//=============================================================================

    void premiumDialog()
    {
        // A pending purchase gets an information message instead of a second purchase offer.
        if (billing != null && billing.getPremiumState() == Billing.PurchasedState.PENDING)
        {
            Utils.simpleDialog(this, getString(R.string.premium_pending));
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.num_premium_msg)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.purchase, (dialog, which) -> buyPremium());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

//=============================================================================
// handlers called from GUI

    public void onNewSlideshowClick(View view)
    {
        // Two or more shown slideshows without PURCHASED opens the premium dialog. Here
        // UNDETERMINED does not count as premium, unlike in ListSlideshow.
        if (numSlideshowShown >= LIMIT_NOT_PREMIUM &&
            billing.getPremiumState() != Billing.PurchasedState.PURCHASED)
        {
            premiumDialog();
            return;
        }
        FileBrowserAdapter.clearCheck();
        // Opens the browser for picking folders; the new slideshow appears after the list is
        // rebuilt in onResume.
        Intent intent = new Intent(this, BrowseActivity.class);
        startActivity(intent);
    }
}
