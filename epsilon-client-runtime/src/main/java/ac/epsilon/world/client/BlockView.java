/*
 * Answers block, fluid and collision queries for a client-side movement simulation, either for the
 * local player's State or for one Remote entity. Until a native WorldView is created by the
 * supplied factory, blocks are read straight from the tracked World sections through cached Column
 * wrappers; once it exists, lookups are routed to it instead. Fluid contact, climbing, swimming
 * and push-out-of-blocks results are written back into state.body. updateWaterContact and
 * pushOutOfBlocks clear the column cache before doing their work. Entity picking, block entities
 * and the world border always go through the native level, creating it on first use.
 */
package ac.epsilon.world.client;

import ac.epsilon.entity.DisplayEntity;
import ac.epsilon.entity.ModeledEntity;
import ac.epsilon.entity.Remote;
import ac.epsilon.player.State;
import ac.epsilon.sim.Body;
import ac.epsilon.world.Border;
import ac.epsilon.world.World;

import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;
import com.github.retrooper.packetevents.protocol.player.GameMode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockCollisions;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.DebugLevelSource;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class BlockView implements CollisionGetter {
    /**
     * Only horizontal directions are tried; because moveTowardsClosestSpace needs a strictly
     * smaller distance to switch, ties go to the earlier entry (west before east, north before
     * south).
     */
    private static final Direction[] ESCAPE_DIRECTIONS = {
            Direction.WEST, Direction.EAST, Direction.NORTH, Direction.SOUTH};

    private final State state;
    private final Remote remote;
    private final Supplier<WorldView> factory;
    /**
     * Keyed by ChunkPos.pack of the chunk coordinates; each wrapper captures its own x and z.
     */
    private final Map<Long, Column> columns = new HashMap<>();
    /**
     * Replaced with an empty map at each pushOutOfBlocks, so answers from an earlier push are
     * never reused.
     */
    private Map<BlockPos, Boolean> suffocation;
    /**
     * Null until level() first calls the factory; many methods check it to choose between section
     * data and the native level.
     */
    private WorldView level;

    /**
     * Without a Remote, the collision Context describes the local player from State.
     */
    BlockView(State state, Supplier<WorldView> factory) {
        this(state, null, factory);
    }

    BlockView(State state, Remote remote, Supplier<WorldView> factory) {
        this.state = state;
        this.remote = remote;
        this.factory = factory;
    }

    /**
     * Builds the box from the pose's standard dimensions scaled by the remote's own scale factor;
     * remote.pose must match a Pose constant name.
     */
    static AABB box(Remote remote, Vec3 position) {
        return Actor.dimensions(Pose.valueOf(remote.pose)).scale(remote.dimensionsScale).makeBoundingBox(position);
    }

    /**
     * Finds the block the remote stands on by collecting every block whose collision shape meets a
     * 1.0e-6 thick slab under the box bottom. The block whose center is nearest the remote
     * position wins; on equal distance the candidate that compares greater replaces the current
     * one. Returns the packed position, or null when nothing is underneath.
     */
    Long support() {
        AABB box = box(remote, RemoteMotion.vector(remote.position));
        AABB area = new AABB(box.minX, box.minY - 1.0e-6, box.minZ, box.maxX, box.minY, box.maxZ);
        BlockCollisions<BlockPos> collisions =
                new BlockCollisions<>(this, new Context(), area, false, (pos, ignored) -> pos.immutable());
        BlockPos nearest = null;
        double distance = Double.MAX_VALUE;
        Vec3 position = RemoteMotion.vector(remote.position);
        while (collisions.hasNext()) {
            BlockPos candidate = collisions.next();
            double next = candidate.distToCenterSqr(position);
            if (next < distance || (next == distance && (nearest == null || nearest.compareTo(candidate) < 0))) {
                nearest = candidate;
                distance = next;
            }
        }
        return nearest == null ? null : nearest.asLong();
    }

    /**
     * Returns false as soon as any non-empty block shape meets the box at the given position. The
     * border shape is only tested when the remote's current position lies within twice the margin
     * of a border edge and inside the border widened by that margin. Example: a 0.6 wide box gives
     * margin max(0.6, 1.0) = 1.0, so the test runs within 2 blocks of an edge.
     */
    boolean noCollision(Vec3 position) {
        AABB area = box(remote, position);
        BlockCollisions<VoxelShape> collisions =
                new BlockCollisions<>(this, new Context(), area, false, (ignored, shape) -> shape);
        while (collisions.hasNext()) if (!collisions.next().isEmpty()) return false;
        Border border = state.world.border;
        double x = remote.position.x();
        double z = remote.position.z();
        double margin = Math.max(Mth.absMax(area.getXsize(), area.getZsize()), 1.0);
        double distance = Math.min(Math.min(x - border.minX(0), border.maxX(0) - x), z - border.minZ(0));
        distance = Math.min(distance, border.maxZ(0) - z);
        boolean close = distance < margin * 2.0 && x >= border.minX(0) - margin && x < border.maxX(0) + margin
                && z >= border.minZ(0) - margin && z < border.maxZ(0) + margin;
        // getWorldBorder goes through level(), so reaching this test creates the native level.
        return !close || !Shapes.joinIsNotEmpty(getWorldBorder().getCollisionShape(), Shapes.create(area), BooleanOp.AND);
    }

    void saveBlocks() {
        if (level != null) level.saveBlocks();
    }

    /**
     * Traces against outline shapes with fluids ignored; the Context lets shapes depend on the
     * sneak flag and held item.
     */
    BlockHitResult pick(Vec3 from, Vec3 to) {
        return clip(new ClipContext(from, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, new Context()));
    }

    /**
     * A cheap pre-check over tracked players and non-display modeled entities: the native pick,
     * which may create the level, runs only if one of them reaches the area; otherwise null is
     * returned without touching the level.
     */
    EntityHitResult pickEntity(Vec3 from, Vec3 to, AABB area, double maxDistanceSquared) {
        for (Remote candidate : state.entities.players.values())
            if (box(candidate, RemoteMotion.vector(candidate.position)).intersects(area))
                return pickNative(from, to, area, maxDistanceSquared);
        for (ModeledEntity entity : state.entities.modeled())
            if (!(entity instanceof DisplayEntity) && ModeledActor.reaches(entity, area))
                return pickNative(from, to, area, maxDistanceSquared);
        return null;
    }

    /**
     * The native player is passed as the shooter, so the local player is not picked.
     */
    private EntityHitResult pickNative(Vec3 from, Vec3 to, AABB area, double maxDistanceSquared) {
        return ProjectileUtil.getEntityHitResult(level().player(), from, to, area, EntitySelector.CAN_BE_PICKED,
                maxDistanceSquared);
    }

    /**
     * The factory is called at most once; later calls reuse the stored view.
     */
    private WorldView level() {
        if (level == null) level = factory.get();
        return level;
    }

    /**
     * Sets zero contact when there is no box or when the scan area has no fluid or an untracked
     * chunk. Otherwise it passes the water and lava heights and the eye flag to the body, then
     * pushes it along the averaged currents. Water uses strength 0.014; lava uses 0.007 when the
     * dimension has fast lava, else 0.0023333333333333335.
     */
    void updateWaterContact() {
        columns.clear();
        Body body = state.body;
        ac.epsilon.sim.AABB box = fluidBox();
        if (box == null || !hasFluidAndLoaded(box)) {
            body.fluidContact(0.0, 0.0, false);
            return;
        }
        FluidContact water = new FluidContact();
        FluidContact lava = new FluidContact();
        scanFluids(box, water, lava, body.flying);
        body.fluidContact(water.height, lava.height, water.eyesInside);
        // While flying, scanFluids gathered no currents, so there is nothing to apply.
        if (body.flying) return;
        // inWater and lavaHeight are read after fluidContact has received the fresh heights.
        if (body.inWater) water.applyCurrent(body, 0.014);
        if (body.lavaHeight > 0.0) {
            boolean fastLava = level().environmentAttributes().getDimensionValue(EnvironmentAttributes.FAST_LAVA);
            lava.applyCurrent(body, fastLava ? 0.007 : 0.0023333333333333335);
        }
    }

    /**
     * When the player is proven unmounted, the body box shrunk by 0.001 per side is used;
     * otherwise the native player's fluid box is used, creating the level, and null means no
     * contact.
     */
    private ac.epsilon.sim.AABB fluidBox() {
        if (state.entities.provenUnmounted()) return state.body.box().deflate(0.001);
        AABB box = level().player().getFluidInteractionBox();
        return box == null ? null : new ac.epsilon.sim.AABB(
                box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    /**
     * Visits each block the box overlaps: floor of the minimum to ceil of the maximum minus one.
     * Example: maxX 1.0 gives x1 = 0, so a box ending exactly on a block face does not reach into
     * the next block.
     */
    private void scanFluids(ac.epsilon.sim.AABB box, FluidContact water, FluidContact lava, boolean ignoreCurrent) {
        Body body = state.body;
        int x0 = Mth.floor(box.minX()), y0 = Mth.floor(box.minY()), z0 = Mth.floor(box.minZ());
        int x1 = Mth.ceil(box.maxX()) - 1, y1 = Mth.ceil(box.maxY()) - 1, z1 = Mth.ceil(box.maxZ()) - 1;
        double entityY = body.y, eyeY = body.y + body.eyeHeight();
        int eyeBlockX = body.blockX(), eyeBlockZ = body.blockZ();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            pos.set(x, y, z);
            FluidState fluid = getFluidState(pos);
            if (fluid.isEmpty()) continue;
            double fluidBottom = pos.getY(), fluidTop = fluidBottom + fluid.getHeight(this, pos);
            // Fluid whose surface lies below the box bottom does not touch the player.
            if (fluidTop < box.minY()) continue;
            final FluidContact contact;
            if (fluid.is(FluidTags.WATER)) contact = water;
            else if (fluid.is(FluidTags.LAVA)) contact = lava;
            else continue;
            // Only the block column holding the body's x and z can set the eye flag, and only when
            // the eye height falls within this fluid block.
            if (x == eyeBlockX && z == eyeBlockZ && eyeY >= fluidBottom && eyeY <= fluidTop) contact.eyesInside = true;
            // Height is the deepest submersion relative to the feet; example: surface at 65.0 with
            // feet at 64.2 gives 0.8.
            contact.height = Math.max(fluidTop - entityY, contact.height);
            if (!ignoreCurrent) {
                Vec3 flow = fluid.getFlow(this, pos);
                // Shallow contact damps flow by the height found so far, so 0.2 keeps 20% of it;
                // since height only grows, blocks scanned earlier may be damped more.
                if (contact.height < 0.4) flow = flow.scale(contact.height);
                contact.accumulatedCurrent = contact.accumulatedCurrent.add(flow);
                contact.currentCount++;
            }
        }
    }

    /**
     * Per-fluid accumulator filled by scanFluids and consumed by applyCurrent.
     */
    private static final class FluidContact {
        double height;
        boolean eyesInside;
        Vec3 accumulatedCurrent = Vec3.ZERO;
        int currentCount;

        /**
         * Averages the summed flow over the contributing blocks and scales it. Nothing is applied
         * when there were no contributions or the sum is near zero. A body almost still
         * horizontally (both speeds under 0.003) gets a weak push raised to length 0.0045 in the
         * same direction.
         */
        void applyCurrent(Body body, double scale) {
            if (currentCount == 0 || accumulatedCurrent.lengthSqr() < 9.999999747378752e-06) return;
            Vec3 impulse = accumulatedCurrent.scale(1.0 / currentCount).scale(scale);
            if (Math.abs(body.dx) < 0.003 && Math.abs(body.dz) < 0.003 && impulse.length() < 0.0045000000000000005) {
                impulse = impulse.normalize().scale(0.0045000000000000005);
            }
            body.addDeltaMovement(impulse.x, impulse.y, impulse.z);
        }
    }

    /**
     * Flying players and players whose local mode is spectator never climb; the check uses the
     * block containing the feet.
     */
    boolean onClimbable() {
        Body body = state.body;
        if (body.flying || state.entities.localMode(state.interaction.uuid) == GameMode.SPECTATOR) return false;
        return climbable(this, BlockPos.containing(body.x, body.y, body.z), body.fallFlying);
    }

    /**
     * Glide-through blocks stop counting while fall flying. An open trapdoor counts only when it
     * sits on a ladder facing the same way.
     */
    static boolean climbable(BlockGetter world, BlockPos pos, boolean fallFlying) {
        BlockState in = world.getBlockState(pos);
        if (fallFlying && in.is(BlockTags.CAN_GLIDE_THROUGH)) return false;
        if (in.is(BlockTags.CLIMBABLE)) return true;
        if (in.getBlock() instanceof TrapDoorBlock && in.getValue(TrapDoorBlock.OPEN)) {
            BlockState below = world.getBlockState(pos.below());
            return below.is(Blocks.LADDER) && below.getValue(LadderBlock.FACING) == in.getValue(TrapDoorBlock.FACING);
        }
        return false;
    }

    /**
     * Swimming continues while sprinting in water and not riding. Starting to swim also needs the
     * body under water and water in the block at the feet.
     */
    void updateSwimming() {
        Body body = state.body;
        if (body.flying) {
            body.swimming = false;
        } else if (body.swimming()) {
            body.swimming = body.sprinting && body.inWater && !body.passenger;
        } else {
            body.swimming = body.sprinting && body.underWater && !body.passenger
                    && getFluidState(BlockPos.containing(body.x, body.y, body.z)).is(FluidTags.WATER);
        }
    }

    /**
     * Converts the box into section ranges, widened by one block on the low x and z sides and by
     * the ceil on the high sides. Any untracked column in range returns false at once. Section
     * indexes are relative to the world's lowest section, and indexes outside the column are
     * skipped. Example: minY -64 is section -4, so section 0 is index 4.
     */
    private boolean hasFluidAndLoaded(ac.epsilon.sim.AABB box) {
        int x0 = (Mth.floor(box.minX()) - 1) >> 4;
        int x1 = Mth.ceil(box.maxX()) >> 4;
        int y0 = Mth.floor(box.minY()) >> 4;
        int y1 = (Mth.ceil(box.maxY()) - 1) >> 4;
        int z0 = (Mth.floor(box.minZ()) - 1) >> 4;
        int z1 = Mth.ceil(box.maxZ()) >> 4;
        boolean fluid = false;
        for (int z = z0; z <= z1; z++) for (int x = x0; x <= x1; x++) {
            World.Column column = state.world.column(x, z);
            if (column == null) return false;
            for (int y = y0; y <= y1; y++) {
                int index = y - (state.world.minY() >> 4);
                if (index >= 0 && index < column.sections().size()) fluid |= ((Section) column.sections().get(index)).hasFluid();
            }
        }
        return fluid;
    }

    /**
     * Clears cached columns and, when a native level exists, restores its player before testing.
     * Bodies without physics are left alone. Four corner points at 35% of the width are tried in a
     * fixed order, and a later corner can overwrite the velocity an earlier one set on the same
     * axis.
     */
    void pushOutOfBlocks() {
        columns.clear();
        if (level != null) level.restorePlayer();
        if (state.body.noPhysics) return;
        suffocation = new HashMap<>();
        Body body = state.body;
        EntityDimensions dimensions = Actor.dimensions(Pose.valueOf(body.pose.name()));
        AABB box = dimensions.makeBoundingBox(body.x, body.y, body.z);
        // Example: standing width 0.6 gives an offset of 0.21.
        double offset = dimensions.width() * 0.35;
        moveTowardsClosestSpace(body.x - offset, body.z + offset, box);
        moveTowardsClosestSpace(body.x - offset, body.z - offset, box);
        moveTowardsClosestSpace(body.x + offset, body.z - offset, box);
        moveTowardsClosestSpace(body.x + offset, body.z + offset, box);
    }

    /**
     * Only acts when the corner's block suffocates. It picks the open horizontal neighbour nearest
     * the point within that block and sets a 0.1 velocity toward it on that axis, keeping the
     * other components. Example: xd 0.8 makes east 0.2 away and west 0.8.
     */
    private void moveTowardsClosestSpace(double x, double z, AABB box) {
        Body body = state.body;
        BlockPos pos = BlockPos.containing(x, body.y, z);
        if (!suffocatesAt(pos, box)) return;
        double xd = x - pos.getX(), zd = z - pos.getZ();
        Direction nearest = null;
        double closest = Double.MAX_VALUE;
        for (Direction direction : ESCAPE_DIRECTIONS) {
            double axisDistance = direction.getAxis().choose(xd, 0.0, zd);
            double distance = direction.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1.0 - axisDistance : axisDistance;
            if (distance < closest && !suffocatesAt(pos.relative(direction), box)) {
                closest = distance;
                nearest = direction;
            }
        }
        if (nearest == null) return;
        if (nearest.getAxis() == Direction.Axis.X) body.setDeltaMovement(0.1 * nearest.getStepX(), body.dy, body.dz);
        else body.setDeltaMovement(body.dx, body.dy, 0.1 * nearest.getStepZ());
        // Keeps the native player's velocity in step with the body.
        if (level != null) level.player().setDeltaMovement(body.dx, body.dy, body.dz);
    }

    /**
     * Tests a one-block column at pos spanning the box's height, shrunk by 1.0E-7 so faces that
     * only touch don't count. Only suffocating blocks are collected.
     */
    private boolean suffocatesAt(BlockPos pos, AABB box) {
        // Results are only cached while no native level is attached
        Boolean known = level == null ? suffocation.get(pos) : null;
        if (known != null) return known;
        AABB area = new AABB(pos.getX(), box.minY, pos.getZ(), pos.getX() + 1.0, box.maxY, pos.getZ() + 1.0).deflate(1.0E-7);
        BlockCollisions<VoxelShape> collisions =
                new BlockCollisions<>(this, new Context(), area, true, (ignored, shape) -> shape);
        boolean result = false;
        while (collisions.hasNext()) if (!collisions.next().isEmpty()) {
            result = true;
            break;
        }
        if (level == null) suffocation.put(pos, result);
        return result;
    }

    /**
     * Describes the querying entity to block shapes. The descend flag comes from secondaryUse
     * locally or bit 0x02 of the remote's flags, and its height is the body or remote y. Standing
     * on fluid is always refused.
     */
    private final class Context extends EntityCollisionContext {
        Context() {
            super(remote == null
                            ? state.interaction.secondaryUse
                            : (remote.flags & 0x02) != 0,
                    false,
                    remote == null ? state.body.y : remote.position.y(),
                    ItemStack.EMPTY,
                    false,
                    null);
        }

        @Override
        public boolean isHoldingItem(Item item) {
            // Compares registry names as strings, so only the item type matters, not its count or
            // data.
            ac.epsilon.inventory.Item held = remote == null ? state.inventory.mainHand()
                    : remote.equipment.getOrDefault(EquipmentSlot.MAIN_HAND, ac.epsilon.inventory.Item.EMPTY);
            return held.type().getName().toString().equals(BuiltInRegistries.ITEM.getKey(item).toString());
        }

        @Override
        public boolean canStandOnFluid(FluidState above, FluidState fluid) {
            return false;
        }

        @Override
        public Entity getEntity() {
            // Asking for the entity creates the native level if needed.
            return remote == null ? level().player() : level().remote(remote.id);
        }
    }

    @Override
    public int getHeight() {
        return state.world.height();
    }

    @Override
    public int getMinY() {
        return state.world.minY();
    }

    /**
     * Rejects positions outside build height or outside the valid chunk coordinate range.
     */
    private boolean valid(BlockPos pos) {
        return isInsideBuildHeight(pos) && ChunkPos.isValid(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Invalid or untracked positions read as void air.
        if (!valid(pos)) return Blocks.VOID_AIR.defaultBlockState();
        BlockGetter column = getChunkForCollisions(pos.getX() >> 4, pos.getZ() >> 4);
        return column == null ? Blocks.VOID_AIR.defaultBlockState() : column.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        if (!valid(pos)) return Fluids.EMPTY.defaultFluidState();
        BlockGetter column = getChunkForCollisions(pos.getX() >> 4, pos.getZ() >> 4);
        return column == null ? Blocks.VOID_AIR.defaultBlockState().getFluidState() : column.getFluidState(pos);
    }

    @Override
    public BlockGetter getChunkForCollisions(int x, int z) {
        if (level != null) return level.getChunkForCollisions(x, z);
        World.Column column = state.world.column(x, z);
        if (column == null) return null;
        return columns.computeIfAbsent(ChunkPos.pack(x, z), key -> new Column(state.world, column) {
            @Override
            public BlockState getBlockState(BlockPos pos) {
                return level == null
                        ? super.getBlockState(pos)
                        : level.getChunkForCollisions(x, z).getBlockState(pos);
            }

            @Override
            public FluidState getFluidState(BlockPos pos) {
                return level == null
                        ? super.getFluidState(pos)
                        : level.getChunkForCollisions(x, z).getFluidState(pos);
            }

            @Override
            public BlockEntity getBlockEntity(BlockPos pos) {
                return level().getChunkForCollisions(x, z).getBlockEntity(pos);
            }
        });
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return level().getBlockEntity(pos);
    }

    @Override
    public WorldBorder getWorldBorder() {
        return level().getWorldBorder();
    }

    @Override
    public List<VoxelShape> getEntityCollisions(Entity source, AABB box) {
        return level().getEntityCollisions(source, box);
    }

    @Override
    public boolean isUnobstructed(Entity source, VoxelShape shape) {
        return level().isUnobstructed(source, shape);
    }

    /**
     * Reads blocks from the tracked sections of one World column; fluids are derived from the
     * block state.
     */
    abstract static class Column implements BlockGetter {
        private final World world;
        final World.Column original;

        Column(World world, World.Column original) {
            this.world = world;
            this.original = original;
        }

        @Override
        public int getHeight() {
            return world.height();
        }

        @Override
        public int getMinY() {
            return world.minY();
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            // Debug dimensions synthesize their layout: barrier at y 60, debug block states at y
            // 70, and air everywhere else.
            if (world.dimension().debug()) {
                if (pos.getY() == 60) return Blocks.BARRIER.defaultBlockState();
                if (pos.getY() == 70) return DebugLevelSource.getBlockStateFor(pos.getX(), pos.getZ());
                return Blocks.AIR.defaultBlockState();
            }
            return sectionState(pos);
        }

        private BlockState sectionState(BlockPos pos) {
            int index = getSectionIndex(pos.getY());
            // Sections outside the column's list read as air; the coordinates are masked to 0..15
            // within the section.
            if (index < 0 || index >= original.sections().size()) return Blocks.AIR.defaultBlockState();
            return ((Section) original.sections().get(index)).blockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            return sectionState(pos).getFluidState();
        }
    }
}
