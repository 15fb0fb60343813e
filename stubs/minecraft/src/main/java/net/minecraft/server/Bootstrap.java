/* Stands in for Minecraft (not its code): fills the built-in registries. */
package net.minecraft.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluids;

/**
 * Registers every built-in entry, in the order of the shared lists under {@code /registries/}
 * (line number = network id), then freezes the built-in registries. Runs once.
 */
public final class Bootstrap {
    private static boolean isBootstrapped;

    private Bootstrap() {
    }

    public static synchronized void bootStrap() {
        if (isBootstrapped) return;
        // Unlike Minecraft, which registers its component types in code, this stub takes their
        // names and order from a bundled list and registers an opaque type for any name missing
        // from DataComponents.BY_NAME.
        for (String name : lines("data_component_types.txt")) {
            DataComponentType<?> type = DataComponents.BY_NAME.get(name);
            BuiltInRegistries.register(BuiltInRegistries.DATA_COMPONENT_TYPE, name,
                    type != null ? type : DataComponents.opaque(name));
        }
        Fluids.bootstrap();
        Blocks.bootstrap();
        Items.bootstrap();
        EntityDataSerializers.getSerializedId(EntityDataSerializers.BYTE);
        EntityType.bootstrap();
        BlockEntityType.bootstrap();
        Attributes.bootstrap();
        MobEffects.bootstrap();
        BuiltInRegistries.freeze();
        isBootstrapped = true;
    }

    /** The non-blank lines of a shared registry list. */
    public static List<String> lines(String file) {
        try (InputStream in = Bootstrap.class.getResourceAsStream("/registries/" + file)) {
            if (in == null) throw new IllegalStateException("missing /registries/" + file);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().map(String::strip)
                    .filter(line -> !line.isEmpty()).toList();
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }
}
