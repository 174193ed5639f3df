// Stand-in for the Bukkit API.
package org.bukkit.event.player;

import java.util.Collection;
import org.bukkit.entity.Player;

/**
 * Unlike Bukkit's, extends no PlayerEvent and has no handlers.
 */
public class PlayerCommandSendEvent {
    private final Player player;
    private final Collection<String> commands;

    public PlayerCommandSendEvent(Player player, Collection<String> commands) {
        this.player = player;
        this.commands = commands;
    }

    public Player getPlayer() {
        return player;
    }

    public Collection<String> getCommands() {
        return commands;
    }
}
