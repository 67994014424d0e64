/*
 * Sets the shared instance first, so getInstance returns null until onEnable runs, then hands this
 * plugin to the config class and registers the command and the login listener with the proxy.
 */
package me.mixer.BungeeSudo;

import me.mixer.BungeeSudo.Commands.sudo;
import me.mixer.BungeeSudo.Events.ServerJoin;
import me.mixer.BungeeSudo.Files.config;

import net.md_5.bungee.api.plugin.Plugin;

/**
 * The plugin's start: loads config.yml and registers /sudo and the login listener.
 */
public class Main extends Plugin {

    public static Main plugin;
    public config config;

    public static Main getInstance() {
        return plugin;
    }

    @Override
    public void onEnable() {
        plugin = this;
        config = new config(this);
        getProxy().getPluginManager().registerCommand(this, new sudo());
        getProxy().getPluginManager().registerListener(this, new ServerJoin());
    }
}
