// Stand-in for the Lannora XML request handler behind the ServerAddress preference (RequestHandler.ashx).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Answers posts to /RequestHandler.ashx/Object/method.fpsr (form field xml: params and properties)
 * with <response returnCode="n"> and the records the call gives. Records are kept in memory per
 * object name, loaded at start from xmlserver-data.xml beside this file (system property
 * xmlserver.data), and changed by the calls. The email/password params are checked against the
 * User records; wrong ones, or none where a signed-in user is needed, give NOT_SIGNED_IN.
 * get… returns the records matching the params, save/store/create/insert/update/add/set… stores
 * the posted objects (or the params as one record) and returns them with their Ids, delete/remove/
 * reset… removes the matching records; a few methods of User and PrivateMessage have own rules.
 */
public class XmlRequestServer implements HttpHandler {
    public static final int OK = 1, NOT_SIGNED_IN = 2, UNKNOWN_METHOD = 3;
    private final Element store;
    private final HttpServer http;
    public final String address;

    public XmlRequestServer() throws Exception {
        store = parse(new FileInputStream(System.getProperty("xmlserver.data",
                "stubs/server/stubs/xmlserver-data.xml"))).getDocumentElement();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/RequestHandler.ashx", this);
        http.start();
        address = "http://127.0.0.1:" + http.getAddress().getPort() + "/RequestHandler.ashx";
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized List<Element> records(String object) {
        List<Element> list = new ArrayList<Element>();
        for (Element e : children(store))
            if (e.getTagName().equals(object))
                list.add(e);
        return list;
    }

    /** Stores a record, given as the XML of its fields, the way a posted object is stored. */
    public synchronized Element add(String object, String fieldsXml) throws Exception {
        return store(object, parse("<" + object + ">" + fieldsXml + "</" + object + ">").getDocumentElement());
    }

    public static String get(Element record, String field) {
        for (Element e : children(record))
            if (e.getTagName().equalsIgnoreCase(field))
                return e.getTextContent();
        return null;
    }

    private static void set(Element record, String field, String value) {
        for (Element e : children(record))
            if (e.getTagName().equalsIgnoreCase(field)) {
                e.setTextContent(value);
                return;
            }
        record.appendChild(record.getOwnerDocument().createElement(field)).setTextContent(value);
    }

    @Override
    public void handle(HttpExchange exchange) {
        int status = 200;
        String reply;
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            if (path.length != 4 || !path[3].endsWith(".fpsr"))
                throw new FileNotFoundException(exchange.getRequestURI().getPath());
            String xml = "";
            for (String field : read(exchange.getRequestBody()).split("&"))
                if (field.startsWith("xml="))
                    xml = URLDecoder.decode(field.substring(4), "UTF-8");
            reply = answer(path[2], path[3].substring(0, path[3].length() - 5), parse(xml).getDocumentElement());
        } catch (Exception e) {
            status = e instanceof FileNotFoundException ? 404 : 400;
            reply = String.valueOf(e);
        }
        try {
            byte[] bytes = reply.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.getResponseHeaders().set("Connection", "close");
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized String answer(String object, String method, Element request) throws Exception {
        Map<String, String> params = new LinkedHashMap<String, String>();
        List<Element> posted = new ArrayList<Element>();
        for (Element e : children(request)) {
            if (e.getTagName().equalsIgnoreCase("params"))
                for (Element p : children(e))
                    params.put(p.getTagName().toLowerCase(Locale.US), p.getTextContent());
            else if (e.getTagName().equalsIgnoreCase("properties"))
                posted.add(e);
        }
        String email = params.remove("email"), password = params.remove("password");
        params.remove("udid");
        params.remove("appid");
        params.remove("bundle");
        Element user = null;
        for (Element u : records("User"))
            if (email != null && email.equalsIgnoreCase(get(u, "Email")) && String.valueOf(get(u, "Password")).equals(password))
                user = u;
        List<Element> result = new ArrayList<Element>();
        if ((email != null && email.length() > 0 || object.equals("User") || object.equals("PrivateMessage")) && user == null)
            return reply(NOT_SIGNED_IN, result);
        String me = user == null ? "0" : get(user, "Id");
        String friendId = params.get("friendid");
        if (object.equals("User") && (method.equals("getUser") || method.equals("authenticate"))) {
            result.add(user);
        } else if (object.equals("User") && method.equals("getFriends")) {
            for (Element link : records("UserFriend"))
                if (same(get(link, "UserId"), me))
                    for (Element u : records("User"))
                        if (same(get(u, "Id"), get(link, "FriendId"))) {
                            Element friend = (Element) u.cloneNode(true);
                            for (String field : new String[] {"IsAccepted", "FriendHasAccepted", "InvitationSent", "IsBlocked"})
                                set(friend, field, String.valueOf("true".equalsIgnoreCase(get(link, field))));
                            set(friend, "IsFriend", "true");
                            result.add(friend);
                        }
        } else if (object.equals("User") && method.equals("inviteFriend")) {
            add("UserFriend", "<UserId>" + me + "</UserId><FriendId>" + friendId + "</FriendId><InvitationSent>true</InvitationSent>");
            for (Element u : records("User"))
                if (same(get(u, "Id"), friendId))
                    result.add(u);
        } else if (object.equals("User") && method.equals("deleteFriend")) {
            for (Element link : records("UserFriend"))
                if (same(get(link, "UserId"), me) && same(get(link, "FriendId"), friendId))
                    store.removeChild(link);
        } else if (object.equals("PrivateMessage") && method.equals("getChangedMessages")) {
            for (Element m : match(object, method, params, false))
                if (same(get(m, "SenderUserId"), me) || same(get(m, "ReceipentUserId"), me))
                    result.add(m);
        } else if (method.startsWith("get")) {
            result = match(object, method, params, false);
        } else if (method.matches("(save|store|create|insert|update|add|set).*")) {
            if (posted.isEmpty())
                posted.add(request.getOwnerDocument().createElement("properties"));
            for (Element p : posted) {
                for (Map.Entry<String, String> param : params.entrySet())
                    set(p, param.getKey(), param.getValue());
                if (object.equals("PrivateMessage"))
                    set(p, "SenderUserId", me);
                result.add(store(p.hasAttribute("type") ? p.getAttribute("type") : object, p));
            }
        } else if (method.matches("(delete|remove|reset).*")) {
            for (Element p : posted)
                for (Element r : records(object))
                    if (same(get(r, "Id"), get(p, "Id")))
                        result.add(r);
            if (posted.isEmpty())
                result = match(object, method, params, true);
            for (Element r : result)
                store.removeChild(r);
        } else {
            return reply(UNKNOWN_METHOD, result);
        }
        return reply(OK, result);
    }

    /**
     * The records of an object that agree with the params: a param naming a field must equal it,
     * last…Id asks for greater Ids, <x>Id names the Id of an object whose name holds x, and the
     * lat/lon/radius (metres) or radiusInKilometer of a …Nearby… method ask for records within
     * reach. get… ignores other params; strict (deleting) takes only records some param picked.
     */
    private List<Element> match(String object, String method, Map<String, String> params, boolean strict) {
        List<Element> list = new ArrayList<Element>();
        boolean nearby = method.contains("Nearby") && params.containsKey("lat") && params.containsKey("lon");
        for (Element r : records(object)) {
            boolean ok = !method.startsWith("getActive") || "true".equalsIgnoreCase(get(r, "IsActive")), picked = false;
            for (Map.Entry<String, String> p : params.entrySet()) {
                String key = p.getKey(), value = p.getValue(), name = key.replaceAll("id$", "");
                if (nearby && key.matches("lat|lon|radius.*"))
                    continue;
                if (get(r, key) != null)
                    ok &= same(get(r, key), value);
                else if (key.startsWith("last") && key.endsWith("id"))
                    ok &= number(get(r, "Id")) > number(value);
                else if (key.endsWith("id") && name.length() > 0 && object.toLowerCase(Locale.US).contains(name))
                    ok &= same(get(r, "Id"), value);
                else
                    continue;
                picked = true;
            }
            if (nearby) {
                double radius = params.containsKey("radius") ? number(params.get("radius")) : number(params.get("radiusinkilometer")) * 1000;
                ok &= metres(number(params.get("lat")), number(params.get("lon")), number(get(r, "Lat")), number(get(r, "Lon"))) <= radius;
                picked = true;
            }
            if (ok && (picked || !strict))
                list.add(r);
        }
        return list;
    }

    /** Keeps a posted object as a record: a known Id updates that record, otherwise it gets a new one. */
    private Element store(String object, Element posted) {
        Element record = store.getOwnerDocument().createElement(object);
        for (Element field : children(posted))
            record.appendChild(store.getOwnerDocument().importNode(field, true));
        long max = 0;
        for (Element r : records(object)) {
            if (number(get(r, "Id")) > 0 && same(get(r, "Id"), get(record, "Id"))) {
                store.replaceChild(record, r);
                return record;
            }
            max = Math.max(max, (long) number(get(r, "Id")));
        }
        set(record, "Id", String.valueOf(max + 1));
        if (get(record, "CreatedAt") == null)
            set(record, "CreatedAt", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date()));
        store.appendChild(record);
        return record;
    }

    private static String reply(int code, List<Element> records) {
        StringBuilder sb = new StringBuilder("<response returnCode=\"" + code + "\">");
        for (Element r : records)
            write(sb, r);
        return sb.append("</response>").toString();
    }

    private static void write(StringBuilder sb, Element e) {
        sb.append('<').append(e.getTagName()).append('>');
        List<Element> children = children(e);
        for (Element c : children)
            if (!c.getTagName().equals("Password"))
                write(sb, c);
        if (children.isEmpty())
            sb.append("<![CDATA[").append(e.getTextContent().replace("]]>", "]]]]><![CDATA[>")).append("]]>");
        sb.append("</").append(e.getTagName()).append('>');
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                list.add((Element) n);
        return list;
    }

    private static boolean same(String a, String b) {
        if (a == null || b == null)
            return false;
        return a.trim().equalsIgnoreCase(b.trim()) || !Double.isNaN(number(a)) && number(a) == number(b);
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;)
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    private static Document parse(Object xml) throws Exception {
        InputStream in = xml instanceof String ? new ByteArrayInputStream(((String) xml).getBytes("UTF-8")) : (InputStream) xml;
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    }
}
