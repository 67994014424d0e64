package me.mixer.BungeeSudo.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.function.Consumer;

import me.mixer.BungeeSudo.Main;

/**
 * Looks up the published version of a resource off the proxy's thread. The system property
 * bungeesudo.updateUrl replaces the part of the address before the resource id.
 */
public class UpdateChecker {
    private Main plugin;
    private int resourceId;

    public UpdateChecker(Main plugin, int resourceId) {
        this.plugin = plugin;
        this.resourceId = resourceId;
    }

    public void getVersion(final Consumer<String> consumer) {
        plugin.getProxy().getScheduler().runAsync(plugin, () -> {
            String url = System.getProperty("bungeesudo.updateUrl", "https://api.spigotmc.org/legacy/update.php?resource=") + resourceId;
            try (InputStream is = new URL(url).openStream(); Scanner scanner = new Scanner(is)) {
                if (scanner.hasNext()) {
                    consumer.accept(scanner.next());
                }
            } catch (IOException e) {
                plugin.getLogger().info("Cannot look for updates: " + e.getMessage());
            }
        });
    }
}
