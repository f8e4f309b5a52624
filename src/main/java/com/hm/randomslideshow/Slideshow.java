package com.hm.randomslideshow;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import androidx.annotation.RequiresApi;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.ExecutionException;

public class Slideshow
{
	/**
	 * Values for content, read and written through getContentType and setContentType.
	 */
	public static final int CONTENT_BOTH = 0;
	public static final int CONTENT_IMAGES = 1;
	public static final int CONTENT_VIDEOS = 2;

	private final Context appContext;

	/**
	 * Process-wide slideshow handed between components; null until some instance calls setActive.
	 */
	private static Slideshow active = null;

	public static Slideshow getActive() {return active;}

	private String name;
	private boolean recursive;
	private boolean random;
	private boolean loopVideo;
	private boolean infinite;
	private int imageTimer;
	private int content;
	/**
	 * Items as the user picked them: files, or directories still to be expanded.
	 */
	private ArrayList<FileItem> items;
	/**
	 * Result of the last expansion, or the list from a loaded file; null until either happens.
	 */
	private ArrayList<String> expanded_files;

	/**
	 * include returns below 0 to abort, 0 to skip, above 0 to add. error returns true to go on
	 * past the failing path; error is -1, -2 or a negative SMB listing result.
	 */
	public interface Callback
	{
		int include(String name, Slideshow slideshow);
		void progress(String path);
		boolean shouldCancel();
		boolean error(String path, int error);
	}


	/**
	 * Leaves items null, so getNumItems fails until loadFromFile has filled the fields.
	 */
	public Slideshow(Context ctx)
	{
		appContext = ctx;
	}

	/**
	 * expanded_files stays null here; expandFiles or loadFromFile must run before playback data
	 * exists.
	 */
	public Slideshow(Context ctx, String name, ArrayList<FileItem> items, boolean recursive,
					 boolean random, int imageTimer, boolean loopVideo, int content,
					 boolean infinite)
	{
		appContext = ctx;
		this.name = name;
		this.items = items;
		this.recursive = recursive;
		this.random = random;
		this.imageTimer = imageTimer;
		this.loopVideo = loopVideo;
		this.content = content;
		this.infinite = infinite;
	}

	public void setActive()
	{
		active = this;
	}

	public int getNumItems() {return items.size();}
	public int getNumExpandedItems() {return (expanded_files == null) ? 0 : expanded_files.size();}
	public String getName() {return name;}
	public boolean isRandom() {return random;}
	public boolean isRecursive() {return recursive;}
	public boolean isLoopVideo() {return loopVideo;}
	public int getImageTimer() {return imageTimer;}
	public int getContentType() {return content;}
	public boolean isInfinite() {return infinite; }

	public void setName(String name) {this.name = name;}
	public void setRandom(boolean random) {this.random = random;}
	public void setRecursive(boolean recursive) {this.recursive = recursive;}
	public void setLoopVideo(boolean loopVideo) {this.loopVideo = loopVideo;}
	public void setImageTimer(int imageTimer) {this.imageTimer = imageTimer;}
	public void setContentType(int content) {this.content = content;}
	public void setInfinite(boolean infinite) {this.infinite = infinite;}

	/**
	 * Paths already added during the current expansion; expandFiles replaces it on each run.
	 */
	private HashSet<String> inserted;

	/**
	 * Keeps the first occurrence in order. A file reached from two overlapping items, such as a
	 * folder and its subfolder, is listed once.
	 */
	private void addElement(String str)
	{
		if(inserted.add(str))
			expanded_files.add(str);
	}

	/**
	 * Returns false to abort the whole expansion. Files are offered to include by bare name, and
	 * subfolders are expanded depth-first at the point where they appear in the listing.
	 */
	private boolean expandLocalDir(String dir_path, Callback cb)
	{
		if(cb.shouldCancel()) return false;
		cb.progress(dir_path);

		File dir = new File(dir_path.substring("file://".length()));
		try
		{
			File[] files = dir.listFiles();
			// listFiles gives null for unreadable or missing folders; this is reported as
			// ACCESS_DENIED, and the callback decides whether to go on.
			if(files == null)
			{
				if(!cb.error(dir_path, Errors.ACCESS_DENIED))
					return false;
			}
			else
			{
				for(File file : files)
				{
					if(file.isDirectory())
					{
						// Without recursive, subfolders are skipped entirely.
						if(recursive && !expandLocalDir("file://" + file.getAbsolutePath(), cb))
							return false;
					}
					else
					{
						int res = cb.include(file.getName(), this);
						if(res < 0) return false;
						else if(res > 0)
							addElement("file://" + file.getAbsolutePath());
					}
				}
			}
		}
		catch(Exception ex)
		{
			// Any runtime failure during the listing, such as a security exception, is reported as
			// GENERIC.
			if (!cb.error(dir_path, Errors.GENERIC))
				return false;
		}
		return true;
	}


	/**
	 * Unlike the local walk, every included file of a folder is added before any of its subfolders
	 * are visited.
	 */
	private boolean expandSmbDir(String dir_path, Callback cb)
	{
		if(cb.shouldCancel()) return false;
		cb.progress(dir_path);

		SmbFileSystem smbfs = SmbFileSystem.getSingleton(appContext);
		if (dir_path.length() == "smb://".length())
		{
			if(!recursive) return true;
		}
		ArrayList<FileItem> list = new ArrayList<>();
		ArrayList<FileItem> dirs = new ArrayList<>();
		// The filter answers 1 for each directory and the include verdict for each file.
		int res = smbfs.listDirectory(dir_path, dirs, list, (subdir) ->
		{
			if(subdir.isDir) return 1;
			else
				return cb.include(subdir.name, this);
		});
		// A negative listing result is passed to the callback as the error code, and the
		// callback's answer becomes the return value.
		if(res >= 0)
		{
			for (FileItem f : list)
			{
				res = cb.include(f.name, this);
				if(res < 0)
				{
					return false;
				}
				else if(res > 0)
					addElement(f.path);
			}

			if(recursive)
			{
				for(FileItem d : dirs)
				{
					if(!expandSmbDir(d.path, cb))
						return false;
				}
			}
			return true;
		}
		else
		{
			return cb.error(dir_path, res);
		}
	}

	/**
	 * Lists one image bucket, ordered by display name, and adds the content URI of each included
	 * entry; the cursor is closed on both normal exits.
	 */
	@RequiresApi(Build.VERSION_CODES.Q)
	private boolean expandImgDir29(String dir_path, int bucket, Callback cb)
	{
		String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME };

		// Only entries of the given bucket
		String selection = MediaStore.Images.Media.BUCKET_ID + " = ?";
		String[] selectionArgs = { String.valueOf(bucket) };

		// Sort the entries by display name
		String sortOrder = MediaStore.Images.Media.DISPLAY_NAME + " ASC";

		try
		{
			Cursor cursor = appContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					projection, selection, selectionArgs, sortOrder);

			if (cursor != null)
			{
				int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
				int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);

				while (cursor.moveToNext())
				{
					long id = cursor.getLong(idColumn);
					String name = cursor.getString(nameColumn);
					// For example id 42 gives the images collection URI with "/42" appended.
					Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
					int res = cb.include(name, this);
					if (res < 0)
					{
						cursor.close();
						return false;
					}
					else if (res > 0)
					{
						addElement(contentUri.toString());
					}
				}
				cursor.close();
				return true;
			}
			else
				return cb.error(dir_path, Errors.GENERIC);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return cb.error(dir_path, Errors.GENERIC);
		}
	}

	@SuppressWarnings("deprecation")
	private boolean expandImgDir(String dir_path, Callback cb)
	{
		if(cb.shouldCancel()) return false;
		cb.progress(dir_path);

		// A type marker ('B' bucket, 'D' directory) sits at index 10, its argument follows
		if(dir_path.length() <= 10)
			return false;
		char c = dir_path.charAt(10);
		int bucket = -1;
		if(c == 'B')
		{
			// For example, with "123:Camera" after the marker, the colon is at 3 and bucket
			// becomes 123. Without a colon or a number, bucket stays -1 and the 'D' check below
			// rejects the path.
			String rest = dir_path.substring(11);
			int colon = rest.indexOf(':');
			if(colon >= 0)
			{
				try
				{
					bucket = Integer.parseInt(rest.substring(0, colon));
				}
				catch(NumberFormatException ex){}
			}
		}
		if(bucket != -1)
		{
			// Bucket paths cannot be resolved below Android 10 and are reported as GENERIC.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				return expandImgDir29(dir_path, bucket, cb);
			else
				return cb.error(dir_path, Errors.GENERIC);
		}

		if(c != 'D')
			return false;
		String dir_path_decoded = dir_path.substring(11);

		String[] projection = { MediaStore.Images.Media.DATA,
								MediaStore.Images.Media._ID,
								MediaStore.Images.Media.DISPLAY_NAME };
		String sortOrder = MediaStore.Images.Media.DISPLAY_NAME + " ASC";

		try
		{
			// Queries every image and filters in Java. Only files directly in the folder match, so
			// the recursive flag has no effect here.
			Cursor cursor = appContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					projection, null, null, sortOrder);

			if (cursor != null)
			{
				int pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
				int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);

				while (cursor.moveToNext())
				{
					String path = cursor.getString(pathColumn);
					long id = cursor.getLong(idColumn);
					String name = cursor.getString(nameColumn);
					// keep only the parent folder
					int slash = path.lastIndexOf('/');
					if(slash < 0)
						continue;
					// For example, "/storage/emulated/0/DCIM/Camera/a.jpg" gives the folder
					// "/storage/emulated/0/DCIM/Camera", which must equal the decoded path
					// exactly. A null DATA value throws and lands in the catch as GENERIC.
					String folder = path.substring(0, slash);
					if(!folder.equals(dir_path_decoded))
						continue;

					Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

					int res = cb.include(name, this);
					if (res < 0)
					{
						cursor.close();
						return false;
					}
					else if (res > 0)
					{
						addElement(contentUri.toString());
					}
				}
				cursor.close();
				return true;
			}
			else
				return cb.error(dir_path, Errors.GENERIC);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return cb.error(dir_path, Errors.GENERIC);
		}
	}

	/**
	 * Video counterpart of expandImgDir29, run against the video collection.
	 */
	@RequiresApi(Build.VERSION_CODES.Q)
	private boolean expandVidDir29(String dir_path, int bucket, Callback cb)
	{
		String[] projection = { MediaStore.Video.Media._ID, MediaStore.Images.Media.DISPLAY_NAME };

		// Only entries of the given bucket
		String selection = MediaStore.Video.Media.BUCKET_ID + " = ?";
		String[] selectionArgs = { String.valueOf(bucket) };

		// Sort the entries by display name
		String sortOrder = MediaStore.Video.Media.DISPLAY_NAME + " ASC";

		try
		{
			Cursor cursor = appContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					projection, selection, selectionArgs, sortOrder);

			if (cursor != null)
			{
				int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
				int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);

				while (cursor.moveToNext())
				{
					long id = cursor.getLong(idColumn);
					String name = cursor.getString(nameColumn);
					Uri contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
					int res = cb.include(name, this);
					if (res < 0)
					{
						cursor.close();
						return false;
					}
					else if (res > 0)
					{
						addElement(contentUri.toString());
					}
				}
				cursor.close();
				return true;
			}
			else
				return cb.error(dir_path, Errors.GENERIC);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return cb.error(dir_path, Errors.GENERIC);
		}
	}

	/**
	 * Same parsing and folder matching as expandImgDir, applied to the video table.
	 */
	@SuppressWarnings("deprecation")
	private boolean expandVidDir(String dir_path, Callback cb)
	{
		if(cb.shouldCancel()) return false;
		cb.progress(dir_path);

		// A type marker ('B' bucket, 'D' directory) sits at index 10, its argument follows
		if(dir_path.length() <= 10)
			return false;
		char c = dir_path.charAt(10);
		int bucket = -1;
		if(c == 'B')
		{
			String rest = dir_path.substring(11);
			int colon = rest.indexOf(':');
			if(colon >= 0)
			{
				try
				{
					bucket = Integer.parseInt(rest.substring(0, colon));
				}
				catch(NumberFormatException ex){}
			}
		}

		if(bucket != -1)
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				return expandVidDir29(dir_path, bucket, cb);
			else
				return cb.error(dir_path, Errors.GENERIC);
		}

		if(c != 'D')
			return false;
		String dir_path_decoded = dir_path.substring(11);

		String[] projection = { MediaStore.Video.Media.DATA,
				MediaStore.Video.Media._ID,
				MediaStore.Video.Media.DISPLAY_NAME };
		String sortOrder = MediaStore.Video.Media.DISPLAY_NAME + " ASC";

		try
		{
			Cursor cursor = appContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					projection, null, null, sortOrder);

			if (cursor != null)
			{
				int pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
				int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
				int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);

				while (cursor.moveToNext())
				{
					String path = cursor.getString(pathColumn);
					long id = cursor.getLong(idColumn);
					String name = cursor.getString(nameColumn);
					// keep only the parent folder
					int slash = path.lastIndexOf('/');
					if(slash < 0)
						continue;
					String folder = path.substring(0, slash);
					if(!folder.equals(dir_path_decoded))
						continue;

					Uri contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);

					int res = cb.include(name, this);
					if (res < 0)
					{
						cursor.close();
						return false;
					}
					else if (res > 0)
					{
						addElement(contentUri.toString());
					}
				}
				cursor.close();
				return true;
			}
			else
				return cb.error(dir_path, Errors.GENERIC);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return cb.error(dir_path, Errors.GENERIC);
		}
	}

	/**
	 * Resets both the list and the de-duplication set, then expands each item in order. Returns
	 * null on cancel or abort, leaving expanded_files partly filled. Directories with an unknown
	 * scheme are ignored, and a plain file is added only on a positive include answer.
	 */
	public ArrayList<String> expandFiles(Callback cb)
	{
		if(items == null) return null;
		expanded_files = new ArrayList<>();
		inserted = new HashSet<>();

		for(FileItem e : items)
		{
			if(cb.shouldCancel()) return null;

			if(e.isDir)
			{
				if(e.path.startsWith("file://"))
				{
					if(!expandLocalDir(e.path, cb))
						return null;
				}
				else if(e.path.startsWith("smb://"))
				{
					if(!expandSmbDir(e.path, cb))
						return null;
				}
				else if(e.path.startsWith("img://"))
				{
					if(!expandImgDir(e.path, cb))
						return null;
				}
				else if(e.path.startsWith("vid://"))
				{
					if(!expandVidDir(e.path, cb))
						return null;
				}
			}
			else
			{
				int res = cb.include(e.name, this);
				if(res > 0) addElement(e.path);
			}
		}
		return expanded_files;
	}

	/**
	 * Returns the live list, so changes made by randomize or sort show through it.
	 */
	public ArrayList<String> getExpandedFiles()
	{
		return expanded_files;
	}

	/**
	 * Shuffles in place; does nothing before any expansion.
	 */
	public void randomize()
	{
		if(expanded_files == null) return;
		Collections.shuffle(expanded_files);
	}

	/**
	 * Extract the path from a MediaStore Uri (Images, Videos);
	 * @param path Uri (content://media/...)
	 * @return Path of file (relative folder and file name from Android 10 on) or null
	 */
	private String getPath(String path)
	{
		String[] projection;
		Uri contentUri;
		long id;
		String dataColumn;

		// The id is the last path segment, so ".../images/media/42" queries row 42. From Android
		// 10 on, the relative folder and the display name are joined with no separator added.
		if (path.startsWith("content://media/external/images/"))
		{
			// From Android 10 on, the relative folder is read and the file name is added to it.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
				dataColumn = MediaStore.Images.Media.DATA;
			else
				dataColumn = MediaStore.Images.Media.RELATIVE_PATH;

			contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			int slash = path.lastIndexOf('/');
			if(slash < 0)
				return null;

			try
			{
				id = Long.parseLong(path.substring(slash + 1));
			}
			catch(NumberFormatException ex)
			{
				ex.printStackTrace();
				return null;
			}
		}
		else if (path.startsWith("content://media/external/video/"))
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
				dataColumn = MediaStore.Video.Media.DATA;
			else
				dataColumn = MediaStore.Video.Media.RELATIVE_PATH;
			contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			int slash = path.lastIndexOf('/');
			if(slash < 0)
				return null;
			try
			{
				id = Long.parseLong(path.substring(slash + 1));
			}
			catch(NumberFormatException ex)
			{
				ex.printStackTrace();
				return null;
			}
		}
		else
			return null;

		projection = new String[]{dataColumn, MediaStore.MediaColumns.DISPLAY_NAME};
		// Filter results by id
		String selection = BaseColumns._ID + " = ?";
		String[] selectionArgs = {String.valueOf(id)};

		try
		{
			Cursor cursor = appContext.getContentResolver().query(
					contentUri,
					projection,
					selection,
					selectionArgs,
					null);
			if (cursor != null)
			{
				int column_index = cursor.getColumnIndexOrThrow(dataColumn);
				if (cursor.moveToNext())
				{
					String res = cursor.getString(column_index);
					// A null column value falls through to the close and yields null.
					if (res != null)
					{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
							res += cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
						cursor.close();
						return res;
					}
				}
				cursor.close();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Orders case-insensitively. Two content URIs compare by their resolved paths only when both
	 * resolve; otherwise the raw strings are compared. Each comparison can issue two resolver
	 * queries.
	 */
	public void sort()
	{
		if(expanded_files == null) return;
		Collections.sort(expanded_files, (a, b) ->
		{
			// Sort MediaStore Uris by actual file paths
			if(a.startsWith("content://") && b.startsWith("content://"))
			{
				String pa = getPath(a);
				String pb = getPath(b);
				if(pa != null && pb != null)
				{
					a = pa;
					b = pb;
				}
			}

			return a.compareToIgnoreCase(b);
		});
	}

	/**
	 * Returns 0, ACCESS_DENIED if the file cannot be opened, or GENERIC if writing fails. The
	 * expanded list is saved too, so loading restores it without a new expansion.
	 */
	public int saveToFile(String file_name)
	{
		FileOutputStream out_stream;
		try
		{
			out_stream = new FileOutputStream(file_name);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return Errors.ACCESS_DENIED;
		}
		try
		{
			ObjectOutputStream out = new ObjectOutputStream(out_stream);
			out.writeObject(new SerializableSlideshow(name, items, expanded_files, recursive, random, imageTimer, loopVideo, content, infinite));
			out.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return Errors.GENERIC;
		}
		finally
		{
			// Closes the underlying stream even when creating or writing the object stream throws.
			try
			{
				out_stream.close();
			}
			catch(IOException ignored)
			{
			}
		}
		return 0;
	}

	/**
	 * Fields change only after the whole object has been read and cast, so any failure leaves the
	 * current state as it was. Returns 0, FILE_NOT_FOUND or GENERIC.
	 */
	public int loadFromFile(String file_name)
	{
		FileInputStream in_stream;
		try
		{
			in_stream = new FileInputStream(file_name);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return Errors.FILE_NOT_FOUND;
		}

		try
		{
			ObjectInputStream in = new ObjectInputStream(in_stream);
			SerializableSlideshow sls = (SerializableSlideshow)in.readObject();
			name = sls.name;
			items = sls.items;
			expanded_files = sls.expanded_files;
			recursive = sls.recursive;
			random = sls.random;
			imageTimer = sls.imageTimer;
			loopVideo = sls.loopVideo;
			content = sls.content;
			infinite = sls.infinite;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return Errors.GENERIC;
		}
		catch(ClassNotFoundException | ClassCastException e)
		{
			e.printStackTrace();
			return Errors.GENERIC;
		}
		finally
		{
			try
			{
				in_stream.close();
			}
			catch(IOException ignored)
			{
			}
		}
		return 0;
	}

	/**
	 * Blocks on Glide's futures, so it has to run off the main thread. It takes up to four 200x200
	 * bitmaps from the first files that load, in list order, skips failed loads and passes them to
	 * Utils.composeThumbnail.
	 */
	public Bitmap createThumbnail(Context ctx)
	{
		if(expanded_files == null)
			return null;

		ArrayList<Bitmap> bmps = new ArrayList<>();
		for(String file : expanded_files)
		{
			// SMB videos are served from the cache only; an uncached one fails and is skipped
			// instead of being fetched.
			boolean cacheOnly = file.startsWith("smb://") && Utils.isVideo(file);
			try
			{
				Bitmap tmp = Glide.with(ctx).asBitmap().load(file).onlyRetrieveFromCache(cacheOnly)
						.submit(200, 200).get();

				bmps.add(tmp);
				if(bmps.size() >= 4) break;
			}
			catch(ExecutionException e)
			{
				e.printStackTrace();
			}
			catch(InterruptedException e)
			{
				// The interrupt is kept for the caller and no further load is waited for.
				Thread.currentThread().interrupt();
				break;
			}
		}

		return Utils.composeThumbnail(bmps);
	}

	public boolean hasOnlyContent(boolean it_has_directories)
	{
		if(items == null)
			return true;
		for(FileItem f : items)
		{
			if(it_has_directories && !f.isDir)
				continue;

			if(f.isDir)
			{
				if(!f.path.startsWith("img://") && !f.path.startsWith("vid://"))
					return false;
			}
			else
			{
				if(!f.path.startsWith("content://"))
					return false;
			}
		}
		return true;
	}

	/**
	 * True if any item, file or folder, lives on an SMB share.
	 */
	public boolean hasSmb()
	{
		if(items != null)
			for(FileItem f : items)
			{
				if(f.path.startsWith("smb://"))
					return true;
			}
		return false;
	}
}
