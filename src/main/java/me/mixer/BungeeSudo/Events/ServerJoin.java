/*
 * On each post-login, a player holding sudo.updatecheck has an UpdateChecker fetch a version for
 * id 90220. If that differs, ignoring case, from the plugin's own version, the player gets the
 * configured update_text with %oldversion% and %newversion% filled in, followed by a link line.
 */
package me.mixer.BungeeSudo.Events;

import me.mixer.BungeeSudo.Main;
import me.mixer.BungeeSudo.Utilities.UpdateChecker;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class ServerJoin implements Listener {

    /**
     * This is read once when the listener is built, and that instance serves every later login.
     */
    private Main plugin = Main.getInstance();

    @Deprecated
    @EventHandler
    public void postLogin(PostLoginEvent e) {
        if (e.getPlayer().hasPermission("sudo.updatecheck")) {
            // The message is sent from inside the callback, so nothing is sent until getVersion
            // hands a version over.
            new UpdateChecker(plugin, 90220).getVersion(version -> {
                if (!this.plugin.getDescription().getVersion().equalsIgnoreCase(version)) {
                    e.getPlayer().sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.config.getConfig().getString("update_text").replace("%oldversion%", this.plugin.getDescription().getVersion()).replace("%newversion%", version)));
                    e.getPlayer().sendMessage("https://www.spigotmc.org/resources/bungeecord-sudo.90220/");
            }
            });
        }
    }
}
