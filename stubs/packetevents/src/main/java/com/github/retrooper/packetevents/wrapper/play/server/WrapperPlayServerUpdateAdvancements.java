/* Stands in for PacketEvents (not its code): advancement changes. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.advancements.AdvancementHolder;
import com.github.retrooper.packetevents.protocol.advancements.AdvancementProgress;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import lombok.Getter;

/** Reset flag, added advancements, removed ids, progress by id, then whether to show them. */
@Getter
public class WrapperPlayServerUpdateAdvancements extends PacketWrapper<WrapperPlayServerUpdateAdvancements> {
    private boolean reset;
    private List<AdvancementHolder> addedAdvancements;
    private Set<ResourceLocation> removedAdvancements;
    private Map<ResourceLocation, AdvancementProgress> progress;
    private boolean showAdvancements;

    public WrapperPlayServerUpdateAdvancements(boolean reset, List<AdvancementHolder> addedAdvancements,
            Set<ResourceLocation> removedAdvancements, Map<ResourceLocation, AdvancementProgress> progress,
            boolean showAdvancements) {
        super(PacketType.Play.Server.UPDATE_ADVANCEMENTS);
        this.reset = reset;
        this.addedAdvancements = addedAdvancements;
        this.removedAdvancements = removedAdvancements;
        this.progress = progress;
        this.showAdvancements = showAdvancements;
    }

    /**
     * Each read and write here follows one wire layout and never checks the server version, unlike
     * PacketEvents' wrappers, which branch on it; this stub's fields also have no setters.
     */
    @Override
    public void read() {
        reset = readBoolean();
        addedAdvancements = readList(AdvancementHolder::read);
        removedAdvancements = readCollection(LinkedHashSet::new, PacketWrapper::readIdentifier);
        progress = readMap(PacketWrapper::readIdentifier, AdvancementProgress::read);
        showAdvancements = readBoolean();
    }

    @Override
    public void write() {
        writeBoolean(reset);
        writeList(addedAdvancements, AdvancementHolder::write);
        writeList(removedAdvancements, PacketWrapper::writeIdentifier);
        writeMap(progress, PacketWrapper::writeIdentifier, AdvancementProgress::write);
        writeBoolean(showAdvancements);
    }
}
