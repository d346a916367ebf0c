/*
 * Handles the /deliveries command. With no arguments, a player gets the delivery menu and any
 * other sender gets the help text; otherwise the first argument picks a subcommand. Each admin
 * subcommand checks, in order, the delivery.admin permission, the argument count and that the
 * named player is online. Only then does it call into the DeliveryManager or DeliveriesMenu passed
 * to the constructor. All feedback goes back to the sender as plain chat messages.
 */
package org.braberen.everwildDeliveries;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

public class DeliveriesCommand implements CommandExecutor {
    private final DeliveryManager manager;
    private final DeliveriesMenu menu;
    public DeliveriesCommand(DeliveryManager manager, DeliveriesMenu menu) {
        this.manager = manager; this.menu = menu;
    }

    /**
     * Returns true on every branch, including errors and unknown subcommands, so Bukkit never
     * falls back to the usage text from the plugin description.
     */
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            if (sender instanceof Player p) menu.open(p);
            else sendHelp(sender);
            return true;
        }
        // Subcommand names match case-insensitively, so "Reload" and "RELOAD" both reach the
        // reload case; anything unrecognised falls through to default and shows the help.
        switch (args[0].toLowerCase()) {
            case "help":
                sendHelp(sender); return true;
            case "reload":
                if (!sender.hasPermission("delivery.admin")) { sender.sendMessage("No permission."); return true; }
                manager.reload();
                sender.sendMessage("Deliveries settings and packages reloaded.");
                return true;
            case "open":
                // only admins or the console may open the menu for a player
                if (!sender.hasPermission("delivery.admin") && !(sender instanceof ConsoleCommandSender)) {
                    sender.sendMessage("No permission."); return true;
                }
                // args[1] is the target player's name, and Bukkit.getPlayer only finds online
                // players, which is why a null result is reported as offline.
                if (args.length < 2) { sender.sendMessage("Usage: /deliveries open <player>"); return true; }
                Player pt = Bukkit.getPlayer(args[1]);
                if (pt == null) { sender.sendMessage("Player offline."); return true; }
                menu.open(pt);
                // only message if sender is not the target player
                if (!(sender instanceof Player sp) || !sp.getUniqueId().equals(pt.getUniqueId()))
                    sender.sendMessage("Opened delivery menu for " + pt.getName() + ".");
                return true;
            case "give":
                if (!sender.hasPermission("delivery.admin")) { sender.sendMessage("No permission."); return true; }
                // Player, category id and package id plus the subcommand itself make four
                // arguments; any extra arguments are ignored.
                if (args.length < 4) { sender.sendMessage("Usage: /deliveries give <player> <categoryId> <packageId>"); return true; }
                Player target = Bukkit.getPlayer(args[1]);
                if (target == null) { sender.sendMessage("Player offline."); return true; }
                // The boolean result picks the message: true echoes the package and category ids
                // back as assigned, false reports the combination as not found.
                boolean ok = manager.forceAssign(target.getUniqueId(), args[2], args[3]);
                if (ok) sender.sendMessage("Assigned package " + args[3] + " in category " + args[2] + ".");
                else sender.sendMessage("Category/package combination not found.");
                return true;
            case "setlevel":
                if (!sender.hasPermission("delivery.admin")) { sender.sendMessage("No permission."); return true; }
                if (args.length < 3) { sender.sendMessage("Usage: /deliveries setlevel <player> <level>"); return true; }
                Player levelTarget = Bukkit.getPlayer(args[1]);
                if (levelTarget == null) { sender.sendMessage("Player offline."); return true; }
                int levelNum;
                // A non-numeric value or one outside int range, such as 99999999999, throws
                // NumberFormatException and is reported as invalid instead of failing the command.
                try { levelNum = Integer.parseInt(args[2]); } catch (NumberFormatException e) { sender.sendMessage("Invalid level number."); return true; }
                // Zero is accepted; only negative levels are refused.
                if (levelNum < 0) { sender.sendMessage("Level must be 0 or higher."); return true; }
                manager.setPlayerLevel(levelTarget.getUniqueId(), levelNum);
                sender.sendMessage("Set level of " + levelTarget.getName() + " to " + levelNum + ".");
                // The target is told as well, so a player setting their own level receives both
                // messages.
                levelTarget.sendMessage("Your level has been set to " + levelNum + ".");
                return true;
            case "xp":
                if (!sender.hasPermission("delivery.admin")) { sender.sendMessage("No permission."); return true; }
                if (args.length < 2) { sender.sendMessage("Usage: /deliveries xp <player>"); return true; }
                Player xpTarget = Bukkit.getPlayer(args[1]);
                if (xpTarget == null) { sender.sendMessage("Player offline."); return true; }
                // The four values are read separately from the manager and printed as level, total
                // xp, then xp into the level over xp needed, for example level=3 xp=450 (50/200).
                int lvl = manager.getPlayerLevel(xpTarget.getUniqueId());
                int totalXp = manager.getPlayerXp(xpTarget.getUniqueId());
                int inLevel = manager.getXpIntoLevel(xpTarget.getUniqueId());
                int needed = manager.getXpNeededForNextLevel(xpTarget.getUniqueId());
                sender.sendMessage("Player " + xpTarget.getName() + ": level=" + lvl + " xp=" + totalXp + " (" + inLevel + "/" + needed + ")");
                return true;
            default:
                sendHelp(sender); return true;
        }
    }

    /**
     * Sent for the help subcommand, for any unknown subcommand, and when a non-player runs the
     * bare command.
     */
    private void sendHelp(CommandSender s) {
        s.sendMessage("/deliveries");
        s.sendMessage("/deliveries help");
        s.sendMessage("/deliveries open <player> (admin)");
        s.sendMessage("/deliveries reload (admin)");
        s.sendMessage("/deliveries give <player> <category> <package> (admin)");
        s.sendMessage("/deliveries setlevel <player> <level> (admin)");
        s.sendMessage("/deliveries xp <player> (admin)");
    }
}
