// Stand-in for Minecraft's mob navigation.
package net.minecraft;

import java.util.List;

public class class_1408 {
    protected final class_1308 field_6684;

    public class_1408(class_1308 mob) {
        this.field_6684 = mob;
    }

    /**
     * Vanilla path search is an engine of its own, not modelled: the answer is the mob's position
     * and the target, marked as not reaching it.
     */
    public class_11 method_6348(class_2338 target, int distance) {
        class_2338 from = field_6684.method_24515();
        return new class_11(List.of(new class_9(from.method_10263(), from.method_10264(), from.method_10260()),
            new class_9(target.method_10263(), target.method_10264(), target.method_10260())), target, false);
    }
}
