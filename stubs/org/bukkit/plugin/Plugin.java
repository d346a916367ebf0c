// Stand-in for the Paper (Bukkit) API: a loaded plug-in.
package org.bukkit.plugin;

public interface Plugin {
    boolean isEnabled();
}
