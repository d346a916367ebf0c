/*
 * Runs timed delivery assignments for players. Packages grouped into categories are read from
 * packages.yml, one package is handed to each online player per time window, and submitting the
 * required items pays the reward and marks that window's delivery done. Per-player state lives in
 * assignments.yml under each UUID (window, category, package, completed, delivery count), and
 * total XP lives in player-levels.yml; both are held in memory and written back by the save
 * methods. Levels are never stored: they are derived from total XP through a piecewise formula,
 * and titles come from levels.yml. load must run first, and a repeating scheduler task started
 * there repeats the assignment pass at window boundaries.
 */
package org.braberen.everwildDeliveries;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;

import org.braberen.everwildDeliveries.integration.ExcellentEconomyHook;
import org.braberen.everwildDeliveries.integration.VaultHook;
import org.braberen.everwildDeliveries.model.RequiredItem;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class DeliveryManager {
    /**
     * Upper bound on a package's money reward; values read from packages.yml are clamped into 0 to
     * this amount.
     */
    private static final double MAX_REWARD_MONEY = 1_000_000.0D;

    private final JavaPlugin plugin;
    private final ExcellentEconomyHook excellentEconomyHook;
    private final VaultHook vaultHook;
    /**
     * Categories keyed by their configured id; rebuilt from scratch on each load or reload.
     */
    private final Map<String, Category> categories = new HashMap<>();
    private final Random random = new Random();

    private File assignmentsFile;
    private File packagesFile;
    private FileConfiguration assignmentsCfg;
    private FileConfiguration packagesCfg;
    /**
     * Kept so that a new schedule can cancel the old task first.
     */
    private BukkitTask windowTask;

    /**
     * Length of one assignment window in hours, at least 1; windows are aligned to midnight.
     */
    private int resetIntervalHours;
    private boolean assignOnJoin;

    private File levelsFile;
    private FileConfiguration levelsCfg;
    /**
     * Total accumulated XP per player UUID, the only stored progress; the level is computed from
     * it on demand.
     */
    private final Map<UUID, Integer> playerXp = new HashMap<>();
    /**
     * Keyed by the level where each title starts; a TreeMap so floorEntry finds the title in force
     * for any level.
     */
    private final NavigableMap<Integer, String> levelTitles = new TreeMap<>();
    private File playerLevelsFile;
    private FileConfiguration playerLevelsCfg;

    public DeliveryManager(JavaPlugin plugin, ExcellentEconomyHook excellentEconomyHook, VaultHook vaultHook) {
        this.plugin = plugin;
        this.excellentEconomyHook = excellentEconomyHook;
        this.vaultHook = vaultHook;
    }

    /**
     * Order matters: levels.yml must be read before its titles are parsed, packages.yml before
     * categories, and categories plus the assignments file must exist before the first assignment
     * pass. If assignments.yml could not be created, the scheduler is never started.
     */
    public void load() {
        loadPluginSettings();
        loadPackagesFile();
        loadLevelsFile();
        loadLevels();
        loadCategoriesFromConfig();
        loadAssignmentsFile();
        loadPlayerLevels();

        if (assignmentsCfg == null) {
            plugin.getLogger().warning("Assignments configuration unavailable; timed deliveries disabled.");
            return;
        }

        assignForCurrentWindow();
        scheduleWindowAssignment();
    }

    /**
     * Repeats load's reading steps on a freshly reloaded config, then runs an assignment pass and
     * saves, leaving the window timer as load scheduled it.
     */
    public void reload() {
        plugin.reloadConfig();
        loadPluginSettings();
        loadPackagesFile();
        loadLevelsFile();
        loadLevels();
        loadCategoriesFromConfig();
        loadAssignmentsFile();
        loadPlayerLevels();

        if (assignmentsCfg == null) {
            plugin.getLogger().warning("Assignments configuration unavailable; skipping assignment reload.");
            return;
        }

        assignForCurrentWindow();
        saveAssignments();
    }

    /**
     * XP is written first because saveAssignments returns early when assignments were never
     * loaded, so XP still reaches disk in that case.
     */
    public void saveAllData() {
        savePlayerLevels();
        saveAssignments();
    }

    private void loadPluginSettings() {
        // Relies on the plugin instance being EverwildDeliveries, otherwise the cast throws
        // ClassCastException. An interval of 0 or less becomes 1 hour, and a missing one becomes
        // 6.
        FileConfiguration cfg = ((EverwildDeliveries) plugin).getPluginConfig();
        resetIntervalHours = Math.max(1, cfg.getInt("delivery.reset-interval-hours", 6));
        assignOnJoin = cfg.getBoolean("delivery.assign-on-join", true);
    }

    private void loadPackagesFile() {
        packagesFile = ((EverwildDeliveries) plugin).getPackagesFile();
        // Copies the bundled default only when no file exists, so edits on disk are not
        // overwritten.
        if (!packagesFile.exists()) {
            plugin.saveResource("packages.yml", false);
        }
        packagesCfg = YamlConfiguration.loadConfiguration(packagesFile);
    }

    private void loadCategoriesFromConfig() {
        // Clearing first means a category removed from packages.yml disappears on reload instead
        // of lingering.
        categories.clear();
        if (packagesCfg == null) {
            plugin.getLogger().warning("packages.yml missing or invalid; no categories loaded.");
            return;
        }
        ConfigurationSection cats = packagesCfg.getConfigurationSection("categories");
        if (cats == null) {
            plugin.getLogger().warning("No categories configured in packages.yml.");
            return;
        }

        for (String key : cats.getKeys(false)) {
            ConfigurationSection sec = cats.getConfigurationSection(key);
            if (sec == null) {
                continue;
            }
            // The id field overrides the section key; two sections with the same id leave only the
            // one read last in the map.
            String id = sec.getString("id", key);
            String display = sec.getString("display", id);
            List<PackageDef> packages = new ArrayList<>();
            ConfigurationSection pkgSec = sec.getConfigurationSection("packages");
            if (pkgSec != null) {
                for (String pkgKey : pkgSec.getKeys(false)) {
                    ConfigurationSection p = pkgSec.getConfigurationSection(pkgKey);
                    if (p == null) {
                        continue;
                    }
                    String pkgId = p.getString("id", pkgKey);
                    String pkgDisplay = p.getString("display", pkgId);
                    List<RequiredItem> requiredItems = parseRequiredItems(p, pkgId);
                    // A package needs at least one valid item to be deliverable. A category is
                    // still added even when all its packages are skipped, holding an empty list.
                    if (requiredItems.isEmpty()) {
                        plugin.getLogger().warning("Package " + pkgId + " has no valid required items; skipping.");
                        continue;
                    }
                    List<String> commands = p.getStringList("reward.commands");
                    String message = p.getString("reward.message", "");
                    // Clamped to 0..MAX_REWARD_MONEY: -5 becomes 0 and 2,000,000 becomes
                    // 1,000,000.
                    double money = Math.min(Math.max(0.0D, p.getDouble("reward.money", 0.0D)), MAX_REWARD_MONEY);
                    String currencyId = p.getString("reward.currency", "coins");
                    int xp = p.getInt("reward.xp", 0);
                    // level-needed wins over min-level; with neither, the package is open from
                    // level 1, and values below 1 are raised to 1.
                    int minLevel = Math.max(1, p.getInt("level-needed", p.getInt("min-level", 1)));
                    packages.add(new PackageDef(pkgId, pkgDisplay, requiredItems,
                            new Reward(commands, message, money, currencyId, xp, excellentEconomyHook), minLevel));
                }
            }
            categories.put(id, new Category(id, display, packages));
        }

        plugin.getLogger().info("Loaded " + categories.size() + " categories.");
    }

    private void loadAssignmentsFile() {
        assignmentsFile = new File(plugin.getDataFolder(), "assignments.yml");
        if (!assignmentsFile.exists()) {
            try {
                File dataFolder = plugin.getDataFolder();
                // A failed folder creation leaves assignmentsCfg as it was, which is null on first
                // load and makes load skip the scheduler.
                if (!dataFolder.exists() && !dataFolder.mkdirs()) {
                    plugin.getLogger().severe("Could not create plugin data folder for assignments.");
                    return;
                }
                // createNewFile returning false means the file appeared in between; it is then
                // loaded as is.
                if (!assignmentsFile.createNewFile()) {
                    plugin.getLogger().warning("assignments.yml already existed when attempting to create it.");
                }
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not create assignments.yml", e);
                return;
            }
        }
        assignmentsCfg = YamlConfiguration.loadConfiguration(assignmentsFile);
    }

    private void loadLevelsFile() {
        levelsFile = new File(plugin.getDataFolder(), "levels.yml");
        if (!levelsFile.exists()) {
            plugin.saveResource("levels.yml", false);
        }
        levelsCfg = YamlConfiguration.loadConfiguration(levelsFile);
    }

    /** Loads level titles from levels.yml. */
    private void loadLevels() {
        // With no levels configuration the existing titles are kept. Entries need a numeric number
        // and a non-null name; others are ignored, and a repeated number keeps the last name read.
        if (levelsCfg == null) return;
        levelTitles.clear();
        for (Map<?, ?> entry : levelsCfg.getMapList("levels")) {
            Object num = entry.get("number");
            Object name = entry.get("name");
            if (num instanceof Number && name != null) {
                levelTitles.put(((Number) num).intValue(), name.toString());
            }
        }
    }

    private void loadPlayerLevels() {
        // A failed folder or file creation is only logged; loadConfiguration then yields an empty
        // configuration and every player starts at 0 XP.
        playerLevelsFile = new File(plugin.getDataFolder(), "player-levels.yml");
        if (!playerLevelsFile.exists()) {
            try {
                if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
                    plugin.getLogger().severe("Could not create data folder for player levels.");
                }
                playerLevelsFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not create player-levels.yml", e);
            }
        }
        playerLevelsCfg = YamlConfiguration.loadConfiguration(playerLevelsFile);
        // Cleared before refilling so that reload drops players no longer in the file. Keys that
        // are not UUIDs are skipped and negative XP is read as 0.
        playerXp.clear();
        for (String key : playerLevelsCfg.getKeys(false)) {
            try {
                UUID id = UUID.fromString(key);
                int totalXp = Math.max(0, playerLevelsCfg.getInt(key + ".xp", 0));
                playerXp.put(id, totalXp);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    private void savePlayerLevels() {
        if (playerLevelsCfg == null || playerLevelsFile == null) {
            return;
        }
        // Every top-level key is removed first, over a copy since set changes the key set, so the
        // file mirrors playerXp exactly with one <uuid>.xp entry per player.
        for (String key : new ArrayList<>(playerLevelsCfg.getKeys(false))) {
            playerLevelsCfg.set(key, null);
        }
        for (Map.Entry<UUID, Integer> entry : playerXp.entrySet()) {
            playerLevelsCfg.set(entry.getKey().toString() + ".xp", entry.getValue());
        }
        try {
            playerLevelsCfg.save(playerLevelsFile);
        } catch (IOException ex) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save player-levels.yml", ex);
        }
    }

    /** Player level is computed from total XP. */
    public int getPlayerLevel(UUID player) {
        // Unknown players have 0 XP and so are level 1.
        return computeLevelForXp(getPlayerXp(player));
    }

    public int getPlayerXp(UUID player) {
        return playerXp.getOrDefault(player, 0);
    }

    /** Level from total XP, using the XP formula. */
    private int computeLevelForXp(int totalXp) {
        // Walks up from level 1, spending the cost of each level while enough XP remains. For 200
        // XP: level 1 costs 57 leaving 143, level 2 costs 107 leaving 36, and level 3 costs 157,
        // which is more than 36, so the result is 3.
        int level = 1;
        int remaining = Math.max(0, totalXp);
        while (remaining >= xpToNextLevel(level)) {
            remaining -= xpToNextLevel(level);
            level++;
        }
        return level;
    }

    private int xpToNextLevel(int level) {
        // Cost of advancing from level to level+1, in four linear bands. Level 1 costs 57 and
        // level 20 costs 1007; 21 costs 1642 and 50 costs 3962; 51 costs 5962 and 80 costs 9442;
        // 81 costs 12823. Levels below 1 are priced as level 1.
        int normalized = Math.max(1, level);
        if (normalized <= 20) {
            return 50 * normalized + 7;
        }
        if (normalized <= 50) {
            return 80 * normalized - 38;
        }
        if (normalized <= 80) {
            return 120 * normalized - 158;
        }
        return 160 * normalized - 137;
    }

    public void addPlayerXp(UUID player, int xpToAdd, Player playerObj) {
        // A zero amount changes nothing and skips the save.
        if (xpToAdd == 0) {
            return;
        }
        int oldTotal = getPlayerXp(player);
        int oldLevel = computeLevelForXp(oldTotal);
        // Summed as a long so a large gain cannot wrap; the result is clamped to
        // 0..Integer.MAX_VALUE, so a negative amount can lower XP but never below 0.
        long candidate = (long) oldTotal + xpToAdd;
        int newTotal = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, candidate));
        playerXp.put(player, newTotal);
        int newLevel = computeLevelForXp(newTotal);
        // The level-up message goes only to a player object passed in, and it names only the final
        // level even when several are gained at once.
        if (newLevel > oldLevel && playerObj != null) {
            playerObj.sendMessage(ChatColor.GOLD + "You reached level " + newLevel + "!");
        }
        // Each change is written to disk immediately.
        savePlayerLevels();
    }

    public void addPlayerXp(UUID player, int xpToAdd) {
        addPlayerXp(player, xpToAdd, null);
    }

    /** XP earned within the player's current level (from total XP). */
    public int getXpIntoLevel(UUID player) {
        // Same 200 XP example: level 3 starts at 57 + 107 = 164 total XP, so 36 is returned.
        int total = getPlayerXp(player);
        int level = computeLevelForXp(total);
        return Math.max(0, total - getTotalXpForLevel(level));
    }

    /** XP required to go from current level to next (formula). */
    public int getXpNeededForNextLevel(UUID player) {
        // Returns the cost of the current level alone, not a cumulative total; at level 3 that is
        // 157.
        int level = Math.max(1, getPlayerLevel(player));
        return xpToNextLevel(level);
    }

    public void setPlayerLevel(UUID player, int level) {
        // Sets total XP to the exact start of the level, dropping progress within it: level 3
        // stores 164. Levels below 1 become 1, which stores 0.
        level = Math.max(1, level);
        playerXp.put(player, getTotalXpForLevel(level));
        savePlayerLevels();
    }

    public String getLevelName(int level) {
        // With no titles loaded, a generic label is built. Otherwise the title with the highest
        // starting level at or below level is used: with titles at 1 and 10, level 7 gets the
        // first and 12 gets the second. Levels below the lowest key fall back to the lowest title.
        if (levelTitles.isEmpty()) {
            return "Level " + level;
        }
        Map.Entry<Integer, String> entry = levelTitles.floorEntry(level);
        if (entry != null) {
            return entry.getValue();
        }
        return levelTitles.firstEntry().getValue();
    }

    private boolean assignPlayerToCurrentWindow(Player player) {
        // Returns true only when a new assignment was written into memory; saving is left to the
        // caller.
        if (assignmentsCfg == null || categories.isEmpty()) {
            return false;
        }
        String playerKey = player.getUniqueId().toString();
        String windowPath = playerKey + ".window";
        String currentWindow = currentWindowId();
        // A matching window means the player already has this window's delivery or has completed
        // it, since submit also records the current window. Nothing new is given until the window
        // changes.
        if (currentWindow.equals(assignmentsCfg.getString(windowPath))) {
            return false;
        }
        // The category is drawn uniformly before level filtering, so if it has no package at the
        // player's level no assignment is made this pass, even when another category would fit.
        List<String> ids = new ArrayList<>(categories.keySet());
        String chosenCategoryId = ids.get(random.nextInt(ids.size()));
        Category cat = categories.get(chosenCategoryId);
        if (cat == null) {
            return false;
        }
        int playerLevel = getPlayerLevel(player.getUniqueId());
        List<PackageDef> allowed = new ArrayList<>();
        for (PackageDef pd : cat.packages) {
            if (pd.minLevel <= playerLevel) {
                allowed.add(pd);
            }
        }
        if (allowed.isEmpty()) {
            return false;
        }
        PackageDef chosen = allowed.get(random.nextInt(allowed.size()));
        // Both window and date are written, and completed is reset; migrateLegacyWindow reads date
        // for entries that lack a window.
        assignmentsCfg.set(windowPath, currentWindow);
        assignmentsCfg.set(playerKey + ".date", LocalDate.now().toString());
        assignmentsCfg.set(playerKey + ".category", chosenCategoryId);
        assignmentsCfg.set(playerKey + ".package", chosen.id);
        assignmentsCfg.set(playerKey + ".completed", false);
        player.sendMessage("New delivery assignment: " + cat.display);
        return true;
    }

    private void scheduleWindowAssignment() {
        if (assignmentsCfg == null) {
            plugin.getLogger().warning("Assignments configuration unavailable; skipping window scheduler.");
            return;
        }

        // Cancelling any earlier task keeps only one timer running.
        if (windowTask != null) {
            windowTask.cancel();
        }

        long delay = ticksUntilNextReset();
        // Bukkit runs 20 ticks per second, so a 6-hour interval is 432,000 ticks. The first run
        // lands on the next window boundary, and later runs repeat at this fixed period.
        long period = 20L * 60L * 60L * resetIntervalHours;
        windowTask = Bukkit.getScheduler().runTaskTimer(plugin, this::assignForCurrentWindow, delay, period);
    }

    private long ticksUntilNextReset() {
        // Seconds are truncated and floored at 1, so the first run never fires with zero delay;
        // 90.5 seconds away gives 90 seconds, or 1800 ticks.
        Duration until = Duration.between(LocalDateTime.now(), nextResetDateTime());
        long seconds = Math.max(1L, until.getSeconds());
        return Math.max(1L, seconds * 20L);
    }

    private LocalDateTime nextResetDateTime() {
        // The last window of the day ends at midnight, as currentWindowStart starts again there.
        LocalDateTime start = currentWindowStart();
        // With a 6-hour interval at 14:37 the window began at 12:00 and ends at 18:00. With 5
        // hours at 21:10 the window began at 20:00, and 01:00 is past midnight, so midnight is
        // returned.
        LocalDateTime midnight = start.toLocalDate().plusDays(1).atStartOfDay();
        LocalDateTime next = start.plusHours(resetIntervalHours);
        return next.isAfter(midnight) ? midnight : next;
    }

    private LocalDateTime currentWindowStart() {
        LocalDateTime now = LocalDateTime.now();
        // Integer division rounds the hour down to a multiple of the interval counted from
        // midnight: at 14:37 with 6 hours, 14 / 6 = 2 and 2 * 6 = 12. Intervals that do not divide
        // 24 leave a shorter final window before midnight.
        int startHour = (now.getHour() / resetIntervalHours) * resetIntervalHours;
        return now.withHour(startHour).withMinute(0).withSecond(0).withNano(0);
    }

    private String currentWindowId() {
        // The ISO-8601 text of the window start is stored under each player's window key and
        // compared as a plain string, so each window has exactly one id.
        return currentWindowStart().toString();
    }

    public Duration timeUntilNextReset() {
        Duration until = Duration.between(LocalDateTime.now(), nextResetDateTime());
        // Clamped to zero in case the boundary passes between the clock readings.
        return until.isNegative() ? Duration.ZERO : until;
    }

    public void assignForCurrentWindow() {
        if (assignmentsCfg == null) {
            plugin.getLogger().warning("Assignments configuration unavailable; skipping window assignment.");
            return;
        }
        // No categories means nothing can be assigned, so the pass returns without a warning.
        if (categories.isEmpty()) {
            return;
        }

        boolean changed = false;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (assignPlayerToCurrentWindow(player)) {
                changed = true;
            }
        }

        // Writes the file once per pass, and only if at least one player got a new assignment.
        if (changed) {
            saveAssignments();
        }
    }

    public boolean isPlayerOnline(UUID playerId) {
        Player player = Bukkit.getPlayer(playerId);
        return player != null && player.isOnline();
    }

    public void saveAssignments() {
        if (assignmentsCfg == null || assignmentsFile == null) {
            return;
        }

        // Player levels are saved only when the assignments file saves without error, since an
        // IOException skips the second call.
        try {
            assignmentsCfg.save(assignmentsFile);
            savePlayerLevels();
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save assignments.yml", e);
        }
    }

    public Optional<Category> getAssignmentCategory(UUID uuid) {
        if (assignmentsCfg == null) {
            return Optional.empty();
        }
        String key = uuid.toString();
        // Entries lacking a window are migrated first so they can pass the window check below.
        boolean migrated = migrateLegacyWindow(key);
        String windowId = assignmentsCfg.getString(key + ".window");
        // Anything from an earlier window counts as no assignment, so stale entries need no
        // cleanup.
        if (!currentWindowId().equals(windowId)) {
            return Optional.empty();
        }
        String categoryId = assignmentsCfg.getString(key + ".category");
        // submit removes the category of a completed delivery, so this also yields empty while its
        // window still matches.
        if (categoryId == null) {
            return Optional.empty();
        }
        // A category id no longer present after a reload also gives empty.
        Optional<Category> category = Optional.ofNullable(categories.get(categoryId));
        // The migration is saved only on this path; the earlier returns leave it in memory.
        if (migrated) {
            saveAssignments();
        }
        return category;
    }

    public Optional<PackageDef> getAssignedPackage(UUID uuid) {
        if (assignmentsCfg == null) {
            return Optional.empty();
        }

        Optional<Category> categoryOpt = getAssignmentCategory(uuid);
        if (categoryOpt.isEmpty()) {
            return Optional.empty();
        }

        Category category = categoryOpt.get();
        String packageId = assignmentsCfg.getString(uuid.toString() + ".package");
        // Package ids match case-insensitively. A stored id missing from the category gives empty,
        // while no stored id at all falls back to the category's first package.
        if (packageId != null) {
            return category.packages.stream()
                    .filter(pkg -> pkg.id.equalsIgnoreCase(packageId))
                    .findFirst();
        }
        return category.packages.isEmpty() ? Optional.empty() : Optional.of(category.packages.get(0));
    }

    public boolean forceAssign(UUID uuid, String categoryId, String packageId) {
        if (assignmentsCfg == null) {
            return false;
        }

        Category category = categories.get(categoryId);
        if (category == null) {
            return false;
        }

        // A null packageId picks the first package; otherwise the id matches case-insensitively.
        // Unlike random assignment, the package's level requirement is not checked.
        PackageDef pkg = packageId == null
                ? (category.packages.isEmpty() ? null : category.packages.get(0))
                : category.packages.stream()
                .filter(def -> def.id.equalsIgnoreCase(packageId))
                .findFirst()
                .orElse(null);

        if (pkg == null) {
            return false;
        }

        String key = uuid.toString();
        assignmentsCfg.set(key + ".date", LocalDate.now().toString());
        assignmentsCfg.set(key + ".window", currentWindowId());
        assignmentsCfg.set(key + ".category", categoryId);
        assignmentsCfg.set(key + ".package", pkg.id);
        assignmentsCfg.set(key + ".completed", false);
        // Unlike random assignment, this saves at once.
        saveAssignments();
        return true;
    }

    public boolean submit(Player player) {
        if (assignmentsCfg == null) {
            player.sendMessage("Assignments unavailable. Contact staff.");
            return false;
        }

        Optional<PackageDef> pkgOpt = getAssignedPackage(player.getUniqueId());
        if (pkgOpt.isEmpty()) {
            player.sendMessage("You have no active delivery right now.");
            return false;
        }

        PackageDef pkg = pkgOpt.get();
        List<RequiredItem> requiredItems = pkg.requiredItems;
        if (requiredItems.isEmpty()) {
            player.sendMessage("No requirements configured for this package.");
            return false;
        }

        // All requirements are checked before anything is removed, so a player who is missing an
        // item loses nothing. Entries of the same material are checked against their sum.
        List<RequiredItem> missing = new ArrayList<>();
        // For entries STONE x10 and STONE x5, each entry checks for 15 stone, so a shortfall lists
        // both entries with their own amounts.
        for (RequiredItem req : requiredItems) {
            ItemStack probe = new ItemStack(req.material());
            int needed = requiredItems.stream().filter(r -> r.material() == req.material()).mapToInt(RequiredItem::amount).sum();
            if (!player.getInventory().containsAtLeast(probe, needed)) {
                missing.add(req);
            }
        }

        if (!missing.isEmpty()) {
            player.sendMessage("You are missing:");
            for (RequiredItem req : missing) {
                player.sendMessage("- " + req.amount() + "x " + req.material().name());
            }
            return false;
        }

        // Removal runs entry by entry in list order; if one removal leaves leftovers, the method
        // stops without a reward, and earlier removals stay in effect.
        for (RequiredItem req : requiredItems) {
            ItemStack toRemove = new ItemStack(req.material(), req.amount());
            Map<Integer, ItemStack> leftovers = player.getInventory().removeItem(toRemove);
            if (!leftovers.isEmpty()) {
                player.sendMessage("Could not remove required items. Please try again.");
                return false;
            }
        }

        ConsoleCommandSender console = Bukkit.getConsoleSender();

        // Money is paid only when positive. A failed or unavailable payment is reported but does
        // not stop the commands, message, XP and completion below.
        if (pkg.reward.money > 0.0D) {
            boolean paid = false;
            // Only the currency id "vault" pays through Vault. Every other id is passed to the
            // ExcellentEconomy hook unchanged.
            if (pkg.reward.currencyId.equalsIgnoreCase("vault") && vaultHook != null && vaultHook.isHooked()) {
                // Vault formats its own amount; the other branch uses the symbol resolved when the
                // Reward was built.
                paid = vaultHook.deposit(player, pkg.reward.money);
                if (paid) {
                    player.sendMessage(ChatColor.GREEN + "You received " + vaultHook.formatCurrency(pkg.reward.money) + "!");
                }
            } else if (excellentEconomyHook != null) {
                paid = excellentEconomyHook.deposit(player.getUniqueId(), pkg.reward.money, pkg.reward.currencyId);
                if (paid) {
                    player.sendMessage(ChatColor.GREEN + "You received " + pkg.reward.formatMoney() + "!");
                }
            }
            if (!paid) {
                player.sendMessage(ChatColor.RED + "Economy reward unavailable. Contact staff.");
            }
        }

        // Each command runs as the console after placeholder and syntax adjustment in
        // dispatchRewardCommand.
        for (String cmd : pkg.reward.commands) {
            dispatchRewardCommand(cmd, player, console);
        }

        if (!pkg.reward.message.isEmpty()) {
            player.sendMessage(pkg.reward.message);
        } else {
            player.sendMessage("Delivery completed!");
        }

        if (pkg.reward.xp > 0) {
            addPlayerXp(player.getUniqueId(), pkg.reward.xp, player);
            player.sendMessage(ChatColor.GREEN + "You gained " + pkg.reward.xp + " XP.");
        }

        String key = player.getUniqueId().toString();
        // Package and category are cleared so getAssignmentCategory reports nothing, while window
        // stays set to the current one so assignPlayerToCurrentWindow skips this player until the
        // next window.
        assignmentsCfg.set(key + ".package", null);
        assignmentsCfg.set(key + ".category", null);
        assignmentsCfg.set(key + ".date", LocalDate.now().toString());
        assignmentsCfg.set(key + ".window", currentWindowId());
        assignmentsCfg.set(key + ".completed", true);
        // Increments the stored count, which survives across windows because only package and
        // category are cleared.
        assignmentsCfg.set(key + ".stats.deliveries", getPlayerDeliveriesCount(player.getUniqueId()) + 1);
        saveAssignments();
        return true;
    }

    public int getPlayerDeliveriesCount(UUID player) {
        if (assignmentsCfg == null) {
            return 0;
        }
        return assignmentsCfg.getInt(player.toString() + ".stats.deliveries", 0);
    }

    public int getPlayerLevelDisplay(UUID player) {
        return getPlayerLevel(player);
    }

    public OptionalInt getNextLevelRequiredXp(UUID player) {
        // Returns the cumulative total at which the next level starts, not the remaining amount:
        // at level 3 that is 57 + 107 + 157 = 321.
        int nextLevel = getPlayerLevel(player) + 1;
        return OptionalInt.of(getTotalXpForLevel(nextLevel));
    }

    /**
     * Total XP at which the given level starts, e.g. 164 for level 3.
     */
    public int getCumulativeXpForLevelStart(int level) {
        return getTotalXpForLevel(level);
    }

    /**
     * Same cumulative value as getCumulativeXpForLevelStart.
     */
    public int getRequiredXpForLevel(int level) {
        return getTotalXpForLevel(level);
    }

    public boolean isDefinedLevel(int level) {
        // Any level of zero or above counts as defined; no upper bound is applied.
        return level >= 0;
    }

    /**
     * Gives a window to an entry that has a date but no window. If the date is today, the entry
     * joins the current window and is marked not completed; entries from other days stay without a
     * window and count as unassigned. Returns true only when something changed, so the caller
     * knows to save.
     */
    private boolean migrateLegacyWindow(String basePath) {
        if (assignmentsCfg == null) {
            return false;
        }
        String windowPath = basePath + ".window";
        if (assignmentsCfg.getString(windowPath) != null) {
            return false;
        }
        String legacyDate = assignmentsCfg.getString(basePath + ".date");
        if (legacyDate != null && LocalDate.now().toString().equals(legacyDate)) {
            assignmentsCfg.set(windowPath, currentWindowId());
            assignmentsCfg.set(basePath + ".completed", false);
            return true;
        }
        return false;
    }

    private List<RequiredItem> parseRequiredItems(ConfigurationSection section, String pkgId) {
        List<RequiredItem> parsed = new ArrayList<>();
        // Reads the list form, where each entry has material and amount keys. A missing material
        // key is read as AIR, and a non-numeric or non-positive amount is treated as 0; each
        // invalid entry is logged and skipped.
        for (Map<?, ?> entry : section.getMapList("required")) {
            Object matValue = entry.get("material");
            String matName = (matValue != null ? matValue.toString() : "AIR");
            Material material = Material.matchMaterial(matName);
            Object amountValue = entry.get("amount");
            int amount = (amountValue instanceof Number) ? ((Number) amountValue).intValue() : 0;
            if (material == null || amount <= 0) {
                plugin.getLogger().warning("Invalid required item in package " + pkgId + ": " + matName + " x" + amount);
                continue;
            }
            parsed.add(new RequiredItem(material, amount));
        }
        // Only when the list yields nothing is a single material and amount pair on the package
        // section itself tried; an unmatched name there is dropped without a warning.
        if (parsed.isEmpty()) {
            String legacyMaterial = section.getString("material");
            int legacyAmount = section.getInt("amount", 0);
            if (legacyMaterial != null && legacyAmount > 0) {
                Material material = Material.matchMaterial(legacyMaterial);
                if (material != null) {
                    parsed.add(new RequiredItem(material, legacyAmount));
                }
            }
        }
        return parsed;
    }

    private void dispatchRewardCommand(String rawCommand, Player player, ConsoleCommandSender console) {
        if (rawCommand == null) {
            return;
        }

        // {player} becomes the player's name everywhere it appears, and an empty result is
        // skipped.
        String resolved = rawCommand.replace("{player}", player.getName()).trim();
        if (resolved.isEmpty()) {
            return;
        }

        // Each normalizer returns null for a command it cannot fix, which skips dispatch.
        resolved = normalizeXpCommand(resolved);
        if (resolved == null || resolved.isEmpty()) {
            return;
        }

        resolved = normalizeGiveCommand(resolved);
        if (resolved == null || resolved.isEmpty()) {
            return;
        }

        // Exceptions are caught and logged so one failing command does not stop the remaining
        // reward commands in submit's loop.
        try {
            Bukkit.dispatchCommand(console, resolved);
        } catch (Exception ex) {
            plugin.getLogger().log(Level.WARNING, "Failed to execute reward command '" + resolved + "' for " + player.getName(), ex);
        }
    }

    private String normalizeXpCommand(String command) {
        String lowered = command.toLowerCase(Locale.ROOT);
        if (!lowered.startsWith("xp ")) {
            return command;
        }

        // xp give becomes xp add, keeping the text after those seven characters: xp give P 100
        // becomes xp add P 100.
        if (lowered.startsWith("xp give")) {
            command = "xp add" + command.substring(7);
            lowered = command.toLowerCase(Locale.ROOT);
        }

        if (lowered.startsWith("xp add")) {
            // Split into at most five parts. Four parts means no unit was given, so points is
            // appended: xp add P 100 becomes xp add P 100 points. Fewer than four parts is logged
            // and dropped.
            String[] parts = command.split("\\s+", 5);
            if (parts.length < 4) {
                plugin.getLogger().warning("Skipping malformed XP command: " + command);
                return null;
            }
            if (parts.length == 4) {
                command = command + " points";
            }
        }

        return command;
    }

    private String normalizeGiveCommand(String command) {
        String lowered = command.toLowerCase(Locale.ROOT);
        if (!lowered.startsWith("give ")) {
            return command;
        }

        // At most four parts, so any text after the item, such as a count, stays as one piece. An
        // item without a namespace is lower-cased and given minecraft:, so give P DIAMOND 3
        // becomes give P minecraft:diamond 3; fewer than three parts is logged and dropped.
        // Rebuilding with single spaces collapses runs of whitespace in the first three parts.
        String[] parts = command.split("\\s+", 4);
        if (parts.length < 3) {
            plugin.getLogger().warning("Skipping malformed give command: " + command);
            return null;
        }

        if (!parts[2].contains(":")) {
            parts[2] = "minecraft:" + parts[2].toLowerCase(Locale.ROOT);
        }

        StringBuilder rebuilt = new StringBuilder(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            rebuilt.append(' ').append(parts[i]);
        }
        return rebuilt.toString();
    }

    public boolean isAssignOnJoin() {
        return assignOnJoin;
    }

    /**
     * Holder for one category; packages is the list built during loading, stored without copying.
     */
    public static class Category {
        public final String id;
        public final String display;
        public final List<PackageDef> packages;

        public Category(String id, String display, List<PackageDef> packages) {
            this.id = id;
            this.display = display;
            this.packages = packages;
        }
    }

    /**
     * Package definition whose requiredItems is copied into an unmodifiable list and whose
     * minLevel is raised to at least 1.
     */
    public static class PackageDef {
        public final String id;
        public final String display;
        public final List<RequiredItem> requiredItems;
        public final Reward reward;
        public final int minLevel;

        public PackageDef(String id, String display, List<RequiredItem> requiredItems, Reward reward, int minLevel) {
            this.id = id;
            this.display = display;
            this.requiredItems = Collections.unmodifiableList(new ArrayList<>(requiredItems));
            this.reward = reward;
            this.minLevel = Math.max(1, minLevel);
        }
    }

    public static class Reward {
        /**
         * Up to two decimals with no trailing zeros.
         */
        private static final DecimalFormat MONEY_FORMAT = new DecimalFormat("0.##");

        public final List<String> commands;
        public final String message;
        public final double money;
        public final String currencyId;
        public final int xp;
        /**
         * Resolved once at construction from the hook; without a hook, the currency id itself
         * serves as the symbol.
         */
        private final String currencySymbol;

        /**
         * Null commands, message or currency get empty or coins defaults, and negative XP becomes
         * 0, so submit can use every field without null checks.
         */
        public Reward(List<String> commands, String message, double money, String currencyId, int xp, ExcellentEconomyHook hook) {
            this.commands = commands != null ? commands : Collections.emptyList();
            this.message = message != null ? message : "";
            this.money = money;
            this.currencyId = currencyId != null ? currencyId : "coins";
            this.xp = Math.max(0, xp);
            this.currencySymbol = hook != null ? hook.resolveSymbol(this.currencyId) : this.currencyId;
        }

        public String formatMoney() {
            // Whole amounts print without decimals: 25.0 gives 25 followed directly by the symbol,
            // and 12.5 gives 12.5. A zero amount prints nothing.
            if (money <= 0.0D) {
                return "";
            }
            String amount = (money % 1.0D == 0.0D) ? Long.toString((long) money) : MONEY_FORMAT.format(money);
            return amount + currencySymbol;
        }
    }

    private int getTotalXpForLevel(int level) {
        // Sums the cost of every level below the target, so level 3 starts at 57 + 107 = 164.
        // Level 1 and below start at 0, and the sum is capped at Integer.MAX_VALUE so very high
        // levels cannot overflow.
        if (level <= 1) return 0;
        long total = 0;
        for (int i = 1; i < level; i++) {
            total += xpToNextLevel(i);
            if (total >= Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
        }
        return (int) total;
    }

    /**
     * Assigns only when the player has no live category for the current window. A player who
     * completed this window's delivery also has no category, but assignPlayerToCurrentWindow then
     * declines because the window matches. Changes stay in memory until a later saveAssignments
     * call.
     */
    public void assignIfMissingForCurrentWindow(Player player) {
        UUID playerId = player.getUniqueId();
        Optional<Category> category = getAssignmentCategory(playerId);
        if (category.isEmpty()) {
            assignPlayerToCurrentWindow(player);
        }
    }

    /**
     * An assignment is attempted when the category check fails or the stored window is not
     * current; in both cases assignPlayerToCurrentWindow still declines a player whose window
     * already matches.
     */
    public void assignDeliveryOnJoin(Player player) {
        UUID playerId = player.getUniqueId();
        Optional<Category> category = getAssignmentCategory(playerId);
        if (category.isEmpty() || !isCurrentWindow(playerId)) {
            assignPlayerToCurrentWindow(player);
        }
    }

    /**
     * Compares the stored window text with the current window id; a missing entry never matches.
     */
    private boolean isCurrentWindow(UUID playerId) {
        if (assignmentsCfg == null) {
            return false;
        }
        String currentWindow = currentWindowId();
        String playerWindow = assignmentsCfg.getString(playerId.toString() + ".window");
        return currentWindow.equals(playerWindow);
    }
}
