// Stand-in for Minecraft's entity: position, velocity, ground contact, step height, riding.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class class_1297 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final int id = NEXT_ID.incrementAndGet();
    private final class_1937 world;
    private double x;
    private double y;
    private double z;
    private class_243 velocity = new class_243(0, 0, 0);
    private boolean onGround;
    private float stepHeight = 0.6f;
    private final List<class_1297> passengers = new ArrayList<>();
    private class_1297 vehicle;

    public class_1297(class_1937 world, double x, double y, double z) {
        this.world = world;
        method_5814(x, y, z);
    }

    public int method_5628() { return id; }

    public class_1937 method_73183() { return world; }

    /** True while riding another entity. */
    public boolean method_5765() { return vehicle != null; }

    /** True while carrying passengers. */
    public boolean method_5782() { return !passengers.isEmpty(); }

    /**
     * Minecraft's startRiding returns whether riding began and first leaves any current vehicle;
     * this stub returns nothing, makes no checks and leaves the old vehicle's passenger list
     * unchanged.
     */
    public void startRiding(class_1297 mount) {
        vehicle = mount;
        mount.passengers.add(this);
    }

    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }

    public class_2338 method_24515() {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public class_243 method_18798() { return velocity; }

    public float method_49476() { return stepHeight; }

    public boolean method_24828() { return onGround; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void method_18800(double x, double y, double z) {
        this.velocity = new class_243(x, y, z);
    }
}
