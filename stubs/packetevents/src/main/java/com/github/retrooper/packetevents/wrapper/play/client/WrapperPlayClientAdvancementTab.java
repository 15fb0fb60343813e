/* Stands in for PacketEvents (not its code): the advancements screen state. */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.Optional;
import lombok.Getter;

/** The action (VarInt); an opened tab is followed by its identifier. */
@Getter
public class WrapperPlayClientAdvancementTab extends PacketWrapper<WrapperPlayClientAdvancementTab> {
    private Action action;
    private String tabId;

    public WrapperPlayClientAdvancementTab(Action action, String tabId) {
        super(PacketType.Play.Client.ADVANCEMENT_TAB);
        this.action = action;
        this.tabId = tabId;
    }

    @Override
    public void read() {
        action = readEnum(Action.values());
        tabId = action == Action.OPENED_TAB ? readString() : null;
    }

    @Override
    public void write() {
        writeEnum(action);
        if (action == Action.OPENED_TAB) writeString(tabId);
    }

    public Optional<String> getTabId() {
        return Optional.ofNullable(tabId);
    }

    /** The actions in wire order. */
    public enum Action {
        OPENED_TAB, CLOSED_SCREEN
    }
}
