// Stand-in for the Bukkit API: the chat colours ChunkManager uses.
package org.bukkit;

/**
 * Only four colours, unlike Bukkit's full enum.
 */
public enum ChatColor {
    RED('c'), YELLOW('e'), GRAY('7'), AQUA('b');

    // The sign that starts a colour code in a message
    static final char COLOR_CHAR = '\u00A7';

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    // The colour code as it stands in a message
    @Override
    public String toString() {
        return "" + COLOR_CHAR + code;
    }

    // Turn codes written with altColorChar (as '&c') into colour codes
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        return text.replaceAll(java.util.regex.Pattern.quote(String.valueOf(altColorChar)) + "(?=[0-9a-fk-orA-FK-OR])",
                String.valueOf(COLOR_CHAR));
    }
}
