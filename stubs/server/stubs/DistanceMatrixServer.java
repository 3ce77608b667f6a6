// Stands in for the Google Distance Matrix API (maps/api/distancematrix/json) that StoresNearby asks for walking times.
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * A raw socket server: the client writes '|' between destinations unescaped, which com.sun.net.httpserver refuses.
 * Each element's distance is the haversine distance; its duration the walk at 1.4 m/s.
 */
public class DistanceMatrixServer {
    /**
     * Answers every request with a matrix built only from origins and destinations given as
     * "lat,lng". The key, mode, units and language parameters are never read, whereas the Google
     * service checks the key and defaults to driving. So the walking figures here come back
     * whatever mode is asked for.
     */
    static final ObjectMapper M = new ObjectMapper();
    static ServerSocket socket;

    public static synchronized String start() throws IOException {
        if (socket == null) {
            socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            final ServerSocket s = socket;
            Thread t = new Thread(() -> serve(s), "distance-matrix");
            t.setDaemon(true);
            t.start();
        }
        return baseUrl();
    }

    public static synchronized void stop() throws IOException {
        if (socket != null) socket.close();
        socket = null;
    }

    /** The address to use in place of https://maps.googleapis.com/maps/api/distancematrix/json (query follows "?"). */
    public static String baseUrl() {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/maps/api/distancematrix/json";
    }

    static void serve(ServerSocket s) {
        while (!s.isClosed()) {
            try (Socket c = s.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                String target = in.readLine().split(" ")[1];
                int length = 0;
                for (String h; (h = in.readLine()) != null && !h.isEmpty(); ) {
                    if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
                }
                in.skip(length);
                byte[] body = M.writeValueAsBytes(answer(target.contains("?") ? target.substring(target.indexOf('?') + 1) : ""));
                OutputStream out = c.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=UTF-8\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
            } catch (IOException | RuntimeException e) {
                if (!s.isClosed()) e.printStackTrace();
            }
        }
    }

    static ObjectNode answer(String query) throws IOException {
        String origins = "", destinations = "";
        for (String p : query.split("&")) {
            if (p.startsWith("origins=")) origins = URLDecoder.decode(p.substring(8), "UTF-8");
            if (p.startsWith("destinations=")) destinations = URLDecoder.decode(p.substring(13), "UTF-8");
        }
        ObjectNode reply = M.createObjectNode();
        if (origins.isEmpty() || destinations.isEmpty()) return reply.put("status", "INVALID_REQUEST");
        ArrayNode rows = reply.putArray("rows");
        for (String o : origins.split("\\|")) {
            // Each origin is echoed as it was sent, and each destination likewise below, where the
            // Google service lists formatted addresses.
            reply.withArray("origin_addresses").add(o);
            ArrayNode elements = rows.addObject().putArray("elements");
            for (String d : destinations.split("\\|")) {
                // Anything but two comma-separated numbers, such as a street address, gives
                // NOT_FOUND here, where the Google service would geocode it.
                double[] a = point(o), b = point(d);
                ObjectNode e = elements.addObject();
                if (a == null || b == null) {
                    e.put("status", "NOT_FOUND");
                    continue;
                }
                double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
                double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
                long metres = Math.round(2 * 6371000 * Math.asin(Math.sqrt(h))), seconds = Math.round(metres / 1.4), mins = Math.max(1, Math.round(seconds / 60.0));
                e.putObject("distance").put("value", metres).put("text", metres < 1000 ? metres + " m" : String.format(Locale.ROOT, "%.1f km", metres / 1000.0));
                String hours = mins < 60 ? "" : mins / 60 + (mins < 120 ? " hour" : " hours");
                e.putObject("duration").put("value", seconds).put("text", mins % 60 == 0 ? hours
                        : (hours.isEmpty() ? "" : hours + " ") + mins % 60 + (mins % 60 == 1 ? " min" : " mins"));
                e.put("status", "OK");
            }
        }
        for (String d : destinations.split("\\|")) reply.withArray("destination_addresses").add(d);
        return reply.put("status", "OK");
    }

    static double[] point(String latLng) {
        String[] p = latLng.split(",");
        try {
            return p.length == 2 ? new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
