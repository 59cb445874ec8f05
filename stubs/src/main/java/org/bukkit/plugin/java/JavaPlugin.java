// Stand-in for Bukkit's JavaPlugin: a plugin's description, files, commands, config and logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {

    private final PluginDescriptionFile description = new PluginDescriptionFile(getResource("plugin.yml"));
    private final File file = new File(URI.create(getClass().getProtectionDomain().getCodeSource().getLocation().toString()));
    private final File dataFolder = new File(Bukkit.getServer().pluginsFolder, description.getName());
    private final Map<String, Command> commands = new HashMap<>();
    private FileConfiguration config;

    public JavaPlugin() {
        for (String name : description.getCommands().keySet()) {
            commands.put(name.toLowerCase(), new Command());
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    protected File getFile() {
        return file;
    }

    public InputStream getResource(String name) {
        return getClass().getClassLoader().getResourceAsStream(name);
    }

    public Command getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /**
     * Unlike Bukkit, no defaults come from the jar's config.yml, and a missing file logs a
     * warning.
     */
    public void reloadConfig() {
        config = new YamlConfiguration();
        try {
            config.load(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            getLogger().warning("Couldn't load config.yml: " + e);
        }
    }

    /**
     * Bukkit's plugin logger prefixes messages with the plugin's name; this one does not.
     */
    public Logger getLogger() {
        return Logger.getLogger(description.getName());
    }
}
