/*
 * Feeds a RecyclerView with a directory listing, folders first and then files, and keeps a
 * multi-item selection in static maps and counters, so every adapter instance sees the same
 * selection until clearCheck empties it. refresh hands in the two lists, and getFileItem, getPath
 * and onBindViewHolder all map a position below the folder count to a folder and any later one to
 * a file. ViewHolder loads icons through Glide and turns taps into listener calls or checkbox
 * toggles. On each check change it updates the maps and per-type counters before reporting to the
 * FileItemClickListener. largeMode selects the second row layout and makes taps toggle selection.
 */
package com.hm.randomslideshow;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class FileBrowserAdapter extends RecyclerView.Adapter<FileBrowserAdapter.ViewHolder>{
    private final LayoutInflater mInflater;
    private final Context mContext;
    private ArrayList<FileItem> dirs;
    private ArrayList<FileItem> files;
    private boolean largeMode;
    /**
     * Paths of selected items; only presence matters, the stored value is always true. Being
     * static, the selection is shared by every adapter and survives refresh.
     */
    private static final HashMap<String, Boolean> cbHashmap = new HashMap<>();
    /**
     * Same keys as cbHashmap, mapping each selected path to its item so getSelectedItems can
     * return whole FileItems.
     */
    private static final HashMap<String, FileItem> cbFileMap = new HashMap<>();
    /**
     * The counters change through countSelected and are reset only by clearCheck.
     */
    private static int numImagesSelected = 0;
    private static int numVideosSelected = 0;
    private static int numFoldersSelected = 0;

    /**
     * Null until setClickListener; while null, clicks do nothing and check changes are not
     * recorded in the selection.
     */
    private FileItemClickListener mClickListener;

    // data is passed into the constructor
    FileBrowserAdapter(Context context, boolean largeMode) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.largeMode = largeMode;

        // Both lists stay null until refresh, so getItemCount reports 0 and onBindViewHolder binds
        // nothing before the first listing arrives.
        dirs = null;
        files = null;
    }

    // inflates the row layout from xml when needed
    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = R.layout.file_item;
        // View type 1 comes from getItemViewType when largeMode is on.
        if (viewType == 1) layout = R.layout.file_item2;
        View view = mInflater.inflate(layout, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the views in each row
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (dirs == null || files == null) return;
        if (dirs.size()==0 && files.size()==0) return;
        // Folders take the first dirs.size() positions and files follow; with 3 folders and 5
        // files, position 4 binds files.get(1).
        if (position < dirs.size()) {
            holder.bindData(dirs.get(position));
        }
        else {
            holder.bindData(files.get(position - dirs.size()));
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        if (dirs == null || files == null) return 0;
        return (dirs.size() + files.size());
    }

    @Override
    public int getItemViewType(int position) {
        // Every row shares one type, so flipping the mode and calling notifyDataSetChanged makes
        // RecyclerView create holders with the other layout instead of reusing old ones.
        return largeMode ? 1 : 0;
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        // Cancels the row's pending Glide load so an image still in flight cannot land in the view
        // after it is reused for another item.
        Glide.with(mContext).clear(holder.imgIcon);
    }

    /**
     * Keeps the given lists themselves and leaves the static selection untouched, so paths
     * selected earlier show as checked if they appear in the new listing.
     */
    public void refresh(ArrayList<FileItem> dirs, ArrayList<FileItem> files){
        this.dirs = dirs;
        this.files = files;
        notifyDataSetChanged();
    }

    public boolean getMode() {
        return largeMode;
    }

    public void setMode(boolean mode){
        if (mode != largeMode){
            largeMode = mode;
            notifyDataSetChanged();
        }
    }

    /**
     * Fills the selection maps and counts each item that was not selected yet by its type.
     */
    public void selectAll() {
        int count = getItemCount();

        for (int i=0; i<count; i++){
            FileItem f = getFileItem(i);
            if (f == null) continue;

            // put returns the previous value, so only paths not selected before are counted; an
            // item already checked by hand is not counted twice.
            if (cbHashmap.put(f.path, true) == null) {
                countSelected(f, 1);
            }
            cbFileMap.put(f.path, f);
        }

        // Rebinding shows the boxes checked; bindData mutes the checkbox listener while setting
        // them, so the counters are not raised again.
        if (count > 0) notifyDataSetChanged();
    }

    /**
     * Adds step to the counter of the item's type: folder, image or video. Other files count in
     * none.
     */
    private static void countSelected(FileItem f, int step) {
        if (f.isDir){
            numFoldersSelected += step;
        }else if (Utils.isImage(f.name)){
            numImagesSelected += step;
        }else if (Utils.isVideo(f.name)){
            numVideosSelected += step;
        }
    }

    public FileItem getFileItem(int pos) {
        // Negative positions, such as the -1 getAdapterPosition gives for a detached row, return
        // null. With 2 folders and 3 files, position 4 gives files.get(2) and position 5 gives
        // null.
        if (pos < 0) return null;
        if (dirs == null || files==null) return null;

        if (pos < dirs.size()) {
            return dirs.get(pos);
        }else if ((pos - dirs.size()) < files.size()){
            return files.get(pos - dirs.size());
        }

        return null;
    }

    // convenience method for getting data at click position
    public String getPath(int pos) {
        FileItem f = getFileItem(pos);

        if (f == null) return null;
        else return f.path;
    }

    public ArrayList<FileItem> getSelectedItems(){
        // A new list on each call, ordered by HashMap iteration rather than by the listing.
        return new ArrayList<>(cbFileMap.values());
    }

    /**
     * Empties the shared selection for every adapter but notifies none, so rows on screen keep
     * their checked look until bound again.
     */
    public static void clearCheck(){
        cbHashmap.clear();
        cbFileMap.clear();
        numFoldersSelected = 0;
        numImagesSelected = 0;
        numVideosSelected = 0;
    }

    public static boolean hasFoldersSelected(){
        return numFoldersSelected > 0;
    }

    public static boolean hasImagesSelected(){
        return numImagesSelected > 0;
    }

    public static boolean hasVideosSelected(){
        return  numVideosSelected > 0;
    }

    /**
     * Uses the largest unit the size reaches, with powers of 1024, float division and two decimals
     * whose separator follows the default locale: 512 gives 512 B, 1536 gives 1.50 KB, 5000000
     * gives 5000000 / 1048576 ≈ 4.77 MB.
     */
    private String getPrintableFileSize(long size){
        String printableSize;
        DecimalFormat dec = new DecimalFormat("0.00");
        if (size < 1024){
            printableSize = size + " B";
        }else if (size < 1048576) { //1024x1024
            printableSize = dec.format(size / 1024.f) + " KB";
        }else if (size < 1073741824){ //1024x1024x1024
            printableSize = dec.format(size / (1024.f * 1024.f)) + " MB";
        }else{
            printableSize = dec.format(size / (1024.f * 1024.f * 1024.f)) + " GB";
        }

        return printableSize;
    }



    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnLongClickListener {
        private final ImageView imgIcon; //image view to show icons
        private final TextView fileName;     //display name of file (not full path)
        private final TextView fileSize;
        private final CheckBox checkBox;
        private final View itemView;
        /**
         * Captured when the row is created and restored when a large-mode row is unchecked, since
         * setBackgroundColor replaced it.
         */
        private final Drawable originalBackground;

        ViewHolder(View view) {
            super(view);
            itemView = view;
            imgIcon = view.findViewById(R.id.img_icon);
            fileName = view.findViewById(R.id.file_name);
            fileSize = view.findViewById(R.id.file_size);
            checkBox = view.findViewById(R.id.check_box);
            originalBackground = view.getBackground();
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            checkBox.setOnCheckedChangeListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view == itemView && mClickListener != null) {
                int pos = getAdapterPosition();
                if (itemView.isFocused() || largeMode){
                    //click checkbox if large mode is on
                    //or if current item is focused and selected

                    FileItem f = getFileItem(pos);
                    // A folder, or a position that no longer resolves, goes on as a plain click;
                    // only files toggle, and the toggle reaches the listener through
                    // onCheckedChanged.
                    if (f == null || f.isDir){
                        mClickListener.onFileItemClick(pos, false, false);
                    }
                    else checkBox.toggle();
                }else{
                    mClickListener.onFileItemClick(pos, false, false);
                }

            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (v == itemView) {
                // Toggles only when focused or in large mode and returns true to consume the
                // press; otherwise false leaves it to the system.
                if (itemView.isFocused() || largeMode){
                    checkBox.toggle();
                    return true;
                }
            }

            return false;
        }


        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            if (compoundButton == checkBox && mClickListener != null) {
                int pos = getAdapterPosition();
                FileItem f = getFileItem(pos);

                if (f != null){
                    if (checked){
                        if (largeMode) itemView.setBackgroundColor(mContext.getColor(R.color.selection));

                        cbHashmap.put(f.path, true);
                        cbFileMap.put(f.path, f);
                        countSelected(f, 1);
                    }else{
                        if (largeMode) itemView.setBackground(originalBackground);

                        cbHashmap.remove(f.path);
                        cbFileMap.remove(f.path);
                        // Counters move by one per toggle, so they match the selection only while
                        // every box change passes through here exactly once.
                        countSelected(f, -1);
                    }
                }

                // Reported even when the position no longer resolves to an item, with
                // checkBoxClick true and the new state.
                mClickListener.onFileItemClick(pos, true, checked);
            }
        }

        public void bindData(FileItem file){
            boolean isFolder = (file.isDir && !file.path.startsWith("img://") && !file.path.startsWith("vid://"));
            int placeholder = file.isDir ? R.drawable.ic_folder : 1; //1 marks a file whose icon depends on its type

            if (file.isDir && isFolder) //load empty string to show default placeholder
                Glide.with(mContext).load("").placeholder(R.drawable.ic_folder).into(imgIcon);
            else {
                String path = file.path;
                boolean isServer = file.path.startsWith("smb://");
                boolean isVideo = Utils.isVideo(file.name);

                // Media directories keep the folder placeholder; files get the video icon when the
                // name is a video and the photo icon otherwise.
                if (placeholder == 1) placeholder = isVideo ? R.drawable.ic_video : R.drawable.ic_photo;
                // SMB items and videos keep both the fetched source and the decoded result in
                // Glide's disk cache; other items keep only the decoded result.
                DiskCacheStrategy cacheStrategy = (isServer || isVideo) ? DiskCacheStrategy.ALL : DiskCacheStrategy.RESOURCE;

                Glide.with(mContext).load(path).placeholder(placeholder).diskCacheStrategy(cacheStrategy).into(imgIcon);
            }

            String name = file.name;
            fileName.setText(name);


            // findViewById gives null when the inflated layout has no file_size view, and then no
            // size is shown.
            if (fileSize != null) {
                if (file.isDir) {
                    fileSize.setVisibility(View.GONE);
                } else {
                    fileSize.setVisibility(View.VISIBLE);
                    fileSize.setText(getPrintableFileSize(file.size));
                }
            }

            String absPath = getPath(getAdapterPosition());
            // The shared map decides the box, so selection follows the path, not the row; a
            // position that no longer resolves shows unchecked.
            boolean checked = (absPath != null && cbHashmap.get(absPath) != null);

            // The box shows the item's state without running onCheckedChanged, which would count
            // the item again or uncount it; the background follows the state as a check does.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(checked);
            checkBox.setOnCheckedChangeListener(this);
            if (largeMode) {
                if (checked) itemView.setBackgroundColor(mContext.getColor(R.color.selection));
                else itemView.setBackground(originalBackground);
            }

        }

        public View getItemView(){
            return  itemView;
        }
    }

    // allows clicks events to be caught
    void setClickListener(FileItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // receives click events on items and their check boxes
    public interface FileItemClickListener {
        /**
         * position comes from getAdapterPosition and can be -1; checkBoxClick is true for check
         * changes, with isSelected the new state, and false for plain clicks, where isSelected is
         * always false.
         */
        void onFileItemClick(int position, boolean checkBoxClick, boolean isSelected);
    }

}
