/*
 * Checks the XML request layer against a running XmlRequestServer. Objects with nested lists go
 * through serialize and deserialize, and text containing markup or a CDATA terminator has to come
 * back unchanged. Replies carry the server's return codes. Failures from a stopped server or a
 * wrong path reach RequestFailed. Results arrive as typed lists at every listener. The local
 * SQLCipher database reopens after being closed and stores a mixed batch. Tests that need the
 * server use the base class's reply() and await() and then read the last entry of returned for the
 * return code.
 */
package com.lannora.businesslogic;

import static org.junit.Assert.*;

import com.lannora.baseobjects.*;
import com.lannora.businesslogic.base.*;
import com.lannora.businesslogic.managers.*;
import stubs.XmlRequestServer;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;

public class XmlFrameworkTest extends ServerTestCase {

    @Test
    @SuppressWarnings("unchecked")
    public void objectsTravelAsXmlBothWaysWithNestedLists() throws Exception {
        POI poi = new POI();
        poi.Id = 9;
        poi.Title = "Quay <&> ]]> end";
        poi.IsBookmarked = true;
        poi.CreatedAt = new Date(1425715500000L);
        poi.CreatedBy = "tester";
        poi.ActionEventList = new ActionEventList();
        poi.ActionEventList.ActionEvents = new ArrayList<ActionEvent>();
        for (String url : new String[] {"a", "b"}) {
            ActionEvent event = new ActionEvent();
            event.URL = url;
            poi.ActionEventList.ActionEvents.add(event);
        }
        String xml = poi.serialize(context);
        assertTrue(xml.contains("<Title><![CDATA[Quay <&> ]]]]><![CDATA[> end]]></Title>"));
        assertTrue(xml.contains("<CreatedBy><![CDATA[tester]]></CreatedBy>"));
        // The serialized POI is wrapped in a response with returnCode 1 and an arbitrary element,
        // and the first entry of the returned list is the copy.
        POI copy = ((ArrayList<POI>) new POI().deserialize(stream("<response returnCode=\"1\"><Any>" + xml + "</Any></response>"))).get(0);
        assertEquals(poi.Title, copy.Title);
        assertEquals(9, copy.Id);
        assertTrue(copy.IsBookmarked);
        assertEquals(poi.CreatedAt, copy.CreatedAt);
        assertEquals("b", copy.ActionEventList.ActionEvents.get(1).URL);

        FileMeta meta = new FileMeta();
        meta.FileType = new FileType();
        meta.FileType.Title = "png";
        meta.Images = new ArrayList<Image>(Arrays.asList(new Image()));
        meta.Images.get(0).Id = 3;
        // Checks both kinds of nesting: a single child object (FileType) and a list (Images).
        FileMeta metaCopy = ((ArrayList<FileMeta>) new FileMeta().deserialize(stream("<r returnCode=\"1\"><FileMeta>" + meta.serialize(context) + "</FileMeta></r>"))).get(0);
        assertEquals("png", metaCopy.FileType.Title);
        assertEquals(3, metaCopy.Images.get(0).Id);
    }

    private static ByteArrayInputStream stream(String xml) throws Exception {
        return new ByteArrayInputStream(xml.getBytes("UTF-8"));
    }

    @Test
    public void repliesCarryTheirReturnCodes() throws Exception {
        settings();
        // Before sign-in, getUser gives an empty list. The newest recorded reply is taken as the
        // one reply() waited for.
        assertTrue(reply("User", "getUser", () -> new User().getUser()).isEmpty());
        assertEquals(XmlRequestServer.NOT_SIGNED_IN, returned.get(returned.size() - 1).returnCode);
        // XMLRequest is built by hand because no object method sends a name the server does not
        // know.
        assertTrue(reply("PostIt", "frobnicate", () -> new XMLRequest(new PostIt(), "PostIt", "frobnicate").Send()).isEmpty());
        assertEquals(XmlRequestServer.UNKNOWN_METHOD, returned.get(returned.size() - 1).returnCode);
        ArrayList<PostIt> postIts = reply("PostIt", "getPostIts", () -> new PostIt().getPostIts());
        assertEquals(XmlRequestServer.OK, returned.get(returned.size() - 1).returnCode);
        assertEquals("Welcome", postIts.get(0).Message);
        // A failed sign-in shows up as a User/getUser reply, and the user's RoleId stays 0.
        reply("User", "getUser", () -> SessionManager.getSharedObject().doLogin(context, "anna@mail.example", "wrong"));
        assertEquals(XmlRequestServer.NOT_SIGNED_IN, returned.get(returned.size() - 1).returnCode);
        assertEquals(0, SessionManager.getSharedObject().user.RoleId);
    }

    @Test
    public void failedRequestsReachRequestFailed() throws Exception {
        settings();
        // a registered POIManager (as after a logged action) hears every failure before the listeners after it
        ServerManager.getSharedObject().listeners.add(POIManager.getSharedObject(context));
        // Removing and re-adding the recorder moves it behind POIManager, so the failure passes
        // through POIManager before it reaches the recorder.
        ServerManager.getSharedObject().listeners.remove(recorder);
        ServerManager.getSharedObject().listeners.add(recorder);
        // With the server stopped, the invite can only end in RequestFailed.
        server.stop();
        new User().inviteFriend("4");
        await("failed invite", () -> count(failed, "User", "inviteFriend") == 1);
        server = new XmlRequestServer();
        // The host is right but the handler path is wrong. The address is set on the settings
        // object directly, so the preferences are not consulted.
        SettingsManager.getSharedObject().ServerAddress = server.address.replace("RequestHandler.ashx", "Other.ashx");
        new PostIt().getPostIts();
        await("wrong address", () -> count(failed, "PostIt", "getPostIts") == 1);
    }

    @Test
    public void baseObjectRequestsReachEveryListenerAsTypedLists() throws Exception {
        login();
        // A second listener proves that results go to every registered listener, not just the
        // recorder.
        List<Object> other = new CopyOnWriteArrayList<Object>();
        ServerManager.getSharedObject().listeners.add(new ServerListener() {
            public void RequestReturned(ServerRequest r) { other.add(r.result); }
            public void RequestFailed(ServerRequest r) { }
            public void RequestLoading() { }
        });
        ArrayList<POI> pois = reply("POI", "getPOIsGroupedNearby", () -> new POI().getPOIsGroupedNearby("5.8", "53.2", "1000"));
        assertEquals(1, pois.size());
        assertEquals("Harbour", pois.get(0).Title);
        assertEquals(13, pois.get(0).ActionEventList.ActionEvents.get(2).Id);
        // contains() uses equals, so any list with equal elements passes, not only the same
        // instance.
        await("other listener", () -> other.contains(pois));
        ArrayList<PostIt> postIts = reply("PostIt", "savePostIt", () -> new PostIt().createPostIt("Meet at the quay", "53.2", "5.8"));
        assertEquals(2, postIts.get(0).Id);
        // Record 0 is the server's existing post-it, so index 1 is the one just saved, with Id 2.
        assertEquals("Meet at the quay", XmlRequestServer.get(server.records("PostIt").get(1), "Message"));
        ArrayList<User> invited = reply("User", "inviteFriend", () -> new User().inviteFriend("4"));
        assertEquals("Dirk", invited.get(0).UserName);
        // The invited user comes back without a password.
        assertNull(invited.get(0).Password);
    }

    @Test
    public void localDatabaseIsReopenedAndStoresBatches() throws Exception {
        DatabaseManager manager = DatabaseManager.getSharedObject(context);
        SQLiteDatabase db = manager.getWritableDatabase();
        db.rawQuery("SELECT * FROM Friends", null).close(); // the bundled table is in place
        // The handle is closed here so the next line can show that the manager opens a usable one
        // again.
        db.close();
        assertTrue(manager.getReadableDatabase().isOpen());
        manager.getWritableDatabase().close();
        ActionEventLog first = new ActionEventLog(), second = new ActionEventLog();
        first.ActionEventId = 11;
        first.CreatedAt = new Date(1425715500000L);
        AggregatedObjectType type = new AggregatedObjectType();
        type.ObjectName = "Test";
        type.Value = "Seven";
        type.Key = 7;
        // The batch mixes two types. The second log keeps its default fields and is still stored.
        manager.StoreBatch(Arrays.<XMLObject>asList(first, second, type));
        // Both logs match Id!=0, so a size of 2 shows each was stored with a nonzero Id.
        ArrayList<ActionEventLog> logs = new ActionEventLog().getFromDb(context, "Id!=0", new String[0]);
        assertEquals(2, logs.size());
        assertEquals(11, logs.get(0).ActionEventId);
        assertEquals(first.CreatedAt, logs.get(0).CreatedAt);
        // Reads the type back by its ObjectName and value columns.
        ArrayList<AggregatedObjectType> types = type.getFromDb(context, "ObjectName = ? AND value = ?", new String[] {"Test", "Seven"});
        assertEquals(7, types.get(0).Key);
    }
}
