package me.CyvaLia.UUID.Updater;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.plugin.java.JavaPlugin;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Looks up the project's latest file on the file page's API and, with UpdateType.DEFAULT, downloads a newer
 * one into the server's update folder. The work is done by the time the constructor returns.
 */
public class Updater {

	public enum UpdateType { DEFAULT, NO_DOWNLOAD }

	public enum UpdateResult { SUCCESS, NO_UPDATE, FAIL_DBO, FAIL_DOWNLOAD, UPDATE_AVAILABLE }

	public enum ReleaseType { ALPHA, BETA, RELEASE }

	private UpdateResult result;
	private String latestName;
	private String latestGameVersion;
	private ReleaseType latestType;
	private String latestFileLink;

	public Updater(JavaPlugin plugin, int projectId, File file, UpdateType type, boolean announce) {
		
		// The API lists the project's files oldest first. Its address can be set with -Dupdater.url.
		try (InputStream in = new URL(System.getProperty("updater.url", "https://api.curseforge.com") + "/servermods/files?projectIds=" + projectId).openStream()) {
			
			JSONArray files = (JSONArray) JSONValue.parse(new InputStreamReader(in, StandardCharsets.UTF_8));
			JSONObject latest = (JSONObject) files.get(files.size() - 1);
			
			latestName = (String) latest.get("name");
			latestGameVersion = (String) latest.get("gameVersion");
			latestType = ReleaseType.valueOf(((String) latest.get("releaseType")).toUpperCase());
			latestFileLink = (String) latest.get("downloadUrl");
			
			// "UUID v1.2" is version 1.2.
			result = isNewer(latestName.substring(latestName.lastIndexOf(" v") + 2), plugin.getDescription().getVersion()) ? UpdateResult.UPDATE_AVAILABLE : UpdateResult.NO_UPDATE;
			
		} catch (Exception e) {
			
			result = UpdateResult.FAIL_DBO;
			
		}
		
		if(result == UpdateResult.UPDATE_AVAILABLE && type == UpdateType.DEFAULT){
			
			// The server installs what is in plugins/update, under the jar's own name, when it starts.
			File updateFolder = new File(plugin.getDataFolder().getParentFile(), "update");
			updateFolder.mkdirs();
			
			if(announce) plugin.getLogger().info("Downloading " + latestName + "...");
			
			try (InputStream in = new URL(latestFileLink).openStream()) {
				
				Files.copy(in, new File(updateFolder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				result = UpdateResult.SUCCESS;
				
				if(announce) plugin.getLogger().info("Downloaded " + latestName + ".");
				
			} catch (Exception e) {
				
				result = UpdateResult.FAIL_DOWNLOAD;
				
			}
			
		}
		
	}
	
	/**
	 * Compares the two versions number by number, so 1.10 is newer than 1.9.
	 */
	private static boolean isNewer(String latest, String current) {
		
		String[] latestNumbers = latest.split("\\.");
		String[] currentNumbers = current.split("\\.");
		
		for(int i = 0; i < Math.max(latestNumbers.length, currentNumbers.length); i++){
			
			int latestNumber = i < latestNumbers.length ? Integer.parseInt(latestNumbers[i]) : 0;
			int currentNumber = i < currentNumbers.length ? Integer.parseInt(currentNumbers[i]) : 0;
			
			if(latestNumber != currentNumber) return latestNumber > currentNumber;
			
		}
		
		return false;
	}

	public UpdateResult getResult() {
		return result;
	}

	public String getLatestName() {
		return latestName;
	}

	public String getLatestGameVersion() {
		return latestGameVersion;
	}

	public ReleaseType getLatestType() {
		return latestType;
	}

	public String getLatestFileLink() {
		return latestFileLink;
	}

}
