/*
 * Keeps an in-memory list of the user's friends, seeds it from the local Friends table and
 * refreshes it from the server on a background routine. The constructor reads the cached rows so
 * that listeners have data before the first reply arrives. While it runs, the routine requests
 * friends whenever the session user has a positive role id. A getFriends reply replaces the list,
 * rewrites the table in one transaction and notifies listeners, on the UI thread for those that
 * are activities. deleteFriend removes one friend locally, sends the delete request and notifies
 * listeners at once.
 */
package com.lannora.businesslogic.managers;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lannora.baseobjects.User;
import com.lannora.businesslogic.LannoraService;
import com.lannora.businesslogic.base.LannoraRoutine;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class FriendsManager {
	
	// listener
	public interface FriendListener {
		public void FriendReturned(ArrayList<User> friends);
	}
	
	/**
	 * Callers add and remove themselves directly; notifyListeners iterates this set.
	 */
	public final HashSet<FriendListener> listeners;

	// knows all friends
	public final ArrayList<User> friends;
	
	
	// static shared instance
    private static FriendsManager _instance;
    /**
     * The context is used only on the first call, to build the instance and read the cached
     * friends.
     */
    public static FriendsManager getSharedObject(Context currentContext) {
        if (_instance == null) {
            _instance = new FriendsManager(currentContext);
        }
        return _instance;
    }
    
    public long lastPhotoId;
    
    public FriendsManager(Context currentContext) {
    	listeners = new HashSet<FriendListener>();
		friends = new ArrayList<User>();		
		
		updateRoutine = null;	
		
		// init friends with database before we are going to
		// override it with the server request!
		DatabaseManager databaseManager = DatabaseManager.getSharedObject(currentContext);		
		SQLiteDatabase sqdb = databaseManager.getReadableDatabase();
		
		try {			
			// The column order here must match the cursor indexes below; each flag column is read
			// as true only when it holds 1. A SQLiteException, such as a missing table, leaves
			// friends empty and is ignored.
			Cursor cursor = sqdb.rawQuery("SELECT Id,UserName,StateId,Longitude,Latitude,LannoraImageObjectId,IsBlocked,InvitationSent,IsOwner,FriendHasAccepted FROM Friends", null);			
			int count = cursor.getCount();
			if (count != 0) {
				cursor.moveToFirst();				
				// Walks exactly count rows from the first, reading each row before moveToNext
				// advances the cursor.
				for (int i=0;i<count;i++) {
					User friend = new User();
					friend.Id = cursor.getInt(0);
					friend.UserName = cursor.getString(1);
					friend.StateId = cursor.getInt(2);
					friend.Lon = cursor.getDouble(3);
					friend.Lat = cursor.getDouble(4);
					friend.LannoraImageObjectId = cursor.getInt(5);
					friend.IsBlocked = cursor.getInt(6) == 1;
					friend.InvitationSent = cursor.getInt(7) == 1;
					friend.IsOwner = cursor.getInt(8) == 1;
					friend.FriendHasAccepted = cursor.getInt(9) == 1;
					
					cursor.moveToNext();
					friends.add(friend);
				
				}
			}
			cursor.deactivate();
			cursor.close();

		} catch (SQLiteException ex) {};
		
		// Closes the connection shared through DatabaseManager; its next accessor call reopens it.
		sqdb.close();			
    }
    
    /**
     * The local list changes before the server answers, and listeners get the updated list
     * immediately, whatever the request's outcome.
     */
    public void deleteFriend(User friend) {
    	friends.remove(friend);
    	
    	User request = new User();
		request.deleteFriend(Long.toString(friend.Id));
		
		notifyListeners();
    }
    
	private FriendsRoutine updateRoutine;
	/**
	 * Time in milliseconds of the last getFriends reply, set by the routine; it stays zero until
	 * the first reply.
	 */
	protected long lastUpdate;

	public void startUpdating() {
		if (updateRoutine == null) {
			updateRoutine = new FriendsRoutine();
			LannoraService.addRoutine(updateRoutine);
		}
	}
	
	/**
	 * Does nothing until startUpdating has created a routine.
	 */
	public void wakeUp() {
		if (updateRoutine != null) {
			updateRoutine.wakeUp();
		}
	}
	
	public void stopUpdating() {
		if (updateRoutine != null) {
			LannoraService.removeRoutine(updateRoutine);
			updateRoutine = null;
		}
	}
	
	private static class FriendsRoutine extends LannoraRoutine implements ServerListener {

		private FriendsManager friendsManager;
		private DatabaseManager databaseManager;
		
		@Override
		public void startup() {
			tickRate = 4;
			super.startup();
			friendsManager = FriendsManager.getSharedObject(context);
			databaseManager = DatabaseManager.getSharedObject(context);
			
			// Registering with the server manager is how replies reach RequestReturned; shutdown
			// removes the registration before the base shutdown runs.
			ServerManager.getSharedObject().listeners.add(this);
		}
		
		@Override
		public void run() {
			super.run();
		
			SessionManager session = SessionManager.getSharedObject();
			// A request is sent only when the session user's RoleId is above zero; the result
			// arrives later through RequestReturned.
			if (session.user.RoleId > 0) {
				User request = new User();
				request.getFriends();
			}
		}
		
		@Override
		public void shutdown() {
			ServerManager.getSharedObject().listeners.remove(this);
			
			super.shutdown();
		}
		
		@Override
		public void RequestFailed(ServerRequest r) {
		}

		@Override
		public void RequestLoading() {
		}

		@Override
		public void RequestReturned(ServerRequest r) {
			// A getUser reply sets updateTime to one millisecond past now so the routine runs
			// again almost immediately; a getFriends reply replaces the friend list.
			if (r.objectName == "User" && r.methodName == "getUser") {
				// schedule the next run right away
				updateTime = new Date().getTime() + 1;
			} else if (r.objectName == "User" && r.methodName == "getFriends") {
				// store friends and notify listeners
			
				ArrayList<User> allFriends = (ArrayList<User>) r.result;
				// The list is cleared and refilled in place because the field is final and the
				// same list object is handed to listeners.
				friendsManager.friends.clear();
				friendsManager.friends.addAll(allFriends);
				
				if (allFriends.size() > 0) {
					// store friends in database
					storeFriends(allFriends);
				} else {
					// An empty reply leaves the stored table untouched and only increments the
					// base routine's noObjectCount, while the in-memory list is still emptied.
					noObjectCount++;
				}
				
				// The timestamp is set even for an empty reply.
				friendsManager.lastUpdate = new Date().getTime();
				
				friendsManager.notifyListeners();
			}
		}
		
		/**
		 * Replaces the whole Friends table in one transaction, so the delete and all the inserts
		 * commit together. A SQLiteException ends the transaction without marking it successful,
		 * so the old rows remain.
		 */
		public synchronized void storeFriends (ArrayList<User> allfriends) {		
			
			SQLiteDatabase sqdb = databaseManager.getWritableDatabase();
			
			try {
				sqdb.beginTransaction();
				sqdb.execSQL("DELETE FROM Friends");
				
				for (User friend : allfriends) {
					sqdb.insert("Friends",null,getContentValues(friend));
				}
				
				sqdb.setTransactionSuccessful();
				sqdb.endTransaction();
				
			} catch (SQLiteException ex) {
				sqdb.endTransaction();			
			} 	
			 // Closes the shared connection; later accessor calls reopen it.
			 sqdb.close();	
		}
		
		/**
		 * Booleans are stored as 1 or 0, matching the == 1 checks used when the constructor reads
		 * them back.
		 */
		public ContentValues getContentValues(User friend) {
			ContentValues  contentValues = new ContentValues();
			contentValues.put("Id", friend.Id);			
			contentValues.put("UserName", friend.UserName);
			contentValues.put("StateId", friend.StateId);
			contentValues.put("Longitude", friend.Lon);
			contentValues.put("Latitude", friend.Lat);
			contentValues.put("LannoraImageObjectId", friend.LannoraImageObjectId);
			
			contentValues.put("IsBlocked", friend.IsBlocked ? 1 : 0);
			contentValues.put("InvitationSent", friend.InvitationSent ? 1 : 0);
			contentValues.put("IsOwner", friend.IsOwner ? 1 : 0);
			
			contentValues.put("FriendHasAccepted", friend.FriendHasAccepted ? 1 : 0);
			
			return contentValues;
		}		
	}
	
	public long getLastUpdate() {
		return lastUpdate;
	}
	
	/**
	 * Activities get the callback posted to their UI thread, and other listeners are called on the
	 * current thread; each receives the live friends list, not a copy.
	 */
	public void notifyListeners() {
		
		for (FriendListener listener : listeners) {
			if (listener instanceof Activity) {
				final FriendListener l = listener;
				Activity a = (Activity) l;
				a.runOnUiThread(
						new Runnable() {
							@Override
							public void run() {
								l.FriendReturned(friends);							
							}
						});											
			} else {
				listener.FriendReturned(friends);
			}				
		}
	}
}
