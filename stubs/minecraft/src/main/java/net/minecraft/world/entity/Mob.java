/* Stands in for Minecraft (not its code): a mob. */
package net.minecraft.world.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.level.Level;

/** A living entity with mob flags, body rotation control and a leash. */
public abstract class Mob extends LivingEntity implements Leashable {
    private static final EntityDataAccessor<Byte> DATA_MOB_FLAGS_ID = SynchedEntityData.defineId(Mob.class, EntityDataSerializers.BYTE);
    private final BodyRotationControl bodyRotationControl = new BodyRotationControl(this);
    private LeashData leashData;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_MOB_FLAGS_ID, (byte) 0);
    }

    @Override
    protected AttributeSupplier.Builder createAttributes() {
        // Every mob gets attack damage here; Minecraft's mob defaults add only follow range, and
        // attack damage comes with the monster defaults.
        return super.createAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_DAMAGE);
    }

    public LeashData getLeashData() {
        return leashData;
    }

    public void setLeashData(LeashData data) {
        leashData = data;
    }
}
