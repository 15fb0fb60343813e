package ac.epsilon.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BodyTest {

    /**
     * Only the two rotations are set. Yaw 0 looks along +z and yaw 90 along -x.
     */
    private static Vec3 look(float yaw, float pitch) {
        var body = new Body();
        body.yRot = yaw;
        body.xRot = pitch;
        return body.lookAngle();
    }

    @Test
    void looksAlongTheClientsSineTable() {
        // The table turns a quarter turn into exact unit components, where Math.cos would leave -4.4e-8.
        assertEquals(new Vec3(-1, -0.0, 0), look(90, 0));
        // A turn of a fifth of a table step still reads entry 0: the index is truncated toward zero.
        assertEquals(new Vec3(0, -0.0, 1), look(0.001f, 0));
    }
}
