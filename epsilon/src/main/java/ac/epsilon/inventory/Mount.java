package ac.epsilon.inventory;

import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.type.EntityType;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;

import java.util.List;
import java.util.Map;

import lombok.Generated;

public final class Mount {

    final EntityType type;
    Item saddle = Item.EMPTY;
    Item armor = Item.EMPTY;
    // Entity state that decides whether the equipment slots can be used.
    private boolean alive = true;
    private boolean removed;
    private boolean baby;
    private boolean tame;

    Mount(EntityType type) {
        this.type = type;
    }

    public static boolean hasMenu(EntityType type) {
        return type.isInstanceOf(EntityTypes.ABSTRACT_HORSE) || type.isInstanceOf(EntityTypes.ABSTRACT_NAUTILUS);
    }

    boolean nautilus() {
        return type.isInstanceOf(EntityTypes.ABSTRACT_NAUTILUS);
    }

    boolean llama() {
        return type == EntityTypes.LLAMA || type == EntityTypes.TRADER_LLAMA;
    }

    void removed() {
        this.removed = true;
    }

    void metadata(List<EntityData<?>> data) {
        for (var entry : data) {
            switch (entry.getIndex()) {
                case 9 -> alive = (float) entry.getValue() > 0;
                case 16 -> baby = (boolean) entry.getValue();
                case 17 -> tame = ((byte) entry.getValue() & (nautilus() ? 4 : 2)) != 0;
            }
        }
    }

    void equipment(Map<EquipmentSlot, Item> items) {
        if (items.containsKey(EquipmentSlot.SADDLE)) saddle = items.get(EquipmentSlot.SADDLE).copy();
        if (items.containsKey(EquipmentSlot.BODY)) armor = items.get(EquipmentSlot.BODY).copy();
    }

    // Slot 0 is the saddle, any other slot the body armor.
    boolean mayPlace(Inventory inventory, Item item, int slot) {
        var equipmentSlot = slot == 0 ? EquipmentSlot.SADDLE : EquipmentSlot.BODY;
        return canUse(equipmentSlot) && ItemRules.equips(inventory, item, equipmentSlot, type);
    }

    boolean active(Inventory inventory, int slot) {
        var equipmentSlot = slot == 0 ? EquipmentSlot.SADDLE : EquipmentSlot.BODY;
        if (!canUse(equipmentSlot)) return false;
        if (nautilus()) return true;
        String type = this.type.getName().toString();
        return slot == 0
                ? inventory.tagged("entity_type", "can_equip_saddle", type)
                : inventory.tagged("entity_type", "can_wear_horse_armor", type) || llama();
    }

    private boolean canUse(EquipmentSlot slot) {
        if (type == EntityTypes.HORSE || llama() || type == EntityTypes.SKELETON_HORSE || type == EntityTypes.ZOMBIE_HORSE) {
            return true;
        }
        return !(nautilus() || slot == EquipmentSlot.SADDLE) || (alive && !removed && !baby && tame);
    }

    Mount copy(Item.Copies copies) {
        var copy = new Mount(type);
        copy.saddle = copies.copy(saddle);
        copy.armor = copies.copy(armor);
        copy.alive = alive;
        copy.removed = removed;
        copy.baby = baby;
        copy.tame = tame;
        return copy;
    }

    @Override
    @Generated
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Mount other)) return false;
        if (alive != other.alive) return false;
        if (removed != other.removed) return false;
        if (baby != other.baby) return false;
        if (tame != other.tame) return false;
        Object this$type = this.type;
        Object other$type = other.type;
        if (this$type == null ? other$type != null : !this$type.equals(other$type)) return false;
        Object this$saddle = this.saddle;
        Object other$saddle = other.saddle;
        if (this$saddle == null ? other$saddle != null : !this$saddle.equals(other$saddle)) return false;
        Object this$armor = this.armor;
        Object other$armor = other.armor;
        return this$armor == null ? other$armor == null : this$armor.equals(other$armor);
    }

    @Override
    @Generated
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.alive ? 79 : 97);
        result = result * PRIME + (this.removed ? 79 : 97);
        result = result * PRIME + (this.baby ? 79 : 97);
        result = result * PRIME + (this.tame ? 79 : 97);
        Object $type = this.type;
        result = result * PRIME + ($type == null ? 43 : $type.hashCode());
        Object $saddle = this.saddle;
        result = result * PRIME + ($saddle == null ? 43 : $saddle.hashCode());
        Object $armor = this.armor;
        result = result * PRIME + ($armor == null ? 43 : $armor.hashCode());
        return result;
    }
}
