/*
 * Static predicates that classify items for inventory rules. Most checks are membership in fixed
 * sets of item types, fuel also consults item tags through Inventory.tagged, and the equipment
 * checks read the item's equippable slot and EQUIPPABLE component. armorLocked inspects
 * enchantment effects for PREVENT_ARMOR_CHANGE.
 */
package ac.epsilon.inventory;

import com.github.retrooper.packetevents.protocol.component.ComponentTypes;
import com.github.retrooper.packetevents.protocol.component.EnchantEffectComponentTypes;
import com.github.retrooper.packetevents.protocol.component.builtin.item.ItemEnchantments;
import com.github.retrooper.packetevents.protocol.entity.type.EntityType;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.item.type.ItemType;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;

import java.util.List;
import java.util.Set;

final class ItemRules {

    private ItemRules() {
    }

    /**
     * Plain and all sixteen dyed shulker boxes, used only by fitsContainer.
     */
    private static final Set<ItemType> SHULKERS = Set.of(
            ItemTypes.SHULKER_BOX,
            ItemTypes.WHITE_SHULKER_BOX,
            ItemTypes.ORANGE_SHULKER_BOX,
            ItemTypes.MAGENTA_SHULKER_BOX,
            ItemTypes.LIGHT_BLUE_SHULKER_BOX,
            ItemTypes.YELLOW_SHULKER_BOX,
            ItemTypes.LIME_SHULKER_BOX,
            ItemTypes.PINK_SHULKER_BOX,
            ItemTypes.GRAY_SHULKER_BOX,
            ItemTypes.LIGHT_GRAY_SHULKER_BOX,
            ItemTypes.CYAN_SHULKER_BOX,
            ItemTypes.PURPLE_SHULKER_BOX,
            ItemTypes.BLUE_SHULKER_BOX,
            ItemTypes.BROWN_SHULKER_BOX,
            ItemTypes.GREEN_SHULKER_BOX,
            ItemTypes.RED_SHULKER_BOX,
            ItemTypes.BLACK_SHULKER_BOX);

    /**
     * Plain and all sixteen dyed bundles.
     */
    private static final Set<ItemType> BUNDLES = Set.of(
            ItemTypes.BUNDLE,
            ItemTypes.WHITE_BUNDLE,
            ItemTypes.ORANGE_BUNDLE,
            ItemTypes.MAGENTA_BUNDLE,
            ItemTypes.LIGHT_BLUE_BUNDLE,
            ItemTypes.YELLOW_BUNDLE,
            ItemTypes.LIME_BUNDLE,
            ItemTypes.PINK_BUNDLE,
            ItemTypes.GRAY_BUNDLE,
            ItemTypes.LIGHT_GRAY_BUNDLE,
            ItemTypes.CYAN_BUNDLE,
            ItemTypes.PURPLE_BUNDLE,
            ItemTypes.BLUE_BUNDLE,
            ItemTypes.BROWN_BUNDLE,
            ItemTypes.GREEN_BUNDLE,
            ItemTypes.RED_BUNDLE,
            ItemTypes.BLACK_BUNDLE);

    /**
     * The sixteen coloured banners.
     */
    private static final Set<ItemType> BANNERS = Set.of(
            ItemTypes.WHITE_BANNER,
            ItemTypes.ORANGE_BANNER,
            ItemTypes.MAGENTA_BANNER,
            ItemTypes.LIGHT_BLUE_BANNER,
            ItemTypes.YELLOW_BANNER,
            ItemTypes.LIME_BANNER,
            ItemTypes.PINK_BANNER,
            ItemTypes.GRAY_BANNER,
            ItemTypes.LIGHT_GRAY_BANNER,
            ItemTypes.CYAN_BANNER,
            ItemTypes.PURPLE_BANNER,
            ItemTypes.BLUE_BANNER,
            ItemTypes.BROWN_BANNER,
            ItemTypes.GREEN_BANNER,
            ItemTypes.RED_BANNER,
            ItemTypes.BLACK_BANNER);

    static boolean fitsContainer(Item item) {
        // Only shulker boxes are rejected; every other type, AIR included, passes.
        return !SHULKERS.contains(item.type());
    }

    static boolean bundle(Item item) {
        return BUNDLES.contains(item.type());
    }

    static boolean banner(Item item) {
        return BANNERS.contains(item.type());
    }

    /**
     * Single item types accepted as fuel in addition to anything in the tags of FUEL_TAGS.
     */
    private static final Set<ItemType> FUELS = Set.of(
            ItemTypes.LAVA_BUCKET,
            ItemTypes.COAL_BLOCK,
            ItemTypes.BLAZE_ROD,
            ItemTypes.COAL,
            ItemTypes.CHARCOAL,
            ItemTypes.BAMBOO_MOSAIC,
            ItemTypes.BAMBOO_MOSAIC_STAIRS,
            ItemTypes.BAMBOO_MOSAIC_SLAB,
            ItemTypes.NOTE_BLOCK,
            ItemTypes.BOOKSHELF,
            ItemTypes.CHISELED_BOOKSHELF,
            ItemTypes.LECTERN,
            ItemTypes.JUKEBOX,
            ItemTypes.CHEST,
            ItemTypes.TRAPPED_CHEST,
            ItemTypes.CRAFTING_TABLE,
            ItemTypes.DAYLIGHT_DETECTOR,
            ItemTypes.BOW,
            ItemTypes.FISHING_ROD,
            ItemTypes.LADDER,
            ItemTypes.WOODEN_SHOVEL,
            ItemTypes.WOODEN_SWORD,
            ItemTypes.WOODEN_SPEAR,
            ItemTypes.WOODEN_HOE,
            ItemTypes.WOODEN_AXE,
            ItemTypes.WOODEN_PICKAXE,
            ItemTypes.STICK,
            ItemTypes.BOWL,
            ItemTypes.DRIED_KELP_BLOCK,
            ItemTypes.CROSSBOW,
            ItemTypes.BAMBOO,
            ItemTypes.DEAD_BUSH,
            ItemTypes.SHORT_DRY_GRASS,
            ItemTypes.TALL_DRY_GRASS,
            ItemTypes.SCAFFOLDING,
            ItemTypes.LOOM,
            ItemTypes.BARREL,
            ItemTypes.CARTOGRAPHY_TABLE,
            ItemTypes.FLETCHING_TABLE,
            ItemTypes.SMITHING_TABLE,
            ItemTypes.COMPOSTER,
            ItemTypes.AZALEA,
            ItemTypes.FLOWERING_AZALEA,
            ItemTypes.MANGROVE_ROOTS,
            ItemTypes.LEAF_LITTER);

    /**
     * Item tag names, each looked up in the "item" tag registry of the given inventory.
     */
    private static final List<String> FUEL_TAGS = List.of(
            "logs",
            "bamboo_blocks",
            "planks",
            "wooden_stairs",
            "wooden_slabs",
            "wooden_trapdoors",
            "wooden_pressure_plates",
            "wooden_shelves",
            "wooden_fences",
            "fence_gates",
            "banners",
            "signs",
            "hanging_signs",
            "wooden_doors",
            "boats",
            "wool",
            "wooden_buttons",
            "saplings",
            "wool_carpets");

    static boolean fuel(Inventory inventory, Item item) {
        var name = item.type().getName().toString();
        // The non_flammable_wood tag is checked first and overrides everything else, so an item
        // tagged both planks and non_flammable_wood is not fuel; the 19 tag lookups stop at the
        // first match.
        return !inventory.tagged("item", "non_flammable_wood", name)
                && (FUELS.contains(item.type())
                || FUEL_TAGS.stream().anyMatch(tag -> inventory.tagged("item", tag, name)));
    }

    /**
     * Item types that brewingIngredient accepts.
     */
    private static final Set<ItemType> BREWING = Set.of(
            ItemTypes.GUNPOWDER,
            ItemTypes.DRAGON_BREATH,
            ItemTypes.GLOWSTONE_DUST,
            ItemTypes.REDSTONE,
            ItemTypes.NETHER_WART,
            ItemTypes.BREEZE_ROD,
            ItemTypes.SLIME_BLOCK,
            ItemTypes.STONE,
            ItemTypes.COBWEB,
            ItemTypes.GOLDEN_CARROT,
            ItemTypes.FERMENTED_SPIDER_EYE,
            ItemTypes.MAGMA_CREAM,
            ItemTypes.RABBIT_FOOT,
            ItemTypes.TURTLE_HELMET,
            ItemTypes.SUGAR,
            ItemTypes.PUFFERFISH,
            ItemTypes.GLISTERING_MELON_SLICE,
            ItemTypes.SPIDER_EYE,
            ItemTypes.GHAST_TEAR,
            ItemTypes.BLAZE_POWDER,
            ItemTypes.PHANTOM_MEMBRANE);

    static boolean brewingIngredient(Item item) {
        return BREWING.contains(item.type());
    }

    static boolean potion(Item item) {
        // The empty glass bottle counts as well as the three filled potion kinds.
        return item.type() == ItemTypes.POTION
                || item.type() == ItemTypes.SPLASH_POTION
                || item.type() == ItemTypes.LINGERING_POTION
                || item.type() == ItemTypes.GLASS_BOTTLE;
    }

    static EquipmentSlot equipmentSlot(Item item) {
        // Items with no equippable slot default to the main hand.
        return item.equippableSlot().orElse(EquipmentSlot.MAIN_HAND);
    }

    static boolean equips(Inventory inventory, Item item, EquipmentSlot slot, EntityType owner) {
        // The slot must match exactly; an unknown slot name makes equippableSlot throw
        // IllegalArgumentException.
        if (item.equippableSlot().orElse(null) != slot) return false;

        // A reported slot is taken to imply an EQUIPPABLE component; without one, orElseThrow
        // throws NoSuchElementException.
        var allowed = item.component(ComponentTypes.EQUIPPABLE).orElseThrow().getAllowedEntities();
        // No entity restriction means any owner may wear the item.
        if (allowed == null) return true;
        // The restriction is either an entity tag, checked by the owner's type name in the
        // "entity_type" tags, or an explicit set of entity types.
        return allowed.getTagKey() == null
                ? allowed.getEntities().contains(owner)
                : inventory.tagged("entity_type", allowed.getTagKey().toString(), owner.getName().toString());
    }

    static boolean armorLocked(Item item) {
        // Items without ENCHANTMENTS fall back to ItemEnchantments.EMPTY and so are never locked;
        // one enchantment with PREVENT_ARMOR_CHANGE is enough.
        return item.component(ComponentTypes.ENCHANTMENTS).orElse(ItemEnchantments.EMPTY)
                .getEnchantments()
                .keySet()
                .stream()
                .anyMatch(enchantment -> enchantment.getEffects().has(EnchantEffectComponentTypes.PREVENT_ARMOR_CHANGE));
    }

    static boolean playerArmor(Inventory inventory, Item item, EquipmentSlot slot) {
        // The owner is fixed to the player entity type, so player-specific entity restrictions
        // apply.
        return equips(inventory, item, slot, EntityTypes.PLAYER);
    }
}
