// Stand-in for Minecraft's path: nodes from the mob towards a target.
package net.minecraft;

import java.util.List;

/**
 * Minecraft's path also tracks which node comes next; this stub has no such index.
 */
public class class_11 {
    private final List<class_9> nodes;
    private final class_2338 target;
    private final boolean reachesTarget;

    public class_11(List<class_9> nodes, class_2338 target, boolean reachesTarget) {
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reachesTarget = reachesTarget;
    }

    public List<class_9> nodes() { return nodes; }

    public class_2338 target() { return target; }

    public boolean reachesTarget() { return reachesTarget; }
}
