/*
 * Reports a connection as translated when its channel has a non-null floodgate-player attribute,
 * its parent channel is of the class named by DIRECT_CONNECTION, or it was forwarded by Velocity
 * and its profile UUID has zero high bits.
 */
package ac.epsilon.session;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.util.UUID;

final class Geyser {

	private static final AttributeKey<Object> FLOODGATE_PLAYER = AttributeKey.valueOf("floodgate-player");

	private static final String DIRECT_CONNECTION =
		"org.geysermc.geyser.network.java.LocalServerChannelWrapper";

	private Geyser() {}

	static boolean translates(final Connection connection, final UUID profileId) {
		return floodgateVerified(connection.channel())
			|| directConnection(connection.channel())
			|| connection.forwardedByVelocity() && floodgateProfile(profileId);
	}

	private static boolean floodgateVerified(final Channel channel) {
		return channel.hasAttr(FLOODGATE_PLAYER) && channel.attr(FLOODGATE_PLAYER).get() != null;
	}

	private static boolean directConnection(final Channel channel) {
		final Channel parent = channel.parent();
		// The parent is compared by class name, so that class need not be loadable here; a channel
		// without a parent never matches.
		return parent != null && parent.getClass().getName().equals(DIRECT_CONNECTION);
	}

	private static boolean floodgateProfile(final UUID profileId) {
		return profileId != null && profileId.getMostSignificantBits() == 0L;
	}
}
