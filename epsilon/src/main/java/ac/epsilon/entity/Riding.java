/*
 * Stores who rides what as an immutable graph: vehicles maps each passenger to its vehicle, and
 * passengers maps each vehicle to its ordered passenger list. Every change returns a new Riding
 * built from copied maps, or returns this unchanged when nothing differs. Walks up vehicle chains
 * and down passenger trees record the ids they visit and throw IllegalStateException if one
 * repeats. mount silently ignores a request that would place an entity under its own passenger.
 * importPassengers overwrites the lists of the given vehicles and moves the listed passengers off
 * their previous vehicles.
 */
package ac.epsilon.entity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;

import lombok.EqualsAndHashCode;

/**
 * Mount graph indexed by passenger and by vehicle.
 */
@EqualsAndHashCode
public final class Riding {
    public static final Riding EMPTY = new Riding(Map.of(), Map.of());

    private final Map<Integer, Integer> vehicles;
    private final Map<Integer, List<Integer>> passengers;

    private Riding(Map<Integer, Integer> vehicles, Map<Integer, List<Integer>> passengers) {
        // Map.copyOf and List.copyOf give unmodifiable maps and lists, so callers of
        // passengers(...) cannot alter the graph.
        this.vehicles = Map.copyOf(vehicles);
        var copy = new HashMap<Integer, List<Integer>>();
        passengers.forEach((id, children) -> copy.put(id, List.copyOf(children)));
        this.passengers = Map.copyOf(copy);
    }

    public Integer vehicle(int passenger) {
        return vehicles.get(passenger);
    }

    /**
     * Judged by the vehicles map alone.
     */
    public boolean isEmpty() {
        return vehicles.isEmpty();
    }

    public List<Integer> passengers(int vehicle) {
        return passengers.getOrDefault(vehicle, List.of());
    }

    public boolean isVehicle(int entity) {
        return passengers.containsKey(entity);
    }

    /**
     * Returns a new mutable set of every id that is a passenger or a vehicle.
     */
    public Set<Integer> participants() {
        var entities = new HashSet<>(vehicles.keySet());
        entities.addAll(vehicles.values());
        return entities;
    }

    public boolean sharesVehicle(int first, int second) {
        // Both roots are primitive ints, so == compares values. An unmounted entity is its own
        // root, so two distinct unmounted ids give false.
        return rootVehicle(first) == rootVehicle(second);
    }

    public boolean isIndirectPassenger(int passenger, int vehicle) {
        var visited = new HashSet<Integer>();
        // The walk starts at the passenger's vehicle, so an entity is never its own indirect
        // passenger. Example: A rides B and B rides C, so (A, C) and (A, B) are both true.
        for (var parent = vehicles.get(passenger); parent != null; parent = vehicles.get(parent)) {
            if (parent == vehicle) return true;
            if (!visited.add(parent)) throw new IllegalStateException("vanilla vehicle traversal cannot return");
        }
        return false;
    }

    public int rootVehicle(int entity) {
        var parent = vehicles.get(entity);
        // An entity with no vehicle is its own root.
        if (parent == null) return entity;
        var visited = new HashSet<Integer>();
        visited.add(entity);
        while (parent != null) {
            if (!visited.add(parent)) throw new IllegalStateException("vanilla vehicle traversal cannot return");
            entity = parent;
            parent = vehicles.get(entity);
        }
        return entity;
    }

    public Riding mount(int passenger, int vehicle) {
        // Mounting onto the current vehicle again keeps the existing list order untouched.
        if (Integer.valueOf(vehicle).equals(vehicles.get(passenger))) return this;
        var visited = new HashSet<Integer>();
        // Walks up from the target vehicle. If the passenger is found above it, mounting would
        // close a loop, so the call leaves the graph unchanged.
        for (var parent = vehicles.get(vehicle); parent != null; parent = vehicles.get(parent)) {
            if (parent == passenger) return this;
            if (!visited.add(parent)) throw new IllegalStateException("vanilla vehicle traversal cannot return");
        }
        // Detaching first removes the passenger from any old vehicle's list. It is then appended
        // at the end of the new vehicle's list.
        var detached = dismount(passenger);
        var nextVehicles = new HashMap<>(detached.vehicles);
        var nextPassengers = new HashMap<>(detached.passengers);
        var children = new ArrayList<>(detached.passengers(vehicle));
        children.add(passenger);
        nextVehicles.put(passenger, vehicle);
        nextPassengers.put(vehicle, children);
        return new Riding(nextVehicles, nextPassengers);
    }

    public Riding dismount(int passenger) {
        var vehicle = vehicles.get(passenger);
        if (vehicle == null) return this;
        var nextVehicles = new HashMap<>(vehicles);
        var nextPassengers = new HashMap<>(passengers);
        nextVehicles.remove(passenger);
        var children = new ArrayList<>(passengers(vehicle));
        children.remove(Integer.valueOf(passenger));
        // A vehicle left with no passengers is dropped, so isVehicle turns false for it.
        if (children.isEmpty()) nextPassengers.remove(vehicle);
        else nextPassengers.put(vehicle, children);
        return new Riding(nextVehicles, nextPassengers);
    }

    /**
     * Frees only direct passengers. Their own passengers stay mounted on them.
     */
    public Riding eject(int vehicle) {
        var children = passengers(vehicle);
        if (children.isEmpty()) return this;
        var nextVehicles = new HashMap<>(vehicles);
        for (int passenger : children) nextVehicles.remove(passenger);
        var nextPassengers = new HashMap<>(passengers);
        nextPassengers.remove(vehicle);
        return new Riding(nextVehicles, nextPassengers);
    }

    public Riding remove(int entity) {
        // Clears both sides: the entity's own vehicle link and the links of everything riding it.
        return dismount(entity).eject(entity);
    }

    public Riding importPassengers(Map<Integer, List<Integer>> authoritative) {
        var changed = false;
        for (var entry : authoritative.entrySet()) {
            // List equality is order-sensitive, so a reordered list counts as a change. Vehicles
            // not in the map are never touched.
            if (!passengers(entry.getKey()).equals(entry.getValue())) {
                changed = true;
                break;
            }
        }
        if (!changed) return this;

        var incoming = new HashMap<Integer, Integer>();
        for (var entry : authoritative.entrySet()) {
            for (int passenger : entry.getValue()) {
                // A passenger listed under two vehicles is rejected before any new map is built.
                if (incoming.putIfAbsent(passenger, entry.getKey()) != null) {
                    throw new IllegalArgumentException("a native passenger belongs to more than one list");
                }
            }
        }
        var nextVehicles = new HashMap<>(vehicles);
        var nextPassengers = new HashMap<>(passengers);
        for (var entry : authoritative.entrySet()) {
            int vehicle = entry.getKey();
            // Every old passenger of a listed vehicle loses its link. Those still listed get a
            // link back in the next loop.
            for (int passenger : passengers(vehicle)) nextVehicles.remove(passenger);
            // An empty authoritative list means the vehicle now has no passengers.
            if (entry.getValue().isEmpty()) nextPassengers.remove(vehicle);
            else nextPassengers.put(vehicle, entry.getValue());
        }
        for (var entry : incoming.entrySet()) {
            int passenger = entry.getKey();
            var previousVehicle = vehicles.get(passenger);
            // A passenger moved from a vehicle absent from the authoritative map must be removed
            // from that vehicle's list here. Lists of listed vehicles were already replaced above.
            if (previousVehicle != null
                    && previousVehicle.intValue() != entry.getValue().intValue()
                    && !authoritative.containsKey(previousVehicle)) {
                var children = new ArrayList<>(nextPassengers.get(previousVehicle));
                children.remove(Integer.valueOf(passenger));
                if (children.isEmpty()) nextPassengers.remove(previousVehicle);
                else nextPassengers.put(previousVehicle, children);
            }
            nextVehicles.put(passenger, entry.getValue());
        }
        // Returns the shared EMPTY instance once no passenger links remain.
        return nextVehicles.isEmpty() ? EMPTY : new Riding(nextVehicles, nextPassengers);
    }

    /**
     * Counts passengers at every depth below the vehicle, breadth-first, keeping those the
     * predicate accepts. The vehicle itself is not counted. Example: V carries player A and
     * non-player B, and B carries player C, so the result is 2.
     */
    public int countPlayerPassengers(int vehicle, IntPredicate player) {
        if (passengers.isEmpty()) return 0;
        var children = passengers(vehicle);
        if (children.isEmpty()) return 0;
        var pending = new ArrayDeque<>(children);
        var visited = new HashSet<Integer>();
        int count = 0;
        while (!pending.isEmpty()) {
            int passenger = pending.removeFirst();
            if (!visited.add(passenger)) throw new IllegalStateException("vanilla passenger traversal cannot return");
            if (player.test(passenger)) count++;
            pending.addAll(passengers(passenger));
        }
        return count;
    }
}
