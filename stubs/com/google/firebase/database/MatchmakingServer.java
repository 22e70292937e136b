package com.google.firebase.database;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the game's matchmaking server, which is not part of the app; Repo starts it when
 * the first request is written. A client writes cmd/<uid> = "<nanoTime>~<name>~<avatar>~<serverKey>"
 * and waits for its ticket at ps/<uid>. Two waiting requests are paired, first come first served:
 * both get a new match key, the first seat p1 and the other's name and avatar, on the first
 * request's server (1 when it names none). A request set back to null is withdrawn.
 */
final class MatchmakingServer implements ValueEventListener {
    private final DatabaseReference root = new DatabaseReference("");
    /** Requests seen, by uid, so that a request is served once. */
    private final Map<String, String> seen = new HashMap<>();
    /** Requests not yet paired, in arrival order. */
    private final Map<String, String[]> waiting = new LinkedHashMap<>();

    private MatchmakingServer() {
    }

    static void start() {
        MatchmakingServer server = new MatchmakingServer();
        server.root.child("cmd").addValueEventListener(server);
    }

    @Override
    public void onDataChange(DataSnapshot commands) {
        Map<String, String> requests = new HashMap<>();
        for (DataSnapshot c : commands.getChildren()) {
            if (c.getValue() instanceof String) requests.put(c.getKey(), (String) c.getValue());
        }
        seen.keySet().retainAll(requests.keySet());
        waiting.keySet().retainAll(requests.keySet());
        for (DataSnapshot c : commands.getChildren()) {
            String uid = c.getKey(), request = requests.get(uid);
            if (request != null && !request.equals(seen.put(uid, request))) {
                waiting.remove(uid);
                waiting.put(uid, request.split("~", -1));
            }
        }
        while (waiting.size() >= 2) {
            Iterator<Map.Entry<String, String[]>> it = waiting.entrySet().iterator();
            Map.Entry<String, String[]> first = it.next();
            it.remove();
            Map.Entry<String, String[]> second = it.next();
            it.remove();
            String key = UUID.randomUUID().toString().replace("-", "");
            int server = 1;
            try {
                server = Integer.parseInt(field(first.getValue(), 3));
            } catch (NumberFormatException e) {
                // no server named: the default one
            }
            Map<String, Object> tickets = new HashMap<>();
            tickets.put("ps/" + first.getKey(), ticket(server, key, "p1", "2", second.getValue()));
            tickets.put("ps/" + second.getKey(), ticket(server, key, "p2", "1", first.getValue()));
            root.updateChildren(tickets);
        }
    }

    private static Map<String, Object> ticket(int server, String key, String seat, String other, String[] request) {
        Map<String, Object> ticket = new HashMap<>();
        ticket.put("s", server);
        ticket.put("id", key);
        ticket.put("w", seat);
        ticket.put("n" + other, field(request, 1));
        ticket.put("av" + other, field(request, 2));
        ticket.put("m", false);
        return ticket;
    }

    private static String field(String[] request, int i) {
        return i < request.length ? request[i] : null;
    }

    @Override
    public void onCancelled(DatabaseError error) {
    }
}
