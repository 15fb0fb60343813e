/* Stands in for PacketEvents (not its code): the item registry, built from the shared list items.txt. */
package com.github.retrooper.packetevents.protocol.item.type;

import com.github.retrooper.packetevents.protocol.mapper.MappedEntry;
import com.github.retrooper.packetevents.util.mappings.IRegistry;
import com.github.retrooper.packetevents.util.mappings.SimpleRegistry;

/** The items, network id = line of /registries/items.txt; the constants are the registry's own entries. */
public final class ItemTypes {

    /**
     * Network ids are line positions in items.txt, the same for every client version, where
     * PacketEvents maps item ids per client version.
     */
    private static final SimpleRegistry<ItemType> REGISTRY = SimpleRegistry.of("item", SimpleRegistry.lines("items"),
        (name, id) -> new Entry(name, id));

    /**
     * Only some vanilla items get a constant here, while PacketEvents' ItemTypes declares one for
     * every item.
     */
    public static final ItemType AIR = get("air"), AZALEA = get("azalea"), BAMBOO = get("bamboo"),
        BAMBOO_MOSAIC = get("bamboo_mosaic"), BAMBOO_MOSAIC_SLAB = get("bamboo_mosaic_slab"),
        BAMBOO_MOSAIC_STAIRS = get("bamboo_mosaic_stairs"), BARREL = get("barrel"),
        BLACK_BANNER = get("black_banner"), BLACK_BUNDLE = get("black_bundle"),
        BLACK_SHULKER_BOX = get("black_shulker_box"), BLAZE_POWDER = get("blaze_powder"),
        BLAZE_ROD = get("blaze_rod"), BLUE_BANNER = get("blue_banner"), BLUE_BUNDLE = get("blue_bundle"),
        BLUE_SHULKER_BOX = get("blue_shulker_box"), BOOK = get("book"), BOOKSHELF = get("bookshelf"),
        BOW = get("bow"), BOWL = get("bowl"), BREEZE_ROD = get("breeze_rod"),
        BROWN_BANNER = get("brown_banner"), BROWN_BUNDLE = get("brown_bundle"),
        BROWN_SHULKER_BOX = get("brown_shulker_box"), BUCKET = get("bucket"), BUNDLE = get("bundle"),
        CARTOGRAPHY_TABLE = get("cartography_table"), CHARCOAL = get("charcoal"), CHEST = get("chest"),
        CHISELED_BOOKSHELF = get("chiseled_bookshelf"), COAL = get("coal"), COAL_BLOCK = get("coal_block"),
        COBWEB = get("cobweb"), COMPOSTER = get("composter"), CRAFTING_TABLE = get("crafting_table"),
        CROSSBOW = get("crossbow"), CYAN_BANNER = get("cyan_banner"), CYAN_BUNDLE = get("cyan_bundle"),
        CYAN_SHULKER_BOX = get("cyan_shulker_box"), DAYLIGHT_DETECTOR = get("daylight_detector"),
        DEAD_BUSH = get("dead_bush"), DRAGON_BREATH = get("dragon_breath"),
        DRIED_KELP_BLOCK = get("dried_kelp_block"), ENCHANTED_BOOK = get("enchanted_book"),
        FERMENTED_SPIDER_EYE = get("fermented_spider_eye"), FILLED_MAP = get("filled_map"),
        FISHING_ROD = get("fishing_rod"), FLETCHING_TABLE = get("fletching_table"),
        FLOWERING_AZALEA = get("flowering_azalea"), GHAST_TEAR = get("ghast_tear"),
        GLASS_BOTTLE = get("glass_bottle"), GLASS_PANE = get("glass_pane"),
        GLISTERING_MELON_SLICE = get("glistering_melon_slice"), GLOWSTONE_DUST = get("glowstone_dust"),
        GOLDEN_CARROT = get("golden_carrot"), GRAY_BANNER = get("gray_banner"),
        GRAY_BUNDLE = get("gray_bundle"), GRAY_SHULKER_BOX = get("gray_shulker_box"),
        GREEN_BANNER = get("green_banner"), GREEN_BUNDLE = get("green_bundle"),
        GREEN_SHULKER_BOX = get("green_shulker_box"), GUNPOWDER = get("gunpowder"), JUKEBOX = get("jukebox"),
        LADDER = get("ladder"), LAPIS_LAZULI = get("lapis_lazuli"), LAVA_BUCKET = get("lava_bucket"),
        LEAF_LITTER = get("leaf_litter"), LEATHER_BOOTS = get("leather_boots"), LECTERN = get("lectern"),
        LIGHT_BLUE_BANNER = get("light_blue_banner"), LIGHT_BLUE_BUNDLE = get("light_blue_bundle"),
        LIGHT_BLUE_SHULKER_BOX = get("light_blue_shulker_box"), LIGHT_GRAY_BANNER = get("light_gray_banner"),
        LIGHT_GRAY_BUNDLE = get("light_gray_bundle"), LIGHT_GRAY_SHULKER_BOX = get("light_gray_shulker_box"),
        LIME_BANNER = get("lime_banner"), LIME_BUNDLE = get("lime_bundle"),
        LIME_SHULKER_BOX = get("lime_shulker_box"), LINGERING_POTION = get("lingering_potion"),
        LOOM = get("loom"), MAGENTA_BANNER = get("magenta_banner"), MAGENTA_BUNDLE = get("magenta_bundle"),
        MAGENTA_SHULKER_BOX = get("magenta_shulker_box"), MAGMA_CREAM = get("magma_cream"),
        MANGROVE_ROOTS = get("mangrove_roots"), MAP = get("map"), NETHER_WART = get("nether_wart"),
        NOTE_BLOCK = get("note_block"), ORANGE_BANNER = get("orange_banner"),
        ORANGE_BUNDLE = get("orange_bundle"), ORANGE_SHULKER_BOX = get("orange_shulker_box"),
        PAPER = get("paper"), PHANTOM_MEMBRANE = get("phantom_membrane"), PINK_BANNER = get("pink_banner"),
        PINK_BUNDLE = get("pink_bundle"), PINK_SHULKER_BOX = get("pink_shulker_box"), POTION = get("potion"),
        PUFFERFISH = get("pufferfish"), PURPLE_BANNER = get("purple_banner"),
        PURPLE_BUNDLE = get("purple_bundle"), PURPLE_SHULKER_BOX = get("purple_shulker_box"),
        RABBIT_FOOT = get("rabbit_foot"), REDSTONE = get("redstone"), RED_BANNER = get("red_banner"),
        RED_BUNDLE = get("red_bundle"), RED_SHULKER_BOX = get("red_shulker_box"),
        SCAFFOLDING = get("scaffolding"), SHORT_DRY_GRASS = get("short_dry_grass"),
        SHULKER_BOX = get("shulker_box"), SLIME_BLOCK = get("slime_block"),
        SMITHING_TABLE = get("smithing_table"), SPIDER_EYE = get("spider_eye"),
        SPLASH_POTION = get("splash_potion"), STICK = get("stick"), STONE = get("stone"), SUGAR = get("sugar"),
        TALL_DRY_GRASS = get("tall_dry_grass"), TRAPPED_CHEST = get("trapped_chest"),
        TURTLE_HELMET = get("turtle_helmet"), WHITE_BANNER = get("white_banner"),
        WHITE_BUNDLE = get("white_bundle"), WHITE_SHULKER_BOX = get("white_shulker_box"),
        WOODEN_AXE = get("wooden_axe"), WOODEN_HOE = get("wooden_hoe"), WOODEN_PICKAXE = get("wooden_pickaxe"),
        WOODEN_SHOVEL = get("wooden_shovel"), WOODEN_SPEAR = get("wooden_spear"),
        WOODEN_SWORD = get("wooden_sword"), YELLOW_BANNER = get("yellow_banner"),
        YELLOW_BUNDLE = get("yellow_bundle"), YELLOW_SHULKER_BOX = get("yellow_shulker_box");

    private ItemTypes() {
    }

    /**
     * Entries carry only a name and an id, while PacketEvents' item types also expose per-item
     * data such as maximum stack size and durability.
     */
    private static final class Entry extends MappedEntry implements ItemType {
        Entry(com.github.retrooper.packetevents.resources.ResourceLocation name, int id) {
            super(name, id);
        }
    }

    private static ItemType get(String name) {
        ItemType type = REGISTRY.getByName(name);
        if (type == null) throw new IllegalStateException("items.txt lacks " + name);
        return type;
    }

    /** The item of that name, or null. */
    public static ItemType getByName(String name) {
        return REGISTRY.getByName(name);
    }

    public static IRegistry<ItemType> getRegistry() {
        return REGISTRY;
    }
}
