/*
 * Handles the UUID command: a sender who is an operator or holds UUID.Check names exactly one
 * player, and gets that player's unique ID in two chat lines if the player is online, or an error
 * message otherwise.
 */
package me.CyvaLia.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class UUIDCommand  implements CommandExecutor {
    
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args){
        //UUID <player>
        if(label.equalsIgnoreCase("UUID")){
            // Senders failing both checks get no reply at all, since no else branch sends
            // anything.
            if(sender.isOp() || sender.hasPermission("UUID.Check")){
                if(args.length!=1){
                    sender.sendMessage(ChatColor.GREEN + "[UUID] " + ChatColor.RED + "To get a player's UUID type: /UUID <Player Name>");
                }else{
                    // The name is looked up even for players not online; only the online check
                    // below decides whether an ID is shown.
                    OfflinePlayer targetPlayer = Bukkit.getServer().getOfflinePlayer(args[0]);
                    if(targetPlayer.isOnline()){
                        sender.sendMessage(ChatColor.DARK_GREEN + args[0] + ChatColor.GREEN + "'s Unique ID (UUID) is ");
                        sender.sendMessage(ChatColor.GOLD + targetPlayer.getUniqueId().toString() + ChatColor.GREEN + "!");
                    }else{
                        sender.sendMessage(ChatColor.GREEN + "[UUID] " + ChatColor.RED + "That player is not online!"); 
                    }
                }
            }
        }
        // Always returns true, so Bukkit never shows its usage text; a wrong argument count gets
        // the message above instead.
        return true;
    }
}
