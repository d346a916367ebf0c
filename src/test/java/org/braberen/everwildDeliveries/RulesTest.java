/*
 * Checks the rules that the user jobs rest on, using the StandInServer. It covers the XP curve and
 * its tier steps, how packages.yml entries are parsed or rejected, and how reward commands are
 * rewritten. It also covers the menu's five-line limit, counting repeated materials, paying
 * through Vault, moving old date-based assignments into the current window, and placeholders with
 * no player. Several tests write ODD_PACKAGES before starting, so that only the odd category
 * exists.
 */
package org.braberen.everwildDeliveries;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** The rules and error paths that the jobs rest on. */
class RulesTest extends StandInServerTest {
    /**
     * Each package tests one parsing rule. mixed has an unknown material, a zero amount, a
     * namespaced material and a huge reward. single uses the one-item form with both level keys, a
     * negative reward and odd commands. five has exactly five items, twice lists one material
     * twice, and empty has an empty list.
     */
    private static final String ODD_PACKAGES = """
            categories:
              odd:
                id: odd
                display: Odd Jobs
                packages:
                  mixed:
                    level-needed: 3
                    required:
                      - {material: NOT_A_BLOCK, amount: 3}
                      - {material: WHEAT, amount: 0}
                      - {material: "minecraft:diamond", amount: 2}
                    reward: {money: 5000000}
                  single:
                    level-needed: 2
                    min-level: 9
                    material: bone
                    amount: 3
                    reward:
                      money: -5
                      commands: ["xp give {player} 5", "xp add {player} 2 levels", "xp add {player}", "give {player}",
                                 "give {player} minecraft:bone 2", "give {player} DIAMOND 1"]
                  five:
                    level-needed: 3
                    required:
                      - {material: WHEAT, amount: 1}
                      - {material: CARROT, amount: 1}
                      - {material: POTATO, amount: 1}
                      - {material: BEETROOT, amount: 1}
                      - {material: PUMPKIN, amount: 1}
                  twice:
                    level-needed: 3
                    required:
                      - {material: WHEAT, amount: 8}
                      - {material: WHEAT, amount: 8}
                  empty:
                    required: []
            """;

    @Test
    void levelCurveTierBoundariesAndClampToLevelOne() {
        start();
        // Level 0 is accepted but stored as level 1 with 0 XP.
        run("join Alice", "deliveries setlevel Alice 0", "deliveries xp Alice");
        assertSaw("CONSOLE: Set level of Alice to 0.", "CONSOLE: Player Alice: level=1 xp=0 (0/57)");
        // Each entry gives a level, the XP setlevel stores for it, and that level's need. The need
        // jumps at tier edges: 1007 at level 20 but 1642 at 21, 3962 at 50 but 5962 at 51, and
        // 9442 at 80 but 12823 at 81. Each start is the previous start plus its need, as in 9633 +
        // 1007 = 10640.
        String[] expected = {"20 xp=9633 (0/1007)", "21 xp=10640 (0/1642)", "50 xp=90738 (0/3962)", "51 xp=94700 (0/5962)",
            "80 xp=316318 (0/9442)", "81 xp=325760 (0/12823)"};
        for (String line : expected) {
            run("deliveries setlevel Alice " + line.split(" ")[0], "deliveries xp Alice");
            assertSaw("CONSOLE: Player Alice: level=" + line);
        }
    }

    @Test
    void packagesParsing() {
        write("packages.yml", ODD_PACKAGES);
        start();
        // The two bad entries of mixed are dropped with warnings and the rest are kept; empty is
        // left with no items and is skipped.
        assertSaw(warning("Invalid required item in package mixed: NOT_A_BLOCK x3"), warning("Invalid required item in package mixed: WHEAT x0"),
                warning("Package empty has no valid required items; skipping."), info("Loaded 1 categories."));
        run("join Alice", "as Alice deliveries");
        // Every odd package needs level 2 or more, so a level 1 player gets nothing.
        assertTrue(slot("Alice", 13).contains("No assignment"), "no package is open to level 1");
        run("deliveries setlevel Alice 2", "as Alice deliveries");
        assertSaw("Alice: New delivery assignment: Odd Jobs");
        // At level 2 only single qualifies, which shows that its level-needed 2 is used rather
        // than min-level 9.
        assertTrue(slot("Alice", 13).contains("| • 3x Bone | ---"), "level-needed 2 wins over min-level 9");
        assertTrue(!slot("Alice", 15).contains("Paycheck"), "negative money becomes 0");
        run("deliveries give Alice odd mixed", "as Alice deliveries");
        assertTrue(slot("Alice", 13).contains("---- | • 2x Diamond | ---"));
        // A money value of 5000000 is shown as 1000000c, and the namespaced diamond entry is kept.
        assertTrue(slot("Alice", 15).contains("Paycheck: 1000000c"));
        run("deliveries give Alice odd empty");
        // The skipped package cannot be given.
        assertSaw("CONSOLE: Category/package combination not found.");
    }

    @Test
    void rewardCommandRewrites() {
        write("packages.yml", ODD_PACKAGES);
        start();
        run("join Alice", "deliveries give Alice odd single", "give Alice bone 3", "as Alice deliveries", "click Alice 33");
        // xp give becomes xp add with points, and the levels form passes through unchanged.
        // Commands missing arguments are skipped with a warning, and a bare DIAMOND gains the
        // minecraft: namespace.
        assertSaw("[CONSOLE dispatched] xp add Alice 5 points", "[CONSOLE dispatched] xp add Alice 2 levels",
                warning("Skipping malformed XP command: xp add Alice"), warning("Skipping malformed give command: give Alice"),
                "[CONSOLE dispatched] give Alice minecraft:bone 2", "[CONSOLE dispatched] give Alice minecraft:diamond 1",
                "Alice: Delivery completed!");
    }

    @Test
    void menuOverflowLineAfterFiveItemsAndFractionalPay() {
        start();
        run("join Alice", "deliveries give Alice farming market_crate", "as Alice deliveries");
        // market_crate lists five items, then the number of the rest. Its pay keeps its fraction,
        // as 300.5c.
        assertTrue(slot("Alice", 13).contains("| • 2x Pumpkin | + 2 more... | ---"));
        assertTrue(slot("Alice", 15).contains("Paycheck: 300.5c |"));
        server.stop();
        write("packages.yml", ODD_PACKAGES);
        start();
        run("join Alice", "deliveries give Alice odd five", "as Alice deliveries");
        // Exactly five items print with no overflow line.
        assertTrue(slot("Alice", 13).contains("| • 1x Pumpkin | ---"));
    }

    @Test
    void submitCountsARepeatedMaterialOnceForAllItsEntries() {
        write("packages.yml", ODD_PACKAGES);
        start();
        // Ten wheat would meet either 8-wheat entry alone, but together the entries need 16. The
        // submit therefore fails and all ten wheat stay.
        run("join Alice", "deliveries give Alice odd twice", "give Alice wheat 10", "as Alice deliveries", "click Alice 33", "inv Alice");
        assertSaw("Alice: You are missing:", "  own items: [WHEAT x10]");
    }

    @Test
    void submitPaysVaultCurrencyThroughVault() {
        start();
        run("join Alice", "deliveries give Alice mining stone_haul", "give Alice cobblestone 64", "give Alice coal 16",
                "as Alice deliveries", "click Alice 33", "inv Alice");
        // stone_haul pays through Vault, formatted as $200.00, with no coins.
        assertSaw("Alice: You received $200.00!", "  vanilla xp: 0 points, 0 levels; balance $200.00, coins 0.0");
    }

    @Test
    void legacyDateOfTodayMovesIntoThisWindow() {
        start();
        run("join Alice", "join Bob");
        String alice = Bukkit.getPlayer("Alice").getUniqueId().toString();
        String bob = Bukkit.getPlayer("Bob").getUniqueId().toString();
        server.stop();
        // Alice's record carries today's date in the old date form and is kept; Bob's old date is
        // replaced when he joins. Loading rewrites the file with a window key.
        write("assignments.yml", alice + ":\n  date: '" + LocalDate.now() + "'\n  category: mining\n  package: gem_order\n"
                + bob + ":\n  date: '2000-01-01'\n  category: mining\n  package: gem_order\n");
        start();
        fresh();
        run("join Alice", "join Bob");
        assertNothingContains("Alice: New delivery");
        assertTrue(server.output().stream().anyMatch(line -> line.startsWith("Bob: New delivery assignment: ")));
        assertTrue(read("assignments.yml").contains("window: "));
        run("as Alice deliveries");
        assertTrue(slot("Alice", 11).endsWith("Package: Gem Order"));
    }

    @Test
    void placeholdersWithoutAPlayer() {
        start();
        // With a null player, the level placeholder resolves to an empty string while time_left
        // still gives a countdown.
        String text = PlaceholderAPI.setPlaceholders(null, "%everwilddeliveries_level%|%everwilddeliveries_time_left%");
        assertTrue(text.matches("\\|\\d\\dh \\d\\dm \\d\\ds"), text);
    }
}
