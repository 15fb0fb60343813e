/*
 * Turns one recorded inventory-related packet into either a server-side update or a client-side
 * action and hands it to the session. consume picks a branch by packet type and decodes the record
 * with Packets.read into a wrapper built with default values. It converts the decoded fields into
 * Inventory records. Packets that carry item stacks get them from session.items(), which decodes
 * the same record a second time through its own codec. Updates are sent to the player and actions
 * to the session's inventory. display reduces a recipe display to a shape and two sizes.
 */
package ac.epsilon.session;

import ac.epsilon.inventory.Inventory;
import ac.epsilon.inventory.Item;
import ac.epsilon.inventory.Menu;
import ac.epsilon.inventory.Trades;
import ac.epsilon.player.Updates;

import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.item.HashedStack;
import com.github.retrooper.packetevents.protocol.item.ItemStack;
import com.github.retrooper.packetevents.protocol.item.banner.BannerPatterns;
import com.github.retrooper.packetevents.protocol.item.book.BookType;
import com.github.retrooper.packetevents.protocol.item.enchantment.type.EnchantmentTypes;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.protocol.mapper.MappedEntity;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.recipe.RecipeBookSettings;
import com.github.retrooper.packetevents.protocol.recipe.RecipeBookType;
import com.github.retrooper.packetevents.protocol.recipe.RecipeDisplayId;
import com.github.retrooper.packetevents.protocol.recipe.data.MerchantOffer;
import com.github.retrooper.packetevents.protocol.recipe.display.FurnaceRecipeDisplay;
import com.github.retrooper.packetevents.protocol.recipe.display.RecipeDisplay;
import com.github.retrooper.packetevents.protocol.recipe.display.ShapedCraftingRecipeDisplay;
import com.github.retrooper.packetevents.protocol.recipe.display.ShapelessCraftingRecipeDisplay;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.mappings.IRegistry;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClickWindow;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClickWindowButton;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientCloseWindow;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientCraftRecipeRequest;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientCreativeInventoryAction;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientEditBook;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientHeldItemChange;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientNameItem;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientSelectBundleItem;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientSelectTrade;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientSetBeaconEffect;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientSetDisplayedRecipe;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientSetRecipeBookState;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientSlotStateChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerHeldItemChange;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerMerchantOffers;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerOpenHorseWindow;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerOpenWindow;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerRecipeBookAdd;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerRecipeBookRemove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerRecipeBookSettings;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSetCooldown;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSetExperience;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSetPlayerInventory;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSetSlot;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTags;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWindowItems;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerWindowProperty;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.kyori.adventure.text.Component;

/**
 * Static helpers only, so the private constructor keeps the class from being instantiated.
 */
final class InventoryPackets {
  private InventoryPackets() {
  }

  /**
   * Each branch assigns only one of update and action, so a single call yields at most one of
   * them. A packet type not listed here leaves both null, and the call then does nothing. Every
   * decode uses the session's profile and registries, so the record is read in the protocol it was
   * captured with.
   */
  static void consume(Session session, PacketTypeCommon packetType, Tape.Record record) {
    Profile profile = session.profile();
    Inventory.Update update = null;
    Inventory.Action action = null;
    if (packetType == PacketType.Play.Server.SET_COOLDOWN) {
      WrapperPlayServerSetCooldown packet = Packets.read(
          new WrapperPlayServerSetCooldown(new ResourceLocation("minecraft:air"), 0),
          profile, record, session.registries());
      // The cooldown is keyed by the group's resource location in text form, together with its
      // length in ticks.
      update = new Inventory.Cooldown(
          packet.getCooldownGroup().toString(),
          packet.getCooldownTicks());
    } else if (packetType == PacketType.Play.Server.TAGS
        || packetType == PacketType.Configuration.Server.UPDATE_TAGS) {
      WrapperPlayServerTags packet = Packets.read(
          new WrapperPlayServerTags(Map.of()), profile, record, session.registries());
      // The result is shaped as registry key, then tag key, then the list of entry names in the
      // tag, so numeric ids do not outlive this packet.
      Map<String, Map<String, List<String>>> registries = new HashMap<>();
      packet.getTagMap().forEach((registryKey, tags) -> {
        // Tag ids are assigned by the server, so they are looked up with the server's protocol
        // expressed as a client version.
        ClientVersion version = profile.serverPackets().toClientVersion();
        // Only these registries are resolved to names; other tag registries are skipped
        IRegistry<? extends MappedEntity> registry = switch (registryKey.toString()) {
          case "minecraft:item" -> ItemTypes.getRegistry();
          case "minecraft:entity_type" -> EntityTypes.getRegistry();
          // Enchantments and banner patterns come from the session's registries, which are given
          // the built-in registry through getRegistryOr for that version.
          case "minecraft:enchantment" -> session.registries().getRegistryOr(
              EnchantmentTypes.getRegistry(),
              version);
          case "minecraft:banner_pattern" -> session.registries().getRegistryOr(
              BannerPatterns.getRegistry(),
              version);
          default -> null;
        };
        if (registry == null) {
          return;
        }
        Map<String, List<String>> values = new HashMap<>();
        for (WrapperPlayServerTags.Tag tag : tags) {
          List<String> names = new ArrayList<>();
          for (int id : tag.getValues()) {
            // An id the registry cannot resolve is dropped, so a tag can hold fewer names than
            // ids, or none at all.
            MappedEntity entry = registry.getById(version, id);
            if (entry != null) {
              names.add(entry.getName().toString());
            }
          }
          // If a tag key appears twice within one registry, the later list replaces the earlier
          // one. Each list and map is copied so that it cannot be changed.
          values.put(tag.getKey().toString(), List.copyOf(names));
        }
        registries.put(registryKey.toString(), Map.copyOf(values));
      });
      update = new Inventory.Tags(registries);
    } else if (packetType == PacketType.Play.Server.DECLARE_RECIPES) {
      // Recipe declarations are decoded by RecipePacket, which already builds the update.
      update = Packets.read(new RecipePacket(), profile, record, session.registries()).recipes();
    } else if (packetType == PacketType.Play.Server.RECIPE_BOOK_ADD) {
      WrapperPlayServerRecipeBookAdd packet = Packets.read(
          new WrapperPlayServerRecipeBookAdd(List.of(), false), profile, record, session.registries());
      Map<Integer, String> categories = new HashMap<>();
      Map<Integer, Inventory.Display> displays = new HashMap<>();
      Set<Integer> highlights = new HashSet<>();
      for (WrapperPlayServerRecipeBookAdd.AddEntry entry : packet.getEntries()) {
        // All three maps are keyed by the recipe display id. If an id repeats, its category and
        // display are overwritten by the later entry, and a highlight, once set, stays.
        int id = entry.getContents().getId().getId();
        categories.put(id, entry.getContents().getCategory().getName().toString());
        displays.put(id, display(entry.getContents().getDisplay()));
        if (entry.isHighlight()) {
          highlights.add(id);
        }
      }
      // The replace flag is passed on so the receiver can tell whether these entries replace the
      // recipe book or add to it.
      update = new Inventory.RecipeBookAdd(categories, displays, highlights, packet.isReplace());
    } else if (packetType == PacketType.Play.Server.RECIPE_BOOK_REMOVE) {
      WrapperPlayServerRecipeBookRemove packet = Packets.read(
          new WrapperPlayServerRecipeBookRemove(List.of()), profile, record, session.registries());
      update = new Inventory.RecipeBookRemove(
          packet.getRecipeIds().stream().map(RecipeDisplayId::getId).toList());
    } else if (packetType == PacketType.Play.Server.RECIPE_BOOK_SETTINGS) {
      // The wrapper starts from an empty settings map of book types.
      RecipeBookSettings settings = Packets.read(
          new WrapperPlayServerRecipeBookSettings(new RecipeBookSettings(new EnumMap<>(RecipeBookType.class))),
          profile,
          record,
          session.registries()).getSettings();
      // Two bits per book type: open, then filtering
      int fields = 0;
      // Multiplication binds tighter than shift, so each book uses bits 2·ordinal and 2·ordinal+1.
      // For example, a book with ordinal 2 that is open and filtering sets 1<<4 = 16 and 2<<4 =
      // 32, giving 48. One int has room for sixteen book types.
      for (RecipeBookType book : RecipeBookType.values()) {
        if (settings.getState(book).isOpen()) {
          fields |= 1 << 2 * book.ordinal();
        }
        if (settings.getState(book).isFiltering()) {
          fields |= 2 << 2 * book.ordinal();
        }
      }
      update = new Inventory.BookSettings(fields);
    } else if (packetType == PacketType.Play.Server.MERCHANT_OFFERS) {
      WrapperPlayServerMerchantOffers packet = Packets.read(
          new WrapperPlayServerMerchantOffers(0, List.of(), 0, 0, false, false),
          profile,
          record,
          session.registries());
      // Item stacks are decoded from the same record apart from the offer wrapper, and three are
      // taken for each offer, in order. If the item list is shorter than three times the number of
      // offers, next throws NoSuchElementException.
      Iterator<Item> stacks = session.items().read(packetType, record).iterator();
      List<Trades.Offer> offers = new ArrayList<>();
      for (MerchantOffer offer : packet.getMerchantOffers()) {
        offers.add(Trades.of(offer, stacks.next(), stacks.next(), stacks.next()));
      }
      update = new Inventory.Offers(packet.getContainerId(), offers, packet.getVillagerXp());
    } else if (packetType == PacketType.Play.Server.SET_EXPERIENCE) {
      WrapperPlayServerSetExperience packet = Packets.read(
          new WrapperPlayServerSetExperience(0, 0, 0), profile, record, session.registries());
      // Only the level is kept, and the bar progress and total experience are dropped.
      update = new Inventory.Experience(packet.getLevel());
    } else if (packetType == PacketType.Play.Server.SET_SLOT) {
      WrapperPlayServerSetSlot packet = Packets.read(
          new WrapperPlayServerSetSlot(0, 0, 0, ItemStack.EMPTY), profile, record, session.registries());
      // getFirst throws NoSuchElementException if no stack was decoded.
      update = new Inventory.Slot(
          packet.getWindowId(),
          packet.getStateId(),
          packet.getSlot(),
          session.items().read(packetType, record).getFirst());
    } else if (packetType == PacketType.Play.Server.WINDOW_ITEMS) {
      WrapperPlayServerWindowItems packet = Packets.read(
          new WrapperPlayServerWindowItems(0, 0, List.of(), ItemStack.EMPTY),
          profile,
          record,
          session.registries());
      // The last decoded item is the carried stack
      List<Item> items = session.items().read(packetType, record);
      // With 46 decoded items, slots gets the first 45 as a view of the list and the carried stack
      // is the 46th. An empty list cannot be split this way and makes subList throw.
      update = new Inventory.Contents(
          packet.getWindowId(),
          packet.getStateId(),
          items.subList(0, items.size() - 1),
          items.getLast());
    } else if (packetType == PacketType.Play.Server.SET_PLAYER_INVENTORY) {
      WrapperPlayServerSetPlayerInventory packet = Packets.read(
          new WrapperPlayServerSetPlayerInventory(0, ItemStack.EMPTY),
          profile,
          record,
          session.registries());
      // Only the slot index and its single stack are kept from the player-inventory packet.
      update = new Inventory.PlayerSlot(packet.getSlot(), session.items().read(packetType, record).getFirst());
    } else if (packetType == PacketType.Play.Server.SET_CURSOR_ITEM) {
      // The cursor packet has no fields besides its stack, so no wrapper is read.
      update = new Inventory.Cursor(session.items().read(packetType, record).getFirst());
    } else if (packetType == PacketType.Play.Server.OPEN_WINDOW) {
      WrapperPlayServerOpenWindow packet = Packets.read(
          new WrapperPlayServerOpenWindow(0, 0, Component.empty()), profile, record, session.registries());
      // The numeric menu type sets the kind, and the kind gives the slot count, because the
      // open-window packet does not carry one.
      Menu.Kind kind = Menu.Kind.fromId(packet.getType());
      update = new Inventory.Open(packet.getContainerId(), kind, kind.slots());
    } else if (packetType == PacketType.Play.Server.OPEN_HORSE_WINDOW) {
      WrapperPlayServerOpenHorseWindow packet = Packets.read(
          new WrapperPlayServerOpenHorseWindow(0, 0, 0), profile, record, session.registries());
      // Unlike other windows, a mount window states its slot count and the entity it belongs to.
      update = new Inventory.MountOpen(packet.getWindowId(), packet.getEntityId(), packet.getSlotCount());
    } else if (packetType == PacketType.Play.Server.CLOSE_WINDOW) {
      // The close is recorded without decoding the window id.
      update = new Inventory.Close();
    } else if (packetType == PacketType.Play.Server.HELD_ITEM_CHANGE) {
      WrapperPlayServerHeldItemChange packet = Packets.read(
          new WrapperPlayServerHeldItemChange(0), profile, record, session.registries());
      update = new Inventory.Selected(packet.getSlot());
    } else if (packetType == PacketType.Play.Server.WINDOW_PROPERTY) {
      WrapperPlayServerWindowProperty packet = Packets.read(
          new WrapperPlayServerWindowProperty(0, 0, 0), profile, record, session.registries());
      update = new Inventory.Property(packet.getContainerId(), packet.getId(), packet.getValue());
    } else if (packetType == PacketType.Play.Client.HELD_ITEM_CHANGE) {
      WrapperPlayClientHeldItemChange packet = Packets.read(
          new WrapperPlayClientHeldItemChange(0), profile, record, session.registries());
      // The client's own hotbar selection is an action and is kept apart from the server's
      // Selected update above.
      action = new Inventory.Select(packet.getSlot());
    } else if (packetType == PacketType.Play.Client.CREATIVE_INVENTORY_ACTION) {
      WrapperPlayClientCreativeInventoryAction packet = Packets.read(
          new WrapperPlayClientCreativeInventoryAction(0, ItemStack.EMPTY),
          profile,
          record,
          session.registries());
      // The slot is narrowed to a short, and the stack comes from the client codec because this is
      // a client record.
      action = new Inventory.Creative(
          (short) packet.getSlot(),
          session.items().read(packetType, record).getFirst());
    } else if (packetType == PacketType.Play.Client.CLICK_WINDOW) {
      WrapperPlayClientClickWindow packet = Packets.read(
          new WrapperPlayClientClickWindow(
              0,
              0,
              0,
              0,
              WrapperPlayClientClickWindow.WindowClickType.PICKUP,
              Map.of(),
              Optional.empty()),
          profile,
          record,
          session.registries());
      // The client reports hashed stacks for each changed slot. An empty Optional is passed to
      // Item.reported as null.
      Map<Integer, Item.Report> changed = new HashMap<>();
      packet.getHashedSlots().forEach((slot, item) -> changed.put(slot, Item.reported(item.orElse(null))));
      // A click record without a state id throws NoSuchElementException here. The click type is
      // mapped by constant name, so a name missing from Inventory.ClickType makes valueOf throw
      // IllegalArgumentException.
      action = new Inventory.Click(
          packet.getWindowId(),
          packet.getStateId().orElseThrow(),
          packet.getSlot(),
          packet.getButton(),
          Inventory.ClickType.valueOf(packet.getWindowClickType().name()),
          changed,
          Item.reported(packet.getCarriedHashedStack().orElse(null)));
    } else if (packetType == PacketType.Play.Client.CLOSE_WINDOW) {
      WrapperPlayClientCloseWindow packet = Packets.read(
          new WrapperPlayClientCloseWindow(0), profile, record, session.registries());
      action = new Inventory.CloseMenu(packet.getWindowId());
    } else if (packetType == PacketType.Play.Client.CRAFT_RECIPE_REQUEST) {
      WrapperPlayClientCraftRecipeRequest packet = Packets.read(
          new WrapperPlayClientCraftRecipeRequest(0, 0, false), profile, record, session.registries());
      // Only the numeric recipe display id is kept, along with whether the whole stack is to be
      // crafted.
      action = new Inventory.PlaceRecipe(packet.getWindowId(), packet.getRecipeId().getId(), packet.isMakeAll());
    } else if (packetType == PacketType.Play.Client.CLICK_WINDOW_BUTTON) {
      WrapperPlayClientClickWindowButton packet = Packets.read(
          new WrapperPlayClientClickWindowButton(0, 0), profile, record, session.registries());
      action = new Inventory.Button(packet.getWindowId(), packet.getButtonId());
    } else if (packetType == PacketType.Play.Client.NAME_ITEM) {
      WrapperPlayClientNameItem packet = Packets.read(
          new WrapperPlayClientNameItem(""), profile, record, session.registries());
      action = new Inventory.Rename(packet.getItemName());
    } else if (packetType == PacketType.Play.Client.SLOT_STATE_CHANGE) {
      WrapperPlayClientSlotStateChange packet = Packets.read(
          new WrapperPlayClientSlotStateChange(0, 0, true), profile, record, session.registries());
      // The state flag is passed on unchanged for the given window and slot.
      action = new Inventory.SlotState(packet.getWindowId(), packet.getSlot(), packet.isState());
    } else if (packetType == PacketType.Play.Client.SELECT_BUNDLE_ITEM) {
      WrapperPlayClientSelectBundleItem packet = Packets.read(
          new WrapperPlayClientSelectBundleItem(0, -1), profile, record, session.registries());
      // The selected index is passed on as read. The wrapper's own default for it is -1.
      action = new Inventory.BundleSelection(packet.getSlotId(), packet.getSelectedItemIndex());
    } else if (packetType == PacketType.Play.Client.EDIT_BOOK) {
      WrapperPlayClientEditBook packet = Packets.read(
          new WrapperPlayClientEditBook(0, List.of(), null), profile, record, session.registries());
      // The title is passed through even when the wrapper leaves it null.
      action = new Inventory.EditBook(packet.getSlot(), packet.getPages(), packet.getTitle());
    } else if (packetType == PacketType.Play.Client.SET_RECIPE_BOOK_STATE) {
      WrapperPlayClientSetRecipeBookState packet = Packets.read(
          new WrapperPlayClientSetRecipeBookState(BookType.CRAFTING, false, false),
          profile,
          record,
          session.registries());
      // The book type is stored by its numeric id and not as the enum.
      action = new Inventory.RecipeBookState(packet.getBookType().getId(), packet.isBookOpen(), packet.isFilterActive());
    } else if (packetType == PacketType.Play.Client.SET_DISPLAYED_RECIPE) {
      WrapperPlayClientSetDisplayedRecipe packet = Packets.read(
          new WrapperPlayClientSetDisplayedRecipe(new RecipeDisplayId(0)),
          profile,
          record,
          session.registries());
      action = new Inventory.SeenRecipe(packet.getRecipeId().getId());
    } else if (packetType == PacketType.Play.Client.SELECT_TRADE) {
      WrapperPlayClientSelectTrade packet = Packets.read(
          new WrapperPlayClientSelectTrade(0), profile, record, session.registries());
      action = new Inventory.TradeSelection(packet.getSlot());
    } else if (packetType == PacketType.Play.Client.SET_BEACON_EFFECT) {
      WrapperPlayClientSetBeaconEffect packet = Packets.read(
          new WrapperPlayClientSetBeaconEffect(-1, -1), profile, record, session.registries());
      // Both effect ids are shifted up by one, so a read value of -1 becomes 0 and an id of 0
      // becomes 1.
      action = new Inventory.SetBeacon(packet.getPrimaryEffect() + 1, packet.getSecondaryEffect() + 1);
    }
    // An update from a configuration-phase record is applied through configure. A play-phase
    // update is queued as a packet update together with the confirmation count returned by
    // session.confirm().sent() at this point.
    if (update != null) {
      if (record.kind().configuration()) {
        session.player().configure(update);
      } else {
        session.player().updates.packet(
            List.of(new Updates.InventoryUpdate(update)),
            session.confirm().sent());
      }
    }
    if (action != null) {
      session.inventory(action);
    }
  }

  /**
   * A shaped recipe keeps its width and height. A shapeless recipe uses its ingredient count as
   * the width and 1 as the height, so three ingredients give 3×1. Furnace and all other displays
   * get 0×0 and differ only by shape.
   */
  private static Inventory.Display display(RecipeDisplay<?> display) {
    return switch (display) {
      case ShapedCraftingRecipeDisplay shaped -> new Inventory.Display(
          Inventory.Display.Shape.SHAPED,
          shaped.getWidth(),
          shaped.getHeight());
      case ShapelessCraftingRecipeDisplay shapeless -> new Inventory.Display(
          Inventory.Display.Shape.SHAPELESS,
          shapeless.getIngredients().size(),
          1);
      case FurnaceRecipeDisplay ignored -> new Inventory.Display(Inventory.Display.Shape.FURNACE, 0, 0);
      default -> new Inventory.Display(Inventory.Display.Shape.OTHER, 0, 0);
    };
  }
}
