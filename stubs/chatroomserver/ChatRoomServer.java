package chatroomserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the chat-room server behind Variables.getAllChatRoom, which can't be had here: a
 * small HTTP server on this machine's loopback address. It keeps the rooms it is given, each with
 * id, name, type ("tranding" or "popular") and its members' phone numbers. To a JSON body
 * {"type": t, "no_hp": n} it answers {"code":"200","msg":[{"id":..,"name":..},...]} with the rooms
 * of type t that list member n; a body it can't read gets code "400".
 */
public class ChatRoomServer {
    private final HttpServer server;
    private final List<String[]> rooms = new CopyOnWriteArrayList<>();

    public ChatRoomServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The address to assign to Variables.getAllChatRoom. */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/getAllChatRoom";
    }

    public void addRoom(String id, String name, String type, String... numbers) {
        String[] room = Arrays.copyOf(new String[]{id, name, type}, 3 + numbers.length);
        System.arraycopy(numbers, 0, room, 3, numbers.length);
        rooms.add(room);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        }
        String reply;
        try {
            JSONObject request = new JSONObject(body.toString("UTF-8"));
            String type = request.getString("type"), number = request.getString("no_hp");
            JSONArray found = new JSONArray();
            for (String[] room : rooms) {
                if (room[2].equals(type) && Arrays.asList(room).subList(3, room.length).contains(number)) {
                    found.put(new JSONObject().put("id", room[0]).put("name", room[1]));
                }
            }
            reply = new JSONObject().put("code", "200").put("msg", found).toString();
        } catch (JSONException e) {
            reply = "{\"code\":\"400\",\"msg\":\"" + e.getMessage().replace("\"", "'") + "\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
