/* Stands in for Minecraft (not its code): an entity kind, in the shared registry order. */
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.decoration.GlowItemFrame;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.decoration.painting.Painting;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.Strider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.WindCharge;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;

/**
 * An entity kind: how to create one, its size and how often the server updates it. Kinds are
 * registered in the order of {@code /registries/entity_types.txt}; a name without its own
 * definition gets a plain entity of player size.
 */
public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
    static {
        for (String name : Bootstrap.lines("entity_types.txt")) {
            BuiltInRegistries.register(BuiltInRegistries.ENTITY_TYPE, name, define(name));
        }
    }

    @SuppressWarnings("unchecked")
    public static final EntityType<Player> PLAYER = (EntityType<Player>) byName(Identifier.withDefaultNamespace("player"));
    private final EntityFactory<T> factory;
    private final EntityDimensions dimensions;
    private final int updateInterval;

    public EntityType(EntityFactory<T> factory, EntityDimensions dimensions, int updateInterval) {
        this.factory = factory;
        this.dimensions = dimensions;
        this.updateInterval = updateInterval;
    }

    private static <T extends Entity> EntityType<T> of(EntityFactory<T> factory, float width, float height, int interval) {
        return new EntityType<>(factory, EntityDimensions.scalable(width, height), interval);
    }

    private static EntityType<?> define(String name) {
        return switch (name) {
            case "player" -> new EntityType<Player>((type, level) -> null, Player.STANDING_DIMENSIONS, 2);
            case "fishing_bobber" -> of(FishingHook::new, 0.25F, 0.25F, 5);
            // Horses, llamas, the armor stand, the boat and the zombie are bare anonymous
            // subclasses of a base class here, while Minecraft gives each of these kinds its own
            // class.
            case "horse", "skeleton_horse", "zombie_horse" -> EntityType.<AbstractHorse>of((type, level) -> new AbstractHorse(type, level) {},
                    1.3964844F, 1.6F, 3);
            case "llama", "trader_llama" -> EntityType.<AbstractHorse>of((type, level) -> new AbstractHorse(type, level) {}, 0.9F, 1.87F, 3);
            case "camel" -> of(Camel::new, 1.7F, 2.375F, 3);
            case "wind_charge" -> of(WindCharge::new, 0.3125F, 0.3125F, 10);
            case "armor_stand" -> EntityType.<LivingEntity>of((type, level) -> new LivingEntity(type, level) {}, 0.5F, 1.975F, 3);
            case "boat" -> EntityType.<AbstractBoat>of((type, level) -> new AbstractBoat(type, level) {}, 1.375F, 0.5625F, 3);
            case "pig" -> of(Pig::new, 0.9F, 0.9F, 3);
            case "strider" -> of(Strider::new, 0.9F, 1.7F, 3);
            case "zombie" -> EntityType.<Mob>of((type, level) -> new Mob(type, level) {}, 0.6F, 1.95F, 3);
            case "shulker" -> of(Shulker::new, 1.0F, 1.0F, 1);
            case "ender_dragon" -> of(EnderDragon::new, 16.0F, 8.0F, 3);
            case "falling_block" -> of(FallingBlockEntity::new, 0.98F, 0.98F, 20);
            case "firework_rocket" -> of(FireworkRocketEntity::new, 0.25F, 0.25F, 10);
            case "interaction" -> of(Interaction::new, 0.0F, 0.0F, Integer.MAX_VALUE);
            case "marker" -> of(Marker::new, 0.0F, 0.0F, Integer.MAX_VALUE);
            case "block_display" -> of(Display.BlockDisplay::new, 0.0F, 0.0F, 1);
            case "item_display" -> of(Display.ItemDisplay::new, 0.0F, 0.0F, 1);
            case "text_display" -> of(Display.TextDisplay::new, 0.0F, 0.0F, 1);
            case "item_frame" -> of(ItemFrame::new, 0.5F, 0.5F, Integer.MAX_VALUE);
            case "glow_item_frame" -> of(GlowItemFrame::new, 0.5F, 0.5F, Integer.MAX_VALUE);
            case "painting" -> of(Painting::new, 0.5F, 0.5F, Integer.MAX_VALUE);
            case "leash_knot" -> of(LeashFenceKnotEntity::new, 0.375F, 0.5F, Integer.MAX_VALUE);
            // Items and minecarts are plain Entity objects in this stub, not Minecraft's item and
            // minecart entity classes.
            case "item" -> EntityType.<Entity>of((type, level) -> new Entity(type, level) {}, 0.25F, 0.25F, 20);
            case "minecart" -> EntityType.<Entity>of((type, level) -> new Entity(type, level) {}, 0.98F, 0.7F, 3);
            // Any other name from the list gets a bare Entity 0.6 wide and 1.8 tall, updated every
            // 3 ticks, unlike Minecraft, where each kind has its own class, size and update
            // interval.
            default -> EntityType.<Entity>of((type, level) -> new Entity(type, level) {}, 0.6F, 1.8F, 3);
        };
    }

    /** Loads this class, registering the kinds. */
    public static void bootstrap() {
    }

    public static EntityType<?> byName(Identifier name) {
        return BuiltInRegistries.ENTITY_TYPE.getValue(name);
    }

    public static Identifier key(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }

    /** A new entity of this kind, or null for kinds only the server creates (players). */
    public T create(Level level) {
        return factory.create(this, level);
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public float getWidth() {
        return dimensions.width();
    }

    public float getHeight() {
        return dimensions.height();
    }

    /** Monsters are not spawned on peaceful. */
    public boolean isAllowedInPeaceful() {
        // Only zombie and shulker are kept out of peaceful here; Minecraft also keeps out the
        // other monster kinds, such as creepers and skeletons.
        return !java.util.Set.of("zombie", "shulker").contains(key(this).getPath());
    }

    public int updateInterval() {
        return updateInterval;
    }

    @SuppressWarnings("unchecked")
    public T tryCast(Entity entity) {
        return entity.getType() == this ? (T) entity : null;
    }

    @Override
    public String toString() {
        return String.valueOf(key(this));
    }

    /** Creates an entity of a kind in a level. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
