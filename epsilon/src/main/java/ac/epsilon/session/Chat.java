/*
 * Checks the client's chat, signed-command and chat-acknowledgement packets and returns a short
 * description of the first broken rule, or null when the packet fits. playerChatSent counts the
 * signed chats sent, and reported adds each positive offset the client acknowledges to a running
 * total; once that total passes the count, the client has acknowledged more than it was sent. The
 * flushed flag allows one short acknowledgement per configuration phase and is cleared by
 * configuring.
 */
package ac.epsilon.session;

import com.github.retrooper.packetevents.protocol.chat.LastSeenMessages;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientChatCommand;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientChatMessage;

final class Chat {
    /**
     * Only signed chats raise the allowance that acknowledged offsets are measured against.
     */
    private int signedChats;
    private long reportedOffsets;
    private boolean flushed;

    void playerChatSent(boolean signed) {
        if (signed) signedChats++;
    }

    boolean flushed() {
        return flushed;
    }

    void configuring() {
        flushed = false;
    }

    /**
     * An offset of 65 always gets this far. A lower positive offset passes only once after
     * configuration starts: a first 12 passes, but a second 12 before configuring() is reported.
     * Either way the offset is added to the running total.
     */
    String acknowledged(int offset, boolean configurationStarted) {
        boolean firstFlush = configurationStarted && !flushed && offset > 0 && offset < 65;
        if (offset != 65 && !firstFlush) return "chat acknowledgement offset " + offset;
        if (firstFlush) flushed = true;
        return reported(offset, "chat acknowledgement");
    }

    String message(WrapperPlayClientChatMessage packet, boolean session) {
        String message = packet.getMessage();
        if (message.isEmpty()) return "empty chat message";
        if (message.startsWith("/")) return "chat message starting with a command slash";
        if (message.length() > 256) return "chat message longer than the chat box";
        if (message.charAt(0) <= ' ' || message.charAt(message.length() - 1) <= ' ') {
            return "chat message with untrimmed ends";
        }
        if (!normalizedSpace(message)) return "chat message with unnormalized whitespace";
        // orElseThrow throws when the packet has no sign data; an empty signature array counts as
        // unsigned.
        boolean signed = packet.getMessageSignData().orElseThrow().getSaltSignature().getSignature().length > 0;
        if (signed && !session) return "signed chat message without a chat session";
        if (!signed && session) return "unsigned chat message in a chat session";
        return lastSeen(packet.getLastSeenMessages(), "chat message");
    }

    String signedCommand(WrapperPlayClientChatCommand packet, boolean session) {
        String command = packet.getCommand();
        if (command.length() > 255) return "signed command longer than the chat box";
        if (command.isEmpty() || command.charAt(command.length() - 1) <= ' ') {
            return "signed command with an untrimmed end";
        }
        if (!normalizedSpace(command)) return "signed command with unnormalized whitespace";
        boolean signed = !packet.getSignedArguments().isEmpty();
        if (signed && !session) return "signed command arguments without a chat session";
        if (!signed && session) return "signed command without argument signatures in a chat session";
        return lastSeen(packet.getLastSeenMessages(), "signed command");
    }

    private static boolean normalizedSpace(String text) {
        for (int index = 0; index < text.length(); index++) {
            char value = text.charAt(index);
            // Character.isWhitespace is false for the no-break space, so it is rejected
            // explicitly. Tabs, newlines and other whitespace fail the second test, while plain
            // spaces pass.
            if (value == '\u00a0' || value != ' ' && Character.isWhitespace(value)) {
                return false;
            }
        }
        return true;
    }

    private String lastSeen(LastSeenMessages.Update update, String label) {
        int offset = update.getOffset();
        if (offset < 0 || offset > 64) return label + " last seen offset " + offset;
        if (update.getAcknowledged().length() > 20) {
            return label + " acknowledging more than the tracked messages";
        }
        return reported(offset, label + " last seen offset");
    }

    /**
     * With three signed chats sent, offsets 2 and then 2 bring the total to 4, so the second call
     * reports. Zero or negative offsets add nothing.
     */
    private String reported(int offset, String label) {
        if (offset > 0) reportedOffsets += offset;
        return reportedOffsets > signedChats
                ? label + " past the signed chat messages sent" : null;
    }

    static final class PlayerChat extends PacketWrapper<PlayerChat> {
        boolean signed;

        PlayerChat() {
            super(PacketType.Play.Server.CHAT_MESSAGE);
        }

        @Override
        public void read() {
            // Only the fields up to the signed flag are read.
            readVarInt();
            readUUID();
            readVarInt();
            signed = readBoolean();
        }
    }
}
