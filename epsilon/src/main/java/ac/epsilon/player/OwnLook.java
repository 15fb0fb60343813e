/*
 * Models the camera look as eight fields, each holding an index into a shared variable list, so
 * aliasing one field to another only means copying an index. A variable is either an exact float
 * or an unknown limited to a zone and to a grid of CONSTRUCTOR_YAWS evenly spaced yaws. The source
 * operations never mutate; they build new looks and finish with compact, which renumbers variables
 * in first-use order and drops unreferenced ones. Callers resolve unknowns by iterating
 * variableProposals ranks through materializeVariable. A HeadRange defers the old-head
 * normalization until both of its variables are known.
 */
package ac.epsilon.player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/// Camera look fields mapped onto shared variables that are either exact or unknown, with an
/// optional deferred old-head normalization.
public final class OwnLook {
    public static final int MAX_VARIABLES = 10;
    /**
     * This is the number of grid points for unknown yaws; rank r stands for r / CONSTRUCTOR_YAWS
     * of a full turn.
     */
    private static final long CONSTRUCTOR_YAWS = 16777216L;

    /**
     * The ordinals index the fields array, so the constant order must match the argument order of
     * exact.
     */
    public enum Field {
        YAW, PITCH, OLD_YAW, OLD_PITCH, HEAD_YAW, OLD_HEAD_YAW, SENT_YAW, SENT_PITCH
    }

    /**
     * NORMAL means finite with a magnitude within the inZone bound, OUTSIDE is its complement, and
     * ALL is unrestricted.
     */
    private enum Zone {ALL, NORMAL, OUTSIDE}

    /**
     * A known scalar keeps raw float bits, so 0.0 and -0.0, or different NaN payloads, count as
     * different values. An unknown scalar ignores its bits and carries only a zone.
     */
    private record Scalar(boolean known, int bits, Zone zone) {
        static Scalar known(float value) {
            return new Scalar(true, Float.floatToRawIntBits(value), Zone.ALL);
        }

        static Scalar constructorHead() {
            return new Scalar(false, 0, Zone.NORMAL);
        }

        float value() {return Float.intBitsToFloat(bits);}

        boolean contains(float value) {
            if (known) return bits == Float.floatToRawIntBits(value);
            if (!inZone(value, zone)) return false;
            // Unknown values are limited to the constructor-yaw grid.
            return containsConstructorYaw(value);
        }

        /**
         * An unknown in ALL narrows to the restriction, and a known value survives only if it lies
         * in it. An unknown already in the other specific zone gives null, since NORMAL and
         * OUTSIDE are disjoint.
         */
        Scalar zone(Zone restriction) {
            if (restriction == Zone.ALL || restriction == zone) return this;
            if (known) return inZone(value(), restriction) ? this : null;
            return zone == Zone.ALL ? new Scalar(false, 0, restriction) : null;
        }

        /**
         * Returns null when the two share no value. Two unknowns meet by zone alone, because both
         * range over the same grid.
         */
        Scalar intersect(Scalar other) {
            if (known) return other.contains(value()) ? this : null;
            if (other.known) return contains(other.value()) ? other : null;
            return zone(other.zone);
        }

        long enumerationSize() {return known ? 1 : CONSTRUCTOR_YAWS;}

        /**
         * A known scalar offers one proposal and an unknown offers every grid rank. A proposal can
         * still lie outside the zone; materializeVariable filters it through contains.
         */
        float proposed(long index) {
            if (index < 0 || index >= enumerationSize()) throw new IndexOutOfBoundsException();
            // Unknown values are proposed from the constructor-yaw grid in HeadOrder.
            return known ? value() : constructorYaw(HeadOrder.rank(index));
        }
    }

    /// Orders constructor yaw ranks so that the first rank of each view class comes first, followed
    /// by all remaining ranks in ascending order.
    private static final class HeadOrder {
        /**
         * FIRSTS holds the rank at which each run of equal viewClass starts, ascending.
         * GAPS_BEFORE[i] counts the non-first ranks below FIRSTS[i].
         */
        private static final long[] FIRSTS = firsts();
        private static final long[] GAPS_BEFORE = gapsBefore();

        /**
         * An index below FIRSTS.length maps straight to a run start. A later index becomes a gap
         * index: the search finds the last run with GAPS_BEFORE at most the gap and steps past its
         * start. E.g. FIRSTS {0, 3, 5} gives GAPS_BEFORE {0, 2, 3}; index 3 has gap 0 and yields
         * rank 1, and index 5 has gap 2 and yields rank 4.
         */
        static long rank(long index) {
            if (index < FIRSTS.length) return FIRSTS[(int) index];
            long gap = index - FIRSTS.length;
            int low = 0, high = FIRSTS.length - 1;
            while (low < high) {
                int middle = (low + high + 1) >>> 1;
                if (GAPS_BEFORE[middle] <= gap) low = middle;
                else high = middle - 1;
            }
            return FIRSTS[low] + 1 + gap - GAPS_BEFORE[low];
        }

        /**
         * The key packs the truncated scaled value times 65536 plus the truncation of the value
         * offset by 16384. Ranks whose two truncations agree therefore share a class.
         */
        private static long viewClass(long rank) {
            double scaled = -constructorYaw(rank) * 0.017453292F * 10430.378350470453;
            return (long) scaled * 65536L + (long) (scaled + 16384.0);
        }

        /**
         * Each step records a run start, then binary-searches the first later rank with a
         * different viewClass. This relies on ranks of equal class being contiguous.
         */
        private static long[] firsts() {
            List<Long> firsts = new ArrayList<>();
            for (long rank = 0; rank < CONSTRUCTOR_YAWS; ) {
                firsts.add(rank);
                long key = viewClass(rank);
                long low = rank + 1, high = CONSTRUCTOR_YAWS;
                while (low < high) {
                    long middle = (low + high) >>> 1;
                    if (viewClass(middle) == key) low = middle + 1;
                    else high = middle;
                }
                rank = low;
            }
            return firsts.stream().mapToLong(Long::longValue).toArray();
        }

        private static long[] gapsBefore() {
            long[] before = new long[FIRSTS.length];
            for (int i = 1; i < FIRSTS.length; i++)
                before[i] = before[i - 1] + FIRSTS[i] - FIRSTS[i - 1] - 1L;
            return before;
        }
    }

    private static boolean inZone(float value, Zone zone) {
        boolean normal = Float.isFinite(value) && Math.abs(value) <= 8.589935E9F;
        return switch (zone) {
            case ALL -> true;
            case NORMAL -> normal;
            case OUTSIDE -> !normal;
        };
    }

    /**
     * These are the indices of the head-yaw and old-head variables whose normalization is
     * deferred; OLD_HEAD_YAW reads depend on both.
     */
    private record HeadRange(int target, int start) {}

    private final List<Scalar> variables;
    /**
     * fields[f.ordinal()] is the variable index for field f, and equal entries alias one variable.
     */
    private final int[] fields;
    private final HeadRange headRange;

    private OwnLook(List<Scalar> variables, int[] fields) {this(variables, fields, null);}

    private OwnLook(List<Scalar> variables, int[] fields, HeadRange headRange) {
        // fields is stored by reference, and every path that changes it clones it first.
        // materializeVariable and sourceHeadRangeChecks share the array unchanged.
        this.variables = List.copyOf(variables);
        this.fields = fields;
        this.headRange = headRange;
    }

    /**
     * Each field gets its own known variable in Field order, so no aliasing is assumed even
     * between equal values.
     */
    public static OwnLook exact(float yaw, float pitch, float oldYaw, float oldPitch,
                                float headYaw, float oldHead, float sentYaw, float sentPitch) {
        return new OwnLook(List.of(
            Scalar.known(yaw), Scalar.known(pitch), Scalar.known(oldYaw), Scalar.known(oldPitch),
            Scalar.known(headYaw), Scalar.known(oldHead), Scalar.known(sentYaw), Scalar.known(sentPitch)
        ), new int[]{0, 1, 2, 3, 4, 5, 6, 7});
    }

    /// Replaces the head yaw with an unknown constructor yaw restricted to the normal zone.
    public OwnLook constructorHead() {
        List<Scalar> next = new ArrayList<>(variables);
        int[] references = fields.clone();
        references[Field.HEAD_YAW.ordinal()] = next.size();
        next.add(Scalar.constructorHead());
        // compact drops the previous head variable if no other field or range still refers to it.
        return new OwnLook(next, references, headRange).compact();
    }

    /**
     * The value is computed in float, so rank 0 gives 0 and ranks rise toward a full turn in
     * radians.
     */
    private static float constructorYaw(long rank) {return rank * (1f / CONSTRUCTOR_YAWS) * (float) (2 * Math.PI);}

    /**
     * A set sign bit, including -0.0, is rejected. Otherwise the lowest rank whose yaw is not
     * below value is found, and the value counts only on an exact float match.
     */
    private static boolean containsConstructorYaw(float value) {
        if (Float.floatToRawIntBits(value) < 0) return false;
        long low = 0, high = CONSTRUCTOR_YAWS;
        while (low < high) {
            long middle = (low + high) >>> 1;
            if (constructorYaw(middle) < value) low = middle + 1;
            else high = middle;
        }
        return low < CONSTRUCTOR_YAWS && constructorYaw(low) == value;
    }

    public static OwnLook empty() {return EMPTY;}

    /**
     * NativeLook uses this look to mark a rejected proposal; isEmpty holds only for a look with no
     * variables.
     */
    private static final OwnLook EMPTY = new OwnLook(List.of(), new int[0]);

    public boolean isEmpty() {return variables.isEmpty();}

    public int variableCount() {return variables.size();}

    public boolean variableKnown(int index) {return variables.get(index).known;}

    public boolean hasUnknownVariables() {
        for (Scalar variable : variables) if (!variable.known) return true;
        return false;
    }

    public boolean deferredOldHead() {return headRange != null;}

    /**
     * A deferred old head has no variable of its own. It is known only when both range variables
     * are, and is then computed through normalizeHead.
     */
    public Optional<Float> known(Field field) {
        if (field == Field.OLD_HEAD_YAW && headRange != null) {
            Scalar target = variables.get(headRange.target), start = variables.get(headRange.start);
            return target.known && start.known ? Optional.of(normalizeHead(target.value(), start.value())) : Optional.empty();
        }
        Scalar value = variable(field);
        return value.known ? Optional.of(value.value()) : Optional.empty();
    }

    /**
     * The sent fields are pointed at the yaw and pitch variables rather than given copied values.
     * Resolving those shared variables later fixes the sent values too.
     */
    public OwnLook sourceMovementReport() {
        int[] next = fields.clone();
        next[Field.SENT_YAW.ordinal()] = next[Field.YAW.ordinal()];
        next[Field.SENT_PITCH.ordinal()] = next[Field.PITCH.ordinal()];
        return new OwnLook(variables, next, headRange).compact();
    }

    public OwnLook sourceSetYaw(float value) {
        if (!Float.isFinite(value)) return this;
        return assigned(Field.YAW, value);
    }

    /**
     * The pitch is reduced modulo 360 and then clamped, e.g. 450 becomes 90 and -100 becomes -90.
     * Non-finite input leaves the look unchanged.
     */
    public OwnLook sourceSetPitch(float value) {
        if (!Float.isFinite(value)) return this;
        return assigned(Field.PITCH, Math.clamp(value % 360, -90, 90));
    }

    public OwnLook sourceSetOldRotation(float yaw, float pitch) {
        return assigned(Field.OLD_YAW, yaw).assigned(Field.OLD_PITCH, pitch);
    }

    public OwnLook sourceSetOldYaw(float value) {return assigned(Field.OLD_YAW, value);}

    public OwnLook sourceSetHeadYaw(float value) {return assigned(Field.HEAD_YAW, value);}

    /**
     * Starts from the target's variables and head range and appends this look's yaw variable. This
     * look's pitch variable is appended too unless pitch aliases yaw here, in which case the
     * target's pitch aliases the appended yaw. All other fields keep the target's references.
     */
    public OwnLook copyCurrentTo(OwnLook target) {
        List<Scalar> next = new ArrayList<>(target.variables);
        int[] references = target.fields.clone();
        int yaw = next.size();
        next.add(variable(Field.YAW));
        references[Field.YAW.ordinal()] = yaw;
        if (fields[Field.PITCH.ordinal()] == fields[Field.YAW.ordinal()])
            references[Field.PITCH.ordinal()] = yaw;
        else {
            references[Field.PITCH.ordinal()] = next.size();
            next.add(variable(Field.PITCH));
        }
        return new OwnLook(next, references, target.headRange).compact();
    }

    /**
     * A new variable is appended rather than overwriting the old one. Other fields aliasing the
     * old variable therefore keep their value, and compact drops the old one if nothing refers to
     * it.
     */
    private OwnLook assigned(Field field, float value) {
        List<Scalar> next = new ArrayList<>(variables);
        int[] references = fields.clone();
        references[field.ordinal()] = next.size();
        next.add(Scalar.known(value));
        return new OwnLook(next, references, headRange).compact();
    }

    public OwnLook sourceOldReset() {
        int[] next = fields.clone();
        next[Field.OLD_YAW.ordinal()] = next[Field.YAW.ordinal()];
        next[Field.OLD_PITCH.ordinal()] = next[Field.PITCH.ordinal()];
        return new OwnLook(variables, next, headRange).compact();
    }

    public OwnLook sourceOldHeadReset() {
        int[] next = fields.clone();
        next[Field.OLD_HEAD_YAW.ordinal()] = next[Field.HEAD_YAW.ordinal()];
        // The deferred range is dropped, because the old head now simply aliases the head
        // variable.
        return new OwnLook(variables, next).compact();
    }

    public OwnLook sourcePlayerHeadUpdate() {
        // The head yaw now refers to the same variable as the current yaw.
        int[] next = fields.clone();
        next[Field.HEAD_YAW.ordinal()] = next[Field.YAW.ordinal()];
        return new OwnLook(variables, next, headRange).compact();
    }

    /// Shifts start by whole turns until target - start lies in [-180, 180).
    public static float normalizeHead(float target, float start) {
        // Example: target 10 and start 350 differ by -340, which is below -180, so start moves
        // down once to -10 and the difference becomes 20.
        if (!headRangeTerminates(target, start)) throw new IllegalArgumentException("non-returning native loop");
        while (target - start < -180) start -= 360;
        while (target - start >= 180) start += 360;
        return start;
    }



    /// Splits this look by the old-head normalization: unchanged when the loop cannot run, otherwise a
    /// deferred range in the normal zone and an outcome where head and old head are equal outside it.
    public List<OwnLook> sourceHeadRangeChecks() {
        if (headRange != null) throw new IllegalStateException("source baseTick must reset old head first");
        int target = fields[Field.HEAD_YAW.ordinal()], start = fields[Field.OLD_HEAD_YAW.ordinal()];
        Scalar head = variables.get(target), old = variables.get(start);
        // The look is returned unchanged when either side is a known NaN, or when both are known
        // and their difference already lies in [-180, 180). Neither normalization loop would move
        // start in those cases.
        if ((head.known && Float.isNaN(head.value())) || (old.known && Float.isNaN(old.value()))
            || (head.known && old.known && !((head.value() - old.value()) < -180) && !((head.value() - old.value()) >= 180)))
            return List.of(this);
        List<OwnLook> outcomes = new ArrayList<>();
        // The deferred outcome needs both variables to admit the normal zone. A known value
        // outside it gives null and skips this outcome.
        Scalar normalTarget = head.zone(Zone.NORMAL), normalStart = old.zone(Zone.NORMAL);
        if (normalTarget != null && normalStart != null) {
            List<Scalar> normal = new ArrayList<>(variables);
            normal.set(target, normalTarget);
            normal.set(start, normalStart);
            outcomes.add(new OwnLook(normal, fields, new HeadRange(target, start)).compact());
        }
        // The second outcome is a head and old head that are equal outside the normal zone. Every
        // field that referenced the old head is redirected to the head variable, and no range is
        // kept.
        Scalar equal = head.intersect(old);
        equal = equal == null ? null : equal.zone(Zone.OUTSIDE);
        if (equal != null) {
            List<Scalar> identical = new ArrayList<>(variables);
            identical.set(target, equal);
            int[] aliases = fields.clone();
            for (int i = 0; i < aliases.length; i++) if (aliases[i] == start) aliases[i] = target;
            outcomes.add(new OwnLook(identical, aliases).compact());
        }
        return List.copyOf(outcomes);
    }

    /**
     * NaN on either side terminates because the comparisons fail. Infinities terminate only when
     * equal, and finite values when equal or when both lie within the normal-zone bound.
     */
    public static boolean headRangeTerminates(float target, float start) {
        if (Float.isNaN(target) || Float.isNaN(start)) return true;
        if (!Float.isFinite(target) || !Float.isFinite(start)) return target == start;
        return target == start || Math.abs(target) <= 8.589935E9F && Math.abs(start) <= 8.589935E9F;
    }

    public int[] dependencies(Field field) {
        return field == Field.OLD_HEAD_YAW && headRange != null
            ? new int[]{headRange.target, headRange.start} : new int[]{fields[field.ordinal()]};
    }

    public boolean readsVariable(int variable, Set<Field> reads) {
        for (Field field : reads) {
            if (field == Field.OLD_HEAD_YAW && headRange != null) {
                if (headRange.target == variable || headRange.start == variable) return true;
            } else if (fields[field.ordinal()] == variable) return true;
        }
        return false;
    }

    /**
     * True when some unknown variable backs at least one of the given fields.
     */
    public boolean hasUnknownReads(Set<Field> reads) {
        for (int variable = 0; variable < variables.size(); variable++)
            if (!variableKnown(variable) && readsVariable(variable, reads)) return true;
        return false;
    }

    public long variableProposals(int variable) {return variables.get(variable).enumerationSize();}

    float proposal(int variable, long rank) {return variables.get(variable).proposed(rank);}

    /**
     * Fixes one variable to its proposal at rank while keeping the aliasing and range. The result
     * is empty when the proposal lies outside the variable's zone, and no compact is needed
     * because the variable count stays the same.
     */
    public Optional<OwnLook> materializeVariable(int variable, long rank) {
        Scalar scalar = variables.get(variable);
        float value = scalar.proposed(rank);
        if (!scalar.contains(value)) return Optional.empty();
        List<Scalar> next = new ArrayList<>(variables);
        next.set(variable, Scalar.known(value));
        return Optional.of(new OwnLook(next, fields, headRange));
    }

    private Scalar variable(Field field) {return variables.get(fields[field.ordinal()]);}

    /**
     * Variables are renumbered in order of first reference from fields, then from the range, so
     * looks with the same structure get identical lists. E.g. variables [a, b, c, d] with fields
     * starting {3, 3, 0} keep [d, a, ...] with fields {0, 0, 1, ...}.
     */
    private OwnLook compact() {
        int[] renumbered = new int[variables.size()];
        Arrays.fill(renumbered, -1);
        List<Scalar> kept = new ArrayList<>(variables.size());
        int[] next = new int[fields.length];
        for (int i = 0; i < fields.length; i++) next[i] = index(fields[i], renumbered, kept);
        HeadRange range = headRange == null ? null
            : new HeadRange(index(headRange.target, renumbered, kept), index(headRange.start, renumbered, kept));
        return new OwnLook(kept, next, range);
    }

    private int index(int original, int[] renumbered, List<Scalar> kept) {
        if (renumbered[original] < 0) {renumbered[original] = kept.size(); kept.add(variables.get(original));}
        return renumbered[original];
    }

    /**
     * Equality is structural, so looks alias the same way only if their variable numbering
     * matches, which compact provides.
     */
    @Override public boolean equals(Object other) {return other instanceof OwnLook that
        && variables.equals(that.variables) && Arrays.equals(fields, that.fields)
        && Objects.equals(headRange, that.headRange);}

    @Override public int hashCode() {return Objects.hash(variables, Arrays.hashCode(fields), headRange);}
}
