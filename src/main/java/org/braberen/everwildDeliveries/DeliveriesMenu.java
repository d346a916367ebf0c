/*
 * Builds and runs a 36-slot chest menu showing a player's level progress, current delivery
 * assignment and rewards, with a submit button and a live reset countdown. open first lays the
 * dark and light glass background and asks the manager to assign a package if none exists. It then
 * places the head, assignment, reward and submit items, decorates the bottom row and records the
 * player as a viewer. The private Holder marks inventories as this menu, and both event handlers
 * and the countdown refresh recognise the menu only through it. A single repeating task, shared by
 * all viewers, rewrites the clock slot and is cancelled once the viewer set is empty.
 */
package org.braberen.everwildDeliveries;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.braberen.everwildDeliveries.model.RequiredItem;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class DeliveriesMenu implements Listener {

    /**
     * Bottom-row slot of the submit button; the click handler reacts to this slot alone, and both
     * branches of open place the button through this constant.
     */
    private static final int SUBMIT_SLOT = 33;

    private final JavaPlugin plugin;
    private final DeliveryManager manager;
    /**
     * Entries are added by trackViewer and removed on menu close or when the player is offline at
     * a refresh; the countdown task runs only while this set is non-empty.
     */
    private final Set<UUID> viewers = ConcurrentHashMap.newKeySet();
    /**
     * Null whenever no countdown timer is scheduled; ensureCountdownTask and
     * stopCountdownTaskIfIdle keep it in step with the viewer set.
     */
    private BukkitTask countdownTask;

    public DeliveriesMenu(JavaPlugin plugin, DeliveryManager manager) {
        this.plugin = plugin; this.manager = manager;
    }

    /**
     * Menu inventories are created with a Holder instance, and the instanceof Holder checks are
     * how events and the refresh tell this menu apart from every other inventory.
     */
    private static class Holder implements InventoryHolder {
        @Override public Inventory getInventory() { return Bukkit.createInventory(this, 9); } // dummy
    }

    public void open(Player p) {
        Inventory inv = Bukkit.createInventory(new Holder(), 36, Component.text("Delivery Window", NamedTextColor.DARK_GREEN));

        fillBackground(inv);

        // Runs before the assignment is read below, so a player without one for the current window
        // can receive it during this open.
        manager.assignIfMissingForCurrentWindow(p); // lazy assign

        // Head of player
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        // If the meta is null, the head is still placed in slot 31, but without an owner, name or
        // lore.
        SkullMeta sm = (SkullMeta) head.getItemMeta();
        if (sm != null) {
            OfflinePlayer op = Bukkit.getOfflinePlayer(p.getUniqueId());
            sm.setOwningPlayer(op);

            // display name includes player's current level name
            int playerLevel = manager.getPlayerLevel(p.getUniqueId());
            String playerLevelName = manager.getLevelName(playerLevel);
            // player name in gold, level name in aqua
            Component nameComp = Component.text(p.getName(), NamedTextColor.GOLD).decoration(TextDecoration.ITALIC, false);
            Component levelComp = Component.text(" - " + playerLevelName, NamedTextColor.AQUA).decoration(TextDecoration.ITALIC, false);
            sm.displayName(nameComp.append(levelComp));

            // level and XP info (as Components)
            List<Component> lore = new ArrayList<>();
            lore.add(Component.text("Level: " + playerLevel, NamedTextColor.AQUA));

            int inLevel = manager.getXpIntoLevel(p.getUniqueId());
            // needed is clamped to at least 1 to avoid dividing by zero, and pct is capped at 1.0
            // so surplus xp never draws more than 12 blocks. Example: 45 of 100 xp gives 0.45, and
            // 0.45 × 12 = 5.4 rounds to 5 green blocks and 7 grey ones.
            int needed = Math.max(1, manager.getXpNeededForNextLevel(p.getUniqueId()));
            double pct = Math.min(1.0, (double) inLevel / needed);
            int totalBlocks = 12;
            int filled = (int) Math.round(pct * totalBlocks);
            Component pb = Component.text("[", NamedTextColor.DARK_GRAY);
            for (int i = 0; i < totalBlocks; i++) {
                if (i < filled)
                    pb = pb.append(Component.text("█", NamedTextColor.GREEN));
                else
                    pb = pb.append(Component.text("▁", NamedTextColor.DARK_GRAY));
            }
            pb = pb.append(Component.text("]", NamedTextColor.DARK_GRAY));
            lore.add(Component.text("Progress: ", NamedTextColor.WHITE).append(pb));
            // Shows the clamped value, so a needed of 0 from the manager appears here as 1.
            lore.add(Component.text("XP: " + inLevel + " / " + needed, NamedTextColor.GRAY));
            int deliveries = manager.getPlayerDeliveriesCount(p.getUniqueId());
            lore.add(Component.text("Deliveries: " + deliveries, NamedTextColor.GREEN));

            sm.lore(lore);

            head.setItemMeta(sm);
        }
        // Slot 31 sits in the bottom row; decorateFooter leaves it alone because it no longer
        // holds the dark pane.
        inv.setItem(31, head);

        // Pull assignment (if any)
        Optional<DeliveryManager.Category> catOpt = manager.getAssignmentCategory(p.getUniqueId());
        Optional<DeliveryManager.PackageDef> pkgOpt = manager.getAssignedPackage(p.getUniqueId());

        // Both category and package must be present. If either is missing, the menu shows a
        // barrier card and a grey submit item, then opens and returns early. Clicks on that grey
        // item still reach the click handler and manager.submit.
        if (catOpt.isEmpty() || pkgOpt.isEmpty()) {
            inv.setItem(13, makeItem(
                    Material.BARRIER,
                    Component.text("No assignment").color(NamedTextColor.RED),
                    Collections.singletonList(Component.text("Check back later!").color(NamedTextColor.GRAY))));
            inv.setItem(SUBMIT_SLOT, makeItem(
                    Material.GRAY_CONCRETE,
                    Component.text("Submit").color(NamedTextColor.DARK_GRAY),
                    Collections.singletonList(Component.text("Nothing to submit.").color(NamedTextColor.GRAY))));
            decorateFooter(inv);
            p.openInventory(inv);
            trackViewer(p);
            return;
        }

        DeliveryManager.Category category = catOpt.get();
        DeliveryManager.PackageDef pkg = pkgOpt.get();

        List<Component> bookLore = new ArrayList<>();
        bookLore.add(Component.text("Current contract").color(NamedTextColor.GRAY));
        bookLore.add(Component.text("Package: " + pkg.display).color(NamedTextColor.AQUA));
        // Slots 11, 13 and 15 form the middle row of cards: contract, requirements and rewards.
        inv.setItem(11, makeItem(Material.ENCHANTED_BOOK, Component.text(category.display).color(NamedTextColor.GOLD), bookLore));

        List<Component> chestLore = new ArrayList<>();
        chestLore.add(Component.text("Requirements")
                .color(NamedTextColor.DARK_GREEN).decorate(TextDecoration.BOLD));
        chestLore.add(Component.text("Bring these for the guild:")
                .color(NamedTextColor.GRAY));
        chestLore.add(strikeDivider());

        // Lists at most five requirements. With seven items, five lines are shown followed by "+ 2
        // more..."; with exactly five, the size check fails and no extra line is added.
        int shown = 0;
        for (RequiredItem r : pkg.requiredItems) {
            Component line = Component.text("• ").color(NamedTextColor.AQUA)
                    .append(Component.text(r.amount() + "x ").color(NamedTextColor.WHITE))
                    .append(Component.text(prettify(r.material().name())).color(NamedTextColor.YELLOW));
            chestLore.add(line);
            if (++shown == 5 && pkg.requiredItems.size() > shown) {
                chestLore.add(Component.text("+ " + (pkg.requiredItems.size() - shown) + " more...")
                        .color(NamedTextColor.GRAY));
                break;
            }
        }
        chestLore.add(strikeDivider());
        chestLore.add(Component.text("Ensure items are in your inventory.").color(NamedTextColor.GRAY));

        inv.setItem(13, makeItem(
                Material.CHEST, Component.text("Required Items").color(NamedTextColor.GREEN), chestLore));

        List<Component> rewardLore = new ArrayList<>();
        rewardLore.add(Component.text("Reward Package")
                .color(NamedTextColor.LIGHT_PURPLE).decorate(TextDecoration.BOLD));
        rewardLore.add(Component.text("Complete this window to earn:")
                .color(NamedTextColor.GRAY));
        rewardLore.add(strikeDivider());
        // Each reward line appears only when that part is set: money above zero, a non-empty
        // message, or at least one command.
        if (pkg.reward.money > 0) {
            rewardLore.add(Component.text("Paycheck: ")
                    .color(NamedTextColor.GRAY)
                    .append(Component.text(pkg.reward.formatMoney()).color(NamedTextColor.GOLD)));
        }
        if (!pkg.reward.message.isEmpty()) {
            rewardLore.add(Component.text("Message: ")
                    .color(NamedTextColor.AQUA)
                    .append(Component.text(pkg.reward.message).color(NamedTextColor.WHITE)));
        }
        // Commands are counted, not shown; the suffix makes 1 read "custom action" and 3 read
        // "custom actions".
        if (!pkg.reward.commands.isEmpty()) {
            rewardLore.add(Component.text("Perks: ")
                    .color(NamedTextColor.LIGHT_PURPLE)
                    .append(Component.text(pkg.reward.commands.size() + " custom action"
                            + (pkg.reward.commands.size() == 1 ? "" : "s")).color(NamedTextColor.WHITE)));
        }
        rewardLore.add(strikeDivider());
        rewardLore.add(Component.text("Rewards are delivered instantly.")
                .color(NamedTextColor.GRAY));

        inv.setItem(15, makeItem(
                Material.EMERALD, Component.text("Rewards").color(NamedTextColor.LIGHT_PURPLE), rewardLore));

        // Submit
        inv.setItem(SUBMIT_SLOT, makeItem(Material.LIME_CONCRETE,
                Component.text("Submit Delivery").color(NamedTextColor.GREEN),
                Collections.singletonList(Component.text("Click to submit your items.").color(NamedTextColor.WHITE))));

        decorateFooter(inv);

        p.openInventory(inv);
        trackViewer(p);
    }

    /**
     * Called last in both branches of open, after every other slot is set, so that only leftover
     * background in the bottom row is replaced.
     */
    private void decorateFooter(Inventory inv) {
        // The countdown is set before the footer loop. That loop only fills empty slots and slots
        // still holding the dark background pane, so it never overwrites the clock, head, submit
        // or accents.
        updateCountdown(inv);
        ItemStack bg = makeItem(Material.MOSS_BLOCK, Component.text("").color(NamedTextColor.DARK_GREEN), Collections.emptyList());
        // With accents at 28 and 34, the clock at 29, the head at 31 and submit at 33, moss blocks
        // end up in slots 27, 30, 32 and 35.
        for (int slot = 27; slot < 36; slot++) {
            ItemStack current = inv.getItem(slot);
            if (current == null || current.getType() == Material.GREEN_STAINED_GLASS_PANE) inv.setItem(slot, bg);
        }
    }

    private void updateCountdown(Inventory inv) {
        // Slot 29 is written on open and again by each refresh tick; the timer touches no other
        // slot.
        inv.setItem(29, buildCountdownItem());
    }

    private ItemStack buildCountdownItem() {
        // The remaining time is read from the manager each time the item is built, so every
        // refresh shows a current value.
        Duration remaining = manager.timeUntilNextReset();
        Component countdown = Component.text("Resets in: ").color(NamedTextColor.YELLOW)
                .append(Component.text(formatDuration(remaining)).color(NamedTextColor.WHITE));
        return makeItem(Material.CLOCK, Component.text("Window Reset").color(NamedTextColor.GOLD), Collections.singletonList(countdown));
    }

    private String formatDuration(Duration duration) {
        // Negative durations are clamped to zero, and hours do not wrap at 24: 3725 seconds gives
        // 01h 02m 05s, while 90061 seconds gives 25h 01m 01s.
        long seconds = Math.max(0, duration.getSeconds());
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        return String.format("%02dh %02dm %02ds", hours, minutes, secs);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        // Every click while this menu is the open top inventory is cancelled, including clicks in
        // the player's own inventory below, so no item can be taken or placed.
        if (!(e.getInventory().getHolder() instanceof Holder)) return;
        e.setCancelled(true);
        // After cancelling, anything other than a click on the submit slot of the menu itself
        // stops here.
        if (e.getClickedInventory() == null || !(e.getClickedInventory().getHolder() instanceof Holder)) return;
        if (e.getSlot() != SUBMIT_SLOT) return;

        // Closing first fires the close handler, which drops the player from the viewers; submit
        // then runs on the next tick through the scheduler rather than inside the click event.
        Player p = (Player) e.getWhoClicked();
        p.closeInventory();
        Bukkit.getScheduler().runTask(plugin, () -> {
            boolean success = manager.submit(p);
            if (success) {
                // Only a successful submit reopens the menu, one tick later, rebuilt from the
                // manager's current data; on failure the menu stays closed.
                Bukkit.getScheduler().runTaskLater(plugin, () -> open(p), 1L);
            }
        });
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        if (!(e.getInventory().getHolder() instanceof Holder)) return;
        // Any close of the menu drops the viewer, and the timer is cancelled if that was the last
        // one.
        viewers.remove(e.getPlayer().getUniqueId());
        stopCountdownTaskIfIdle();
    }

    private void fillBackground(Inventory inv) {
        ItemStack darkGlass = makeItem(Material.GREEN_STAINED_GLASS_PANE, Component.text(" "), Collections.emptyList());
        ItemStack lightGlass = makeItem(Material.LIME_STAINED_GLASS_PANE, Component.text(" "), Collections.emptyList());
        // Every slot gets the dark pane first; later setItem calls overwrite the slots that hold
        // content, and decorateFooter recognises the remaining slots by this material.
        for (int i = 0; i < inv.getSize(); i++) {
            inv.setItem(i, darkGlass);
        }
        // accents
        for (int slot : new int[]{4, 10, 16, 19, 25, 28, 34}) {
            inv.setItem(slot, lightGlass);
        }
    }

    /**
     * Turns italic off on the name and every lore line, because custom item text otherwise renders
     * italic in the client. A null lore list leaves lore unset, while an empty list sets empty
     * lore.
     */
    private ItemStack makeItem(Material mat, Component name, List<Component> lore) {
        ItemStack it = new ItemStack(mat);
        ItemMeta meta = it.getItemMeta();
        if (meta != null) {
            meta.displayName(name.decoration(TextDecoration.ITALIC, false));
            if (lore != null) {
                List<Component> styled = new ArrayList<>(lore.size());
                for (Component c : lore) {
                    styled.add(c.decoration(TextDecoration.ITALIC, false));
                }
                meta.lore(styled);
            }
            it.setItemMeta(meta);
        }
        return it;
    }

    private Component strikeDivider() {
        return Component.text("--------------------").color(NamedTextColor.DARK_GRAY).decorate(TextDecoration.STRIKETHROUGH);
    }

    private String prettify(String matName) {
        // Turns an enum-style material name into words, so OAK_LOG becomes "Oak Log". Empty pieces
        // from doubled underscores are skipped, and trim removes the trailing space.
        String lower = matName.toLowerCase(Locale.ENGLISH).replace('_', ' ');
        StringBuilder sb = new StringBuilder();
        for (String part : lower.split(" ")) {
            if (part.isEmpty()) continue;
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1)).append(' ');
        }
        return sb.toString().trim();
    }

    private void trackViewer(Player p) {
        viewers.add(p.getUniqueId());
        // Any open starts the shared timer if none is running; later opens reuse it.
        ensureCountdownTask();
    }

    private void ensureCountdownTask() {
        if (countdownTask != null) return;
        // The first run comes after 20 ticks and then every 20 ticks, which is one second at the
        // normal tick rate.
        countdownTask = Bukkit.getScheduler().runTaskTimer(plugin, this::refreshCountdowns, 20L, 20L);
    }

    private void refreshCountdowns() {
        // Offline players are removed. Online players whose top inventory is no longer this menu
        // stay in the set until a close event removes them, and everyone else gets their clock
        // slot rewritten.
        viewers.removeIf(uuid -> {
            Player p = Bukkit.getPlayer(uuid);
            if (p == null || !p.isOnline()) {
                return true;
            }

            InventoryView view = p.getOpenInventory();
            Inventory top = view.getTopInventory();
            if (!(top.getHolder() instanceof Holder)) {
                return false;
            }

            updateCountdown(top);
            return false;
        });

        // Cancels the timer once every viewer is gone; the next open then starts a new one.
        stopCountdownTaskIfIdle();
    }

    private void stopCountdownTaskIfIdle() {
        if (viewers.isEmpty() && countdownTask != null) {
            // Resetting to null lets ensureCountdownTask schedule a fresh task later.
            countdownTask.cancel();
            countdownTask = null;
        }
    }
}
