// Stand-in for the Bukkit API: a tile entity; the stand-in's worlds hold none.
package org.bukkit.block;

/**
 * Declares none of Bukkit's BlockState methods.
 */
public interface BlockState {
}
