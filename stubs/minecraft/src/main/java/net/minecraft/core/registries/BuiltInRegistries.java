/* Stands in for Minecraft (not its code): the registries built into the client. */
package net.minecraft.core.registries;

import com.mojang.serialization.Lifecycle;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentInitializers;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

/** Built-in registries, filled by {@link net.minecraft.server.Bootstrap#bootStrap()}. */
public final class BuiltInRegistries {
    public static final MappedRegistry<Registry<?>> REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("root")), Lifecycle.stable());
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = create(Registries.DATA_COMPONENT_TYPE);
    /**
     * These four registries are plain MappedRegistry objects here, while Minecraft makes the
     * fluid, block, item and entity type registries defaulted ones, which give a default entry for
     * an unknown id or key where a plain one gives null.
     */
    public static final Registry<Fluid> FLUID = create(Registries.FLUID);
    public static final Registry<Block> BLOCK = create(Registries.BLOCK);
    public static final Registry<Item> ITEM = create(Registries.ITEM);
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = create(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<Attribute> ATTRIBUTE = create(Registries.ATTRIBUTE);
    public static final Registry<MobEffect> MOB_EFFECT = create(Registries.MOB_EFFECT);
    public static final DataComponentInitializers DATA_COMPONENT_INITIALIZERS = new DataComponentInitializers();

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> create(ResourceKey<Registry<T>> key) {
        MappedRegistry<T> registry = new MappedRegistry<>(key, Lifecycle.stable());
        REGISTRY.register(ResourceKey.create(REGISTRY.key(), key.identifier()), registry, RegistrationInfo.BUILT_IN);
        return registry;
    }

    /** Adds a built-in entry; only bootstrap calls this. */
    public static <T, V extends T> V register(Registry<T> registry, String name, V value) {
        ((MappedRegistry<T>) registry).register(ResourceKey.create(registry.key(), Identifier.parse(name)), value,
                RegistrationInfo.BUILT_IN);
        return value;
    }

    /** Freezes every built-in registry once bootstrap has filled them. */
    public static void freeze() {
        REGISTRY.forEach(registry -> ((MappedRegistry<?>) registry).freeze());
        REGISTRY.freeze();
    }
}
