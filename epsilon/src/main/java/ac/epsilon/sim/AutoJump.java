package ac.epsilon.sim;

import ac.epsilon.player.Attributes;
import ac.epsilon.player.Input;
import ac.epsilon.player.Interaction;
import ac.epsilon.player.OwnLook;
import ac.epsilon.world.Blocks;

/**
 * Decides whether the player auto-jumps this tick. That happens when the player moves roughly
 * where they face toward an obstacle more than half a block but at most the jump height (1.2
 * blocks, +0.75 per level of Jump Boost) above their feet, with the cells above the head clear.
 */
public final class AutoJump implements Collide.CollisionPredicate {
    private final Blocks blocks;

    // The ray's height and the two lanes swept left and right of the centerline, set by aim(), and
    // the last obstacle found by crosses().
    private double rayY;
    private double leftMinX, leftMaxX, leftMinZ, leftMaxZ;
    private double rightMinX, rightMaxX, rightMinZ, rightMaxZ;
    private double obstacleMaxY;
    private int obstacleX, obstacleY, obstacleZ;

    public AutoJump(Blocks blocks) {
        this.blocks = blocks;
    }

    /// Sets {@code body.autoJumpTime} to 1 when the movement this tick runs into an obstacle the
    /// player would auto-jump onto.
    void update(Collide collide, Body body, Input input, Attributes attributes, Interaction.Effect jumpBoost,
                float xa, float za) {
        double moveDiffX = xa;
        double moveDiffZ = za;
        float currentSpeed = (float) attributes.value("minecraft:movement_speed");
        float moveDistSq = (float) (moveDiffX * moveDiffX + moveDiffZ * moveDiffZ);
        // Squared length in blocks per tick; at or below 0.001 (about 0.03 blocks) the motion
        // counts as none.
        if (moveDistSq <= 0.001f) {
            // No motion this tick: rebuild the push from the held move keys and the facing.
            float inputXa = currentSpeed * input.moveX();
            float inputZa = currentSpeed * input.moveY();
            // 0.017453292 is pi/180, turning degrees into radians.
            float sin = Mth.sin(body.angle(OwnLook.Field.YAW) * 0.017453292f);
            float cos = Mth.cos(body.angle(OwnLook.Field.YAW) * 0.017453292f);
            // Rotates the key input by the yaw so it lines up with world X and Z.
            moveDiffX = inputXa * cos - inputZa * sin;
            moveDiffZ = inputZa * cos + inputXa * sin;
            moveDistSq = (float) (moveDiffX * moveDiffX + moveDiffZ * moveDiffZ);
            if (moveDistSq <= 0.001f) return;
        }
        float moveDistInverted = 1.0f / (float) Math.sqrt(moveDistSq);
        double moveDirX = moveDiffX * moveDistInverted;
        double moveDirZ = moveDiffZ * moveDistInverted;
        // The facing vector is built from yaw and pitch; its dot product with the unit move
        // direction runs from -1 (moving backward) to 1 (moving straight ahead).
        float yawSin = Mth.sin(-body.angle(OwnLook.Field.YAW) * 0.017453292f - 3.1415927f);
        float yawCos = Mth.cos(-body.angle(OwnLook.Field.YAW) * 0.017453292f - 3.1415927f);
        float pitchCos = -Mth.cos(-body.angle(OwnLook.Field.PITCH) * 0.017453292f);
        float facingVsMoving = (float) (yawSin * pitchCos * moveDirX + yawCos * pitchCos * moveDirZ);
        // Moving up to a little past sideways still counts; only clearly backward motion skips the
        // jump.
        if (facingVsMoving < -0.15f) return;

        int ceilingX = Mth.floor(body.x);
        int ceilingZ = Mth.floor(body.z);
        int ceilingY = Mth.floor(body.y + body.height());
        // Two clear cells over the head are needed before any jump: the one at head height and the
        // one above it.
        if (!clear(collide, ceilingX, ceilingY, ceilingZ)) return;
        ceilingY += 1;
        if (!clear(collide, ceilingX, ceilingY, ceilingZ)) return;

        float jumpHeight = 1.2f;
        // Example: amplifier 0 gives 1.95 blocks, amplifier 1 gives 2.7.
        if (jumpBoost != null) jumpHeight += (jumpBoost.amplifier() + 1) * 0.75f;
        // Look ahead along the move direction, at least as far as this tick's motion.
        float lookAheadDist = Math.max(currentSpeed * 7.0f, 1.0f / moveDistInverted);
        double beginX = body.x;
        double beginY = body.y;
        double beginZ = body.z;
        // The end point adds this tick's motion plus the look-ahead, so the sweep reaches past
        // where the player will be.
        double endX = beginX + xa + moveDirX * lookAheadDist;
        double endZ = beginZ + za + moveDirZ * lookAheadDist;
        float playerWidth = body.width();
        // The box the player sweeps from the start to the look-ahead end, padded by the width.
        AABB testBox = new AABB(Math.min(beginX, endX) - playerWidth, beginY,
                Math.min(beginZ, endZ) - playerWidth, Math.max(beginX, endX) + playerWidth,
                beginY + body.height(), Math.max(beginZ, endZ) + playerWidth);
        // The two lanes run half the player's width to either side of the centerline.
        double halfWidth = playerWidth * 0.5f;
        // (-dirZ, dirX) is the move direction turned a quarter, so the lanes sit half a width left
        // and right; the ray sits 0.51 above the feet so rises of half a block or less never cross
        // it.
        aim(beginX, beginZ, endX, endZ, beginY + 0.51f, -moveDirZ * halfWidth, moveDirX * halfWidth);
        // Nothing crosses the ray: there is no obstacle to jump onto.
        if (!crossesEntity(collide, testBox) && collide.allColliders(testBox, this))
            return;

        float obstacleHeight = (float) obstacleMaxY;
        // Walks up from the obstacle's center cell while each step stays under the jump height,
        // keeping the top of the highest solid cell found.
        for (int steps = 1; steps < jumpHeight; ++steps) {
            int aboveY = obstacleY + steps;
            int shape = blocks.shape(collide.state(obstacleX, aboveY, obstacleZ));
            if (!blocks.empty(shape)) {
                // max(shape, 1) is taken as the shape's top on the Y axis, counted from the cell's
                // floor.
                obstacleHeight = (float) blocks.max(shape, 1) + aboveY;
                // The obstacle rises higher than the player can jump.
                if (obstacleHeight - body.y > jumpHeight) return;
            }
            if (steps > 1) {
                // Each further block up needs one more clear cell above the head.
                ceilingY += 1;
                if (!clear(collide, ceilingX, ceilingY, ceilingZ))
                    return;
            }
        }

        float ydelta = (float) (obstacleHeight - body.y);
        // A rise of at most half a block is stepped up without a jump.
        if (!(ydelta <= 0.5f) && !(ydelta > jumpHeight))
            body.autoJumpTime = 1;
    }

    /// Whether the block at the cell has no collision shape.
    private boolean clear(Collide collide, int x, int y, int z) {
        return blocks.empty(blocks.shape(collide.state(x, y, z)));
    }

    /// Sets the ray's height and the bounds of the two lanes swept from begin to end, offset by
    /// (rightX, rightZ) to either side of the centerline.
    private void aim(double beginX, double beginZ, double endX, double endZ, double rayY, double rightX, double rightZ) {
        this.rayY = rayY;
        this.leftMinX = Math.min(beginX - rightX, endX - rightX);
        this.leftMaxX = Math.max(beginX - rightX, endX - rightX);
        this.leftMinZ = Math.min(beginZ - rightZ, endZ - rightZ);
        this.leftMaxZ = Math.max(beginZ - rightZ, endZ - rightZ);
        this.rightMinX = Math.min(beginX + rightX, endX + rightX);
        this.rightMaxX = Math.max(beginX + rightX, endX + rightX);
        this.rightMinZ = Math.min(beginZ + rightZ, endZ + rightZ);
        this.rightMaxZ = Math.max(beginZ + rightZ, endZ + rightZ);
    }

    /// Whether any non-empty entity box within the test box crosses the ray.
    private boolean crossesEntity(Collide collide, AABB testBox) {
        for (EntityShape shape : collide.entityShapes(testBox)) {
            if (shape.empty()) continue;
            AABB box = shape.box();
            if (crosses(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ())) return true;
        }
        return false;
    }

    /// Collision predicate: false as soon as one of the shape's boxes crosses the ray.
    @Override
    public boolean test(int shape, int x, int y, int z) {
        // Each box is offset by the cell coordinates, turning its local bounds into world bounds.
        int boxes = blocks.boxes(shape);
        for (int box = 0; box < boxes; ++box) {
            if (crosses(blocks.box(shape, box, 0) + x, blocks.box(shape, box, 1) + y,
                    blocks.box(shape, box, 2) + z, blocks.box(shape, box, 3) + x,
                    blocks.box(shape, box, 4) + y, blocks.box(shape, box, 5) + z))
                return false;
        }
        return true;
    }

    /// Whether the box spans the ray's height inside either lane. If so, its top and the cell at its
    /// center are recorded as the obstacle.
    private boolean crosses(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // Comparisons are strict, so a box that only touches the ray or a lane edge does not
        // count.
        if (minY < rayY && maxY > rayY && ((minX < leftMaxX && maxX > leftMinX && minZ < leftMaxZ && maxZ > leftMinZ)
                || (minX < rightMaxX && maxX > rightMinX && minZ < rightMaxZ && maxZ > rightMinZ))) {
            obstacleMaxY = maxY;
            // The center cell is recorded so the climb loop starts from the block the box belongs
            // to.
            obstacleX = Mth.floor(minX + 0.5 * (maxX - minX));
            obstacleY = Mth.floor(minY + 0.5 * (maxY - minY));
            obstacleZ = Mth.floor(minZ + 0.5 * (maxZ - minZ));
            return true;
        }
        return false;
    }
}
