/*
 * Checks how Requirements orders version strings, and which requirement unmet reports. A
 * Requirements holds Java, Minecraft and PacketEvents versions in that order; the release's needs
 * call unmet with the host's versions as the argument.
 */
package ac.epsilon.distribution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RequirementsTest {

    @Test
    void ordersVersionsByNumericSegments() {
        assertTrue(Requirements.compare("9", "21") < 0);
        assertTrue(Requirements.compare("26.1.2", "26.2") < 0);
        // Segments compare as numbers, so 10 ranks above 9. A missing segment equals zero, and a
        // build suffix after the numbers is ignored.
        assertTrue(Requirements.compare("26.10", "26.9") > 0);
        assertEquals(0, Requirements.compare("26.1", "26.1.0"));
        assertEquals(0, Requirements.compare("2.11.1+3f2a-SNAPSHOT", "2.11.1"));
        assertTrue(Requirements.compare("0", "2.9") < 0);
    }

    @Test
    void namesTheFirstUnmetRequirement() {
        var release = new Requirements("25", "26.1.2", "2.11");
        // null means every requirement is met; here the host's PacketEvents carries a build
        // suffix.
        assertNull(release.unmet(new Requirements("25", "26.2", "2.11.0+beef")));
        // Java is checked before Minecraft, and Minecraft before PacketEvents. The message names
        // the release's required version, not the host's.
        assertEquals("Java 25", release.unmet(new Requirements("21", "26.2", "2.11")));
        assertEquals("Minecraft 26.1.2", release.unmet(new Requirements("25", "26.1", "2.11")));
        assertEquals("PacketEvents 2.11", release.unmet(new Requirements("25", "26.1.2", "0")));
    }
}
