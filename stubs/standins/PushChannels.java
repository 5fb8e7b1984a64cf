/*
 * Stand-in for the push part of the newscloud API (http://news2.example/oz/pushNotification/): it
 * keeps which push channels each device token is registered for.
 *   GET  pushCategories?token=T                 -> {"categories":["name",...]} of the token T
 *   POST addDeviceToPushCategories/             -> form categoryNames (one or repeated),
 *                                                  deviceToken, deviceType, androidId; answers true
 *   POST removeDeviceFromPushCategories/        -> form categoryNames, deviceToken, deviceType;
 *                                                  answers true
 * A change answers false (and changes nothing) without a device token or device type, without a
 * channel name, or when a named channel is not one the server offers. The channels offered are
 * the newsroom's own list below; a test may withdraw one (withdraw), as the newsroom would.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PushChannels implements HttpHandler {

    static final String PREFIX = "/oz/pushNotification/";

    /** The channels the newsroom offers. */
    private static final Set<String> OFFERED = new LinkedHashSet<String>(
            Arrays.asList("eilmeldungen", "lokales", "sport", "politik"));

    /** Device token to the channels it is registered for. */
    private static final Map<String, Set<String>> REGISTRATIONS = new LinkedHashMap<String, Set<String>>();

    /** The channels the token is registered for, in the order they were added. */
    public static synchronized List<String> channelsOf(String token) {
        Set<String> channels = REGISTRATIONS.get(token);
        return channels == null ? Collections.<String>emptyList() : new ArrayList<String>(channels);
    }

    /** The newsroom stops offering the channel: devices can no longer be added to it. */
    public static synchronized void withdraw(String channel) {
        OFFERED.remove(channel);
    }

    /** The newsroom offers the channel (again). */
    public static synchronized void offer(String channel) {
        OFFERED.add(channel);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().substring(PREFIX.length());
        Map<String, List<String>> parameters = StandIns.parameters(exchange);
        if (action.equals("pushCategories") && "GET".equals(exchange.getRequestMethod())) {
            StringBuilder json = new StringBuilder("{\"categories\":[");
            List<String> channels = channelsOf(StandIns.parameter(parameters, "token"));
            for (int i = 0; i < channels.size(); i++) {
                json.append(i > 0 ? "," : "").append('"').append(channels.get(i)).append('"');
            }
            StandIns.send(exchange, 200, "application/json; charset=utf-8", json.append("]}").toString());
        } else if ((action.equals("addDeviceToPushCategories/") || action.equals("removeDeviceFromPushCategories/"))
                && "POST".equals(exchange.getRequestMethod())) {
            boolean done = change(action.startsWith("add"), parameters.get("categoryNames"),
                    StandIns.parameter(parameters, "deviceToken"), StandIns.parameter(parameters, "deviceType"));
            StandIns.send(exchange, 200, "application/json; charset=utf-8", done ? "true" : "false");
        } else {
            StandIns.send(exchange, 404, "text/plain", "not found");
        }
    }

    private static synchronized boolean change(boolean add, List<String> names, String token, String type) {
        if (names == null || names.isEmpty() || isEmpty(token) || isEmpty(type)) {
            return false;
        }
        for (String name : names) {
            if (isEmpty(name) || (add && !OFFERED.contains(name))) {
                return false;
            }
        }
        Set<String> channels = REGISTRATIONS.get(token);
        if (channels == null) {
            channels = new LinkedHashSet<String>();
            REGISTRATIONS.put(token, channels);
        }
        if (add) {
            channels.addAll(names);
        } else {
            channels.removeAll(names);
        }
        return true;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
