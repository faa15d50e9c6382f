package standin;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the account portal's phone-remote routes (tvportal.example): a TV registers as a
 * receiver and long-polls for the commands a signed-in phone queued for it; the companion bot
 * reports its heartbeat. Every route wants the session cookie, as the real one does.
 */
public final class Portal {
    private final AtomicLong ids = new AtomicLong(100);
    private final Map<String, List<JSONObject>> queues = new ConcurrentHashMap<>();
    /** Heartbeats received, newest last. */
    public final List<String> heartbeats = new ArrayList<>();
    private volatile String lastDevice;

    static boolean signedIn(HttpExchange ex) {
        // Any Cookie header that contains session= counts as signed in, whatever its value; a real
        // portal would have to match that value to a live session.
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        return cookie != null && cookie.contains("session=");
    }

    /** What a phone does: queue a command ({"action":"up"} ...) for the last TV that registered. */
    public synchronized void command(JSONObject command) throws JSONException {
        if (lastDevice == null) throw new IllegalStateException("no TV registered yet");
        JSONObject c = new JSONObject(command.toString());
        c.put("id", ids.incrementAndGet());
        queues.computeIfAbsent(lastDevice, d -> new ArrayList<>()).add(c);
        notifyAll();
    }

    public String lastDevice() { return lastDevice; }

    void handle(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        if (!signedIn(ex)) { StandIn.json(ex, 401, "{}"); return; }
        String method = ex.getRequestMethod();
        if (path.equals("/v1/account/remote/receiver") && method.equals("POST")) {
            // The id comes from the cookie's hash, so every TV sending the same cookie gets the
            // same receiver, and queued commands stay in memory with none ever removed.
            String device = "tv-" + Long.toHexString(Math.abs(ex.getRequestHeaders().getFirst("Cookie").hashCode()))
                    + "-receiver";
            lastDevice = device;
            StandIn.json(ex, 200, new JSONObject().put("device_id", device).put("cursor", ids.get()).toString());
        } else if (path.matches("/v1/account/remote/[A-Za-z0-9_-]+/commands")) {
            String device = path.split("/")[4];
            if (method.equals("POST")) {
                lastDevice = device;
                command(new JSONObject(StandIn.body(ex)));
                StandIn.json(ex, 200, "{}");
                return;
            }
            long after = Long.parseLong(q.getOrDefault("after", "0"));
            long until = System.currentTimeMillis() + 1000L * Math.min(25, Integer.parseInt(q.getOrDefault("wait", "0")));
            JSONArray out = new JSONArray();
            synchronized (this) {
                while (true) {
                    for (JSONObject c : queues.getOrDefault(device, new ArrayList<>()))
                        if (c.getLong("id") > after) out.put(c);
                    long left = until - System.currentTimeMillis();
                    if (out.length() > 0 || left <= 0) break;
                    wait(left);
                }
            }
            StandIn.json(ex, 200, out.toString());
        } else if (path.equals("/v1/account/agent/executor") && method.equals("POST")) {
            synchronized (heartbeats) { heartbeats.add(StandIn.body(ex)); }
            StandIn.json(ex, 200, "{}");
        } else {
            StandIn.json(ex, 404, "{}");
        }
    }
}
