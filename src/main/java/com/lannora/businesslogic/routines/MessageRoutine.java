/*
 * Polls the server for private messages newer than the last known message id, and handles the
 * reply when it arrives through the ServerListener callbacks. A reply first has its already-cached
 * messages removed. The first unread message in it from a friend raises one notification and wakes
 * the MessageManager listeners. The rest of the batch is then added to the shared cache in
 * MessageManager and written to the SQLCipher database. startup must run before run, because it
 * sets the managers and registers the routine with ServerManager; shutdown unregisters it.
 */
package com.lannora.businesslogic.routines;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lannora.baseobjects.PrivateMessage;
import com.lannora.baseobjects.User;
import com.lannora.businesslogic.base.LannoraRoutine;
import com.lannora.businesslogic.base.ServerListener;
import com.lannora.businesslogic.base.ServerRequest;
import com.lannora.businesslogic.managers.DatabaseManager;
import com.lannora.businesslogic.managers.FriendsManager;
import com.lannora.businesslogic.managers.MessageManager;
import com.lannora.businesslogic.managers.ServerManager;
import com.lannora.businesslogic.managers.SessionManager;
import com.lannora.businesslogic.managers.SettingsManager;

import java.util.ArrayList;
import java.util.Date;

import net.sqlcipher.database.SQLiteConstraintException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * Polls the server for new private messages
 */
public class MessageRoutine extends LannoraRoutine implements ServerListener
{
    public static final String PREFS_NAME = "LannoraPrefsFile";
    /**
     * Null until startup sets it; storeMessages uses it to open the database.
     */
    DatabaseManager databaseManager;
    /**
     * Shared cache holder: its messages list and lastMessageId are both read and written by
     * RequestReturned.
     */
    MessageManager messageManager;

    /**
     * Initialize data variables.
     */
    public void startup()
    {
        super.startup();
        this.databaseManager = DatabaseManager.getSharedObject(context);
        this.messageManager = MessageManager.getSharedObject(context);
        // Registering here is what routes server replies into RequestReturned and RequestFailed.
        ServerManager.getSharedObject().listeners.add(this);
    }

    /**
     * Requests messages changed since the last known message.
     */
    @Override
    public void run()
    {
        super.run();

        // Only polls when the session user has a role id above zero; the session user must already
        // be set or this line fails.
        if (SessionManager.getSharedObject().user.RoleId > 0)
        {
            PrivateMessage pvtMessage = new PrivateMessage();
            // The id is sent as its decimal string, e.g. 42 becomes "42"; the matching
            // "PrivateMessage"/"getChangedMessages" reply is handled in RequestReturned.
            pvtMessage.getChangedMessages(new Long(messageManager.lastMessageId).toString());
        }
    }

    /**
     * Stops listening to the server.
     */
    @Override
    public void shutdown()
    {
        super.shutdown();
        ServerManager.getSharedObject().listeners.remove(this);
    }

    /**
     * Inherited from the ServerListener interface.
     */
    @Override
    public void RequestFailed(ServerRequest request)
    {
        if (request.objectName == "PrivateMessage" && request.methodName == "getChangedMessages")
        {

        }
    }

    /**
     * Inherited from the ServerListener interface.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void RequestReturned(ServerRequest request)
    {
        if (request.objectName == "User" && request.methodName == "getUser")
        {
            //Move the update time so the routine runs again
            this.updateTime = new Date().getTime() + 1;
        }
        else if (request.objectName == "PrivateMessage" && request.methodName == "getChangedMessages")
        {
            // The reply is assumed to be an ArrayList of PrivateMessage; duplicates are removed
            // from this same list in place.
            ArrayList<PrivateMessage> newMessages = (ArrayList<PrivateMessage>)request.result;

            //Remove any messages we already have
            ArrayList<PrivateMessage> newMessageCopy = new ArrayList<PrivateMessage>(newMessages);
            boolean showedNotification = false;
            // Loops over the copy so that removing entries from newMessages inside the loop does
            // not break the iteration.
            for (PrivateMessage newMessage : newMessageCopy)
            {
                boolean alreadyExists = false;
                // Matches on Id alone by a linear scan of the whole cache for each new message.
                for (PrivateMessage existingMessage : messageManager.messages)
                {
                    if (existingMessage.Id == newMessage.Id)
                    {
                        alreadyExists = true;
                        break;
                    }
                }
                if (alreadyExists)
                {
                    newMessages.remove(newMessage);
                }
                else if (!newMessage.IsRead)
                {
                    if (!showedNotification)
                    {
                        ArrayList<User> userFriends = FriendsManager.getSharedObject(context).friends;
                        String senderName = null;
                        boolean foundSender = false;
                        for (User friend : userFriends)
                        {
                            if (friend.Id == newMessage.SenderUserId)
                            {
                                senderName = friend.UserName;
                                foundSender = true;
                                break;
                            }
                        }
                        if (!foundSender)
                        {
                            //If not your friend, ignore it
                            continue;
                        }

                        long senderUserId;
                        // Picks the other party of the conversation: if user 7 is logged in and
                        // sent a message to user 9, the intent carries 9; a message from 9 also
                        // gives 9.
                        if (newMessage.SenderUserId == SessionManager.getSharedObject().user.Id)
                        {
                            senderUserId = newMessage.ReceipentUserId;
                        }
                        else
                        {
                            senderUserId = newMessage.SenderUserId;
                        }

                        // The string resource is looked up by name at runtime, so
                        // "Message_Arrived" must exist as a string resource in the app package.
                        int newMessagesString = context.getResources().getIdentifier("Message_Arrived", "string", context.getPackageName());
                        // The count is the list size when this notification is built, before later
                        // entries of the copy are checked: with 3 returned messages, the first
                        // unread from a friend and the third a duplicate, the title still gets 3.
                        String notificationTitle = String.format(context.getString(newMessagesString), newMessages.size());
                        String notificationText = senderName + ": " + newMessage.Message;

                        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        Notification notification = new Notification(
                                MessageManager.applicationIcon,
                                notificationText,
                                System.currentTimeMillis() + 1000);
                        // Lets the notification dismiss itself once the user taps it.
                        notification.flags |=  Notification.FLAG_AUTO_CANCEL;

                        // Implicit intent resolved by action name; the receiving activity must
                        // declare this action.
                        Intent notificationIntent = new Intent("com.lannora.MessageDetailViewController");
                        //This tells the receiving activity who the conversation is with
                        notificationIntent.putExtra("ObjectId", senderUserId);
                        // Request code 1 is fixed, so the pending intent is shared by every
                        // message notification; it takes the newest conversation's extras.
                        PendingIntent contentIntent = PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        notification.setLatestEventInfo(context, notificationTitle, notificationText, contentIntent);

                        SettingsManager settings = SettingsManager.getSharedObject();
                        // Reloaded on each notification so the current sound and vibrate choices
                        // apply.
                        settings.load(context);
                        if (settings.audioOn)
                        {
                            notification.defaults |= Notification.DEFAULT_SOUND;
                        }
                        if (settings.vibrateOn)
                        {
                            notification.defaults |= Notification.DEFAULT_VIBRATE;
                        }

                        // A fixed tag and id make each new message notification replace the
                        // previous one, not stack up.
                        mNotificationManager.notify("New Message", 0, notification);

                        // Listeners are called before the batch is added below, so MessageReturned
                        // gets the cache without the new messages. Activity listeners are called
                        // on their UI thread.
                        for (final MessageManager.MessageListener listener : messageManager.listeners)
                        {
                            if (listener instanceof Activity)
                            {
                                Activity activity = (Activity) listener;
                                activity.runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        listener.MessageReturned(messageManager.messages);
                                    }
                                });
                            }
                            else
                            {
                                listener.MessageReturned(messageManager.messages);
                            }
                        }
                    }
                    showedNotification = true;
                }
            }

            // An empty batch after filtering only bumps the inherited noObjectCount; lastMessageId
            // stays the same.
            if (newMessages.size() == 0)
            {
                noObjectCount++;
            }

            //Store the new messages
            else
            {
                // The first element of the batch becomes the id sent on the next poll, so the
                // order of the server's reply decides what is fetched next.
                messageManager.lastMessageId = newMessages.get(0).Id;
                messageManager.messages.addAll(newMessages);
                // Persisted only after the cache is updated; a database failure does not undo the
                // in-memory add.
                storeMessages(newMessages);
            }
        }
    }

    @Override
    public void RequestLoading()
    {

    }

    /**
     * Store new messages in the database
     */
    private synchronized void storeMessages(ArrayList<PrivateMessage> newMessages)
    {
        // synchronized keeps two replies from writing through this routine at once; all rows go
        // into one transaction.
        SQLiteDatabase sqdb = databaseManager.getWritableDatabase();
        try
        {
            sqdb.beginTransaction();
            for(PrivateMessage message : newMessages)
            {
                ContentValues contentValues = new ContentValues();
                contentValues.put("Id", message.Id);
                contentValues.put("SenderUserId", message.SenderUserId);
                contentValues.put("ReceipentUserId", message.ReceipentUserId);
                contentValues.put("Message", message.Message);
                // Booleans are stored as 1 or 0 and CreatedAt as epoch milliseconds, so CreatedAt
                // must not be null.
                contentValues.put("DeletedBySender", message.DeletedBySender ? 1 : 0);
                contentValues.put("DeletedByReceipent", message.DeletedByReceipent ? 1 : 0);
                contentValues.put("IsRead", message.IsRead ? 1 : 0);
                contentValues.put("CreatedAt", message.CreatedAt.getTime());
                try
                {
                    // insertOrThrow raises a constraint exception for a row that already exists;
                    // catching it per row lets the rest of the batch still insert.
                    sqdb.insertOrThrow("Messages", null, contentValues);
                }

                // the message is already stored
                catch (SQLiteConstraintException e)
                {
                    Log.e("Already Messages", "true");
                }
            }

            // Reached only when no other SQLiteException occurred; otherwise endTransaction below
            // rolls back the whole batch.
            sqdb.setTransactionSuccessful();

        }
        catch(SQLiteException ex) {}
        // Commits if the transaction was marked successful, else rolls it back, and runs in both
        // cases because it sits after the catch.
        sqdb.endTransaction();
        sqdb.close();
    }
}
