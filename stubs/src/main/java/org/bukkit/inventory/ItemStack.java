// Stand-in for the Bukkit API (stubs/): not the real server.
package org.bukkit.inventory;

import java.util.*;
import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.meta.ItemMeta;
import standin.StandInItemMeta;

/**
 * Unlike Bukkit's ItemStack, equals and hashCode are not overridden, so two stacks are equal only
 * when they are the same object.
 */
public class ItemStack implements ConfigurationSerializable, Cloneable {
    private Material type;
    private int amount;
    private short damage;
    private StandInItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this(type, amount, (short) 0);
    }

    public ItemStack(Material type, int amount, short damage) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
        this.damage = damage;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** A copy of the meta (changes need setItemMeta); null for AIR. */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) {
            return null;
        }
        return meta == null ? new StandInItemMeta() : meta.copy();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null || ((StandInItemMeta) itemMeta).isEmpty() ? null : ((StandInItemMeta) itemMeta).copy();
        return true;
    }

    /** Same type, damage and meta; the amount may differ. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && damage == other.damage && Objects.equals(meta, other.meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        if (amount != 1) {
            map.put("amount", amount);
        }
        if (damage != 0) {
            map.put("damage", damage);
        }
        if (meta != null) {
            map.put("meta", meta.serialize());
        }
        return map;
    }

    public static ItemStack deserialize(Map<String, Object> map) {
        Material type = Material.getMaterial(String.valueOf(map.get("type")));
        if (type == null) {
            throw new IllegalArgumentException("Unknown material: " + map.get("type"));
        }
        ItemStack item = new ItemStack(type, map.get("amount") instanceof Number n ? n.intValue() : 1,
                map.get("damage") instanceof Number d ? d.shortValue() : (short) 0);
        if (map.get("meta") instanceof Map<?, ?> metaMap) {
            item.setItemMeta(StandInItemMeta.deserialize(metaMap));
        }
        return item;
    }
}
