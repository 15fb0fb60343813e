/* Stands in for the Paper API (not Paper's code): only the members Epsilon and the stand-in server call. */
package org.bukkit.command;

import java.util.List;

public abstract class Command {

    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /**
     * Abstract in this stub; Bukkit's default completes online player names.
     */
    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
