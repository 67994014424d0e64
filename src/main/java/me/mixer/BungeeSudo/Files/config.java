/*
 * Keeps config.yml in the plugin's data folder. The constructor copies the bundled default there
 * if it is absent. getConfig loads the file lazily through reloadConfig, and saveConfig writes the
 * loaded tree back. Both the file and the loaded tree are held in fields that every method shares.
 */
package me.mixer.BungeeSudo.Files;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;

import me.mixer.BungeeSudo.Main;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class config {
    private String configname = "config.yml";
    private Main plugin;
    /**
     * This stays null until a load succeeds; if loading fails with an IOException, getConfig
     * returns null.
     */
    private Configuration dataConfig = null;
    private File configFile = null;


    /**
     * The default file is copied during construction, so it exists before the first getConfig
     * call.
     */
    public config(Main parent) {
        plugin = parent;
        this.saveDefaultConfig();
    }

    public void reloadConfig() {
        // saveDefaultConfig already sets configFile in the constructor, so this only applies if
        // that call is skipped.
        if (configFile == null) {
            configFile = new File(plugin.getDataFolder(), configname);
        }
        try {
            if (!configFile.exists()) {
                // A missing file is recreated from the bundled default.
                saveDefaultConfig();
            }
            dataConfig = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public Configuration getConfig() {
        if (dataConfig == null) {
            // A call made while dataConfig is still null triggers a load; after that, the cached
            // tree is returned until reloadConfig runs again.
            this.reloadConfig();
        }
        return dataConfig;
    }

    public void saveConfig() {
        // Nothing has been loaded yet, so there is no tree to write.
        if (dataConfig == null) {

            return;
        }
        if (configFile == null) {
            return;
        }
        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(dataConfig, configFile);
        } catch (IOException ex) {
            plugin.getLogger().log(Level.SEVERE, "Could not save config to " + configFile, ex);
        }

    }

    public void saveDefaultConfig() {
        // configFile is set unconditionally, so this method also fixes the path reloadConfig and
        // saveConfig use.
        configFile = new File(plugin.getDataFolder(), configname);
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdir();
        }
        try {
            // An existing file is never overwritten, so user edits survive restarts.
            if (!configFile.exists()) {
                configFile.createNewFile();
                // copy the bundled default config into the data folder
                try (InputStream is = plugin.getResourceAsStream(configname); OutputStream os = new FileOutputStream(configFile)) {
                    // The bundled resource is copied byte for byte into the new file, and
                    // try-with-resources closes both streams.
                    ByteStreams.copy(is, os);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
