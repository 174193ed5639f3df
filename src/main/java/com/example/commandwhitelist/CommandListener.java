/*
 * Filters player commands and tab-completion suggestions against lists read from the plugin
 * config. reload() copies the config into the fields below, and both event handlers read only
 * those fields, so config edits take effect only after reload() runs again. Typed commands go
 * through onCommandPreprocess, which lowercases the first word and asks isAllowed. onCommandSend
 * repeats the same blocked, global, rank and admin rules inline to prune the suggestion list sent
 * to the client. Blocked commands win over every whitelist, and the bypass permission skips all
 * checks.
 */
package com.example.commandwhitelist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;

public class CommandListener implements Listener {

    private final CommandWhitelist plugin;
    private String unknownCommandMessage;
    /**
     * Matched both as a whole command and as the part after the first colon, so blocking "op" also
     * blocks "minecraft:op".
     */
    private Set<String> blockedCommands;
    private boolean whitelistMode;
    private boolean blockNamespaces;
    private Set<String> globalWhitelist;
    /**
     * Keyed by permission node, not by rank name, so two ranks naming the same permission share
     * one merged list.
     */
    private Map<String, List<String>> rankWhitelists;

    public CommandListener(CommandWhitelist plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        String msg = plugin.getConfig().getString("unknown-command-message", "&cUnknown command.");
        // The config uses '&' as the color prefix, so "&cUnknown command." becomes red text.
        this.unknownCommandMessage = ChatColor.translateAlternateColorCodes('&', msg);
        this.blockedCommands = new HashSet<>();
        // Entries are lowercased because the handlers lowercase player input before lookup; a
        // mixed-case entry would otherwise never match.
        for (String cmd : plugin.getConfig().getStringList("blocked-commands")) {
            blockedCommands.add(cmd.toLowerCase());
        }
        this.whitelistMode = plugin.getConfig().getBoolean("whitelist-mode", true);
        this.blockNamespaces = plugin.getConfig().getBoolean("block-namespaces", true);
        
        this.globalWhitelist = new HashSet<>();
        for (String cmd : plugin.getConfig().getStringList("global-whitelist")) {
            globalWhitelist.add(cmd.toLowerCase());
        }
        
        // The bypass permission is added only when absent and defaults to operators, so reload()
        // can run repeatedly without registering it twice.
        if (plugin.getServer().getPluginManager().getPermission("commandwhitelist.bypass") == null) {
            plugin.getServer().getPluginManager().addPermission(new Permission("commandwhitelist.bypass", "Bypass all command whitelist restrictions", PermissionDefault.OP));
        }
        
        this.rankWhitelists = new HashMap<>();
        if (plugin.getConfig().contains("rank-whitelists")) {
            for (String rankName : plugin.getConfig().getConfigurationSection("rank-whitelists").getKeys(false)) {
                String perm = plugin.getConfig().getString("rank-whitelists." + rankName + ".permission");
                // Ranks without a permission node are skipped entirely, since there would be
                // nothing to test the player against.
                if (perm != null && !perm.isEmpty()) {
                    if (plugin.getServer().getPluginManager().getPermission(perm) == null) {
                        plugin.getServer().getPluginManager().addPermission(new Permission(perm, "CommandWhitelist rank permission"));
                    }
                    List<String> commands = plugin.getConfig().getStringList("rank-whitelists." + rankName + ".commands");
                    List<String> lowerCommands = new ArrayList<>();
                    for (String cmd : commands) {
                        lowerCommands.add(cmd.toLowerCase());
                    }
                    // computeIfAbsent plus addAll merges ranks that share a node: ranks A and B
                    // both using "rank.vip" yield one list holding both command sets.
                    rankWhitelists.computeIfAbsent(perm, k -> new ArrayList<>()).addAll(lowerCommands);
                }
            }
        }
    }

    /**
     * Expects a lowercased command name without the slash. Returns at the first matching rule, in
     * the order bypass, blocked, global whitelist, rank whitelists, the plugin's own aliases. In
     * blacklist mode, anything not blocked is allowed.
     */
    private boolean isAllowed(Player player, String command) {
        // bypass check
        if (player.hasPermission("commandwhitelist.bypass")) {
            return true;
        }
        
        // ALWAYS block specified commands, even if in global whitelist
        if (blockedCommands.contains(command)) {
            return false;
        }
        // Uses the text after the first colon, so "minecraft:op" is refused when "op" is blocked
        // even though the full string is not listed.
        if (command.contains(":") && blockedCommands.contains(command.substring(command.indexOf(':') + 1))) {
            return false;
        }

        if (whitelistMode) {
            // Check global whitelist first
            if (globalWhitelist.contains(command)) {
                return true;
            }
            
            // Check rank whitelists
            for (Map.Entry<String, List<String>> entry : rankWhitelists.entrySet()) {
                // Holding any one listed permission is enough; ranks are not weighed against each
                // other.
                if (player.hasPermission(entry.getKey())) {
                    if (entry.getValue().contains(command)) {
                        return true;
                    }
                }
            }
            
            // Always allow CommandWhitelist commands for admins in whitelist mode
            if (command.equals("commandwhitelist") || command.equals("cwhitelist") || command.equals("cw")) {
                // The plugin's own aliases are gated by commandwhitelist.admin rather than by any
                // list, unless a list above already allowed them.
                return player.hasPermission("commandwhitelist.admin");
            }
            
            // If it's not in the whitelist and we are in whitelist mode, block it
            return false;
        } else {
            // If we are in blacklist mode, ONLY explicitly blocked commands are blocked. Everything else is allowed.
            return true;
        }
    }

    /**
     * HIGHEST runs after lower-priority listeners, and ignoreCancelled skips commands another
     * listener already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        String message = event.getMessage().substring(1); // Remove leading slash
        String[] split = message.split(" ");
        
        // Only reachable when the text after the slash is all spaces, since split drops trailing
        // empty strings; "/ " gives an empty array.
        if (split.length == 0) return;
        
        String command = split[0].toLowerCase();
        
        // Check for namespace:command
        if (command.contains(":")) {
            // The full namespaced form is tried first, so whitelisting "essentials:home" permits
            // it even when namespaces are blocked.
            if (isAllowed(player, command)) {
                return; // Explicitly allowed
            }
            
            if (blockNamespaces) {
                event.setCancelled(true);
                player.sendMessage(unknownCommandMessage);
                return;
            }
            // Falls back to the second colon-separated segment, so "essentials:home" becomes
            // "home" and is then judged like a plain command.
            command = command.split(":", -1)[1];
        }
        
        if (!isAllowed(player, command)) {
            // Cancelling and sending the unknown-command text makes a refused command look like
            // one that does not exist.
            event.setCancelled(true);
            player.sendMessage(unknownCommandMessage);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onCommandSend(PlayerCommandSendEvent event) {
        Player player = event.getPlayer();
        
        if (player.hasPermission("commandwhitelist.bypass")) {
            return;
        }

        // Returning true from this predicate hides the command from the player's suggestions.
        event.getCommands().removeIf(command -> {
            String lower = command.toLowerCase();
            
            // ALWAYS block specified commands from autocomplete
            if (blockedCommands.contains(lower)) {
                return true;
            }
            if (lower.contains(":") && blockedCommands.contains(lower.substring(lower.indexOf(':') + 1))) {
                return true;
            }

            if (whitelistMode) {
                if (globalWhitelist.contains(lower)) return false;
                
                for (Map.Entry<String, List<String>> entry : rankWhitelists.entrySet()) {
                    if (player.hasPermission(entry.getKey()) && entry.getValue().contains(lower)) {
                        return false;
                    }
                }
                
                if (lower.equals("commandwhitelist") || lower.equals("cwhitelist") || lower.equals("cw")) {
                    // Hidden unless the player has the admin permission, matching the rule in
                    // isAllowed.
                    return !player.hasPermission("commandwhitelist.admin");
                }
                
                // Namespaced entries whose full form was not listed are hidden outright when
                // namespaces are blocked. Otherwise they are kept only if the bare name after the
                // colon is on the global list or on a list the player holds.
                if (lower.contains(":")) {
                    if (blockNamespaces) return true;
                    String bareName = lower.split(":")[1];
                    if (globalWhitelist.contains(bareName)) return false;
                    for (Map.Entry<String, List<String>> entry : rankWhitelists.entrySet()) {
                        if (player.hasPermission(entry.getKey()) && entry.getValue().contains(bareName)) {
                            return false;
                        }
                    }
                    return true;
                }
                return true;
            } else {
                // If in blacklist mode, we only remove blockedCommands from the autocomplete,
                // which we already did above. So no more commands are removed here.
                return false;
            }
        });
    }
}
