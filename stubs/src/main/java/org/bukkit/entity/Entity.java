// Stand-in for the Bukkit API (stubs/): not the real server.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    UUID getUniqueId();

    /** Paper/Folia: the scheduler that runs tasks where this entity is. */
    EntityScheduler getScheduler();
}
