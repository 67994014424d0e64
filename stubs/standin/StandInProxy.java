/*
 * A plain stand-in for the BungeeCord proxy host, which no registry serves: it loads the plugin jar
 * with the API's own PluginManager, reads typed lines (see the README) and prints what senders get.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {

    public final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    private final Logger logger = Logger.getLogger("StandInProxy");
    private final PrintStream out;
    private final File pluginsFolder;
    private final CommandSender console;
    private final PluginManager pluginManager;
    // runAsync tasks run in order, off the typing thread.
    private final ExecutorService async = Executors.newSingleThreadExecutor();

    public StandInProxy(File folder, File jar, PrintStream out) throws IOException {
        this.out = out;
        pluginsFolder = new File(folder, "plugins");
        pluginsFolder.mkdirs();
        Files.copy(jar.toPath(), new File(pluginsFolder, jar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        console = sender(CommandSender.class, "CONSOLE", null);
        setInstance(this);
        pluginManager = new PluginManager(this);
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    /** Arguments: the folder to run in and the plugin jar. */
    public static void main(String[] args) throws IOException {
        StandInProxy proxy = new StandInProxy(new File(args[0]), new File(args[1]), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            proxy.type(line);
        }
        proxy.async.shutdown();
    }

    public void type(String line) {
        String[] words = line.split(" ", 3);
        if (words[0].equals("join")) {
            String[] joined = line.split(" ");
            ProxiedPlayer player = sender(ProxiedPlayer.class, joined[1], new HashSet<>(Arrays.asList(joined).subList(2, joined.length)));
            players.put(joined[1], player);
            // BungeeCord goes on to connect the player through this callback; here the target
            // server is null and the callback does nothing.
            pluginManager.callEvent(new PostLoginEvent(player, null, (event, error) -> { }));
        } else if (words[0].equals("say")) {
            ProxiedPlayer player = players.get(words[1]);
            if (!words[2].startsWith("/") || !pluginManager.dispatchCommand(player, words[2].substring(1))) {
                player.chat(words[2]);
            }
        } else if (words[0].equals("tab")) {
            ArrayList<String> suggestions = new ArrayList<>();
            pluginManager.dispatchCommand(players.get(words[1]), words[2].substring(1), suggestions);
            out.println("[" + words[1] + " tab] " + String.join(", ", suggestions));
        } else if (!pluginManager.dispatchCommand(console, line)) {
            out.println("[CONSOLE] Unknown command: " + line);
        }
    }

    /** A command sender or player; null permissions hold every permission, as the console does. */
    private <T extends CommandSender> T sender(Class<T> type, String name, Set<String> permissions) {
        UUID id = UUID.randomUUID();
        return stub(type, (self, method, args) -> {
            switch (method.getName()) {
                case "getName":
                case "getDisplayName":
                case "toString":
                    return name;
                case "getUniqueId":
                    return id;
                case "hasPermission":
                    // Permissions are fixed from the join line, whereas BungeeCord gives players
                    // the permissions of their configured groups.
                    return permissions == null || permissions.contains(args[0]);
                case "sendMessage":
                    out.println("[" + name + "] " + ChatColor.stripColor((String) args[0]));
                    return null;
                case "chat":
                    out.println("[" + name + " -> server] " + args[0]);
                    return null;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    private static <T> T stub(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    private static <T> T none() {
        throw new UnsupportedOperationException("not part of the stand-in");
    }

    public String getName() { return "StandInProxy"; }
    public String getVersion() { return "stand-in"; }
    public Logger getLogger() { return logger; }
    public Collection<ProxiedPlayer> getPlayers() { return players.values(); }
    public PluginManager getPluginManager() { return pluginManager; }
    public CommandSender getConsole() { return console; }
    public File getPluginsFolder() { return pluginsFolder; }
    /**
     * Always empty here, unlike BungeeCord, which returns the commands its configuration disables.
     */
    public Collection<String> getDisabledCommands() { return new HashSet<>(); }

    public ProxyConfig getConfig() {
        // Only isLogCommands is answered, always false; any other setting throws, where BungeeCord
        // returns its configured value.
        return stub(ProxyConfig.class, (self, method, args) -> method.getName().equals("isLogCommands") ? false : none());
    }

    public TaskScheduler getScheduler() {
        return stub(TaskScheduler.class, (self, method, args) -> {
            if (!method.getName().equals("runAsync")) {
                return none();
            }
            // The owning plugin is ignored and null is returned instead of a ScheduledTask, so
            // nothing here can be cancelled.
            async.execute((Runnable) args[1]);
            return null;
        });
    }

    public String getTranslation(String name, Object... args) { return none(); }
    /**
     * Throws here, while BungeeCord returns the online player of that name or null; getOnlineCount
     * below likewise throws.
     */
    public ProxiedPlayer getPlayer(String name) { return none(); }
    public ProxiedPlayer getPlayer(UUID uuid) { return none(); }
    public int getOnlineCount() { return none(); }
    public Map<String, ServerInfo> getServers() { return none(); }
    public ServerInfo getServerInfo(String name) { return none(); }
    public ConfigurationAdapter getConfigurationAdapter() { return none(); }
    public void setConfigurationAdapter(ConfigurationAdapter adapter) { none(); }
    public ReconnectHandler getReconnectHandler() { return none(); }
    public void setReconnectHandler(ReconnectHandler handler) { none(); }
    public void stop() { none(); }
    public void stop(String reason) { none(); }
    public void registerChannel(String channel) { none(); }
    public void unregisterChannel(String channel) { none(); }
    public Collection<String> getChannels() { return none(); }
    public String getGameVersion() { return none(); }
    public int getProtocolVersion() { return none(); }
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return none(); }
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return none(); }
    public void broadcast(String message) { none(); }
    public void broadcast(BaseComponent... message) { none(); }
    public void broadcast(BaseComponent message) { none(); }
    public Collection<ProxiedPlayer> matchPlayer(String name) { return none(); }
    public Title createTitle() { return none(); }
    public Unsafe unsafe() { return none(); }
}
