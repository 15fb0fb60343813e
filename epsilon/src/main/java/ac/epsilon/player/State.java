/*
 * Tracks one alternative of a player's state, kept up to date from batches of server changes, and
 * splits it into several alternatives wherever the outcome can't be read from the state alone.
 * `apply(batch, end)` feeds each pending change to the list-level `apply`. That method either
 * branches states (kills, sign editors, entity packets, hotbar reads, inventory results) or
 * mutates each state in place through the per-change `apply`. Copies share one `Item.Copies` map,
 * so items held by interaction and entities stay bound to the copied inventory. Equality covers
 * every field plus two derived values, so identical alternatives compare equal.
 */
package ac.epsilon.player;

import ac.epsilon.entity.Entities;
import ac.epsilon.inventory.Inventory;
import ac.epsilon.inventory.Item;
import ac.epsilon.inventory.Menu;
import ac.epsilon.session.Client;
import ac.epsilon.sim.Body;
import ac.epsilon.sim.Vec3;
import ac.epsilon.world.Predictions;
import ac.epsilon.world.World;
import ac.epsilon.world.WorldRules;

import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;
import com.github.retrooper.packetevents.protocol.player.GameMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.With;

/** One complete, independent character state. */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode(callSuper = false)
public final class State {
   /**
    * Covers the screen by replacement; the list-level apply uses it on a combat kill, but only for
    * states that show a death screen.
    */
   private static final Updates.Change DEATH_SCREEN =
      new Updates.InventoryUpdate(new Inventory.ScreenCovered(Inventory.Cover.REPLACED));

   public Body body;
   public Inventory inventory;
   public World world;
   public Predictions predictions;
   /**
    * Package-level withers are used by withoutCharge; Lombok builds the result through the private
    * all-args constructor, so every other field is the same object as in the source state.
    */
   @With(AccessLevel.PACKAGE)
   public Interaction interaction;
   @With(AccessLevel.PACKAGE)
   public Hotbar hotbar;
   public Entities entities;
   public SpectatorGui spectatorGui;
   public Advancements advancements;
   public WorldRules worldRules;
   public Item.Factory itemFactory;
   /**
    * These three loading flags all go back to false on respawn.
    */
   public boolean loaded;
   public boolean chunksLoading;
   public boolean loadedReportDue;
   public Input input = Input.EMPTY;
   public Input sentInput = Input.EMPTY;
   public boolean sentSprinting;
   /**
    * Starts at the origin and is reset to the origin on respawn.
    */
   public Vec3 sentPosition;
   public int positionReminder;
   /**
    * updateIndex is the next change of the current batch still to apply. After a complete batch is
    * fully applied, updateSequence records that batch and updateIndex returns to 0.
    */
   public int updateSequence;
   public int updateIndex;
   /**
    * Overwritten after every applied change with the batch's ping count at that change's index.
    */
   public int lastPacketPongs;
   public boolean receiptMatches = true;
   /**
    * Starts as an immutable empty list, and copies share the same list object.
    */
   public List<Paddle> paddled = List.of();
   public RiderReports riderReports;
   /**
    * Non-null while a vehicle reply is outstanding; awaitsReply reports it and
    * discardPendingReplies clears it.
    */
   public VehicleMove vehicleReply;
   public boolean scrollable;
   /**
    * Cleared by screen changes, teleports, written looks and respawns.
    */
   public boolean lookHeld;

   /**
    * Fields not set here, such as hotbar, spectatorGui, worldRules, itemFactory, riderReports and
    * vehicleReply, start as null.
    */
   public State() {
      this.body = new Body();
      this.inventory = new Inventory();
      this.world = new World();
      this.predictions = new Predictions();
      this.interaction = new Interaction();
      this.entities = new Entities();
      this.advancements = new Advancements();
      this.sentPosition = new Vec3(0.0, 0.0, 0.0);
   }

   /**
    * Mutable parts are copied, while hotbar, worldRules, itemFactory, inputs, sentPosition,
    * paddled, riderReports and vehicleReply are shared by reference. The caller supplies the
    * inventory, already copied through the same items map, so items copied for interaction and
    * entities match it.
    */
   private State(State source, Item.Copies items, Inventory inventory) {
      this.body = source.body.copy();
      this.inventory = inventory;
      this.world = source.world.copy();
      this.predictions = source.predictions.copy();
      this.interaction = source.interaction.copy(items);
      this.hotbar = source.hotbar;
      // One InfoCopies goes to both the entity copy and the spectator GUI copy, so the GUI points
      // at the copied entity infos.
      var infos = new Entities.InfoCopies();
      this.entities = source.entities.copy(items, infos);
      this.spectatorGui = source.spectatorGui == null ? null : source.spectatorGui.copy(infos);
      this.advancements = source.advancements.copy();
      this.worldRules = source.worldRules;
      this.itemFactory = source.itemFactory;
      this.loaded = source.loaded;
      this.chunksLoading = source.chunksLoading;
      this.loadedReportDue = source.loadedReportDue;
      this.input = source.input;
      this.sentInput = source.sentInput;
      this.sentSprinting = source.sentSprinting;
      this.sentPosition = source.sentPosition;
      this.positionReminder = source.positionReminder;
      this.updateSequence = source.updateSequence;
      this.updateIndex = source.updateIndex;
      this.lastPacketPongs = source.lastPacketPongs;
      this.receiptMatches = source.receiptMatches;
      this.paddled = source.paddled;
      this.riderReports = source.riderReports;
      this.vehicleReply = source.vehicleReply;
      this.scrollable = source.scrollable;
      this.lookHeld = source.lookHeld;
   }

   /**
    * Drops any earlier scroll permission and grants it again only if the current state allows it.
    * mayScroll on its own never sets the flag back to false.
    */
   void scrollsFromHere() {
      scrollable = false;
      mayScroll();
   }

   /** Marks the state scrollable while the hotbar is available outside spectator mode. */
   void mayScroll() {
      if (inventory.hotbarAvailable() && entities.cachedLocalMode() != GameMode.SPECTATOR)
         scrollable = true;
   }

   /**
    * Does something only when the body is inside a nether portal and no loading screen is up. It
    * clears the portal flag so the inventory's portal screen removal happens once.
    */
   void portalTransition() {
      if (body.insideNetherPortal && !inventory.loadingScreen()) {
         body.insideNetherPortal = false;
         inventory.portalRemovedScreen();
      }
   }

   /**
    * Keybinds need the hotbar and no death or sleep screen.
    */
   public boolean keybindsRun() {
      return inventory.hotbarAvailable() && !deathOrSleepScreen();
   }

   /** A dead player sees the death screen if it is shown; otherwise a sleeper sees the sleep screen. */
   public boolean deathOrSleepScreen() {
      if (interaction.health <= 0.0F) return interaction.showDeathScreen;
      return body.sleeping && !inventory.signRemovedSinceKeybinds();
   }

   /**
    * True while the inventory or a vehicle move still waits for the server.
    */
   public boolean awaitsReply() {
      return inventory.awaitsReply() || vehicleReply != null;
   }

   void discardPendingReplies() {
      inventory.discardPendingActions();
      vehicleReply = null;
   }

   /**
    * Adds to equals and hashCode the inventory's reference for the item being destroyed.
    */
   @EqualsAndHashCode.Include
   private int breakingStackReference() {
      return inventory.reference(interaction.destroyingItem);
   }

   /**
    * Also counted in equality; a state without a spectator GUI contributes an empty list.
    */
   @EqualsAndHashCode.Include
   private List<Boolean> menuProfileAttachments() {
      return spectatorGui == null ? List.of() : spectatorGui.profileAttachments(entities);
   }

   /**
    * Builds a comparison key with attack ticks 0, an empty attack item, no hotbar and the
    * inventory's comparison form. The key's other fields are this state's own objects, so mutating
    * the key would change this state.
    */
   State withoutCharge() {
      var key = withInteraction(interaction.withAttackTicks(0).withAttackItem(""))
         .withHotbar(null);
      key.inventory = inventory.comparison();
      return key;
   }

   /**
    * One fresh items map is shared by the inventory copy and the constructor's interaction and
    * entity copies.
    */
   public State copy() {
      var items = new Item.Copies();
      return new State(this, items, inventory.copy(items));
   }

   /**
    * Checks run in order and the first failure rejects: the inventory must allow the action at
    * all. Drop and offhand swap are also blocked behind a death or sleep screen. In spectator
    * mode, drops, swaps, slot state, recipe placement and filter-toggling recipe book changes are
    * rejected too.
    */
   public List<Inventory.Result> inventoryAction(Inventory.Action action, Client client) {
      if (!inventory.actionAvailable(action))
         return inventory.rejectedAction();
      if ((action instanceof Inventory.Drop
            || action instanceof Inventory.SwapOffhand) && deathOrSleepScreen())
         return inventory.rejectedAction();
      if ((action instanceof Inventory.Drop
            || action instanceof Inventory.SwapOffhand
            || action instanceof Inventory.SlotState
            || action instanceof Inventory.PlaceRecipe
            || action instanceof Inventory.RecipeBookState book
               && inventory.togglesFilter(book))
         && entities.localMode(interaction.uuid) == GameMode.SPECTATOR)
         return inventory.rejectedAction();
      return inventory.acted(action, client);
   }

   /**
    * Leaves this state untouched and returns a copy carrying the result's inventory, for use when
    * one change yields several alternatives.
    */
   public State withInventory(Inventory.Result result) {
      var next = new State(this, result.copies(), result.inventory());
      next.equipOpenedMount();
      next.mayScroll();
      return next;
   }

   /**
    * Mutates this state in place. The destroyed item and the entity items are remapped through the
    * result's copies so they point into the new inventory.
    */
   State applyInventory(Inventory.Result result) {
      inventory = result.inventory();
      interaction.destroyingItem =
         result.copies().copy(interaction.destroyingItem);
      entities.rebindItems(result.copies());
      equipOpenedMount();
      mayScroll();
      return this;
   }

   /** Mirrors an opened mount menu's saddle and body slots onto the mount entity. */
   private void equipOpenedMount() {
      // A negative value means no mount menu is open.
      int mount = inventory.openedMount();
      if (mount < 0)
         return;
      Menu menu = inventory.menu();
      // Menu slot 0 feeds the saddle and slot 1 feeds the body armour.
      entities.equip(mount, EquipmentSlot.SADDLE, menu.item(inventory, 0));
      entities.equip(mount, EquipmentSlot.BODY, menu.item(inventory, 1));
   }

   /**
    * Applies changes from updateIndex up to end, not including end. For a complete batch of 5
    * changes with updateIndex 2 and end 5, it applies changes 2 to 4, then sets each state's
    * updateSequence to the batch sequence and its index to 0. With end 4, the index becomes 4.
    */
   public List<State> apply(Updates.Batch batch, int end) {
      var changes = batch.changes();
      List<State> states = List.of(this);
      for (int i = updateIndex; i < end; i++) {
         states = apply(states, changes.get(i));
         for (var state : states) {
            state.lastPacketPongs = batch.pingsAt(i);
            // Re-checked after every change, because any change can make the hotbar available or
            // leave spectator mode.
            state.mayScroll();
         }
      }
      for (var state : states) {
         state.updateIndex = end;
         if (batch.complete() && end == changes.size()) {
            state.updateSequence = batch.sequence();
            state.updateIndex = 0;
         }
      }
      return states;
   }

   /** Applies one change to every alternative, branching where the outcome depends on the state. */
   private static List<State> apply(List<State> states, Updates.Change change) {
      // States without a death screen pass through unchanged; the others go back through this
      // method with DEATH_SCREEN.
      if (change instanceof Updates.CombatKill) {
         var updated = new ArrayList<State>();
         for (var state : states)
            updated.addAll(state.interaction.showDeathScreen
               ? apply(List.of(state), DEATH_SCREEN) : List.of(state));
         return updated;
      }
      if (change instanceof Updates.SignEditorOpened editor) {
         var updated = new ArrayList<State>();
         for (var state : states) {
            // World rules decide per state whether the editor really opens; only then is an
            // inventory update applied.
            boolean opens = state.worldRules.signEditorAt(state,
               editor.x(), editor.y(), editor.z());
            var open = new Updates.InventoryUpdate(new Inventory.SignEditorOpened(
               new Inventory.SignEditor(editor.x(), editor.y(), editor.z(), editor.front())));
            updated.addAll(opens ? apply(List.of(state), open) : List.of(state));
         }
         return updated;
      }
      if (change instanceof Updates.EntityPacket packet) {
         var updated = new ArrayList<State>();
         for (var state : states) {
            var branch = List.of(state);
            // A state that knows its local player and matches the packet's id gets the packet's
            // local changes, and every other state gets the remote ones. Each nested change is
            // applied in turn and may branch further.
            var changes = state.entities.hasLocalPlayer()
               && packet.id() == state.interaction.entityId ? packet.local() : packet.remote();
            for (var nested : changes)
               branch = apply(branch, nested);
            updated.addAll(branch);
         }
         return updated;
      }
      // Hotbar alternatives are expanded before the change that reads the selection is applied.
      if (Hotbar.readsSelection(change))
         states = Hotbar.expand(states);
      if (change instanceof Updates.InventoryUpdate update) {
         boolean screens = switch (update.update()) {
            case Inventory.Open _, Inventory.MountOpen _, Inventory.Close _, Inventory.ScreenCovered _,
                 Inventory.BookOpened _, Inventory.SignEditorOpened _, Inventory.Respawn _ -> true;
            default -> false;
         };
         var updated = new ArrayList<State>();
         for (var state : states) {
            var results = state.inventory.received(update.update());
            for (var result : results) {
               // A single result mutates the state in place. Several results each get their own
               // copy, so branches share no mutable parts, and the original state is not kept.
               var next = results.size() == 1 ? state.applyInventory(result) : state.withInventory(result);
               if (screens)
                  // A screen change releases the held look.
                  next.lookHeld = false;
               if (update.update() instanceof Inventory.Open)
                  next.inventory.mayBuild(next.interaction.mayBuild);
               if (update.update() instanceof Inventory.ScreenCovered covered
                     && covered.cover() == Inventory.Cover.HELD)
                  next.advancements.screenHeld();
               updated.add(next);
            }
         }
         return updated;
      }
      // Any remaining change cannot branch, so each state is changed in place and the same list is
      // returned.
      for (var state : states)
         state.apply(change);
      return states;
   }

   private void apply(Updates.Change change) {
      switch (change) {
         case Updates.Pose pose -> body.pose = pose.pose();
         case Updates.Sleeping sleeping -> body.sleeping = sleeping.value();
         case Updates.NoGravity noGravity -> body.noGravity = noGravity.value();
         case Updates.AttributeUpdate attribute -> body.attributes.apply(attribute.snapshot());
         case Updates.Flags flags -> {
            // The value is read as bits: 0x18 turns sprinting and swimming on and fall flying off.
            body.sprinting = (flags.value() & 0x08) != 0;
            body.swimming = (flags.value() & 0x10) != 0;
            body.fallFlying = (flags.value() & 0x80) != 0;
         }
         case Updates.Abilities abilities -> {
            body.flying = abilities.flying();
            body.mayFly = abilities.mayFly();
            body.flyingSpeed = FlightSpeed.known(abilities.flyingSpeed());
            inventory.infiniteMaterials(abilities.infiniteMaterials());
            interaction.invulnerable = abilities.invulnerable();
         }
         case Updates.GameModeChange gameMode -> {
            body.applyGameMode(gameMode.mode());
            inventory.gameMode(gameMode.mode());
            interaction.gameMode(gameMode.mode());
            // Runs after interaction takes the new mode, so the inventory receives the updated
            // build permission.
            inventory.mayBuild(interaction.mayBuild);
         }
         case Updates.Velocity velocity -> body.setDeltaMovement(velocity.x(), velocity.y(), velocity.z());
         case Updates.Knockback knockback -> body.setDeltaMovement(
            body.dx + knockback.x(), body.dy + knockback.y(), body.dz + knockback.z());
         case Updates.Teleport teleport -> {
            lookHeld = false;
            // The body moves only when the player is proven unmounted, but predictions are told of
            // the teleport either way.
            if (entities.provenUnmounted()) {
               body.teleport(teleport.spot());
               entities.localMoved(body.x, body.y, body.z);
            }
            predictions.teleported();
         }
         case Updates.WorldUpdate update -> {
            switch (update.update()) {
               case World.Block block -> predictions.server(this, block);
               case World.Acknowledge ack -> predictions.acknowledge(this, ack.sequence());
               case World.BlockEntity entity -> worldRules.blockEntity(this, entity);
               case World.Biomes biomes -> worldRules.biomes(this, biomes);
               // A dimension change throws away all block predictions and the level's entities.
               case World.Dimension dimension -> {
                  world.apply(dimension);
                  predictions = new Predictions();
                  entities.clearLevel();
               }
               default -> world.apply(update.update(), entities.ticking);
            }
         }
         case Updates.InteractionUpdate update -> interaction.apply(update.update());
         case Updates.LookWritten ignored -> lookHeld = false;
         case Updates.AdvancementTree tree -> advancements.update(tree);
         case Updates.ChunksLoading ignored -> chunksLoading = true;
         case Updates.Respawn respawn -> {
            lookHeld = false;
            respawn(respawn);
         }
         case Updates.UsingItem using -> worldRules.usingItem(this, using.flags());
         case Updates.EntityUpdate update -> worldRules.entities(this, update.update());
         // These four kinds can branch, so the list-level apply handles them; reaching here throws
         // instead.
         case Updates.InventoryUpdate _ -> throw new IllegalArgumentException(
            "inventory changes produce their own alternatives");
         case Updates.EntityPacket _ -> throw new IllegalArgumentException(
            "entity lookup produces its own alternatives");
         case Updates.CombatKill _ -> throw new IllegalArgumentException(
            "a combat kill covers the screen or not by the state");
         case Updates.SignEditorOpened _ -> throw new IllegalArgumentException(
            "a sign editor covers the screen or not by the world");
      }
   }

   private void respawn(Updates.Respawn respawn) {
      // The menu closed at respawn is read before the inventory starts loading.
      interaction.replacedByRespawn(inventory.closedMenuAtRespawn());
      entities.resetLocalProfile();
      var previous = body;
      body = new Body();
      body.initializeHeadLook();
      // This provisional attribute set is replaced later in this method by previous.forRespawn.
      body.attributes = new Attributes(previous.attributes.client());
      loaded = false;
      loadedReportDue = false;
      chunksLoading = false;
      inventory.startLoading();
      input = Input.EMPTY;
      // Sent input and sprinting survive only when the respawn keeps entity data.
      sentInput = respawn.keepEntityData() ? sentInput : Input.EMPTY;
      sentSprinting = respawn.keepEntityData() && previous.sprinting;
      sentPosition = new Vec3(0.0, 0.0, 0.0);
      positionReminder = 0;
      interaction.food = 20;
      interaction.saturation = 5.0f;
      interaction.effects = Map.of();
      interaction.secondaryUse = false;
      interaction.attackTicks = 0;
      // Leaves the attack charge cleared, with no item behind it.
      interaction.attackItem = "minecraft:air";
      // The fresh body is registered again as the local player entity, under the same id and uuid.
      entities.local(interaction.entityId, interaction.uuid);
      inventory.entityAdded(interaction.entityId, EntityTypes.PLAYER);
      // Keeping entity data carries over movement flags, pose, motion and look from the old body.
      // Otherwise health is restored to 20 and world rules reset the position.
      if (respawn.keepEntityData()) {
         body.sprinting = previous.sprinting;
         body.swimming = previous.swimming;
         body.fallFlying = previous.fallFlying;
         body.noGravity = previous.noGravity;
         body.pose = previous.pose;
         body.setDeltaMovement(previous.dx, previous.dy, previous.dz);
         previous.copyCurrentLookTo(body);
      } else {
         interaction.health = 20.0f;
         worldRules.resetPosition(this);
         body.sourceYaw(-180.0f);
      }
      interaction.respawned();
      body.attributes = previous.attributes.forRespawn(respawn.keepAttributes());
      // The body first gets the mode it had before, then the respawn mode, before interaction
      // takes the new mode.
      body.applyGameMode(interaction.gameMode);
      body.applyGameMode(respawn.mode());
      interaction.gameMode(respawn.mode());
   }
}
