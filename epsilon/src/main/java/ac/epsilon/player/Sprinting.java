/*
 * Simulates one tick of sprint changes on a player body and keeps the trigger timer as a set of
 * possible values, so an uncertain tap can split the state in two. advance reads both the input
 * stored on the state and the new input, changes state.body in place, and returns a copied
 * alternative only when the two outcomes differ in sprint flag or attributes. reportsMatch checks
 * sprint-change reports against the flag before and after the tick.
 */
package ac.epsilon.player;

import ac.epsilon.sim.Body;

import java.util.List;

final class Sprinting {
    /**
     * Every trigger-window bit set; assigned when a forward press opens a new window.
     */
    private static final int WINDOWS = 0b111_1111_1111;

    private Sprinting() {
    }

    /**
     * Advances the sprint state in place. Returns a second possible successor when the sprint trigger is
     * ambiguous, otherwise null.
     */
    static State advance(State state, Input input) {
        var body = state.body;
        boolean slowUse = state.inventory.usePreventsSprinting();

        // Leaves only bit 0 in the trigger set, so the next forward press finds no open window.
        if (state.input.shift() || slowUse && !body.passenger || input.backward()) body.sprintTriggerTimes = 1;

        boolean forward = input.hasForwardImpulse();
        boolean possible = !state.interaction.effects.containsKey("minecraft:blindness");
        if (possible) possible = body.passenger ? state.worldRules.vehicleCanSprint(state)
                : state.interaction.food > 6.0f || body.mayFly;
        // Unless flying, a body in water can run only when it is also under water.
        boolean runningPossible = possible && (body.flying || !body.inWater || body.underWater);
        boolean movingSlowly = body.crouching || body.visuallyCrawling();
        boolean canStart = !body.sprinting && forward && runningPossible && !slowUse
                && (!body.fallFlying || body.underWater)
                && (!movingSlowly || body.underWater);
        // Swimming bodies use their own stop rule. Other bodies stop when running becomes
        // impossible, when forward input ends, or on a horizontal collision that is not minor.
        boolean stop = body.swimming()
                ? !possible || !body.inWater || !forward && !body.onGround && !input.shift()
                : !runningPossible || !forward || body.horizontalCollision && !body.minorHorizontalCollision;

        State alternative = null;
        if (canStart) {
            // The trigger set is consulted only on a new forward press, that is, when the stored
            // input had no forward impulse.
            if (!state.input.hasForwardImpulse()) {
                int active = body.sprintTriggerTimes & ~1;
                if (active != 0) {
                    // Bit 0 means the window may also have expired, so a copy takes that branch
                    // and opens a fresh window instead of sprinting.
                    if ((body.sprintTriggerTimes & 1) != 0) {
                        alternative = state.copy();
                        alternative.body.sprintTriggerTimes = WINDOWS;
                    }
                    body.sprintTriggerTimes = active;
                    body.setSprinting(true);
                } else {
                    body.sprintTriggerTimes = WINDOWS;
                }
            }
            if (input.sprint()) {
                body.setSprinting(true);
                if (alternative != null) alternative.body.setSprinting(true);
            }
        }
        if (stop) {
            if (body.sprinting) body.setSprinting(false);
            if (alternative != null && alternative.body.sprinting) alternative.body.setSprinting(false);
        }
        // Equal boolean and attribute endpoints merge to their union; otherwise the timed alternative remains.
        if (alternative != null && body.sprinting == alternative.body.sprinting
                && body.attributes.equals(alternative.body.attributes)) {
            body.sprintTriggerTimes |= alternative.body.sprintTriggerTimes;
            alternative = null;
        }
        return alternative;
    }

    /**
     * With no change, no report is expected; otherwise exactly one report must carry the new
     * value, so a change from false to true needs [true].
     */
    static boolean reportsMatch(boolean before, boolean after, List<Boolean> reports) {
        if (before == after) return reports.isEmpty();
        return reports.size() == 1 && reports.getFirst() == after;
    }
}
