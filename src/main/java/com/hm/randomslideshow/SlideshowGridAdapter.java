package com.hm.randomslideshow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

/**
 * Implements an Adapter for slideshows.
 */
public class SlideshowGridAdapter extends BaseAdapter {
    // The Context associated with the calling activity.
    private final Context mContext;
    // A list of all the slideshow names.
    private ArrayList<String> ssNames;
    // A list of all the slideshow preview uris.
    private ArrayList<String> ssPreviews;

    /**
     * Default constructor.
     * @param c - The Context of the calling activity.
     */
    SlideshowGridAdapter(Context c) {
        // Only the Context is stored here; the name and preview lists stay null until setData is
        // called.
        mContext = c;
    }

    @Override
    public int getCount() {
        // Returns 0 before setData so the grid can be shown empty. The other methods expect both
        // lists to be set and throw if they are null.
        if (ssNames == null) return 0;
        return ssNames.size();
    }

    @Override
    public Object getItem(int position) {
        if (position >= 0 && position < ssNames.size())
            return ssNames.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.slideshow_item, parent, false);
        }
        // ssNames and ssPreviews are read at the same index, so they must stay the same length and
        // in the same order.
        String name = ssNames.get(position);
        TextView nameTextView = view.findViewById(R.id.ss_name);
        ImageView previewImageView = view.findViewById(R.id.ss_preview);
        nameTextView.setText(name);

        // Both the memory and disk caches are skipped, so a preview is fetched again on every
        // bind. A new image behind an unchanged URI therefore shows up.
        Glide.with(mContext)
            .load(ssPreviews.get(position)).placeholder(R.drawable.ic_video)
            .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
            .into(previewImageView);
        // The tag is the name, which does not shift when removals renumber positions.
        view.setTag(name);
        return view;
    }

    /**
     * Sets the contents of the list of slideshows displayed.
     * @param names - The names of the slideshows.
     * @param preview - The preview image URIs.
     */
    public void setData(ArrayList<String> names, ArrayList<String> preview) {
        // Lists are kept by reference, so later changes by the caller show here. Unlike the update
        // and remove methods, this does not call notifyDataSetChanged.
        ssNames = names;
        ssPreviews = preview;
    }

    /**
     * Updates the name and preview URI of a slideshow at specified position.
     * @param position - The position to update.
     * @param name - The new name.
     * @param preview - The new preview URI.
     */
    public void updateNameAndPreviewAtPos(int position, String name, String preview) {
        if (position < 0 || position >= ssNames.size()) return;
        ssNames.set(position, name);
        ssPreviews.set(position, preview);
        notifyDataSetChanged();
    }

    /**
     * Updates the name and preview URI of a slideshow given its name.
     * @param old_name - The name to find.
     * @param new_name - The new name.
     * @param new_preview - The new preview URI.
     */
    public void updateNameAndPreview(String old_name, String new_name, String new_preview) {
        // indexOf matches the first equal name, so with duplicate names only the first entry is
        // updated.
        int position = ssNames.indexOf(old_name);
        if (position < 0) return;
        updateNameAndPreviewAtPos(position, new_name, new_preview);
    }

    /**
     * Removes the slideshow at a specified position from the list.
     * @param position - The position to remove.
     */
    public void removeSlideshowAt(int position) {
        // Removing at the same index from both lists keeps names and previews aligned.
        if (position < 0 || position >= ssNames.size()) return;
        ssNames.remove(position);
        ssPreviews.remove(position);
        notifyDataSetChanged();
    }
}
