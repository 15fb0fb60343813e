/*
 * Checks that Mount takes in a horse's entity metadata list: once given health, the baby flag, the
 * tame byte and the variant, it must no longer equal a fresh horse Mount.
 */
package ac.epsilon.inventory;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import java.util.List;
import org.junit.jupiter.api.Test;

class MountTest {

    /** A tame horse's metadata: health, not a baby, the tame flag at 17 and its int variant at 18. */
    @Test
    void aTameHorsesMetadataIsRead() {
        var horse = new Mount(EntityTypes.HORSE);
        horse.metadata(List.of(
                new EntityData<>(9, EntityDataTypes.FLOAT, 20f),
                new EntityData<>(16, EntityDataTypes.BOOLEAN, false),
                new EntityData<>(17, EntityDataTypes.BYTE, (byte) 2),
                new EntityData<>(18, EntityDataTypes.INT, 5)));
        // Unequal only if the metadata changed the state that equals compares.
        assertNotEquals(new Mount(EntityTypes.HORSE), horse);
    }
}
