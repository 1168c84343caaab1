/*
 * Pages through a two-page chest with the control-row buttons, checking that each page keeps its
 * own items. It also checks that a tier granted while the chest is closed gives the larger layout
 * on the next open.
 */
package io.garvitor.betterenderchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

class PagingTest extends StandInTestSupport {

    @Test
    void pagesThroughTheChestAndKeepsEachPagesItems() {
        start(false);
        run("join Alice", "perm Alice betterenderchest.rows.mvp", "cmd Alice ec");
        Inventory first = awaitTop("Alice");
        // Five storage rows plus the control row give 6 × 9 = 54 slots.
        assertEquals(54, first.getSize());
        assertEquals("Better Ender Chest (Page 1/2)", server.title(first));
        // The first page has no previous page, so slot 45 shows a pane instead of an arrow.
        assertEquals("GRAY_STAINED_GLASS_PANE x1", describe(first.getItem(45)));
        assertEquals("PAPER x1", describe(first.getItem(49)));
        assertEquals("Page 1/2", plain(first.getItem(49).getItemMeta().getDisplayName()));
        assertEquals("ARROW x1", describe(first.getItem(53)));

        run("click Alice 0 DIAMOND 5", "click Alice 53");
        Inventory second = top("Alice");
        assertEquals("Better Ender Chest (Page 2/2)", server.title(second));
        assertEquals("ARROW x1", describe(second.getItem(45)));
        assertEquals("GRAY_STAINED_GLASS_PANE x1", describe(second.getItem(53)));
        // Page 2's slot 0 is the chest's slot 45, which holds nothing yet.
        assertNull(second.getItem(0));

        run("click Alice 1 STONE 3", "click Alice 45");
        assertEquals("Better Ender Chest (Page 1/2)", server.title(top("Alice")));
        assertEquals("DIAMOND x5", describe(top("Alice").getItem(0)));
        // The stone went to page 2, so page 1's slot 1 stays empty.
        assertNull(top("Alice").getItem(1));

        run("click Alice 53");
        assertEquals("STONE x3", describe(top("Alice").getItem(1)));
    }

    @Test
    void aTierGrantedAfterAnOpenGivesTheNewSizeAndPages() {
        start(false);
        run("join Alice", "cmd Alice ec");
        assertEquals(27, awaitTop("Alice").getSize());
        run("click Alice 0 DIAMOND 5", "close Alice", "perm Alice betterenderchest.rows.mvp", "cmd Alice ec");

        Inventory regrown = awaitTop("Alice");
        // The diamonds stored under the 27-slot layout reappear at slot 0 of the larger chest.
        assertEquals(54, regrown.getSize());
        assertEquals("Better Ender Chest (Page 1/2)", server.title(regrown));
        assertEquals("DIAMOND x5", describe(regrown.getItem(0)));
        run("click Alice 53");
        assertEquals("Better Ender Chest (Page 2/2)", server.title(top("Alice")));
    }
}
