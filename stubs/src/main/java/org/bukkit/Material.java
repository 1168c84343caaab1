// Stand-in for the Bukkit API (stubs/): not the real server.
package org.bukkit;

/** A few items; BLUE_ICE and NETHERITE_PICKAXE tell Adventure the server is 1.16 or newer. */
public enum Material {
    AIR, STONE, DIRT, COBBLESTONE, OAK_LOG, OAK_PLANKS, SAND, GLASS, COAL, IRON_INGOT, GOLD_INGOT, DIAMOND,
    EMERALD, ARROW, PAPER, BOOK, CHEST, ENDER_CHEST, ENDER_PEARL, BLUE_ICE, NETHERITE_PICKAXE,
    GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE;

    /** The material with exactly this name, or null. */
    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }
}
