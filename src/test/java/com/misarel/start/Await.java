package com.misarel.start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import gameserver.GameServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Bounded waits for the tests: the main looper runs while they wait.
 */
public final class Await {
    private static final long TIMEOUT_MS = 30 * 1000;

    private Await() {
    }

    public static void until(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** The server's requests from index from on that match, as they stand now. */
    public static List<GameServer.Request> received(int from, Predicate<GameServer.Request> match) {
        List<GameServer.Request> all = GameServer.requests();
        List<GameServer.Request> found = new ArrayList<GameServer.Request>();
        for (int i = from; i < all.size(); i++) {
            if (match.test(all.get(i))) {
                found.add(all.get(i));
            }
        }
        return found;
    }

    /** Waits for the first request from index from on that matches. */
    public static GameServer.Request request(int from, Predicate<GameServer.Request> match)
            throws InterruptedException {
        until("a request at the game server", () -> !received(from, match).isEmpty());
        return received(from, match).get(0);
    }
}
