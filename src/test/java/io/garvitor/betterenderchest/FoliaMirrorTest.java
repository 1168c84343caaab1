/*
 * Two players viewing one chest each get a separate window, and an item placed in either window
 * shows up in the same slot of the other.
 */
package io.garvitor.betterenderchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import org.junit.jupiter.api.Test;

class FoliaMirrorTest extends StandInTestSupport {

    @Test
    void twoViewersEachGetAWindowKeptInStep() {
        start(true);
        run("join Alice", "cmd Alice ec", "join Bob", "op Bob", "cmd Bob ecadmin Alice");
        awaitTop("Alice");
        awaitTop("Bob");
        assertNotSame(top("Alice"), top("Bob"));

        run("click Bob 2 DIAMOND 3");
        // The copy into the other window is not immediate, so it is awaited.
        await("Bob's item in Alice's window", () -> top("Alice").getItem(2) != null);
        assertEquals("DIAMOND x3", describe(top("Alice").getItem(2)));

        run("click Alice 5 STONE 1");
        await("Alice's item in Bob's window", () -> top("Bob").getItem(5) != null);
        assertEquals("STONE x1", describe(top("Bob").getItem(5)));
    }
}
