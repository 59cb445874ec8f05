/*
 * End-to-end tests that load the compiled plugin from target/classes into the Server class, drive
 * it with console and player lines, and check what it prints and writes. Before each test, a local
 * WebServices instance starts on a free port, the updater.url and metrics.url properties point at
 * it, and a releases folder holding UUID v0.1 is created in that test's temporary folder. Standard
 * output is swapped for a buffer, and the UUID logger is routed into that buffer too, so stop
 * returns chat, console and log lines together. run starts a server, feeds it lines and stops it,
 * which drains queued main-thread tasks before the text is read.
 */
package me.CyvaLia.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import web.WebServices;

/** Runs the plugin from target/classes in the stand-in server, against the web stand-in, as an admin would. */
class MainFileTest {

    /**
     * Kept in a static field because java.util.logging holds loggers weakly, and the handler added
     * below would be lost with a collected logger. The name matches the plugin's, which the
     * JavaPlugin stub looks loggers up by.
     */
    static final Logger PLUGIN_LOGGER = Logger.getLogger("UUID");
    /**
     * Saved before any test swaps System.out, so stopWebServices can put the real console back.
     */
    static final PrintStream CONSOLE = System.out;

    @TempDir
    File folder;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    HttpServer web;
    Server server;

    @BeforeAll
    static void logToOutput() {
        // Without this, records would also go to the root logger's console handler on System.err
        // and miss the buffer.
        PLUGIN_LOGGER.setUseParentHandlers(false);
        PLUGIN_LOGGER.addHandler(new Handler() {
            public void publish(LogRecord record) {
                // System.out is read at publish time, so log lines land in whichever buffer the
                // current test installed.
                System.out.println(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    @BeforeEach
    void startWebServices() throws IOException {
        // Autoflush makes each println reach the buffer at once; the charset matches the
        // out.toString(UTF_8) in stop.
        System.setOut(new PrintStream(out, true, UTF_8));
        // Port 0 lets the system pick a free port, which is read back on the next two lines.
        web = WebServices.start(0, new File(folder, "releases"));
        // Set before any server starts, since Updater reads this when it is built and Metrics on
        // every report.
        System.setProperty("updater.url", "http://localhost:" + web.getAddress().getPort());
        System.setProperty("metrics.url", "http://localhost:" + web.getAddress().getPort());
        // Every test has at least this release, so the files API never lists nothing; v0.1 is
        // older than the plugin's 1.0.
        write("releases/UUID v0.1.jar", "old");
    }

    @AfterEach
    void stopWebServices() {
        web.stop(0);
        System.setOut(CONSOLE);
    }

    void start() throws Exception {
        // Clears what a previous run in the same test printed, so each returned text covers one
        // run only.
        out.reset();
        // Every run in a test uses the same temporary folder, so files written by an earlier run
        // carry over to the next.
        server = new Server(folder);
        server.load(new File("target/classes"));
    }

    /** Runs what is still scheduled, such as join notices, and gives all that was printed and logged. */
    String stop() throws Exception {
        // Executor shutdown cancels periodic tasks such as the metrics timer but still runs
        // delayed ones, such as join notices.
        server.stop();
        return out.toString(UTF_8);
    }

    String run(String... lines) throws Exception {
        start();
        for (String line : lines) {
            server.run(line);
        }
        return stop();
    }

    void write(String path, String text) throws IOException {
        // Parent folders are created first, so files like plugins/UUID/config.yml can be written
        // before the plugin ever runs.
        new File(folder, path).getParentFile().mkdirs();
        Files.writeString(new File(folder, path).toPath(), text);
    }

    String read(String path) throws IOException {
        return Files.readString(new File(folder, path).toPath());
    }

    @Test
    void enableCopiesConfigOnlyWhenMissingAndAlwaysReplacesChangelog() throws Exception {
        // The first run finds no config and must copy the bundled one unchanged.
        run();
        assertEquals(Files.readString(Path.of("target/classes/config.yml")), read("plugins/UUID/config.yml"));
        // Both files are changed before the second run: config.yml must survive it, while
        // changelog.yml must be overwritten.
        write("plugins/UUID/config.yml", "Update-Check: false\n");
        write("plugins/UUID/changelog.yml", "old: true\n");
        assertTrue(run().contains("Checking for updates is disabled in the config."));
        assertEquals("Update-Check: false\n", read("plugins/UUID/config.yml"));
        assertEquals(Files.readString(Path.of("target/classes/changelog.yml")), read("plugins/UUID/changelog.yml"));
    }

    @Test
    void infoShowsVersionAndWebsiteFromPluginYml() throws Exception {
        String output = run("UUID");
        assertTrue(output.contains("Version: §b§l1.0"));
        assertTrue(output.contains("URL: §b§lhttp://uuid.example/plugin"));
    }

    @Test
    void checkGivesOnlineAndOfflineUUIDsToThoseAllowed() throws Exception {
        // Herobrine2 is online but Herobrine is not, so Alex must get the offline-mode UUID of the
        // exact name. Steve lacks UUID.Check, and the bare and two-name checks are the error
        // cases.
        String output = run("join Notch", "join Steve", "join Alex UUID.Check", "join Herobrine2", "UUID Check Notch", "as Alex UUID Check Herobrine",
                "UUID Check", "UUID Check Notch Steve", "as Steve UUID Check Notch");
        // Players get a random UUID when they join, so the expected value is read back from the
        // server after the run.
        assertTrue(output.contains("§b" + server.getPlayer("Notch").getUniqueId()));
        assertTrue(output.contains("[Alex] §b" + UUID.nameUUIDFromBytes("OfflinePlayer:Herobrine".getBytes(UTF_8))));
        assertTrue(output.contains("You didn't enter in a username to check."));
        assertTrue(output.contains("You can't use spaces."));
        assertTrue(output.contains("[Steve] §a[UUID] §cYou don't have permission!"));
    }

    @Test
    void startupLogsANewReleaseAndOnlyThoseAllowedAreToldOnJoin() throws Exception {
        // Names sort v0.1 before v9.9, so the files API lists this release last and the updater
        // takes it as the latest.
        write("releases/UUID v9.9.jar", "new");
        // Notch is op and Steve has no permissions, so no line at all may carry Steve's name.
        String output = run("join Notch op", "join Steve");
        assertTrue(output.contains("A new update has been found: UUID v9.9"));
        assertTrue(output.contains("[Notch] §a[UUID] §6New version found: §b§lUUID v9.9"));
        assertFalse(output.contains("[Steve]"));
    }

    @Test
    void reloadStopsTheJoinNoticeWhenUpdateCheckIsTurnedOff() throws Exception {
        write("releases/UUID v9.9.jar", "new");
        start();
        // Written after startup has already seen the update, so only the reload can turn the
        // notice off.
        write("plugins/UUID/config.yml", "Update-Check: false\n");
        server.run("UUID Reload");
        server.run("join Notch op");
        String output = stop();
        assertTrue(output.contains("Reloaded Config"));
        assertFalse(output.contains("[Notch]"));
    }

    @Test
    void startupWithUpdateAutoDownloadsIntoTheUpdateFolder() throws Exception {
        write("releases/UUID v9.9.jar", "new");
        write("plugins/UUID/config.yml", "Update-Check: true\nUpdate-Auto: true\n");
        assertTrue(run().contains("UUID v9.9 has been downloaded."));
        // The download takes the name of what the plugin was loaded from: here the folder target/classes.
        assertEquals("new", read("plugins/update/classes"));
        new File(folder, "plugins/update/classes").delete();
        new File(folder, "plugins/update").delete();
        // A plain file where the update folder should be makes the next download fail.
        write("plugins/update", "a file where the folder should be");
        assertTrue(run().contains("ERROR: Couldn't download the new update!"));
    }

    @Test
    void updateChecksFirstThenDownloadsForThoseAllowed() throws Exception {
        write("releases/UUID v9.9.jar", "new");
        write("plugins/UUID/config.yml", "Update-Check: false\n");
        // Alex has no permissions and Steve has UUID.Update, yet both are expected to be refused;
        // the console's two UUID Update lines first report and then download the release.
        String output = run("join Steve UUID.Update", "join Alex", "as Alex UUID Update", "UUID Update", "as Steve UUID Update", "UUID Update");
        assertTrue(output.contains("[Alex] §a[UUID] §cYou don't have permission!"));
        assertTrue(output.contains("§a[UUID] §6New version found: §b§lUUID v9.9"));
        assertTrue(output.contains("[Steve] §a[UUID] §cYou don't have permission!"));
        assertEquals("new", read("plugins/update/classes"));
    }

    @Test
    void updateFindsNothingNewerInTheSameOrAnOlderVersion() throws Exception {
        // With the update check off at startup, only the command's answer is tested: first against
        // the older v0.1, then against v1.0, equal to the plugin's version.
        write("plugins/UUID/config.yml", "Update-Check: false\n");
        assertTrue(run("UUID Update").contains("You're running the latest version of UUID!"));
        write("releases/UUID v1.0.jar", "same");
        assertTrue(run("UUID Update").contains("You're running the latest version of UUID!"));
    }

    @Test
    void startupReportsAFilesApiThatDoesNotAnswer() throws Exception {
        // With the web server stopped, the updater's first request can't connect.
        web.stop(0);
        assertTrue(run().contains("ERROR: Couldn't connect to Dev.Bukkit.org!"));
    }

    @Test
    void bugReportGivesTheReportPage() throws Exception {
        assertTrue(run("UUID BugReport").contains("Report it here: §ahttp://uuid.example/bugreport"));
    }

    @Test
    void helpListsTheSubcommands() throws Exception {
        assertTrue(run("UUID Help").contains("/UUID Check <PlayerName> §r§6- Gets a player's UUID."));
    }

    @Test
    void metricsReportsTheVersionUnlessOptedOut() throws Exception {
        start();
        // The first report is sent on the async thread right after enable, so this polls up to 100
        // times, 100 ms apart.
        for (int i = 0; i < 100 && !out.toString(UTF_8).contains("Report for UUID: "); i++) {
            Thread.sleep(100);
        }
        assertTrue(stop().contains("&version=1.0&"));
        write("plugins/PluginMetrics/config.yml", "opt-out: true\nguid: 1\n");
        start();
        // With opt-out true nothing is scheduled, so a second of waiting must bring no report.
        Thread.sleep(1000);
        assertFalse(stop().contains("Report for"));
    }
}
