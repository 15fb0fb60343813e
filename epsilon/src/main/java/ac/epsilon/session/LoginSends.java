package ac.epsilon.session;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** {@code minecraft:brand} is vanilla's only plugin-channel configuration send. */
final class LoginSends {

    enum Brand {
        UNSEEN,
        VANILLA,
        OTHER
    }

    private Brand brand = Brand.UNSEEN;
    private int sends;
    private boolean played;
    private boolean information;

    /** The connection has left configuration, whatever it sent there. */
    void played() {
        played = true;
    }

    /** The violation a configuration packet represents, given what has been sent there. */
    String configurationRecord(Profile profile, Tape.Record record, PacketTypeCommon type) {
        boolean payload = type == PacketType.Configuration.Client.PLUGIN_MESSAGE;
        // Once play has begun or two configuration sends have been counted, only a vanilla-branded
        // client's plugin messages are still flagged.
        if (played || sends >= 2) {
            return brand == Brand.VANILLA && payload ? "plugin message after the vanilla brand" : null;
        }
        sends++;
        // Only the first send decides the brand; a first send that is not a plugin message counts
        // as a non-vanilla brand.
        if (sends == 1) {
            boolean vanilla = payload
                    && "vanilla".equals(Packets.read(new BrandPayload(), profile, record).brand);
            brand = vanilla ? Brand.VANILLA : Brand.OTHER;
            return null;
        }
        // A vanilla client's second configuration send must be its client information; any other
        // type is flagged.
        if (brand == Brand.VANILLA && type != PacketType.Configuration.Client.CLIENT_SETTINGS)
            return Protocol.name(type) + " before the vanilla client information";
        return null;
    }

    /** Configuration has one client information packet. */
    String information() {
        if (information) return "client information repeated in configuration";
        information = true;
        return null;
    }

    void configurationEnded() {
        // Closing configuration marks information as seen, so a later call to information reports
        // a repeat.
        information = true;
    }

    /** The violation a play plugin message represents, if any. */
    String playPayload() {
        return brand == Brand.VANILLA ? "plugin message from the vanilla client" : null;
    }

    private static final class BrandPayload extends PacketWrapper<BrandPayload> {

        String brand;

        BrandPayload() {
            super(PacketType.Configuration.Client.PLUGIN_MESSAGE);
        }

        @Override
        public void read() {
            // The brand string is read only when the channel is minecraft:brand, so other channels
            // leave brand null and the equals test fails.
            if ("minecraft:brand".equals(readString())) brand = readString();
        }
    }
}
