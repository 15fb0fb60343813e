/*
 * Decodes item stacks from raw bytes, taking registry and tag data as input and returning Stack
 * views that Item wraps. Stack is a mutable view whose components are addressed by name string and
 * stored as encoded bytes, which Item decodes itself.
 */
package ac.epsilon.inventory;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface ItemCodec {

    void registry(byte[] data);

    void tags(byte[] data);

    void configured();

    List<Stack> packet(String packet, byte[] data);

    Stack item(String type, int count, byte[] components);

    Stack read(byte[] components);

    /**
     * Bundle weight as a numerator/denominator pair, which Item turns into a Fraction.
     */
    record Weight(int numerator, int denominator) {
    }

    interface Stack {

        String type();

        int count();

        void count(int count);

        int maxSize();

        boolean empty();

        /**
         * Must return an independent stack, since Item's copy-on-write relies on it.
         */
        Stack copy();

        Stack transmute(String item);

        Stack remainder();

        boolean has(String component);

        /**
         * Item wraps the result in ComponentIdentity, which compares it by reference.
         */
        Object componentIdentity(String component);

        byte[] component(String component);

        void component(String component, byte[] value);

        String equippableSlot();

        void remove(String component);

        byte[] patch();

        boolean same(Stack other);

        boolean sameComponents(Stack other, Set<String> components);

        int componentHashCode();

        Map<String, Integer> hashes();

        Set<String> removed();

        List<Stack> bundleItems();

        void bundleItems(List<Stack> items);

        int bundleSelection();

        void bundleSelection(int selection);

        Optional<Weight> bundleWeight();

        String nameKey();

        Optional<String> literalName();

        String namePattern();

        boolean hasVariableName();
    }
}
