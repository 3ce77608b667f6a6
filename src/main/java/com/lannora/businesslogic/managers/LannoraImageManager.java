/*
 * Serves images stored as Base64 text in the local LannoraImageObject table and fetches missing
 * ones from the server. getImageById decodes a stored row into a bitmap. When no row exists, it
 * records the id in isLoading, registers with the server manager, requests that image and returns
 * null in the meantime. Replies are stored, decoded and passed to image listeners, and the manager
 * unregisters from the server once no single-image loads are pending. Construction also requests
 * all images after the last id saved in settings.
 */
package com.lannora.businesslogic.managers;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.lannora.baseobjects.LannoraImageObject;
import com.lannora.businesslogic.base.Base64;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;
import com.lannora.businesslogic.base.XMLRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import net.sqlcipher.database.SQLiteConstraintException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteMisuseException;

public class LannoraImageManager implements ServerListener {

	private static LannoraImageManager _instance;
	
	private DatabaseManager databaseManager;
	public final HashSet<ImageListener> listeners;
	
	/**
	 * Ids of single images requested but not yet answered. The set prevents repeat requests for
	 * the same id and decides when the manager can stop listening.
	 */
	private final HashSet<Long> isLoading;
	private Context context;
	
	public LannoraImageManager(Context currentContext) {
		listeners = new HashSet<ImageListener>();
		isLoading = new HashSet<Long>();
		databaseManager = DatabaseManager.getSharedObject(currentContext);
		// Keeps the application context rather than the caller's, for saving settings when replies
		// arrive later.
		context = currentContext.getApplicationContext();
		
		// add as listener to images
		ServerManager.getSharedObject().listeners.add(this);
		
		// Update your images for your current version:
		LannoraImageObject request = new LannoraImageObject();
		// Asks only for images after the saved id; the getImages reply then moves that id forward.
		request.getImages("" + SettingsManager.getSharedObject().lastLannoraImageObjectId);
	}
	
	public static synchronized LannoraImageManager getSharedObject(Context currentContext) {
		if (_instance == null) {
			_instance = new LannoraImageManager(currentContext);
		}
		return _instance;
	}
	
	/**
	 * Time in milliseconds of the last notification sent, used to drop a second notification
	 * within the same millisecond.
	 */
	private long lastNotification = 0;

	public interface ImageListener {
		public void ImageReturned(Bitmap image, LannoraImageObject lannoraImage);
	}
	
	@Override
	public void RequestReturned(ServerRequest r) {
		// For getImage, every returned image is stored but only the first is decoded and reported.
		if (r.objectName == "LannoraImageObject" && r.methodName == "getImage") {
			
			ArrayList<LannoraImageObject> images = (ArrayList<LannoraImageObject>) r.result;
		    if (images.size() > 0) {
		    	LannoraImageObject image = images.get(0);
		    	storePhotosInDB (images);
		       
		        try {
		        	byte[] decodedData = com.lannora.businesslogic.base.Base64.decode(image.Data);
		        	Bitmap photoBitmap = BitmapFactory.decodeByteArray(decodedData, 0, decodedData.length);
		        	// A bitmap that fails to decode is still passed on to listeners as null.
		        	if (photoBitmap != null)
		        		photoBitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
		            
		            notifyListeners(photoBitmap, image);	
		        }
		        catch (IOException e)
		        {
		        	e.printStackTrace();
		        }
		        Long imageKey = image.Id;
		    	// Removes the matching id and breaks at once, because continuing to iterate after
		    	// removing from the set would throw ConcurrentModificationException.
		    	for (Long loadingId : isLoading) {
					if (loadingId.equals(imageKey)) {
						isLoading.remove(loadingId);
						break;
					}
				}
		    	
		    	// Unregisters once no single-image loads remain, which also stops getUser replies
		    	// from reaching this manager until it registers again.
		    	if (isLoading.size() == 0) {
		    		ServerManager.getSharedObject().listeners.remove(this);
		    	}		
		    	
		    	return;
		    }
		}
		else if (r.objectName == "LannoraImageObject" && r.methodName == "getImages") {
			ArrayList<LannoraImageObject> images = (ArrayList<LannoraImageObject>) r.result;
			
			if(images.size() > 0) {
				// store last image object id
				SettingsManager.getSharedObject().lastLannoraImageObjectId = images.get(images.size() - 1).Id;
				SettingsManager.getSharedObject().save(context);
			}
			
			storePhotosInDB (images);
	    	ServerManager.getSharedObject().listeners.remove(this);
	    	
	    	return;
		}
		else if (r.objectName == "User" && r.methodName == "getUser") {
			// update your images
			LannoraImageObject request = new LannoraImageObject();
			// A getUser reply triggers a fresh image request without the saved id and registers
			// the manager again for that reply.
			request.getImages();
			
			// add as listener to images
			ServerManager.getSharedObject().listeners.add(this);
			
			return;
		}
		
	}

	@Override
	public void RequestFailed(ServerRequest r) {
		// getImage
		if (r.objectName == "LannoraImageObject" && r.methodName == "getImage") {
			// Reads the failed id back from the request parameters so it leaves isLoading and can
			// be requested again by a later getImageById call.
			isLoading.remove(Long.valueOf(((XMLRequest) r).params.get("imageId")));
			if (isLoading.size() == 0) {
				ServerManager.getSharedObject().listeners.remove(this);
			}
			return;
		}
		
		// getImages
		if (r.objectName == "LannoraImageObject" && r.methodName == "getImages") {
			// A failed getImages call leaves the manager registered.
			return;
		}
		
	}

	@Override
	public void RequestLoading() {
		
	}
	
	/**
	 * Inserts each photo separately with insertOrThrow, so a row rejected by a constraint or
	 * another SQLite error is skipped and any existing row is kept rather than replaced. The
	 * remaining rows commit in one transaction.
	 */
	public synchronized void storePhotosInDB (ArrayList<LannoraImageObject> allphotos) {
		
		SQLiteDatabase sqdb = databaseManager.getWritableDatabase();

		if (sqdb.isOpen()) {
			
			try {
				sqdb.beginTransaction();
				
				for (LannoraImageObject photo : allphotos) {
					
					try {
						ContentValues contentValues = new ContentValues();
						contentValues.put("Id", photo.Id);
						contentValues.put("Name", photo.Name);
						contentValues.put("Data", photo.Data);
						
						sqdb.insertOrThrow("LannoraImageObject", null, contentValues);
						
					} catch (SQLiteException ex) {}
				}
			
			
			sqdb.setTransactionSuccessful();
			sqdb.endTransaction();
			} catch (SQLiteConstraintException ex) {
				sqdb.endTransaction();
			} catch (IllegalStateException e) {
				// ignored
			}
			
		} 
	}
	
	/**
	 * Returns null while a fetch is pending or when decoding fails. A row whose Data is null still
	 * counts as found, so no fetch is sent for it.
	 */
	public synchronized Bitmap getImageById (long id) {
		SQLiteDatabase sqdb = databaseManager.getReadableDatabase();
		
		if (!sqdb.isOpen()) {
			return null;
			
		} else {
			
			int count = 0;
			Cursor cursor = null;
			Bitmap photoBitmap = null;
			
			try {
				cursor = sqdb.rawQuery("SELECT Data FROM LannoraImageObject WHERE Id=?", new String[] {"" + id});
				count = cursor.getCount();
				
				if (count != 0) {
					cursor.moveToFirst();
					
					if (cursor.getString(0) == null) {
						throw new IOException("No data");
					}
					
					byte[] decodedData = com.lannora.businesslogic.base.Base64.decode(cursor.getString(0));
					photoBitmap = BitmapFactory.decodeByteArray(decodedData, 0, decodedData.length);
					photoBitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
				} else {
					// image not stored locally
					System.out.println("image not found for id: " + id);
				}
				
			}  catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (SQLiteMisuseException e) {
				e.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			finally {
				if (cursor != null) {
					cursor.deactivate();
					cursor.close();
				}
			}
			// For example, a first call for id 42 with no row adds 42 to isLoading and sends
			// getImage; a second call before the reply finds 42 already there and sends nothing.
			if (count == 0 && !isLoading.contains(new Long(id))) {
				isLoading.add(new Long(id));
				
				// add as listener to images
				ServerManager.getSharedObject().listeners.add(this);
				
				// try to load image when not present:
				LannoraImageObject request = new LannoraImageObject();
				request.getImage("" + id);
			}
			return photoBitmap;
		}				
	}
	
	/**
	 * Replaces any row with the same Id by deleting it first. Name is not written here, and an
	 * insert error is ignored, which leaves the row deleted.
	 */
	public void insertImage(LannoraImageObject image) {
		SQLiteDatabase sqdb = databaseManager.getWritableDatabase();

		sqdb.delete("LannoraImageObject", "Id=?", new String[] {new Long(image.Id).toString()});
		
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("Id", image.Id);
			contentValues.put("Data", image.Data);
			
			sqdb.insertOrThrow("LannoraImageObject", null, contentValues);
			
		} catch (SQLiteException ex) {}
	}
	
	public void notifyListeners(Bitmap bitmap, LannoraImageObject image) {
		long now = new Date().getTime();
		
		// A notification within the same millisecond as the previous one is dropped, and if the
		// clock moves backwards, notifications stay suppressed until it passes the last value.
		if (now > lastNotification) {
			lastNotification = now;
			
			// Activities receive the callback on their UI thread; the Runnable captures the bitmap
			// and image parameters.
			for (ImageListener listener : listeners) {
				if (listener instanceof Activity) {
					final ImageListener l = listener;
					Activity a = (Activity) l;
					a.runOnUiThread(
							new Runnable() {
								@Override
								public void run() {
									l.ImageReturned(bitmap, image);
									
								}
							});											
				} else {
					listener.ImageReturned(bitmap, image);
				}
			}
		}
	}
	
}
