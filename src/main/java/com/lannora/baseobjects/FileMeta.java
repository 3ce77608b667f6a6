/*
 * Describes one file in a media list, with its type, a URL and separate lists for images, audio,
 * PDFs and movies.
 */
package com.lannora.baseobjects;

import com.lannora.businesslogic.base.Image;
import com.lannora.businesslogic.base.XMLObject;

import java.util.ArrayList;

public class FileMeta extends XMLObject
{
	public long MediaListId;
	public long FileTypeId;

	public String URL;
	
	public FileType FileType;
	
	public ArrayList<Image> Images;
	public ArrayList<Audio> Audios;
	public ArrayList<PDF> PDFs;
	public ArrayList<Movie> Movies;	
}
