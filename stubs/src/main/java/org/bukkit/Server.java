// Stand-in for a Bukkit server: loads the plugins in <folder>/plugins, then runs the lines of standard input on its main thread.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    public final File pluginsFolder;
    final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, Player> players = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            System.out.println(message);
        }

        public boolean isOp() {
            return true;
        }

        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public Server(File folder) {
        pluginsFolder = new File(folder, "plugins");
        // Each new Server replaces the static one, which Bukkit's setServer refuses once a server
        // is set.
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args[0]));
        for (File jar : server.pluginsFolder.listFiles((folder, name) -> name.endsWith(".jar"))) {
            server.load(jar);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                server.run(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        server.stop();
        System.exit(0);
    }

    /** Loads the plugin in a jar or folder, as plugin.yml's main names it, and enables it. */
    public void load(File file) throws Exception {
        scheduler.main.submit(() -> {
            ClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, Server.class.getClassLoader());
            String main = new PluginDescriptionFile(loader.getResourceAsStream("plugin.yml")).getMain();
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(main).getDeclaredConstructor().newInstance();
            plugins.add(plugin);
            plugin.onEnable();
            return null;
        }).get();
    }

    /** Runs one line: join NAME [op] [PERMISSION ...], as NAME COMMAND [ARGS], or a command of the console. */
    public void run(String line) throws Exception {
        scheduler.main.submit(() -> {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("join")) {
                HashSet<String> permissions = new HashSet<>(Arrays.asList(words).subList(2, words.length));
                Player player = new Player(words[1], permissions.contains("op"), permissions);
                players.put(words[1].toLowerCase(), player);
                pluginManager.callEvent(new PlayerJoinEvent(player));
            } else if (words[0].equals("as")) {
                dispatch(getPlayerExact(words[1]), Arrays.copyOfRange(words, 2, words.length));
            } else {
                dispatch(console, words);
            }
            return null;
        }).get();
    }

    private void dispatch(CommandSender sender, String[] words) {
        for (JavaPlugin plugin : plugins) {
            Command command = plugin.getCommand(words[0]);
            if (command != null) {
                // Unlike Bukkit's PluginCommand, no permission named for the command in plugin.yml
                // is checked before its executor runs.
                command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
                return;
            }
        }
        sender.sendMessage("Unknown command.");
    }

    /** Runs what is still scheduled on the main thread, then disables the plugins. */
    public void stop() throws InterruptedException {
        scheduler.main.shutdown();
        scheduler.main.awaitTermination(1, TimeUnit.MINUTES);
        scheduler.async.shutdown();
        scheduler.async.awaitTermination(1, TimeUnit.MINUTES);
        plugins.forEach(JavaPlugin::onDisable);
    }

    /** The player of that name, else the online player whose name begins with it and is shortest. */
    public Player getPlayer(String name) {
        return players.keySet().stream().filter(key -> key.startsWith(name.toLowerCase()))
                .min((a, b) -> a.length() - b.length()).map(players::get).orElse(null);
    }

    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase());
    }

    /**
     * A name that is not online gets the offline-mode UUID built from "OfflinePlayer:" plus the
     * name, with no profile lookup as Bukkit does on an online-mode server.
     */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        return player != null ? player : new OfflinePlayer(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    /**
     * Bukkit gives the server software's version text; this stub always gives one fixed string.
     */
    public String getVersion() {
        return "stand-in";
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }
}
