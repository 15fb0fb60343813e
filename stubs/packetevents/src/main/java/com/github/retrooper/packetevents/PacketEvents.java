/* Stands in for PacketEvents (not its code): the API entry point and the pipeline handler names. */
package com.github.retrooper.packetevents;

/** The API, created when this class loads, and the names of the pipeline handlers. */
public final class PacketEvents {

    /** The inbound handler, right after the server's "splitter". */
    public static final String DECODER_NAME = "pe-decoder";
    /** The outbound handler, right after the server's "prepender". */
    public static final String ENCODER_NAME = "pe-encoder";

    /**
     * This is made when the class loads. In PacketEvents, getAPI gives null until setAPI is
     * called.
     */
    private static final PacketEventsAPI API = new PacketEventsAPI();

    private PacketEvents() {
    }

    public static PacketEventsAPI getAPI() {
        return API;
    }
}
