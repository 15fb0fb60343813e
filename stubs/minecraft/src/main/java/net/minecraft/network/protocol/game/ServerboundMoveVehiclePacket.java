/* Stands in for Minecraft (not its code): the client reporting its vehicle's position. */
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Vehicle position, rotation and ground state. */
public record ServerboundMoveVehiclePacket(Vec3 position, float yRot, float xRot, boolean onGround) {
    public static ServerboundMoveVehiclePacket fromEntity(Entity entity) {
        return new ServerboundMoveVehiclePacket(entity.position(), entity.getYRot(), entity.getXRot(), entity.onGround());
    }
}
