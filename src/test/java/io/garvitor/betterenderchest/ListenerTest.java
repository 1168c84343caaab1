/*
 * Checks the chest event handling. Clicks and drags into storage are kept across a reopen while
 * the control row refuses changes, and closing and quitting each save the chest. A click with no
 * chest open leaves the player's own inventory to the server.
 */
package io.garvitor.betterenderchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

class ListenerTest extends StandInTestSupport {

    @Test
    void clicksAndDragsAreCommittedAndControlSlotsRefused() {
        start(false);
        run("join Alice", "perm Alice betterenderchest.rows.mvp", "cmd Alice ec");
        awaitTop("Alice");
        // Four stone dragged over slots 1 and 2 split into two per slot.
        run("click Alice 0 DIAMOND 5", "drag Alice STONE 4 1 2", "close Alice", "cmd Alice ec");
        Inventory page = awaitTop("Alice");
        assertEquals("DIAMOND x5", describe(page.getItem(0)));
        assertEquals("STONE x2", describe(page.getItem(1)));
        assertEquals("STONE x2", describe(page.getItem(2)));

        // A click with no item takes slot 0's diamonds, and the emptied slot is what the reopen
        // shows.
        run("click Alice 0", "close Alice", "cmd Alice ec");
        assertNull(awaitTop("Alice").getItem(0));

        // A click, a drag and a collect that reach the control row change nothing there.
        run("click Alice 47 DIRT 1", "drag Alice DIRT 2 3 48", "collect Alice 2");
        // Slots 47 and 48 lie in the control row at 45..53 of this 54-slot page, between the
        // previous slot and the page-info slot.
        assertEquals("GRAY_STAINED_GLASS_PANE x1", describe(top("Alice").getItem(47)));
        assertEquals("GRAY_STAINED_GLASS_PANE x1", describe(top("Alice").getItem(48)));
        // The drag over 3 and 48 was refused as a whole, so storage slot 3 got no dirt either.
        assertNull(top("Alice").getItem(3));
        assertEquals("STONE x2", describe(top("Alice").getItem(2)));
    }

    @Test
    void closingAndQuittingSaveTheChestAndDropTheViewer() {
        start(false);
        run("join Alice", "cmd Alice ec");
        awaitTop("Alice");
        run("click Alice 0 DIAMOND 1", "close Alice");
        await("the save on close", () -> storedItem("Alice", 0) != null);

        run("cmd Alice ec", "click Alice 1 STONE 2", "quit Alice");
        await("the save on quit", () -> storedItem("Alice", 1) != null);

        run("join Alice", "cmd Alice ec");
        assertEquals("STONE x2", describe(awaitTop("Alice").getItem(1)));

        // Alice closes in the tick in which Bob's click still holds her chest for its commit.
        run("click Alice 2 GOLD_INGOT 3", "join Bob", "op Bob", "cmd Bob ecadmin Alice");
        awaitTop("Bob");
        // Both events run inside one scheduled task, so they fall in the same tick.
        server.getScheduler().runTask(plugin, () -> {
            server.getPluginManager().callEvent(new InventoryClickEvent(top("Bob"), player("Bob"), 4, InventoryAction.NOTHING));
            server.getPluginManager().callEvent(new InventoryCloseEvent(top("Alice"), player("Alice")));
        });
        await("the save on Alice's close", () -> storedItem("Alice", 2) != null);
    }

    @Test
    void inventoriesOfOtherPluginsAreLeftAlone() {
        start(false);
        run("join Alice", "click Alice 0 DIAMOND 1", "close Alice");
        // With no chest open, the click lands in Alice's own inventory, and the item stays there
        // after the close.
        assertEquals("DIAMOND x1", describe(player("Alice").ownInventory().getItem(0)));
    }
}
