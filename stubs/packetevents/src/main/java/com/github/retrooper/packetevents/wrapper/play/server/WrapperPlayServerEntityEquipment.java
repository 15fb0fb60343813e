/* Stands in for PacketEvents (not its code): an entity's equipment. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.Equipment;
import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.ArrayList;
import java.util.List;
import lombok.Getter;

/** The entity id (VarInt), then slot (byte, 0x80 set when another follows) and stack pairs. */
@Getter
public class WrapperPlayServerEntityEquipment extends PacketWrapper<WrapperPlayServerEntityEquipment> {
    private int entityId;
    private List<Equipment> equipment;

    public WrapperPlayServerEntityEquipment(int entityId, List<Equipment> equipment) {
        super(PacketType.Play.Server.ENTITY_EQUIPMENT);
        this.entityId = entityId;
        this.equipment = equipment;
    }

    @Override
    public void read() {
        entityId = readVarInt();
        equipment = new ArrayList<>();
        for (int slot = 0x80; (slot & 0x80) != 0; ) {
            slot = readByte();
            equipment.add(new Equipment(EquipmentSlot.values()[slot & 0x7F], readItemStack()));
        }
    }

    @Override
    public void write() {
        writeVarInt(entityId);
        for (int i = 0; i < equipment.size(); i++) {
            writeByte(equipment.get(i).getSlot().ordinal() | (i < equipment.size() - 1 ? 0x80 : 0));
            writeItemStack(equipment.get(i).getItem());
        }
    }
}
