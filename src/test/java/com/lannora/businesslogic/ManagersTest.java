/*
 * Tests the app's shared managers against the stub server: settings and translations, login and
 * logout, friend and private-message polling, image sync and fetch, social networks, and type
 * lookups. Several checks build a second manager with new and compare its state with the shared
 * one. This shows that what was polled was also stored. The polling tests start the service, start
 * a manager, wait for the listener to hear a count, and then stop the manager.
 */
package com.lannora.businesslogic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.lannora.baseobjects.*;
import com.lannora.businesslogic.managers.*;
import stubs.XmlRequestServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class ManagersTest extends ServerTestCase {

    @Test
    public void settingsAreLoadedSavedAndTranslated() throws Exception {
        // Settings come from the server, so the image repository and the minimum distance are the
        // stub's values.
        SettingsManager settings = settings();
        assertEquals("http://images.example/ImageRepository/", settings.ImageRepository);
        assertEquals(5, settings.MinimumDistanceBeforeSendingLog);
        // With a Dutch default locale, loadLanguage fetches translations in the background, so the
        // first lookup is awaited.
        Locale.setDefault(new Locale("nl"));
        settings.loadLanguage(context, 2);
        await("translations", () -> SettingsManager.getTranslation(context, "Friends").equals("Vrienden"));
        assertEquals("Instellingen", SettingsManager.getTranslation(context, "Settings"));
        // A label with no translation comes back unchanged.
        assertEquals("Unknown label", SettingsManager.getTranslation(context, "Unknown label"));
        settings.audioOn = false;
        // save writes audioOn and the server address to the shared preferences.
        settings.save(context);
        assertFalse(prefs.getBoolean("audioOn", true));
        assertEquals(server.address, prefs.getString("ServerAddress", null));
    }

    @Test
    public void usersLogInAndOut() throws Exception {
        login();
        // Logging in gives the USER role and stores the e-mail address.
        assertEquals(SessionManager.USER, SessionManager.getSharedObject().user.RoleId);
        assertEquals("anna@mail.example", prefs.getString("email", null));
        // Logging out ends with a NOT_SIGNED_IN reply. The role is reset to 0 and the stored
        // e-mail to an empty string.
        reply("User", "getUser", () -> SessionManager.getSharedObject().doLogout(context));
        assertEquals(XmlRequestServer.NOT_SIGNED_IN, returned.get(returned.size() - 1).returnCode);
        assertEquals(0, SessionManager.getSharedObject().user.RoleId);
        assertEquals("", prefs.getString("email", null));
    }

    @Test
    public void friendsArePolledCachedAndDeleted() throws Exception {
        login();
        startService();
        FriendsManager manager = FriendsManager.getSharedObject(context);
        List<Integer> told = new CopyOnWriteArrayList<Integer>();
        // The listener records only the size of each friend list it receives.
        manager.listeners.add(friends -> told.add(friends.size()));
        manager.startUpdating();
        await("friends", () -> told.contains(2));
        manager.stopUpdating();
        // A new FriendsManager sees the two friends, so the polled list was stored, not just held
        // in memory.
        List<User> cached = new FriendsManager(context).friends;
        assertEquals(2, cached.size());
        assertEquals("Bob", cached.get(0).UserName);
        assertTrue(cached.get(0).FriendHasAccepted);
        assertFalse(cached.get(1).FriendHasAccepted);
        // Listeners hear the one remaining friend at once, while the server delete finishes later.
        manager.deleteFriend(cached.get(0));
        assertEquals(Integer.valueOf(1), told.get(told.size() - 1));
        await("friend deleted", () -> server.records("UserFriend").size() == 1);
    }

    @Test
    public void privateMessagesArePolledNotifiedStoredSentAndDeleted() throws Exception {
        login();
        startService();
        // Friends are loaded and the manager stopped before messages are polled, so message
        // senders can be matched to friends.
        FriendsManager.getSharedObject(context).startUpdating();
        await("friends", () -> FriendsManager.getSharedObject(context).getLastUpdate() > 0);
        FriendsManager.getSharedObject(context).stopUpdating();
        // The notification icon is set before the message manager is created.
        MessageManager.applicationIcon = android.R.drawable.ic_dialog_email;
        MessageManager manager = MessageManager.getSharedObject(context);
        List<Integer> told = new CopyOnWriteArrayList<Integer>();
        manager.listeners.add(messages -> told.add(messages.size()));
        manager.startUpdating();
        await("messages", () -> told.contains(2));
        assertEquals(2, notifiedFriend());
        // A new manager reads back 2 as the last message id, so the id was stored.
        assertEquals(2, new MessageManager(context).lastMessageId);
        server.add("PrivateMessage", "<SenderUserId>3</SenderUserId><ReceipentUserId>1</ReceipentUserId><Message>Hi from Carl</Message>");
        // wakeUp polls at once instead of waiting for the next round, so the message from user 3
        // arrives and becomes the latest notification.
        manager.wakeUp();
        await("message from Carl", () -> told.contains(3));
        assertEquals(3, notifiedFriend());
        PrivateMessage message = new PrivateMessage();
        message.ReceipentUserId = 2;
        message.Message = "See you";
        ArrayList<PrivateMessage> sent = reply("PrivateMessage", "saveMessages", () -> message.saveMessages(Collections.singletonList(message)));
        // The server fills in the sender as the logged-in user, id 1.
        assertEquals(1, sent.get(0).SenderUserId);
        manager.wakeUp();
        await("own message", () -> told.contains(4));
        assertEquals(4, new MessageManager(context).messages.size());
        reply("PrivateMessage", "deleteMessage", () -> message.deleteMessage(sent));
        // All four PrivateMessage records are still on the server after deleteMessage.
        assertEquals(4, server.records("PrivateMessage").size());
        manager.stopUpdating();
    }

    /**
     * Reads the "New Message" notification with id 0 and returns the ObjectId extra of the intent
     * it opens, which the tests compare with the sender's id.
     */
    private long notifiedFriend() {
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(notifications).getNotification("New Message", 0);
        return shadowOf(n.contentIntent).getSavedIntent().getLongExtra("ObjectId", 0);
    }

    @Test
    public void imagesAreSyncedAndFetched() throws Exception {
        SettingsManager settings = settings();
        LannoraImageManager manager = LannoraImageManager.getSharedObject(context);
        // Image sync is done once the image manager has left the server manager's listeners; the
        // last synced id is stored as 1981.
        await("image sync", () -> !ServerManager.getSharedObject().listeners.contains(manager));
        assertEquals(1981, prefs.getLong("lastLannoraImageObjectId", 0));
        assertNotNull(manager.getImageById(1980));
        List<LannoraImageObject> told = new CopyOnWriteArrayList<LannoraImageObject>();
        manager.listeners.add((bitmap, image) -> told.add(image));
        // a fetch that failed is asked again
        String address = settings.ServerAddress;
        // Port 1 on localhost refuses the connection, so the fetch of image 1500 fails and is
        // counted once in failed.
        settings.ServerAddress = "http://127.0.0.1:1/RequestHandler.ashx";
        assertNull(manager.getImageById(1500));
        await("the failed fetch", () -> count(failed, "LannoraImageObject", "getImage") == 1);
        settings.ServerAddress = address;
        // With the address restored, the same id is fetched again. It still returns null at first,
        // then listeners hear image 1500, and after that it is served directly.
        assertNull(manager.getImageById(1500));
        await("missing image", () -> told.size() == 1);
        assertEquals(1500, told.get(0).Id);
        assertNotNull(manager.getImageById(1500));
    }

    @Test
    public void socialNetworksAreLoaded() throws Exception {
        settings();
        SocialNetworkManager manager = SocialNetworkManager.getSharedObject(context);
        // The networks are loaded once the manager has left the server manager's listeners.
        await("networks", () -> !ServerManager.getSharedObject().listeners.contains(manager));
        List<String> told = new CopyOnWriteArrayList<String>();
        // Each call records the number of brands, the number of active networks and the first
        // active network's name.
        manager.listeners.add((brands, active) -> told.add(brands.size() + " " + active.size() + " " + active.get(0).Name));
        manager.getSocialNetworks();
        await("listener", () -> told.contains("2 1 Facebook"));
    }

    @Test
    public void typesAreReceivedAndResolved() throws Exception {
        settings();
        loadTypes();
        assertEquals(2, ActionType.getDisplayBannerValue(context));
        assertEquals(2, ObjectType.getUserValue(context));
        // -1 stands for a type value that cannot be resolved.
        assertEquals(-1, ActionType.getPlaySoundValue(context));
        // After the shared TypeManager is forgotten, the lookups below still resolve to the same
        // values.
        forget(TypeManager.class);
        assertEquals(3, ActionType.getExecuteMethodValue(context));
        assertEquals(2, UIType.getViewControllerValue(context));
        assertEquals(5, UIControl.getWebViewControllerValue(context));
        // Looks up a name from a category and a value, the reverse of the value getters above.
        assertEquals("PostItViewController", TypeManager.getSharedObject(context).getTypeName("UIControl", 6));
    }
}
