/*
 * Builds, once in the constructor, the list of browse sources shown in BrowseActivity's grid:
 * images, videos, main storage, camera and downloads, then on Android 7 and later each readable
 * mounted non-primary volume, and SMB last. getView stores each entry's tag on its cell, and
 * BrowseActivity reads that tag to choose what to open. smbPosition records the SMB entry's index
 * for long clicks.
 */
package com.hm.randomslideshow;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class BrowseGridAdapter extends BaseAdapter
{
	private final Activity parentActivity;
	private final ArrayList<StorageObject> storages;
	/**
	 * Equals the number of entries before SMB; five fixed entries plus one USB volume give 6.
	 */
	public final int smbPosition;

	/**
	 * Inner class so its constructors can read parentActivity for string lookup.
	 */
	public class StorageObject
	{
		public final String name;
		public final int icon;
		public final Object tag;

		public final StorageVolume volume;
		public final String mountPath;

		/**
		 * For fixed sources, volume and mountPath stay null.
		 */
		StorageObject(int stringId, int icon, String tag)
		{
			this.name = parentActivity.getString(stringId);
			this.icon = icon;
			this.tag = tag;
			this.volume = null;
			this.mountPath = null;
		}

		StorageObject(String name, int icon, StorageVolume volume, String mountPath)
		{
			this.name = name;
			this.icon = icon;
			// The tag is the object itself, so a tap hands BrowseActivity the volume and mountPath
			// through the view tag.
			this.tag = this;
			this.volume = volume;
			this.mountPath = mountPath;
		}
	}

	public BrowseGridAdapter(Activity activity)
	{
		super();

		parentActivity = activity;
		storages = new ArrayList<>();
		storages.add(new StorageObject(R.string.images, R.drawable.ic_photo, "IMG"));
		storages.add(new StorageObject(R.string.videos, R.drawable.ic_video, "VID"));
		storages.add(new StorageObject(R.string.main_storage, R.drawable.smart_phone, "MAIN"));
		storages.add(new StorageObject(R.string.camera, R.drawable.camera, "CAM"));
		storages.add(new StorageObject(R.string.downloads, R.drawable.download_icon, "DL"));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			StorageManager sm = activity.getSystemService(StorageManager.class);
			List<StorageVolume> volumes = sm.getStorageVolumes();
			for (final StorageVolume vol: volumes) {
				// The primary volume is skipped; mounted and read-only mounted volumes are kept.
				if (!vol.isPrimary() && (vol.getState().equals(Environment.MEDIA_MOUNTED) || vol.getState().equals(Environment.MEDIA_MOUNTED_READ_ONLY))) {
					try {
						// getPath is hidden, so it is looked up by reflection
						Class clazz = Class.forName("android.os.storage.StorageVolume");
						Method methodGetPath = clazz.getMethod("getPath");
						if (methodGetPath==null)
							continue;

						methodGetPath.setAccessible(true);
						String path = (String) methodGetPath.invoke(vol);
						if (path==null)
							continue;

						File f = new File(path);
						// Unreadable paths and volumes without a description are skipped, and
						// reflection failures silently skip only that volume.
						if (f.canRead()) {
							String name = vol.getDescription(activity);
							if (name == null)
								continue;

							int icon = R.drawable.ic_usb;
							// A description containing "sdcard" in any case, e.g. "SDCard 1", gets
							// the SD icon; others get the USB icon.
							if (name.toLowerCase().contains("sdcard"))
								icon = R.drawable.sd_card;
							storages.add(new StorageObject(name, icon, vol, path));
						}
					} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ignored) { }
				}
			}
		}

		// SMB always last item
		smbPosition = storages.size();
		storages.add(new StorageObject(R.string.smb, R.drawable.computer, "SMB"));
	}

	public int getCount() {
		return storages.size();
	}

	public Object getItem(int position) {
		// Items are not looked up through the adapter; BrowseActivity uses the view tag instead.
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView imageView;
		TextView textView;

		if (convertView==null)
		{
			LayoutInflater inflater = (LayoutInflater) parentActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			convertView = inflater.inflate(R.layout.browse_item, parent, false);
		}

		// A recycled view is filled again, as it may have shown another position.
		textView = convertView.findViewById(R.id.browse_text);
		imageView = convertView.findViewById(R.id.browse_icon);

		// Guards against a position beyond the list, leaving the view as it was.
		if (position < storages.size()) {
			final StorageObject s = storages.get(position);
			textView.setText(s.name);
			imageView.setImageResource(s.icon);
			convertView.setTag(s.tag);
		}

		return convertView;
	}
}
