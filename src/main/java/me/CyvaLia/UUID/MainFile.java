/*
 * Runs a Bukkit plugin that reports player UUIDs through the /UUID command and checks for newer
 * plugin builds through the bundled Updater. onEnable prepares the data files, registers this
 * object as both the event listener and the command executor, and then runs a startup update
 * check. That check's outcome goes into static fields that the join handler and the Update
 * subcommand read later. The Update subcommand works in two steps: the first call only checks, and
 * a later call downloads once an update is known.
 */
package me.CyvaLia.UUID;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import me.CyvaLia.UUID.Metrics.Metrics;
import me.CyvaLia.UUID.Updater.Updater;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One instance serves as plugin, command executor and listener, so the command and join handlers
 * share its fields and static update state.
 */
public class MainFile extends JavaPlugin implements CommandExecutor, Listener{
	
	/**
	 * True only when the startup check returned UPDATE_AVAILABLE; a SUCCESS result from the
	 * auto-download path leaves it false, so joining players are not told about an update that is
	 * already downloaded.
	 */
	public static boolean update = false;
	/**
	 * Set by the first /UUID Update that finds an update; once true, any later /UUID Update skips
	 * the check and goes straight to the download branch.
	 */
	public static boolean updateCommand = false;
	/**
	 * Latest name seen by the command's check-only run; the auto-download run writes the field
	 * below instead.
	 */
	public static String LatestUpdateName = "";
	public static String LatestUpdateNameAuto = "";
	/**
	 * The name is shown in the join message; version, type and link are recorded from the same
	 * startup check.
	 */
	public static String name = "";
	public static Updater.ReleaseType type = null;
	public static String version = "";
	public static String link = "";
	
	/**
	 * Read when the instance is constructed and used for the version and website lines of a bare
	 * /UUID.
	 */
	PluginDescriptionFile PluginYml = getDescription();
	
	/**
	 * These file handles and YAML objects stay null until onEnable runs, so saveYmls and loadYmls
	 * must not be called before that.
	 */
	File ConfigFile;
	FileConfiguration Config;
	
	File ChangelogFile;
	FileConfiguration Changelog;

	public void onEnable(){		
		getLogger().info("| The All-In-One Leading UUID Plugin!");
		
		ConfigFile = new File(getDataFolder(), "config.yml");
		Config = new YamlConfiguration();
		
		ChangelogFile = new File(getDataFolder(), "changelog.yml");
		Changelog = new YamlConfiguration();
		
		// A failure here is only printed, and enabling carries on; the later steps read config
		// through getConfig() rather than these fields.
		try {
			
			firstRun();
			
		} catch (Exception e) {
			
			System.out.println("[UUID] ERROR: Couldn't complete the first run!");
			
		}	
		
		Bukkit.getPluginManager().registerEvents(this, this);
		
		getCommand("UUID").setExecutor(this);
		
		// Uses Bukkit's own config.yml from the data folder; firstRun has just copied the bundled
		// one there if it was missing.
		if(getConfig().getBoolean("Update-Check")) {
			
			if(getConfig().getBoolean("Update-Auto")) {
			
			getLogger().info("Checking for a new update!");
			
			// DEFAULT mode downloads the new build, so this branch reports download results rather
			// than showing the banner the check-only branch prints.
			Updater updater = new Updater(this, 80206, this.getFile(), Updater.UpdateType.DEFAULT, true);
			
			if(updater.getResult() == Updater.UpdateResult.NO_UPDATE){
				
				getLogger().info("No new update found.");
				
			}
			
			if(updater.getResult() == Updater.UpdateResult.FAIL_DOWNLOAD){
				
				getLogger().info("ERROR: Couldn't download the new update!");
				
			}	
			
			if(updater.getResult() == Updater.UpdateResult.SUCCESS){
				
				getLogger().info(updater.getLatestName() + " has been downloaded.");
				getLogger().info(updater.getLatestName() + " will be installed when the server restarts.");
				
			}	
			
			if(updater.getResult() == Updater.UpdateResult.FAIL_DBO){
				
				getLogger().info("ERROR: Couldn't connect to Dev.Bukkit.org!");
				getLogger().info("ERROR: Please check your internet/server host!");
				
			}
				
			// These assignments run whatever the result was, so after a failed check name and the
			// other fields hold whatever the Updater returns in that case.
			update = updater.getResult() == Updater.UpdateResult.UPDATE_AVAILABLE;
			name = updater.getLatestName();
			version = updater.getLatestGameVersion();				
			type = updater.getLatestType();
			link = updater.getLatestFileLink();
			
			} else {
				
				getLogger().info("Checking for a new update!");
				
				// NO_DOWNLOAD only compares versions; a found update is announced by the banner
				// below and later by the join message.
				Updater updater = new Updater(this, 80206, this.getFile(), Updater.UpdateType.NO_DOWNLOAD, false);
				
				if(updater.getResult() == Updater.UpdateResult.UPDATE_AVAILABLE){
	
					getLogger().info("");
					getLogger().info("A new update has been found: " + updater.getLatestName());
					getLogger().info("");
					getLogger().info("################################");
					getLogger().info("#                              #");
					getLogger().info("#          New Update:         #");
					getLogger().info("#          " + updater.getLatestName() + "         #");		
					getLogger().info("#                              #");
					getLogger().info("#       Download it here:      #");
					getLogger().info("#  http://uuid.example/plugin  #");
					getLogger().info("#              OR              #");
					getLogger().info("#       Type /UUID Update      #");
					getLogger().info("#                              #");
					getLogger().info("################################");
					getLogger().info("");
					
				}
				
				if(updater.getResult() == Updater.UpdateResult.NO_UPDATE){
					
					getLogger().info("No new update found.");
	
				}				
				
				if(updater.getResult() == Updater.UpdateResult.FAIL_DBO){
					
					getLogger().info("ERROR: Couldn't connect to Dev.Bukkit.org!");
					getLogger().info("ERROR: Please check your internet/server host!");
					
				}			
				
				update = updater.getResult() == Updater.UpdateResult.UPDATE_AVAILABLE;	
				name = updater.getLatestName();
				version = updater.getLatestGameVersion();
				type = updater.getLatestType();	
				link = updater.getLatestFileLink();
				
			}			
			
		}else{
			
			getLogger().info("Checking for updates is disabled in the config.");
			
		}
		
		 // Metrics errors are printed, and the plugin stays enabled.
		 try {
			 
	            Metrics metrics = new Metrics(this);
	            metrics.start();
	            
	        } catch (IOException e) {
	        	
	        	System.out.println("[UUID] ERROR: Couldn't connect to Metrics!");
	            
	        }
		
	}
	
	public void onDisable(){
		
	}
	
	
	/**
	 * config.yml is copied only when absent, so edits made by the server owner survive restarts;
	 * the changelog is rewritten every time.
	 */
	private void firstRun() throws Exception {
		
        if(!ConfigFile.exists()){
            // Creates the data folder first so that the FileOutputStream in copy can open the
            // target path.
            ConfigFile.getParentFile().mkdirs();
            copy(getResource("config.yml"), ConfigFile);
        }
        
        // The changelog is always replaced with the bundled copy
        if(!ChangelogFile.exists() || ChangelogFile.exists()){
            ChangelogFile.getParentFile().mkdirs();
            copy(getResource("changelog.yml"), ChangelogFile);
        }
        
	}
	
    /**
     * Streams the bundled resource into the file in 1024-byte chunks; any exception is printed and
     * swallowed, so callers never see a failure.
     */
    private void copy(InputStream in, File file) {
    	
        try {
        	
            OutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            
            // read returns -1 at end of stream, which ends the loop; a 3000-byte resource takes
            // three reads of 1024, 1024 and 952 bytes.
            while((len=in.read(buf))>0){
            	
                out.write(buf,0,len);
                
            }
            
            out.close();
            in.close();
            
        } catch (Exception e) {
        	
        	System.out.println("[UUID] ERROR: Couldn't copy Yml files!");
            
        }
        
    }
    
    /**
     * Writes the in-memory Config and Changelog objects back to disk; an IOException from either
     * save is only printed.
     */
    public void saveYmls(){
    	
    	try { 
    		
    		Config.save(ConfigFile);
    		Changelog.save(ChangelogFile);
    		
    	} catch (IOException e) { 
    		
    		System.out.println("[UUID] ERROR: Couldn't save Yml files!");
    		
    	}
    	
    }
    
    /**
     * Loading replaces the in-memory contents of both objects; a missing or malformed file is
     * reported through the printed message only.
     */
    public void loadYmls(){
    	
    	try { 
    		
    		Config.load(ConfigFile);
    		Changelog.load(ChangelogFile);
    		
    	} catch (Exception e) { 
    		
    		System.out.println("[UUID] ERROR: Couldn't load Yml files!");
    		
    	}
    	
    }	
	
	/**
	 * Subcommands are matched without regard to case; when the label is not UUID, no branch runs
	 * and the method still returns true.
	 */
	public boolean onCommand(CommandSender CS, Command CMD, String label, String[] args) {
		if(label.equalsIgnoreCase("UUID")){
			// With no arguments, anyone gets the plugin info, with no permission check.
			if(args.length < 1){
				
				CS.sendMessage(ChatColor.GREEN + "[UUID] " + ChatColor.GOLD + "Version: " + ChatColor.AQUA + ChatColor.BOLD + PluginYml.getVersion()); 
				CS.sendMessage(ChatColor.GREEN + "[UUID] " + ChatColor.GOLD + "Author: " + ChatColor.AQUA + ChatColor.BOLD + "ExampleDev");
				CS.sendMessage(ChatColor.GREEN + "[UUID] " + ChatColor.GOLD + "URL: " + ChatColor.AQUA + ChatColor.BOLD + PluginYml.getWebsite());
				CS.sendMessage(ChatColor.GREEN + "[UUID] " + ChatColor.GOLD + "If you need help with UUID type " + ChatColor.AQUA + ChatColor.BOLD + "/UUID Help");

			} else if(args[0].equalsIgnoreCase("Check")){
				
				// Ops, holders of UUID.Check and holders of the wildcard UUID.* may look up UUIDs.
				if(CS.isOp() || CS.hasPermission("UUID.Check") || CS.hasPermission("UUID.*")){
					
					// Exactly one name is required: /UUID Check Steve gives args of length 2 and
					// prints Steve's UUID.
					if(args.length == 2){						
						
						// An exact online match is preferred; otherwise the UUID comes from
						// Bukkit's offline-player lookup for that name.
						Player TargetPlayer = Bukkit.getServer().getPlayerExact(args[1]);
						OfflinePlayer TargetOfflinePlayer = Bukkit.getServer().getOfflinePlayer(args[1]);						

						if(TargetPlayer == null){
							
							CS.sendMessage(ChatColor.AQUA + "" + ChatColor.BOLD + args[1] + ChatColor.GOLD +   "'s UUID is:");
							CS.sendMessage(ChatColor.AQUA + TargetOfflinePlayer.getUniqueId().toString());
							
						}else{
							
							CS.sendMessage(ChatColor.AQUA + "" + ChatColor.BOLD + args[1] + ChatColor.GOLD +   "'s UUID is:");
							CS.sendMessage(ChatColor.AQUA + TargetPlayer.getUniqueId().toString());
							
						}						
						
					} else if (args.length > 2){
						
						// A name written with a space splits into more than two args, which is
						// rejected here.
						CS.sendMessage(ChatColor.GREEN + "[UUID] " + ChatColor.GOLD + "You can't use spaces.");
						
					} else {
						
						CS.sendMessage(ChatColor.GREEN + "[UUID] " + ChatColor.GOLD + "You didn't enter in a username to check. If you need help, type " + ChatColor.RESET + ChatColor.AQUA + ChatColor.BOLD + "/UUID Help");
						
					}
									
				}else{
					
					CS.sendMessage(ChatColor.GREEN + "[UUID] " + ChatColor.RED + "You don't have permission!");
					
				}				
				
			} else if (args[0].equalsIgnoreCase("Update")){
				
				if(!CS.isOp() && !CS.hasPermission("UUID.Update") && !CS.hasPermission("UUID.*")){
				
					CS.sendMessage(ChatColor.GREEN + "[UUID] " + ChatColor.RED + "You don't have permission!");					
				
				} else {	
					
					// Check only when neither the startup check nor an earlier command found an
					// update; otherwise fall through to the download branch.
					if(!updateCommand && !update){						
						
						CS.sendMessage(ChatColor.GREEN + "[UUID] " + ChatColor.GOLD + "Checking for a new update...");						
						
						// Same check-only call as at startup, so the result for the sender matches
						// the console banner.
						Updater updatercommand = new Updater(this, 80206, this.getFile(), Updater.UpdateType.NO_DOWNLOAD, false); 	
						
						LatestUpdateName = updatercommand.getLatestName(); 
						// Recording the result makes the sender's next /UUID Update download
						// instead of checking again.
						updateCommand = updatercommand.getResult() == Updater.UpdateResult.UPDATE_AVAILABLE;
						
						if(updatercommand.getResult() == Updater.UpdateResult.UPDATE_AVAILABLE){
							
							CS.sendMessage(ChatColor.GREEN + "[UUID] " + ChatColor.GOLD + "New version found: " + ChatColor.AQUA + ChatColor.BOLD + LatestUpdateName);							
							CS.sendMessage(ChatColor.GREEN + "[UUID] " + ChatColor.GOLD + "Download the new update at: " + ChatColor.AQUA + ChatColor.BOLD + "http://uuid.example/plugin");
							CS.sendMessage(ChatColor.GREEN + "[UUID] " + ChatColor.GOLD + "Or you can automatically download and install the new update by typing " + ChatColor.AQUA + ChatColor.BOLD + "'/UUID Update' " + ChatColor.RESET + ChatColor.GOLD + "again.");
							
						}
						
						if(updatercommand.getResult() == Updater.UpdateResult.NO_UPDATE){
							
							CS.sendMessage(ChatColor.GREEN + "[UUID] You're running the latest version of UUID!");
							
						}
						
					}else if(!CS.isOp() && !CS.hasPermission("UUID.Update.Download") && !CS.hasPermission("UUID.*")){
						
						CS.sendMessage(ChatColor.GREEN + "[UUID] " + ChatColor.RED + "You don't have permission!");						
						
					}else{						
						
						CS.sendMessage(ChatColor.GREEN + "[UUID] " + ChatColor.GOLD + "Downloading new update!");
						
						// DEFAULT mode downloads the new build, which is installed when the server
						// restarts, as the SUCCESS message tells the sender.
						Updater updatercommandauto = new Updater(this, 80206, this.getFile(), Updater.UpdateType.DEFAULT, true);						
						
						LatestUpdateNameAuto = updatercommandauto.getLatestName();
						
						if(updatercommandauto.getResult() == Updater.UpdateResult.FAIL_DOWNLOAD){
							
							CS.sendMessage(ChatColor.GREEN + "[UUID] " + ChatColor.RED + "ERROR: Couldn't download the new update!");							
							
						}	
						
						if(updatercommandauto.getResult() == Updater.UpdateResult.SUCCESS){
							
							CS.sendMessage(ChatColor.GREEN + "[UUID] " + ChatColor.AQUA + ChatColor.BOLD + updatercommandauto.getLatestName() + ChatColor.RESET + ChatColor.GREEN + " has been downloaded.");
							CS.sendMessage(ChatColor.GREEN + "[UUID] " + ChatColor.AQUA + ChatColor.BOLD + updatercommandauto.getLatestName() + ChatColor.RESET + ChatColor.GREEN + " will be installed when the server restarts.");							
							
						}	
						
						if(updatercommandauto.getResult() == Updater.UpdateResult.FAIL_DBO){
							
							CS.sendMessage(ChatColor.GREEN + "[UUID] " + ChatColor.RED + "ERROR: Couldn't connect to Dev.Bukkit.org!");
							CS.sendMessage(ChatColor.GREEN + "[UUID] " + ChatColor.RED + "ERROR: Please check your internet/server host!");
							
						}
						
					}
					
				}
			
			} else if (args[0].equalsIgnoreCase("Reload")){
				
				// Reload needs UUID.Reload, UUID.* or op rights.
				if(!CS.isOp() && !CS.hasPermission("UUID.Reload") && !CS.hasPermission("UUID.*")){
					
					CS.sendMessage(ChatColor.GREEN + "[UUID] " + ChatColor.RED + "You don't have permission!");
						
				}else{					
					
					// Only Bukkit's getConfig() copy is reloaded; the Config and Changelog fields
					// keep their contents until loadYmls is called.
					reloadConfig();
					
					CS.sendMessage(ChatColor.GREEN + "[UUID] " + ChatColor.GREEN + "Reloaded Config");					
					
				}				
				
			} else if (args[0].equalsIgnoreCase("BugReport")){
				
				CS.sendMessage(ChatColor.RED + "Sorry if you're experiencing issues with UUID.");
				CS.sendMessage(ChatColor.RED + "Report it here: " + ChatColor.GREEN + "http://uuid.example/bugreport");
				CS.sendMessage(ChatColor.GRAY +"--------------------- " + ChatColor.GREEN + "[Please Incude] " + ChatColor.GRAY +"---------------------");
				CS.sendMessage(ChatColor.GRAY + "- " + ChatColor.GOLD + "What version of the plugin you are running.");
				CS.sendMessage(ChatColor.GRAY + "- " + ChatColor.GOLD + "What version of Minecraft is your server running");
				CS.sendMessage(ChatColor.GRAY + "- " + ChatColor.GOLD + "What is your server running (CraftBukkit, Spigot etc.) and what version");
				CS.sendMessage(ChatColor.GRAY + "- " + ChatColor.GOLD + "Any error logs from your console.");
				CS.sendMessage(ChatColor.GRAY +"----------------------------------------------------");
				
			} else if (args[0].equalsIgnoreCase("Help")){
				
				CS.sendMessage(ChatColor.GREEN + "--------------------- [UUID Help] ---------------------");
				CS.sendMessage(ChatColor.AQUA + "" + ChatColor.BOLD + "/UUID " + ChatColor.RESET + ChatColor.GOLD + "- Displays the plugin info.");				
				CS.sendMessage(ChatColor.AQUA + "" + ChatColor.BOLD + "/UUID Check <PlayerName> " + ChatColor.RESET + ChatColor.GOLD + "- Gets a player's UUID.");
				CS.sendMessage(ChatColor.AQUA + "" + ChatColor.BOLD + "/UUID Update " + ChatColor.RESET + ChatColor.GOLD + "- Checks for a available update.");
				CS.sendMessage(ChatColor.AQUA + "" + ChatColor.BOLD + "/UUID Reload " + ChatColor.RESET + ChatColor.GOLD + "- Reloads the config.");
				CS.sendMessage(ChatColor.AQUA + "" + ChatColor.BOLD + "/UUID BugReport " + ChatColor.RESET + ChatColor.GOLD + "- Send a bug report.");
				CS.sendMessage(ChatColor.AQUA + "" + ChatColor.BOLD + "/UUID Help " + ChatColor.RESET + ChatColor.GOLD + "- Displays this help menu!");
				CS.sendMessage(ChatColor.GREEN + "----------------------------------------------------");
				
			} else {
				
				// An unknown subcommand returns false, and Bukkit then prints the command's usage line.
				return false;
				
			}
			
		}
		
		// Every known subcommand answers the sender itself, so Bukkit prints no usage line.
		return true;
	}	

	/**
	 * Registered in onEnable through registerEvents; the annotation is what makes Bukkit call this
	 * on each join.
	 */
	@EventHandler
	public void onPlayerJoin(final PlayerJoinEvent event){		
		
		// The 22-tick delay, about 1.1 seconds at 20 ticks per second, lets the join finish before
		// the message is sent, and the task runs on the main server thread.
		Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable(){
			
			public void run(){		
				
				Player player = event.getPlayer();				
				
				// The Update-Check option is read again here, so turning it off and reloading
				// stops these messages even if update is still true.
				if((player.isOp() || player.hasPermission("UUID.Update.Message") || player.hasPermission("UUID.*")) && update && getConfig().getBoolean("Update-Check")){
					
					player.sendMessage(ChatColor.DARK_GRAY + "---------------------------------------------------");
					player.sendMessage(ChatColor.GREEN + "[UUID] " + ChatColor.GOLD + "New version found: " + ChatColor.AQUA + ChatColor.BOLD + name);
					player.sendMessage(ChatColor.GREEN + "[UUID] " + ChatColor.GOLD + "Download the new update at: " + ChatColor.AQUA + ChatColor.BOLD + "http://uuid.example/plugin");
					player.sendMessage(ChatColor.GREEN + "[UUID] " + ChatColor.GOLD + "Or you can automatically download and install the new update by typing " + ChatColor.AQUA + ChatColor.BOLD + "'/UUID Update'");
					player.sendMessage(ChatColor.DARK_GRAY + "---------------------------------------------------");					
					
				}				
				
			}
			
		}, 22L);
			
	}
	
}
