/*
 * Plugin entry point. On enable it writes the bundled config if none exists, builds the
 * CommandListener (which reads that config at once), registers it for events, and routes
 * /commandwhitelist to onCommand. The reload subcommand rereads the file and then asks the
 * listener to rebuild its cached lists.
 */
package com.example.commandwhitelist;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class CommandWhitelist extends JavaPlugin implements CommandExecutor {

    private CommandListener commandListener;

    @Override
    public void onEnable() {
        // Must come before the listener is built, because its constructor calls reload() and reads
        // the config straight away.
        saveDefaultConfig();
        this.commandListener = new CommandListener(this);
        getServer().getPluginManager().registerEvents(commandListener, this);
        // getCommand returns null when the command is not declared in plugin.yml, so the executor
        // is attached only if it exists.
        if (getCommand("commandwhitelist") != null) {
            getCommand("commandwhitelist").setExecutor(this);
        }
        playLoadingAnimation();
    }

    private void playLoadingAnimation() {
        // Runs off the main server thread, so the 300 ms sleeps between banner lines do not stall
        // the server; the task only writes to the log.
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            try {
                getLogger().info(ChatColor.AQUA + "  ____               _        ");
                getLogger().info(ChatColor.AQUA + " / ___|_      ___  _| |   ___ ");
                getLogger().info(ChatColor.AQUA + "| |   \\ \\ /\\ / / | | | | / __|");
                getLogger().info(ChatColor.AQUA + "| |___ \\ V  V /| |_| | | \\__ \\");
                getLogger().info(ChatColor.AQUA + " \\____| \\_/\\_/  \\__,_|_|_|___/");
                Thread.sleep(300);
                getLogger().info(ChatColor.GREEN + "Booting up systems... [■□□□□]");
                Thread.sleep(300);
                getLogger().info(ChatColor.GREEN + "Loading configurations... [■■■□□]");
                Thread.sleep(300);
                getLogger().info(ChatColor.GREEN + "Registering rank whitelists... [■■■■■]");
                Thread.sleep(300);
                // Falls back to a fixed name when plugin.yml lists no authors.
                String author = getDescription().getAuthors().isEmpty() ? "plugin-dev" : getDescription().getAuthors().get(0);
                getLogger().info(ChatColor.AQUA + "Version " + getDescription().getVersion() + " by " + author + " loaded successfully!");
            } catch (InterruptedException ignored) {}
        });
    }

    @Override
    public void onDisable() {
        getLogger().info("CommandWhitelist has been disabled!");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("commandwhitelist")) {
            if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
                // Order matters: reloadConfig refreshes the in-memory config first, otherwise the
                // listener would rebuild from the old values.
                reloadConfig();
                commandListener.reload();
                sender.sendMessage(ChatColor.GREEN + "CommandWhitelist config reloaded!");
                return true;
            }
            sender.sendMessage(ChatColor.RED + "Usage: /commandwhitelist reload");
            // Returns true even for bad arguments, so Bukkit does not also print the usage string
            // from plugin.yml.
            return true;
        }
        return false;
    }
}
