// Stand-in for the app's backend (ServerApi's ENDPOINT), which cannot be had: a small working
// replacement on plain JDK classes that answers ServerApi's requests from what it stores in
// memory. Pushes that the real backend sends through Google Cloud Messaging wait in an outbox per
// GCM key; GET /outbox?gcm_key=KEY hands them out (and empties it) to whoever delivers them, by
// starting GCMService with the message's fields as string extras. Start it with
//   java -cp target/classes backend.BackendStub [port]
// and point the app at it with -Denhancedcalls.endpoint=http://127.0.0.1:PORT/v1
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves ServerApi-style requests on the loopback address from in-memory maps, which are read and
 * written only under the instance's lock inside handle. handle merges the query parameters with a
 * PUT body's form fields, logs the request, and then does one of two things. It returns a stored
 * image's raw bytes, or a 404 with an empty body when the name is unknown, or it passes the
 * request to route, which answers with a JSON object holding errorCode and, for some paths, data.
 * Friend uploads, calls and call acks reach other devices only through push, which files a message
 * under the recipient's GCM key and drops it when that number has no key.
 */
public class BackendStub implements HttpHandler {

    private static final int OK = 0;
    private static final int REFUSED = 1;
    private static final int INVALID_PARAM = 3;
    private static final Pattern JSON_STRING = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final HttpServer mServer;
    /** Registered number to its GCM key. */
    private final Map<String, String> mUsers = new HashMap<>();
    private final Map<String, Set<String>> mFriends = new HashMap<>();
    private final Map<String, List<String>> mAnalyzeResults = new HashMap<>();
    /** Call id to the caller's number. */
    private final Map<String, String> mCalls = new HashMap<>();
    private final Map<String, byte[]> mImages = new HashMap<>();
    private final Map<String, List<Map<String, String>>> mOutbox = new HashMap<>();
    /** Every request received, as "METHOD /path" followed by its parameters. */
    private final List<Map<String, String>> mRequests = new ArrayList<>();
    private int mNextId = 1;

    public BackendStub(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this);
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = new BackendStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in on " + stub.getEndpoint());
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/v1";
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized List<Map<String, String>> getRequests() {
        return new ArrayList<>(mRequests);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceFirst("^/v1", "");
        byte[] body = readAll(exchange.getRequestBody());
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        if ("PUT".equals(method)) {
            params.putAll(parseForm(new String(body, "UTF-8")));
        }
        byte[] answer;
        int status = 200;
        synchronized (this) {
            Map<String, String> logged = new LinkedHashMap<>(params);
            logged.put("request", method + " " + path);
            mRequests.add(logged);
            if ("GET".equals(method) && path.startsWith("/image/")) {
                answer = mImages.get(path.substring("/image/".length()));
                if (answer == null) {
                    status = 404;
                    answer = new byte[0];
                }
            } else {
                answer = route(method, path, params, body).getBytes("UTF-8");
            }
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private String route(String method, String path, Map<String, String> p, byte[] body) {
        String number = p.get("number");
        if ("PUT".equals(method) && "/users".equals(path)) {
            return register(number, p.get("gcm_key"));
        } else if ("PUT".equals(method) && "/usergcm".equals(path)) {
            if (!mUsers.containsKey(number)) {
                return answer(REFUSED, null);
            }
            mUsers.put(number, p.get("gcm_key"));
            return answer(OK, null);
        } else if ("PUT".equals(method) && ("/upload".equals(path) || "/friends".equals(path))) {
            if (!mUsers.containsKey(number) || p.get("json_data") == null) {
                return answer(REFUSED, null);
            }
            Set<String> friends = mFriends.get(number);
            if (friends == null || "/upload".equals(path)) {
                friends = new LinkedHashSet<>();
                mFriends.put(number, friends);
            }
            friends.addAll(strings(p.get("json_data")));
            List<String> registered = new ArrayList<>();
            for (String friend : friends) {
                if (mUsers.containsKey(friend) && !friend.equals(number)) {
                    registered.add(friend);
                }
            }
            String id = String.valueOf(mNextId++);
            mAnalyzeResults.put(id, registered);
            push(number, "analyze_result", "id", id);
            return answer(OK, null);
        } else if ("GET".equals(method) && "/analyzeresult".equals(path)) {
            List<String> result = mAnalyzeResults.get(p.get("id"));
            return result == null ? answer(INVALID_PARAM, null) : answer(OK, array(result));
        } else if ("PUT".equals(method) && "/phonecalls".equals(path)) {
            String from = p.get("from_number");
            if (!mUsers.containsKey(p.get("to_number"))) {
                return answer(REFUSED, null);
            }
            String cid = String.valueOf(mNextId++);
            mCalls.put(cid, from);
            push(p.get("to_number"), "phone_call", "cid", cid, "from_number", from,
                    "priority", p.get("priority"), "subject", p.get("subject"), "mood", p.get("mood"),
                    "photoid", p.get("photoid"), "lat", p.get("lat"), "lon", p.get("lon"),
                    "address", p.get("address"));
            return answer(OK, quote("{\"cid\":\"" + cid + "\"}"));
        } else if ("PUT".equals(method) && "/phonecalls_ack".equals(path)) {
            String caller = mCalls.get(p.get("cid"));
            if (caller == null) {
                return answer(REFUSED, null);
            }
            push(caller, "phone_call_ack", "cid", p.get("cid"), "status", "4");
            return answer(OK, null);
        } else if ("POST".equals(method) && "/image".equals(path) && p.get("filename") != null) {
            mImages.put(p.get("filename"), body);
            return answer(OK, quote("{}"));
        } else if ("GET".equals(method) && "/outbox".equals(path)) {
            List<Map<String, String>> messages = mOutbox.remove(p.get("gcm_key"));
            StringBuilder b = new StringBuilder("[");
            if (messages != null) {
                for (Map<String, String> m : messages) {
                    b.append(b.length() > 1 ? "," : "").append(object(m));
                }
            }
            return b.append("]").toString();
        }
        return answer(INVALID_PARAM, null);
    }

    /**
     * A device that registers again under another number drops the old one; the users who have
     * a number among their friends hear of it joining or leaving.
     */
    private String register(String number, String gcmKey) {
        if (number == null || number.isEmpty()) {
            return answer(INVALID_PARAM, null);
        }
        for (Map.Entry<String, String> user : new ArrayList<>(mUsers.entrySet())) {
            if (gcmKey != null && !gcmKey.isEmpty() && gcmKey.equals(user.getValue())
                    && !user.getKey().equals(number)) {
                mUsers.remove(user.getKey());
                mFriends.remove(user.getKey());
                notifyFriendsOf(user.getKey(), "friend_deleted");
            }
        }
        mUsers.put(number, gcmKey);
        notifyFriendsOf(number, "new_friend");
        return answer(OK, null);
    }

    private void notifyFriendsOf(String number, String cmd) {
        for (Map.Entry<String, Set<String>> friends : mFriends.entrySet()) {
            if (friends.getValue().contains(number) && !friends.getKey().equals(number)) {
                push(friends.getKey(), cmd, "number", number);
            }
        }
    }

    private void push(String toNumber, String cmd, String... fields) {
        String key = mUsers.get(toNumber);
        if (key == null) {
            return;
        }
        Map<String, String> message = new LinkedHashMap<>();
        message.put("cmd", cmd);
        for (int i = 0; i < fields.length; i += 2) {
            message.put(fields[i], fields[i + 1] == null ? "" : fields[i + 1]);
        }
        List<Map<String, String>> box = mOutbox.get(key);
        if (box == null) {
            box = new ArrayList<>();
            mOutbox.put(key, box);
        }
        box.add(message);
    }

    private static String answer(int errorCode, String data) {
        return "{\"errorCode\":" + errorCode + (data == null ? "" : ",\"data\":" + data) + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static String array(List<String> values) {
        StringBuilder b = new StringBuilder("[");
        for (String v : values) {
            b.append(b.length() > 1 ? "," : "").append(quote(v));
        }
        return b.append("]").toString();
    }

    private static String object(Map<String, String> m) {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, String> e : m.entrySet()) {
            b.append(b.length() > 1 ? "," : "").append(quote(e.getKey())).append(":").append(quote(e.getValue()));
        }
        return b.append("}").toString();
    }

    /** The string values of a JSON text such as {"friends":["1","2"]}, keys left out. */
    private static List<String> strings(String json) {
        List<String> values = new ArrayList<>();
        int start = json.indexOf('[');
        if (start >= 0) {
            Matcher m = JSON_STRING.matcher(json.substring(start));
            while (m.find()) {
                values.add(m.group(1).replace("\\\"", "\"").replace("\\\\", "\\"));
            }
        }
        return values;
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
