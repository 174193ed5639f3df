// Stand-in for the Bukkit API.
package org.bukkit.permissions;

public enum PermissionDefault {
    OP
}
