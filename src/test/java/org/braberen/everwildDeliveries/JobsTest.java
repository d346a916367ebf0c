/*
 * Drives the plug-in end to end through console lines on the StandInServer, with one test per user
 * job: start-up, the menu, help, reload, the admin commands open, give, setlevel and xp,
 * submitting, menu protection, the countdown, joining, the window timer, placeholders, persistence
 * and running without the optional plug-ins. Each test starts a server in its own temporary folder
 * and runs lines such as join, as, click and tick. It then checks printed output, menu slots and
 * the YAML files written. The XP figures agree across tests: levels 1 to 5 need 57, 107, 157, 207
 * and 257.
 */
package org.braberen.everwildDeliveries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** One test for each job of shared/JOBS.md, run as its users run it. */
class JobsTest extends StandInServerTest {
    /**
     * These are the help lines, printed once per help request; j3 counts how often each one
     * appears.
     */
    private static final String[] HELP = {
        "/deliveries", "/deliveries help", "/deliveries open <player> (admin)", "/deliveries reload (admin)",
        "/deliveries give <player> <category> <package> (admin)", "/deliveries setlevel <player> <level> (admin)",
        "/deliveries xp <player> (admin)"};

    @Test
    void j1PluginStart() {
        // With no names left out, every optional hook is found. The single pending task is the
        // window timer, because no menu is open yet.
        start();
        for (String file : List.of("config.yml", "packages.yml", "levels.yml")) assertTrue(Files.exists(data(file)), file);
        assertSaw(info("Vault hooked successfully!"), info("ExcellentEconomy detected; monetary rewards enabled."),
                info("PlaceholderAPI hooked successfully!"), info("Loaded 2 categories."), info("EverwildDeliveries enabled."));
        assertEquals(1, server.pendingTasks(), "the window timer");
    }

    @Test
    void j2DeliveryMenu() {
        start();
        // Giving harvest_basket fixes the slot texts; fresh then drops the join and give output
        // before the listing.
        run("join Alice", "deliveries give Alice farming harvest_basket", "as Alice deliveries");
        fresh();
        run("inv Alice");
        // Slot 31 shows a new courier at level 1 with 0 of the 57 XP that level needs.
        assertSaw("Alice sees: Delivery Window",
                "  11: ENCHANTED_BOOK x1 'Farming' | Current contract | Package: Harvest Basket",
                "  13: CHEST x1 'Required Items' | Requirements | Bring these for the guild: | -------------------- | • 16x Wheat | • 8x Carrot | -------------------- | Ensure items are in your inventory.",
                "  15: EMERALD x1 'Rewards' | Reward Package | Complete this window to earn: | -------------------- | Paycheck: 120c | Message: The farmers' market thanks you! | Perks: 2 custom actions | -------------------- | Rewards are delivered instantly.",
                "  31: PLAYER_HEAD x1 'Alice - Courier' | Level: 1 | Progress: [▁▁▁▁▁▁▁▁▁▁▁▁] | XP: 0 / 57 | Deliveries: 0",
                "  33: LIME_CONCRETE x1 'Submit Delivery' | Click to submit your items.");
        // The countdown changes every second, so only its shape is matched.
        assertTrue(slot("Alice", 29).matches("  29: CLOCK x1 'Window Reset' \\| Resets in: \\d\\dh \\d\\dm \\d\\ds"));
    }

    @Test
    void j3Help() {
        start();
        // Bob asks for help twice, once with help and once with an unknown subcommand, so each
        // line must reach him exactly twice. The bare console command prints the same lines to
        // CONSOLE.
        run("join Bob", "as Bob deliveries help", "as Bob deliveries nonsense", "deliveries");
        for (String line : HELP) {
            assertEquals(2, server.output().stream().filter(("Bob: " + line)::equals).count(), line);
            assertSaw("CONSOLE: " + line);
        }
    }

    @Test
    void j4Reload() {
        start();
        run("join Alice", "join Bob");
        // Cutting packages.yml from the mining key to the end of the file leaves one category,
        // which the reload must report.
        write("packages.yml", read("packages.yml").replaceAll("(?s)  mining:.*", ""));
        // 164 XP is exactly where level 3 starts (57 + 107), so xp shows 0 of level 3's 157.
        write("player-levels.yml", Bukkit.getPlayer("Alice").getUniqueId() + ":\n  xp: 164\n");
        fresh();
        // Bob is refused; the console reload then rereads both edited files.
        run("as Bob deliveries reload", "deliveries reload", "deliveries xp Alice");
        assertSaw("Bob: No permission.", info("Loaded 1 categories."), "CONSOLE: Deliveries settings and packages reloaded.",
                "CONSOLE: Player Alice: level=3 xp=164 (0/157)");
        assertTrue(read("assignments.yml").contains(Bukkit.getPlayer("Alice").getUniqueId().toString()));
    }

    @Test
    void j5OpenForAPlayer() {
        start();
        // Covers the admin path, a player without permission, a missing name and an offline name.
        run("join Alice", "join Bob", "deliveries open Alice", "as Bob deliveries open Alice", "deliveries open", "deliveries open Zed");
        assertSaw("CONSOLE: Opened delivery menu for Alice.", "Bob: No permission.", "CONSOLE: Usage: /deliveries open <player>",
                "CONSOLE: Player offline.");
        assertTrue(slot("Alice", 33).contains("Submit"));
        // Bob never had a menu opened, so slot() finds no line for slot 33 and returns "".
        assertEquals("", slot("Bob", 33));
    }

    @Test
    void j6GiveAnAssignment() {
        start();
        // The cases are one valid pair, a package from another category, a missing package id, an
        // offline target and a non-admin sender.
        run("join Alice", "join Bob", "deliveries give Alice mining gem_order", "deliveries give Alice mining harvest_basket",
                "deliveries give Alice mining", "deliveries give Zed mining gem_order", "as Bob deliveries give Bob mining gem_order");
        assertSaw("CONSOLE: Assigned package gem_order in category mining.", "CONSOLE: Category/package combination not found.",
                "CONSOLE: Usage: /deliveries give <player> <categoryId> <packageId>", "CONSOLE: Player offline.", "Bob: No permission.");
        // The valid give is saved at once and later shows in the menu's category slot.
        assertTrue(read("assignments.yml").contains("package: gem_order"));
        run("as Alice deliveries");
        assertTrue(slot("Alice", 11).endsWith("Package: Gem Order"));
    }

    @Test
    void j7SetALevel() {
        start();
        // A word and a negative number are both rejected. Setting level 3 stores 164 XP, the start
        // of that level, with no progress.
        run("join Alice", "deliveries setlevel Alice 3", "deliveries setlevel Alice three", "deliveries setlevel Alice -1",
                "deliveries xp Alice");
        assertSaw("CONSOLE: Set level of Alice to 3.", "Alice: Your level has been set to 3.", "CONSOLE: Invalid level number.",
                "CONSOLE: Level must be 0 or higher.", "CONSOLE: Player Alice: level=3 xp=164 (0/157)");
        assertTrue(read("player-levels.yml").contains("xp: 164"));
    }

    @Test
    void j8XpInfo() {
        start();
        run("join Alice");
        String alice = Bukkit.getPlayer("Alice").getUniqueId().toString();
        // The server is stopped before the file is edited, so the next start loads 100 XP from
        // disk.
        server.stop();
        write("player-levels.yml", alice + ":\n  xp: 100\n");
        start();
        run("join Alice", "join Bob", "deliveries xp Alice", "as Bob deliveries xp Alice", "deliveries xp Zed");
        // 100 XP is 43 past level 2's start at 57, out of the 107 that level 2 needs.
        assertSaw("CONSOLE: Player Alice: level=2 xp=100 (43/107)", "Bob: No permission.", "CONSOLE: Player offline.");
    }

    @Test
    void j9SubmitADelivery() {
        start();
        // harvest_basket needs 16 wheat and 8 carrots. With 20 wheat and no carrots, only the
        // carrots are listed as missing.
        run("join Alice", "deliveries give Alice farming harvest_basket", "give Alice wheat 20", "as Alice deliveries", "click Alice 33");
        assertSaw("Alice: You are missing:", "Alice: - 8x CARROT");
        assertNothingContains("16x WHEAT");
        fresh();
        // Once the carrots arrive the submit succeeds; tick 1 advances the scheduler one tick
        // before the inventory is listed.
        run("give Alice carrot 8", "as Alice deliveries", "click Alice 33", "tick 1", "inv Alice");
        // Only the 16 required wheat are taken, which leaves 4. The 60 XP gained passes level 2's
        // 57. The 120c pay lands as coins, not as Vault balance.
        assertSaw("Alice: You received 120c!", "[CONSOLE dispatched] give Alice minecraft:bread 4",
                "[CONSOLE dispatched] xp add Alice 25 points", "Alice: The farmers' market thanks you!", "Alice: You reached level 2!",
                "Alice: You gained 60 XP.", "  own items: [WHEAT x4, BREAD x4]", "  vanilla xp: 25 points, 0 levels; balance $0.00, coins 120.0");
        // The finished contract is removed from the menu and counted in assignments.yml.
        assertTrue(slot("Alice", 13).contains("BARRIER x1 'No assignment'"));
        assertTrue(read("assignments.yml").contains("deliveries: 1"));
        assertTrue(read("player-levels.yml").contains("xp: 60"));
    }

    @Test
    void j10MenuProtection() {
        start();
        run("join Alice", "deliveries give Alice farming harvest_basket", "give Alice wheat 16", "give Alice carrot 8", "as Alice deliveries");
        fresh();
        // While the menu is open, clicks on slots 69 and 11 are both cancelled and nothing else is
        // printed, even though the items are present. After closing, the click is allowed.
        run("click Alice 69", "click Alice 11");
        assertEquals(List.of("(click cancelled)", "(click cancelled)"), server.output());
        assertTrue(slot("Alice", 33).contains("Submit Delivery"));
        run("close Alice", "click Alice 3");
        assertSaw("(click allowed)");
    }

    @Test
    void j11CountdownRefresh() {
        start();
        run("join Alice", "as Alice deliveries");
        // With a menu open there are two tasks; closing the menu, or quitting while it is open,
        // leaves only the window timer.
        assertEquals(2, server.pendingTasks());
        // The clock slot is emptied by hand. It is still empty on the first listing after 17 ticks
        // but back on the next listing, so the refresh falls between the two.
        Bukkit.getPlayer("Alice").getOpenInventory().getTopInventory().setItem(29, null);
        run("tick 17");
        assertEquals("", slot("Alice", 29));
        assertTrue(slot("Alice", 29).contains("CLOCK"));
        run("close Alice");
        assertEquals(1, server.pendingTasks());
        run("as Alice deliveries", "quit Alice");
        assertEquals(1, server.pendingTasks());
    }

    @Test
    void j12Join() {
        start();
        // The welcome and the first assignment each appear only once across a quit and a rejoin.
        run("join Alice", "quit Alice", "join Alice");
        assertEquals(1, server.output().stream().filter(line -> line.startsWith("Alice: Welcome!")).count());
        assertEquals(1, server.output().stream().filter(line -> line.startsWith("Alice: New delivery assignment: ")).count());
        // With assign-on-join off, joining only welcomes the player, and the first assignment
        // comes when the menu opens. restart keeps the config that was written.
        write("config.yml", "delivery:\n  assign-on-join: false\n");
        restart();
        run("join Bob");
        assertSaw("Bob: Welcome! Your first delivery will be available shortly.");
        assertNothingContains("Bob: New delivery");
        run("as Bob deliveries");
        assertTrue(server.output().stream().anyMatch(line -> line.startsWith("Bob: New delivery assignment: ")));
    }

    @Test
    void j13WindowTimer() {
        write("config.yml", "delivery:\n  assign-on-join: false\n");
        start();
        // 432000 ticks, which is six hours at 20 ticks a second, lets the window timer give an
        // assignment to a player who joined without one.
        run("join Alice", "tick 432000");
        assertTrue(server.output().stream().anyMatch(line -> line.startsWith("Alice: New delivery assignment: ")));
        assertTrue(read("assignments.yml").contains("category: "));
    }

    @Test
    void j14Placeholders() {
        start();
        // Level 5 is named Trader and needs 257 XP. An unknown parameter stays as written, and
        // time_left is matched only by its shape.
        run("join Alice", "deliveries setlevel Alice 5", "papi Alice %everwilddeliveries_level%|%everwilddeliveries_level_name%|"
                + "%everwilddeliveries_xp%|%everwilddeliveries_xp_needed%|%everwilddeliveries_deliveries_done%|"
                + "%everwilddeliveries_nope%|%everwilddeliveries_time_left%");
        assertTrue(server.output().stream().anyMatch(line -> line.matches("5\\|Trader\\|0\\|257\\|0\\|%everwilddeliveries_nope%\\|\\d\\dh \\d\\dm \\d\\ds")),
                () -> String.join("\n", server.output()));
    }

    @Test
    void j15Persistence() {
        start();
        // Level 4 stores 321 XP, the sum 57 + 107 + 157. Both that XP and the given package must
        // survive the restart, so rejoining makes no new assignment.
        run("join Alice", "deliveries setlevel Alice 4", "deliveries give Alice mining gem_order");
        restart();
        fresh();
        run("join Alice", "deliveries xp Alice", "as Alice deliveries");
        assertSaw("CONSOLE: Player Alice: level=4 xp=321 (0/207)");
        assertNothingContains("New delivery");
        assertTrue(slot("Alice", 11).endsWith("Package: Gem Order"));
    }

    @Test
    void j16WithoutEconomyOrPlaceholders() {
        // Leaving out the three plug-ins makes each hook report its absence, while the plug-in
        // still enables.
        start("Vault", "ExcellentEconomy", "PlaceholderAPI");
        assertSaw(warning("Vault not found or no economy plugin installed."), info("ExcellentEconomy not detected; monetary rewards disabled."),
                warning("PlaceholderAPI not found. Placeholders will be disabled."), info("EverwildDeliveries enabled."));
        run("join Alice", "deliveries give Alice farming harvest_basket", "give Alice wheat 16", "give Alice carrot 8", "as Alice deliveries");
        // Without an economy, the paycheck is written as 120coins.
        assertTrue(slot("Alice", 15).contains("Paycheck: 120coins"));
        run("click Alice 33", "papi Alice %everwilddeliveries_level%");
        // The submit still completes and is counted; only the money is skipped, with a message.
        // The placeholder is printed unresolved.
        assertSaw("Alice: Economy reward unavailable. Contact staff.", "Alice: The farmers' market thanks you!",
                "%everwilddeliveries_level%");
        assertTrue(read("assignments.yml").contains("deliveries: 1"));
    }
}
