/*
 * Runs the proxy-wide "sudo" command, which makes a named online player send a chat line or
 * command, and offers tab completions for it. execute re-reads the config, checks the sudo.use
 * permission, then takes a console branch or a player branch. Each branch matches the first
 * argument against online players' display names and joins the remaining arguments into the text.
 * It then checks a bypass permission (plus the allow_self setting for player senders), calls chat
 * on the target and reports back. Every reply is a config string with '&' colour codes translated.
 */
package me.mixer.BungeeSudo.Commands;

import java.util.HashSet;
import java.util.Set;

import me.mixer.BungeeSudo.Main;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

public class sudo extends Command implements TabExecutor {

    /**
     * Registers the command under the name "sudo"; implementing TabExecutor makes the proxy ask
     * onTabComplete for suggestions too.
     */
    public sudo() {
        super("sudo");
    }

    @Deprecated
    public void execute(CommandSender CS, String[] arg) {
        // The config is reloaded from disk on every call, so edited messages apply without a
        // restart.
        Main.plugin.config.reloadConfig();
        // The permission check comes before any argument check, so a sender without sudo.use only
        // ever gets no_permissions.
        if (!CS.hasPermission("sudo.use")) {
            CS.sendMessage(ChatColor.translateAlternateColorCodes('&', Main.plugin.config.getConfig().getString("no_permissions")));
            return;
        }
        if (!(CS instanceof ProxiedPlayer)) {
            // A target name plus at least one word is required: "sudo Steve" alone has length 1
            // and gets no_args.
            if (arg.length < 2) {
                CS.sendMessage(ChatColor.translateAlternateColorCodes('&', Main.plugin.config.getConfig().getString("no_args")));
                return;
            }
            // The console has no player of its own, so an empty proxy leaves no possible target.
            if (Main.getInstance().getProxy().getPlayers().size() == 0) {
                CS.sendMessage(ChatColor.translateAlternateColorCodes('&', Main.plugin.config.getConfig().getString("server_is_empty")));
                return;
            }
            for (ProxiedPlayer players : Main.getInstance().getProxy().getPlayers()) {
                // The display name is compared ignoring case; every path inside this block
                // returns, so only the first match is acted on.
                if (arg[0].equalsIgnoreCase(players.getDisplayName())) {
                    String chat = "";
                    // Each argument is followed by a space, so ["Steve", "/server", "lobby"]
                    // becomes "/server lobby " with a trailing space.
                    for (int i = 1; i < arg.length; i++) {
                        chat += arg[i] + " ";
                    }
                    // Only the console-specific bypass permission is checked here, so a player
                    // holding only sudo.bypass.player can still be driven from the console.
                    if (players.hasPermission("sudo.bypass.console")) {
                        CS.sendMessage(ChatColor.translateAlternateColorCodes('&', Main.plugin.config.getConfig().getString("no_access_console")));
                        return;
                    }
                    // The text goes out with its trailing space; a leading "/" decides which
                    // success message is sent below.
                    players.chat(chat);
                    if (chat.startsWith("/")) {
                        // The template's "%text% " is collapsed first to absorb the trailing
                        // space: "Ran %text% as %player%" with chat "/spawn " for Steve gives "Ran
                        // /spawn as Steve".
                        CS.sendMessage(ChatColor.translateAlternateColorCodes('&', Main.plugin.config.getConfig().getString("successfully.command_console").replace("%text% ", "%text%").replace("%text%", chat).replace("%player%", players.getDisplayName())));
                        return;
                    } else {
                        CS.sendMessage(ChatColor.translateAlternateColorCodes('&', Main.plugin.config.getConfig().getString("successfully.message_console").replace("%text% ", "%text%").replace("%text%", chat).replace("%player%", players.getDisplayName())));
                        return;
                    }
                }

            }
        } else {
            // Player senders do not get the empty-proxy check here, since the sender is always
            // online.
            if (arg.length < 2) {
                CS.sendMessage(ChatColor.translateAlternateColorCodes('&', Main.plugin.config.getConfig().getString("no_args")));
                return;
            }
            for (ProxiedPlayer players : Main.getInstance().getProxy().getPlayers()) {
                if (arg[0].equalsIgnoreCase(players.getDisplayName())) {
                    String chat = "";
                    for (int i = 1; i < arg.length; i++) {
                        chat += arg[i] + " ";
                    }
                    // The player-side bypass permission is separate from the console one checked
                    // in the other branch.
                    if (players.hasPermission("sudo.bypass.player")) {
                        CS.sendMessage(ChatColor.translateAlternateColorCodes('&', Main.plugin.config.getConfig().getString("no_access")));
                        return;
                    }
                    // Self-targeting is refused with no_self unless allow_self is true, by
                    // comparing the target's unique id with the sender's.
                    if (!Main.plugin.config.getConfig().getBoolean("allow_self")) {
                        if (players.getUniqueId() == ((ProxiedPlayer) CS).getUniqueId()) {
                            CS.sendMessage(ChatColor.translateAlternateColorCodes('&', Main.plugin.config.getConfig().getString("no_self")));
                            return;
                        }
                    }
                    players.chat(chat);
                    if (chat.startsWith("/")) {
                        CS.sendMessage(ChatColor.translateAlternateColorCodes('&', Main.plugin.config.getConfig().getString("successfully.command_player").replace("%text% ", "%text%").replace("%text%", chat).replace("%player%", players.getDisplayName())));
                        return;
                    } else {
                        CS.sendMessage(ChatColor.translateAlternateColorCodes('&', Main.plugin.config.getConfig().getString("successfully.message_player").replace("%text% ", "%text%").replace("%text%", chat).replace("%player%", players.getDisplayName())));
                        return;
                    }
                } else {
                    // When a checked player does not match and exactly one player is online, that
                    // player is the sender. The command then replies server_is_empty; for example,
                    // if only Alex is online, "sudo Steve hi" ends here.
                    if (Main.getInstance().getProxy().getPlayers().size() == 1) {
                        CS.sendMessage(ChatColor.translateAlternateColorCodes('&', Main.plugin.config.getConfig().getString("server_is_empty")));
                        return;
                    }
                }
            }
        }
        // This is reached only when no branch above returned. no_player_found is sent if the first
        // online player's display name differs from the argument.
        for (ProxiedPlayer players : Main.getInstance().getProxy().getPlayers()) {
            if (!arg[0].equalsIgnoreCase(players.getDisplayName())) {
                CS.sendMessage(ChatColor.translateAlternateColorCodes('&', Main.plugin.config.getConfig().getString("no_player_found")));
                return;
            }
        }
    }

    /**
     * Suggestions are rebuilt into a fresh set on every call, so duplicates collapse and order is
     * not kept.
     */
    public Iterable<String> onTabComplete(CommandSender CS, String[] arg) {
        Set<String> set = new HashSet<>();
        // Without sudo.use, the first argument shows only the no_permissions_tab text and later
        // arguments show nothing.
        if (!CS.hasPermission("sudo.use")) {

            if (arg.length == 1) {
                set.add(Main.plugin.config.getConfig().getString("no_permissions_tab"));
                return set;
            } else if (arg.length > 1) {
                return set;
            }
        }

        if (arg.length == 1) {
            // With exactly one player online, the no_players_tab text is shown instead of a name
            // list.
            if (Main.getInstance().getProxy().getPlayers().size() == 1) {
                set.add(Main.plugin.config.getConfig().getString("no_players_tab"));
            } else {
                for (ProxiedPlayer proxiedPlayer : ProxyServer.getInstance().getPlayers()) {
                    // Account names are suggested here, while execute matches display names.
                    set.add(proxiedPlayer.getName());
                }

            }
        }
        if (arg.length == 2) {
            // The second argument gets a hint text rather than real completions.
            set.add(Main.plugin.config.getConfig().getString("tab_message"));
        }
        // Only lengths 1 and 2 add entries, so the third and later arguments return an empty set.
        if (arg.length >= 3) {
            return set;
        }
        return set;
    }
}
