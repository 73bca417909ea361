// Stand-in for the Bukkit API: anything that stands in a world; in the stand-in, only players do.
package org.bukkit.entity;

public interface Entity {
}
