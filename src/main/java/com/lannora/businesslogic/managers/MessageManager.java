/*
 * Singleton that holds private messages in memory, mirrors them in the local SQLCipher Messages
 * table, and polls the server for new ones. The constructor loads the highest stored Id into
 * lastMessageId and all rows into messages. startUpdating adds a MessageRoutine to LannoraService.
 * Each run of that routine asks the server for messages changed since lastMessageId, provided the
 * session user's RoleId is positive. The reply handler drops messages already held and posts at
 * most one notification, for an unread message from a known friend. It then appends the rest to
 * memory and the database, and notifies listeners with the whole list.
 */
package com.lannora.businesslogic.managers;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.lannora.baseobjects.PrivateMessage;
import com.lannora.baseobjects.User;
import com.lannora.businesslogic.LannoraService;
import com.lannora.businesslogic.base.LannoraRoutine;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import net.sqlcipher.database.SQLiteConstraintException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class MessageManager  {

	public interface MessageListener{			
		void MessageReturned(ArrayList<PrivateMessage> messages);
	}

	/**
	 * Non-null exactly while polling is active.
	 */
	private MessageRoutine updateRoutine;

	private static MessageManager _instance;
	/**
	 * Used as the notification's icon resource id.
	 */
	public static int applicationIcon = 0x0;

	public final HashSet<MessageListener> listeners = new HashSet<MessageListener>();
	/**
	 * The same list object is handed to listeners, so they see later additions too.
	 */
	public final ArrayList<PrivateMessage> messages = new ArrayList<PrivateMessage>();
	/**
	 * Sent to the server as a decimal string; stays 0 when the table is empty.
	 */
	public  long lastMessageId = 0;
	/**
	 * Epoch milliseconds of the last handled getChangedMessages reply.
	 */
	protected long lastUpdate;
	public long userId;

	public MessageManager(Context currentContext) {
		DatabaseManager dbm = DatabaseManager.getSharedObject(currentContext);
		SQLiteDatabase sqdb =dbm.getReadableDatabase();
		
		// Returns with an empty list and lastMessageId 0 if the database did not open.
		if(!sqdb.isOpen()){
			return;
		}
		
		try {
			Cursor cur = sqdb.rawQuery("SELECT Id FROM Messages ORDER BY Id DESC LIMIT 1", null);
			int recordCount = cur.getCount();
			// Example: if the highest stored Id is 42, lastMessageId becomes 42. The count check
			// avoids reading from the cursor when the table is empty.
			int colId = cur.getColumnIndexOrThrow("Id");
			
			cur.moveToFirst();
		
			if (recordCount != 0){
				lastMessageId = cur.getInt(colId);
			}
			
			cur.deactivate();
			cur.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		
		try {
			Cursor cur2 = sqdb.rawQuery("SELECT Id,SenderUserId,ReceipentUserId,Message,DeletedBySender,DeletedByReceipent,IsRead,CreatedAt FROM Messages", null);
			System.out.println("CURRENTLY " + cur2.getCount() + "  MESSAGES");
			
			while(cur2.moveToNext()){
				
				PrivateMessage pm = new PrivateMessage();
				pm.Id = cur2.getInt(0);
				pm.SenderUserId = cur2.getInt(1);
				pm.ReceipentUserId = cur2.getInt(2);
				pm.Message = cur2.getString(3);
				// Flags are stored as 1/0 integers; any other value reads as false.
				pm.DeletedBySender=(cur2.getInt(4) == 1) ? true:false;
				pm.DeletedByReceipent=(cur2.getInt(5) == 1) ? true:false;
				pm.IsRead=(cur2.getInt(6) == 1) ? true:false;
				pm.CreatedAt = new Date();
				// CreatedAt is stored as epoch milliseconds, matching storeMessages.
				pm.CreatedAt.setTime(cur2.getLong(7));
				
				messages.add(pm);
			}
			
			cur2.deactivate();
			cur2.close();
	
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally{
			// Closes the database even if a query threw; a failure in the first query still lets
			// the second run.
			sqdb.close();
		}
	}
	
	public static synchronized MessageManager getSharedObject(Context context) {
		if (_instance == null)
			_instance = new MessageManager(context);
		return _instance;
	}
	
	public long getLastUpdate() {
		return lastUpdate;
	}

	public void startUpdating() {
		if (updateRoutine == null) {
			updateRoutine = new MessageRoutine();
			LannoraService.addRoutine(updateRoutine);
		}
	}

	public void stopUpdating() {
		if (updateRoutine != null) {
			LannoraService.removeRoutine(updateRoutine);
			updateRoutine = null;
		}
	}
	
	/**
	 * Has no effect when polling is not active.
	 */
	public void wakeUp() {
		if (updateRoutine != null)
			updateRoutine.wakeUp();
	}		
	
	public void notifyListeners() {
		for (final MessageListener listener : listeners) {
			if (listener instanceof Activity) {
				((Activity)listener).runOnUiThread(new Runnable(){
					@Override
					public void run() {
						listener.MessageReturned(messages);
					}
				});
			}
			else {
				listener.MessageReturned(messages);
			}
		}
	}

	private static class MessageRoutine extends LannoraRoutine implements ServerListener {
		MessageManager messageManager;
		DatabaseManager dbm;
		
		/***************
		 * Routine Methods
		 ***************/
		@Override
		public void startup() {
			super.startup();
			// Registers for server replies here and unregisters in shutdown, so only a running
			// routine handles them.
			dbm =DatabaseManager.getSharedObject(context);
			messageManager = MessageManager.getSharedObject(context);
			ServerManager.getSharedObject().listeners.add(this);
		}

		@Override
		public void run() {
			super.run();
			
			// Reads the session user directly, so a user must be signed in while the routine runs.
			long id =  SessionManager.getSharedObject().user.RoleId;
			if(id>0){
				PrivateMessage pvtMessage = new PrivateMessage();
				pvtMessage.getChangedMessages(new Long(messageManager.lastMessageId).toString());
			}
		}

		@Override
		public void shutdown() {
			super.shutdown();
			ServerManager.getSharedObject().listeners.remove(this);
		}

		@Override
		public void RequestFailed(ServerRequest request) {
			if (request.objectName == "PrivateMessage") {
				if (request.methodName == "getChangedMessages") {
				}
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public void RequestReturned(ServerRequest request) {
			if (request.objectName == "User") {
				if (request.methodName == "getUser") {
					// On a getUser reply, sets the routine's updateTime to one millisecond past
					// now.
					updateTime = new Date().getTime() + 1;
				}
			}

			if (request.objectName == "PrivateMessage") {
				if (request.methodName == "getChangedMessages") {
					
					ArrayList<PrivateMessage> nMessages = (ArrayList<PrivateMessage>) request.result;
					
					//make a copy of nMessages to use in a foreach loop (modifying an iterable object would raise an exception)
					ArrayList<PrivateMessage> nMessagesCpy = new ArrayList<PrivateMessage>(nMessages);
					
					boolean notified = false;
					// Loops over the copy so matches can be removed from nMessages, which later
					// becomes the list that is stored.
					for (PrivateMessage pMessage : nMessagesCpy) {
						boolean exists = false;
						for (PrivateMessage pMessage2 : messageManager.messages) {
							if (pMessage2.Id == pMessage.Id) {
								exists = true;
								break;
							}
						}

						if (exists) {
							nMessages.remove(pMessage);
						}
						else if (!pMessage.IsRead) {
							// Once a notification is posted, other unread messages in the same
							// reply are not announced. A skipped sender leaves notified false, so
							// a later message can still notify.
							if (!notified) {
								ArrayList<User> friends = FriendsManager.getSharedObject(context).friends;
								boolean friendFound = false;
								String name = "";
								for (User friend : friends) {
									if (friend.Id == pMessage.SenderUserId) {
										name = friend.UserName;
										friendFound = true;
										break;
									}
								}
								
								if (!friendFound) {
									//Sender is not among the friends, skip the notification.
									continue;
								}
								
								long friendId = pMessage.SenderUserId;
								// If the current user sent the message, the other party is the
								// receiver; this id goes into the intent as ObjectId.
								if (friendId == SessionManager.getSharedObject().user.Id) {
									friendId = pMessage.ReceipentUserId;
								}
								
								final NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                
                                int titleId = context.getResources().getIdentifier("Message_Arrived", "string", context.getPackageName()); 
                                // nMessages.size() counts the messages left so far, including
                                // later ones not yet checked for duplicates.
                                String title = String.format(context.getString(titleId), nMessages.size());
                                
                                final String msg = name + ": " + pMessage.Message;
                                
								Notification notification = new Notification(MessageManager.applicationIcon,msg,System.currentTimeMillis() + 1000);
								notification.flags |= Notification.FLAG_AUTO_CANCEL;
								
								Intent intent = new Intent("com.lannora.MessageDetailViewController");	
                                intent.putExtra("ObjectId", friendId);
								// Request code 1 with FLAG_UPDATE_CURRENT makes every new
								// notification update the same PendingIntent's extras.
								final PendingIntent contentIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
								notification.setLatestEventInfo(context, title, msg, contentIntent);
								
								SettingsManager sm = SettingsManager.getSharedObject();
								sm.load(context);
								if(sm.audioOn) notification.defaults |= Notification.DEFAULT_SOUND;
								if(sm.vibrateOn) notification.defaults |= Notification.DEFAULT_VIBRATE;
								
								// The fixed tag and id 0 make each new notification replace the
								// previous one.
								nManager.notify("New Message", 0, notification);
								notified = true;
							}
						}
					}	
					
					if(nMessages.size()==0){
						// A LannoraRoutine counter, bumped when a reply holds nothing new.
						noObjectCount++;
					}else{
						// Takes the Id of the first remaining message, so the reply's order
						// decides the Id the next poll sends.
						messageManager.lastMessageId = nMessages.get(0).Id;	
						messageManager.messages.addAll(nMessages);
						storeMessages(nMessages);
					}
					
					messageManager.lastUpdate = new Date().getTime();
					messageManager.notifyListeners();
					
				}
			}
		}
		
		@Override
		public void RequestLoading() {
			// Do Nothing
		}
		
	    /**
	     * Writes all rows in one transaction, synchronized on the routine. A row whose insert
	     * breaks a constraint is logged and skipped. Rows are committed only if the loop finishes
	     * without an SQLiteException.
	     */
	    private synchronized void storeMessages(ArrayList<PrivateMessage> newMessages){
	    	SQLiteDatabase sqdb;
			sqdb = dbm.getWritableDatabase();
			try{
				sqdb.beginTransaction();
				for(PrivateMessage nm : newMessages){
					ContentValues vals = new ContentValues();
					vals.put("Id",nm.Id);
					vals.put("SenderUserId",nm.SenderUserId);
					vals.put("ReceipentUserId", nm.ReceipentUserId);
					vals.put("Message", nm.Message);
					vals.put("DeletedBySender", (nm.DeletedBySender)?1:0);
					vals.put("DeletedByReceipent", (nm.DeletedByReceipent)?1:0);
					vals.put("IsRead",(nm.IsRead)?1:0);
					vals.put("CreatedAt",nm.CreatedAt.getTime());
					
					try{
						sqdb.insertOrThrow("Messages", null, vals);
					}catch(SQLiteConstraintException su){
						Log.e("Already Messages","true");
					}
				}
				sqdb.setTransactionSuccessful();
			}catch(SQLiteException s){
			}
			sqdb.endTransaction();			
			sqdb.close();
	    }

	}
}
