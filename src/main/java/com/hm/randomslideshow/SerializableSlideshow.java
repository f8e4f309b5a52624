/*
 * Plain serializable snapshot of a slideshow's settings, source items and expanded file list.
 * Slideshow writes it in saveToFile and copies it back field by field in loadFromFile.
 */
package com.hm.randomslideshow;

import java.io.Serializable;
import java.util.ArrayList;

public class SerializableSlideshow implements Serializable
{
	/**
	 * Kept fixed so that saved files remain readable while the field layout stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	public String name;
	public boolean recursive;
	public boolean random;
	public boolean loopVideo;
	public boolean infinite;
	public int imageTimer;
	/**
	 * Holds one of Slideshow's CONTENT_* values.
	 */
	public int content;
	public ArrayList<FileItem> items;
	public ArrayList<String> expanded_files;

	SerializableSlideshow(String name, ArrayList<FileItem> items, ArrayList<String> expanded_files, boolean recursive,
						  boolean random, int imageTimer, boolean loopVideo, int content, boolean infinite)
	{
		this.name = name;
		this.items = items;
		this.expanded_files = expanded_files;
		this.recursive = recursive;
		this.random = random;
		this.imageTimer = imageTimer;
		this.loopVideo = loopVideo;
		this.content = content;
		this.infinite = infinite;
	}
}
