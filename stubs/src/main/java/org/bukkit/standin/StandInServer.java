// Stand-in for a Minecraft server running the Bukkit API: loads one plug-in, takes console lines.
package org.bukkit.standin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInServer implements Server, PluginManager, BukkitScheduler {
    public static class Sender implements Player {
        public final List<String> messages = new ArrayList<>();
        public final Map<String, Boolean> permissions = new HashMap<>();
        public boolean op;
        private final String name;

        Sender(String name, boolean op) {
            this.name = name;
            this.op = op;
        }

        @Override
        public void sendMessage(String message) {
            messages.add(message);
            System.out.println("[to " + name + "] " + message);
        }

        @Override
        public boolean hasPermission(String node) {
            // Every unset node falls back to the op flag; Bukkit instead applies the registered
            // permission's default, which can be true for all players.
            return permissions.getOrDefault(node, op);
        }
    }

    private final List<Listener> listeners = new ArrayList<>();
    private final Map<String, Permission> permissions = new HashMap<>();
    private final List<Thread> tasks = new ArrayList<>();
    private final Map<String, Sender> players = new HashMap<>(Map.of("CONSOLE", new Sender("CONSOLE", true)));
    private final JavaPlugin plugin;

    public StandInServer(ClassLoader loader, File root) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(root, "plugins/" + description.getName()));
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        URL[] jar = {new File(args[0]).toURI().toURL()};
        StandInServer server = new StandInServer(new URLClassLoader(jar, StandInServer.class.getClassLoader()), new File("."));
        Scanner in = new Scanner(System.in);
        String line;
        while (in.hasNextLine() && !(line = in.nextLine().trim()).equals("stop")) {
            server.console(line);
        }
        server.stop();
    }

    public void stop() throws InterruptedException {
        for (Thread task : tasks) {
            task.join();
        }
        plugin.onDisable();
    }

    public Sender player(String name) {
        return players.computeIfAbsent(name, key -> new Sender(key, false));
    }

    public void console(String line) throws ReflectiveOperationException {
        String[] words = line.split(" ");
        if (words.length > 1 && words[1].startsWith("/")) {
            chat(player(words[0]), line.substring(words[0].length() + 1));
        } else if (words[0].equals("tab")) {
            tab(player(words[1]), Arrays.copyOfRange(words, 2, words.length));
        } else if (words[0].equals("op")) {
            player(words[1]).op = true;
        } else if (words[0].equals("perm")) {
            player(words[1]).permissions.put(words[2], Boolean.parseBoolean(words[3]));
        } else if (!dispatch(player("CONSOLE"), line)) {
            System.out.println("Unknown command: " + line);
        }
    }

    /** A player types a command; returns whether it ran. */
    public boolean chat(Sender player, String message) throws ReflectiveOperationException {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
        fire(event);
        if (event.isCancelled()) {
            return false;
        }
        if (!dispatch(player, message.substring(1))) {
            System.out.println(player.name + " ran " + message);
        }
        return true;
    }

    public List<String> tab(Sender player, String... commands) throws ReflectiveOperationException {
        List<String> list = new ArrayList<>(Arrays.asList(commands));
        fire(new PlayerCommandSendEvent(player, list));
        System.out.println(player.name + " sees " + list);
        return list;
    }

    private boolean dispatch(Sender sender, String line) {
        String[] words = line.split(" ");
        for (Map.Entry<String, Map<String, Object>> command : plugin.getDescription().getCommands().entrySet()) {
            List<?> aliases = (List<?>) command.getValue().getOrDefault("aliases", List.of());
            if (command.getKey().equalsIgnoreCase(words[0]) || aliases.contains(words[0].toLowerCase())) {
                plugin.getCommand(command.getKey()).execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
                return true;
            }
        }
        return false;
    }

    private void fire(Object event) throws ReflectiveOperationException {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                // Handlers run in listener and reflection order whatever their priority or
                // ignoreCancelled; Bukkit sorts by priority and skips cancelled events for
                // ignoreCancelled handlers.
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        listeners.add(listener);
    }

    @Override
    public Permission getPermission(String name) {
        return permissions.get(name);
    }

    @Override
    public void addPermission(Permission permission) {
        // A duplicate name replaces the earlier entry; Bukkit throws IllegalArgumentException.
        permissions.put(permission.getName(), permission);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin owner, Runnable task) {
        Thread thread = new Thread(task);
        tasks.add(thread);
        thread.start();
        return new BukkitTask() {
        };
    }
}
