// Stand-in for the Bukkit API's Command.
package org.bukkit.command;

public abstract class Command {
    private final String name;
    /**
     * Empty by default, unlike Bukkit, where usage starts as a slash followed by the command name.
     */
    protected String usageMessage = "";

    protected Command(String name) {
        this.name = name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public String getName() {
        return name;
    }

    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }
}
