/*
 * Keeps each player's current delivery assignment in a map keyed by player UUID and mirrors it to
 * assignments.json in the given data folder using Gson. load replaces the map from the file, the
 * get, getOrCreate and update methods work on memory only, and save writes the whole map back, so
 * changes survive a restart only after save runs.
 */
package org.braberen.everwildDeliveries.assignments;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;

public class AssignmentStore {

    private static final Type STORE_TYPE = new TypeToken<Map<UUID, PlayerAssignment>>() {}.getType();

    private final File file;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Replaced wholesale by load; getAll hands out this same map, so edits made through it are
     * written by the next save.
     */
    private Map<UUID, PlayerAssignment> assignments = new HashMap<>();

    public AssignmentStore(File dataFolder) {
        this.file = new File(dataFolder, "assignments.json");
    }

    public void load() {
        if (!file.exists()) {
            // With no file yet, such as on first start, the current map is left as it is.
            return;
        }

        try (FileReader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            assignments = gson.fromJson(reader, STORE_TYPE);
            // Gson returns null for an empty file, so an empty map is substituted to keep later
            // calls working.
            if (assignments == null) {
                assignments = new HashMap<>();
            }
        } catch (IOException ex) {
            // On a read failure the assignment is never reached, so the map keeps whatever it held
            // before the call.
            Bukkit.getLogger().log(Level.SEVERE, "Failed to load assignments", ex);
        }
    }

    public void save() {
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file, StandardCharsets.UTF_8)) {
            gson.toJson(assignments, STORE_TYPE, writer);
        } catch (IOException ex) {
            Bukkit.getLogger().log(Level.SEVERE, "Failed to save assignments", ex);
        }
    }

    public PlayerAssignment getOrCreate(UUID uuid, String initialCategory, String initialPackage) {
        return assignments.computeIfAbsent(uuid, id -> new PlayerAssignment(initialCategory, initialPackage, Instant.now().toEpochMilli()));
    }

    public Optional<PlayerAssignment> get(UUID uuid) {
        return Optional.ofNullable(assignments.get(uuid));
    }

    public void update(UUID uuid, PlayerAssignment assignment) {
        assignments.put(uuid, assignment);
    }

    public Map<UUID, PlayerAssignment> getAll() {
        return assignments;
    }

    /**
     * Times are epoch milliseconds; the three-argument constructor sets lastDeliveryAt to zero,
     * and each with method returns a new record rather than changing this one.
     */
    public record PlayerAssignment(String categoryId, String packageId, long assignedAt, long lastDeliveryAt) {
        public PlayerAssignment(String categoryId, String packageId, long assignedAt) {
            this(categoryId, packageId, assignedAt, 0L);
        }

        public PlayerAssignment withCompletion() {
            return new PlayerAssignment(categoryId, packageId, assignedAt, Instant.now().toEpochMilli());
        }

        public PlayerAssignment withNewAssignment(String newCategory, String newPackage) {
            return new PlayerAssignment(newCategory, newPackage, Instant.now().toEpochMilli(), lastDeliveryAt);
        }
    }
}
