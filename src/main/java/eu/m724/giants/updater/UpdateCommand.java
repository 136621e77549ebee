/*
 * Handles the update subcommand, first reporting the channel and any pending restart. With one
 * argument it asks the updater for a newer version and, when there is none, describes the current
 * one. With a second argument it checks the permission giants.update.<name> and then downloads or
 * installs. All update work runs through futures, so results and errors reach the sender from
 * callbacks after the method has already returned.
 */
package eu.m724.giants.updater;

import java.nio.file.NoSuchFileException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class UpdateCommand {
    /**
     * May be null, meaning the updater is turned off; onCommand checks this before anything else.
     */
    private final PluginUpdater updater;

    public UpdateCommand(PluginUpdater updater) {
        this.updater = updater;
    }

    private void sendChangelogMessage(CommandSender sender, String changelogUrl) {
        // A version without a changelog gets no line at all.
        if (changelogUrl == null) return;

        // Players get a clickable link that shows the URL on hover, while other senders such as
        // the console get the plain URL.
        if (sender instanceof Player) {
            TextComponent text = new TextComponent("Click here to open changelog");
            text.setUnderlined(true);
            text.setColor(ChatColor.AQUA);
            text.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, TextComponent.fromLegacyText(changelogUrl)));
            text.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, changelogUrl));
            sender.spigot().sendMessage(text);
        } else {
            sender.sendMessage("Changelog: " + changelogUrl);
        }
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (updater == null) {
            sender.sendMessage("Updater is disabled");
            return true;
        }

        sender.sendMessage("Please wait...");

        sender.sendMessage("Channel: " + updater.getEnvironment().getChannel());
        // Stays true once an install has finished in this session, so every later call repeats the
        // warning.
        if (updater.updatePending) {
            sender.sendMessage("Server restart required");
        }

        // args[0] is taken to be the update word itself, so one argument means a plain check and
        // the second element names the subcommand.
        if (args.length == 1) {
            // Check update
            updater.getLatestVersion()
                    .thenAccept(latest -> {
                        // A null latest version is read as meaning no newer release is available.
                        if (latest != null) {
                            sender.sendMessage("An update is available!");
                            sender.sendMessage("Giants " + latest.getLabel() + " released " + formatDate(latest.getTimestamp()));
                            sendChangelogMessage(sender, latest.getChangelogUrl());
                            sender.sendMessage("To download: /giants update download");
                        } else {
                            sender.sendMessage("No new updates");

                            // Fetched only when there is no update, to show what is installed; its
                            // errors are reported separately from the outer check.
                            updater.getCurrentVersion()
                                    .thenAccept(current -> {
                                        sender.sendMessage("You're on Giants " + current.getLabel() + " released " + formatDate(current.getTimestamp()));
                                        sendChangelogMessage(sender, current.getChangelogUrl());
                                    })
                                    .exceptionally(throwable -> {
                                        sender.sendMessage("Error retrieving information about current version, see console for details. " + throwable.getMessage());
                                        throwable.printStackTrace();
                                        return null;
                                    });
                        }
                    })
                    .exceptionally(throwable -> {
                        sender.sendMessage("Error checking for update. See console for details.");
                        throwable.printStackTrace();
                        return null;
                    });
        } else {
            String subcommand = args[1];
            // The permission is checked before the name, so a sender without giants.update.<name>
            // gets the same reply whether or not that subcommand exists; for example, install
            // needs giants.update.install.
            if (! sender.hasPermission("giants.update." + subcommand)) {
                sender.sendMessage("You don't have permission to use this command, or it doesn't exist.");
                return true;
            }

            if (subcommand.equals("download")) {
                sender.sendMessage("Started download");

                // Returns at once; the messages below arrive when the download future completes.
                updater.downloadLatestVersion()
                        .thenAccept(file -> {
                            sender.sendMessage("Download finished, install with /giants update install");
                        })
                        .exceptionally(t -> {
                            sender.sendMessage("Download failed. See console for details.");
                            t.printStackTrace();
                            return null;
                        });
            } else if (subcommand.equals("install")) {
                try {
                    // Throws NoSuchFileException right away when nothing has been downloaded,
                    // before any future exists.
                    updater.installLatestVersion()
                            .thenAccept(v -> {
                                sender.sendMessage("Installation completed, restart server to apply.");
                                // Read at the top of later calls to remind senders that a restart
                                // is needed.
                                updater.updatePending = true;
                            })
                            .exceptionally(t -> {
                                sender.sendMessage("Install failed, see console for details. " + t.getMessage());
                                t.printStackTrace();
                                return null;
                            });
                } catch (NoSuchFileException exception) {
                    sender.sendMessage("First, download the update: /giants update download");
                }
            } else {
                // false tells the caller the subcommand was not recognised, even though the sender
                // held the matching permission.
                return false;
            }
        }
        return true;
    }

    private String formatDate(long epochSeconds) {
        // Integer division drops the time of day; for example, 90000 seconds gives epoch day 1,
        // the date one day after the epoch, printed as day.month.year.
        return LocalDate.ofEpochDay(epochSeconds / 86400) // convert epoch seconds to days
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
    }
}
