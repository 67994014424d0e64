/*
 * Drives the built plugin jar through StandInProxy by typing console, join, say and tab lines and
 * matching the captured output. A class-wide setup starts one proxy in a temporary folder and
 * points the update lookup at a local file. An after-step clears players and restores config.yml,
 * because every test shares that proxy and one output buffer. Expected messages are read from the
 * bundled config.yml with colour codes stripped, so the tests follow edits to its texts.
 */
package me.mixer.BungeeSudo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInProxy;

/** Runs the packaged jar in the stand-in proxy and types lines as its users would. */
public class BungeeSudoIT {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static final Path BUNDLED = new File("target/classes/config.yml").toPath();
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static StandInProxy proxy;
    private static Path config;
    private static byte[] configAfterStart;
    private static Configuration bundled;

    @BeforeClass
    public static void start() throws IOException {
        // Set before the proxy starts, so the update lookup reads the file version-<resource id>
        // in the temporary folder instead of a web address.
        System.setProperty("bungeesudo.updateUrl", folder.getRoot().toURI() + "version-");
        // Constructing the proxy copies the jar in and enables the plugin at once, with all output
        // going to OUT with autoflush on.
        proxy = new StandInProxy(folder.getRoot(), new File("target/BungeeSudo.jar"), new PrintStream(OUT, true));
        config = new File(folder.getRoot(), "plugins/BungeeSudo/config.yml").toPath();
        // Snapshot taken right after enable, before any test edits the file.
        configAfterStart = Files.readAllBytes(config);
        bundled = ConfigurationProvider.getProvider(YamlConfiguration.class).load(BUNDLED.toFile());
    }

    @After
    public void reset() throws Exception {
        // Waits for update checks started by logins, so their output cannot spill into the next
        // test's buffer.
        settle();
        // The map backs getPlayers, so clearing it leaves no one online for the next test.
        proxy.players.clear();
        Files.copy(BUNDLED, config, StandardCopyOption.REPLACE_EXISTING);
        proxy.type("sudo"); // any use of /sudo re-reads config.yml
    }

    /**
     * Clears the buffer first, so the result holds only what these lines printed, plus any
     * asynchronous output that arrives meanwhile.
     */
    private static String run(String... lines) {
        OUT.reset();
        for (String line : lines) {
            proxy.type(line);
        }
        return OUT.toString();
    }

    /** Waits, bounded, until the queued asynchronous tasks have run; returns the output since run. */
    private static String settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        proxy.getScheduler().runAsync(null, done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return OUT.toString();
    }

    private static String text(String key) {
        return ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', bundled.getString(key)));
    }

    @Test
    public void startCopiesBundledConfig() throws IOException {
        // Proves the plugin wrote the bundled config.yml byte for byte into its data folder on
        // first enable.
        assertArrayEquals(Files.readAllBytes(BUNDLED), configAfterStart);
    }

    @Test
    public void consoleSudo() {
        assertThat(run("sudo Steve hi"), containsString("[CONSOLE] " + text("server_is_empty")));
        run("join Steve", "join Admin sudo.bypass.console");
        // Lower-case steve still reaches Steve, and text starting with / is reported as run; the
        // forced chat ends with a space before the newline.
        String out = run("sudo steve /spawn now");
        assertThat(out, containsString("[Steve -> server] /spawn now \n"));
        assertThat(out, containsString("[CONSOLE] Ran /spawn now on Steve\n"));
        // Upper case also matches, and text without a slash is reported as sent rather than run.
        out = run("sudo STEVE hello there");
        assertThat(out, containsString("[Steve -> server] hello there \n"));
        assertThat(out, containsString("[CONSOLE] Sent hello there as Steve\n"));
        assertThat(run("sudo Steve"), containsString("[CONSOLE] " + text("no_args")));
        // Admin holds sudo.bypass.console, so the console is refused and nothing reaches the
        // server.
        out = run("sudo Admin hi");
        assertThat(out, containsString("[CONSOLE] " + text("no_access_console")));
        assertThat(out, not(containsString("-> server")));
        assertThat(run("sudo Nobody hi"), containsString("[CONSOLE] " + text("no_player_found")));
    }

    @Test
    public void playerSudo() throws IOException {
        run("join Alex sudo.use");
        // Alex holds sudo.use, but with no one else online he gets server_is_empty.
        assertThat(run("say Alex /sudo Steve hi"), containsString("[Alex] " + text("server_is_empty")));
        run("join Steve", "join Mod sudo.bypass.player");
        String out = run("say Alex /sudo Steve hi");
        assertThat(out, containsString("[Steve -> server] hi \n"));
        assertThat(out, containsString("[Alex] Sent hi as Steve\n"));
        // Steve lacks sudo.use.
        assertThat(run("say Steve /sudo Alex hi"), containsString("[Steve] " + text("no_permissions")));
        // Mod's sudo.bypass.player refuses sudo from a player.
        assertThat(run("say Alex /sudo Mod hi"), containsString("[Alex] " + text("no_access")));
        // Targeting oneself, in any letter case, is refused while allow_self is false.
        assertThat(run("say Alex /sudo alex hi"), containsString("[Alex] " + text("no_self")));
        // Edits on disk count at the next use, without a restart.
        String edited = new String(Files.readAllBytes(config), UTF_8).replace("allow_self: false", "allow_self: true").replace("command_player: '&aRan", "command_player: '&aForced");
        Files.write(config, edited.getBytes(UTF_8));
        out = run("say Alex /sudo Alex /spawn");
        assertThat(out, containsString("[Alex -> server] /spawn \n"));
        assertThat(out, containsString("[Alex] Forced /spawn on Alex\n"));
    }

    @Test
    public void tabCompletion() {
        run("join Alex sudo.use");
        // With Alex alone online, the only suggestion is the no_players_tab text.
        assertEquals("[Alex tab] " + text("no_players_tab") + "\n", run("tab Alex /sudo "));
        run("join Steve");
        String names = run("tab Alex /sudo ").replace("[Alex tab] ", "").trim();
        // Compared as sets, so suggestion order does not matter; Alex is offered his own name.
        assertEquals(new HashSet<>(Arrays.asList("Alex", "Steve")), new HashSet<>(Arrays.asList(names.split(", "))));
        assertEquals("[Steve tab] " + text("no_permissions_tab") + "\n", run("tab Steve /sudo "));
        // Once a name is typed, the next argument suggests the tab_message text.
        assertEquals("[Alex tab] " + text("tab_message") + "\n", run("tab Alex /sudo Steve "));
    }

    @Test
    public void updateNoticeAtLogin() throws Exception {
        // The plugin looks up resource 90220, so with the prefix set at start its lookup reads
        // this file.
        Path published = new File(folder.getRoot(), "version-90220").toPath();
        // The version from the jar's plugin description is what the notice shows as the old
        // version.
        String running = proxy.getPluginManager().getPlugin("BungeeSudo").getDescription().getVersion();
        Files.write(published, "9.9".getBytes(UTF_8));
        run("join Admin sudo.updatecheck", "join Steve");
        String out = settle();
        // Example: if the running version were 1.0, %oldversion% becomes 1.0 and %newversion%
        // becomes 9.9.
        assertThat(out, containsString("[Admin] " + text("update_text").replace("%oldversion%", running).replace("%newversion%", "9.9") + "\n"));
        assertThat(out, containsString("[Admin] https://www.spigotmc.org/resources/bungeecord-sudo.90220/"));
        // Steve lacks sudo.updatecheck and gets no notice.
        assertThat(out, not(containsString("[Steve]")));
        Files.write(published, running.getBytes(UTF_8));
        run("join Mod sudo.updatecheck");
        // With the published version equal to the running one, a permitted login prints nothing.
        assertEquals("", settle());
    }

    @Test
    public void deletedConfigComesBackFromBundled() throws IOException {
        Files.delete(config);
        // After deletion the next command restores the file from the jar, equal byte for byte to
        // the bundled one.
        assertThat(run("sudo Steve"), containsString("[CONSOLE] " + text("no_args")));
        assertArrayEquals(Files.readAllBytes(BUNDLED), Files.readAllBytes(config));
    }
}
