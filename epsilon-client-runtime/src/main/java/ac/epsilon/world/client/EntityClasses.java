/*
 * Resolves an entity type id to a concrete class by building a probe entity once per id through
 * GenericActor.create, then answers collision questions by checking per class whether a method is
 * declared below Entity. Results are memoized twice: by id in a concurrent map and by class in
 * ClassValue caches, so repeated calls skip both the probe and the reflection.
 */
package ac.epsilon.world.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

// What the client knows about an entity type, cached: the class behind an id, and whether that class
// overrides Entity's canBeCollidedWith(Entity) / canCollideWith(Entity).
final class EntityClasses {
    private static final Map<String, Class<?>> TYPES = new ConcurrentHashMap<>();
    private static final ClassValue<Boolean> COLLIDABLE = overrides("canBeCollidedWith");
    private static final ClassValue<Boolean> WIDENS_COLLISIONS = overrides("canCollideWith");

    private EntityClasses() {}

    /**
     * The level supplier is only called while computing a new entry, so later calls for a known id
     * never touch the level.
     */
    static Class<?> of(String type, Supplier<WorldView> level) {
        return TYPES.computeIfAbsent(type, id -> {
            Entity probe = GenericActor.create(id, level.get());
            // Unknown id: fall back to Player
            return probe == null ? Player.class : probe.getClass();
        });
    }

    static boolean collidable(String type, Supplier<WorldView> level) {
        return COLLIDABLE.get(of(type, level));
    }

    static boolean widensCollisions(Entity source) {
        return WIDENS_COLLISIONS.get(source.getClass());
    }

    private static ClassValue<Boolean> overrides(String method) {
        return new ClassValue<>() {
            @Override
            protected Boolean computeValue(Class<?> type) {
                try {
                    // getMethod returns the most specific public declaration, inherited ones
                    // included, so a class whose superclass overrides the method also yields true.
                    return type.getMethod(method, Entity.class).getDeclaringClass() != Entity.class;
                } catch (NoSuchMethodException impossible) {
                    throw new IllegalStateException("Entity." + method + " is public", impossible);
                }
            }
        };
    }
}
