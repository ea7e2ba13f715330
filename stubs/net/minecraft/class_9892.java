// Stand-in for Minecraft's explosion implementation and its block destruction.
package net.minecraft;

public class class_9892 implements class_1927 {
    private final class_3218 world;
    private final class_243 pos;
    private final float power;

    public class_9892(class_3218 world, class_243 pos, float power) {
        this.world = world;
        this.pos = pos;
        this.power = power;
    }

    public class_3218 method_64504() { return world; }

    public class_243 method_55109() { return pos; }

    public float method_55107() { return power; }

    /**
     * Destroys blocks and returns how many. Vanilla's ray casting is not modelled: the stand-in
     * breaks every block within the power's radius whose resistance is below the power.
     */
    public int method_61737() {
        int r = (int) Math.ceil(power);
        int cx = (int) Math.floor(pos.field_1352);
        int cy = (int) Math.floor(pos.field_1351);
        int cz = (int) Math.floor(pos.field_1350);
        int broken = 0;
        for (int x = cx - r; x <= cx + r; x++) {
            for (int y = cy - r; y <= cy + r; y++) {
                for (int z = cz - r; z <= cz + r; z++) {
                    int dx = x - cx, dy = y - cy, dz = z - cz;
                    if (dx * dx + dy * dy + dz * dz > power * power) continue;
                    class_2338 at = new class_2338(x, y, z);
                    if (world.method_8320(at).method_26204().method_9520() < power && world.method_22352(at, true)) {
                        broken++;
                    }
                }
            }
        }
        return broken;
    }
}
