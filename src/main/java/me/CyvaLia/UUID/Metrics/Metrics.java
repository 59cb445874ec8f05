/*
 * Sends usage reports for the plugin to a statistics server. The constructor either loads the
 * settings file or, when it is missing, writes one with opt-out false and a new random guid. start
 * then puts postPlugin on the scheduler's asynchronous timer. Each run posts the guid, plugin
 * version, server version and online player count as a form body to /plugin/ plus the plugin's
 * name. A failed request, or an answer other than OK, is only logged as a warning.
 */
package me.CyvaLia.UUID.Metrics;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reports the plugin's usage to the statistics server every 15 minutes, unless plugins/PluginMetrics/config.yml
 * says opt-out: true.
 */
public class Metrics {

	private final JavaPlugin plugin;
	private final YamlConfiguration configuration = new YamlConfiguration();

	public Metrics(JavaPlugin plugin) throws IOException {
		
		this.plugin = plugin;
		// The path doesn't depend on the plugin, so any plugin using this class on the server
		// reads the same guid and opt-out.
		File configurationFile = new File(plugin.getDataFolder().getParentFile(), "PluginMetrics/config.yml");
		
		if(configurationFile.exists()){
			
			configuration.load(configurationFile);
			
		} else {
			
			configuration.set("opt-out", false);
			configuration.set("guid", UUID.randomUUID().toString());
			configuration.save(configurationFile);
			
		}
		
	}
	
	public void start() {
		
		// A file without opt-out, or with a value that is not a boolean, reads as false, so
		// reports are sent.
		if(!configuration.getBoolean("opt-out")){
			
			// Off the main thread: one report now, then one every 15 minutes (1200 ticks a minute).
			Bukkit.getServer().getScheduler().runTaskTimerAsynchronously(plugin, this::postPlugin, 0L, 15 * 1200L);
			
		}
		
	}
	
	private void postPlugin() {
		
		try {
			
			String data = "guid=" + encode(configuration.getString("guid"))
					+ "&version=" + encode(plugin.getDescription().getVersion())
					+ "&server=" + encode(Bukkit.getServer().getVersion())
					+ "&players=" + Bukkit.getServer().getOnlinePlayers().size();
			
			// The server's address can be set with -Dmetrics.url.
			HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("metrics.url", "http://report.mcstats.org") + "/plugin/" + encode(plugin.getDescription().getName())).openConnection();
			connection.setDoOutput(true);
			
			try (OutputStream out = connection.getOutputStream()) {
				out.write(data.getBytes(StandardCharsets.UTF_8));
			}
			
			// An HTTP error status makes getInputStream throw an IOException, which ends in the
			// warning below instead of the answer check.
			String response = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			
			if(!response.equals("OK")){
				
				plugin.getLogger().warning("Metrics: the server answered " + response);
				
			}
			
		} catch (IOException e) {
			
			plugin.getLogger().warning("Metrics: couldn't send the report: " + e);
			
		}
		
	}
	
	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

}
