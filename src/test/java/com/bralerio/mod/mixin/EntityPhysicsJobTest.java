/*
 * Checks, with config.entityPhysicsEnabled switched on, that ticking class_3218 worlds with
 * method_18765 makes ten class_1297 objects left at y 100 gain the same downward speed on every
 * tick, while ten others flagged with setOnGround(true) keep y 64. A second world holds only
 * fifteen loose objects. These fifteen, together with the player, mount and rider from the first
 * world, go into one list whose vertical speeds must all stay zero. The flag is cleared in finally
 * so later tests start with it off.
 */
package com.bralerio.mod.mixin;

import static org.junit.jupiter.api.Assertions.*;

import com.bralerio.mod.GPUConfig;
import com.bralerio.mod.ModTestSupport;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_1297;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

class EntityPhysicsJobTest {
    /**
     * Adds e to world and returns it, so an object can be built and registered in one expression.
     */
    static class_1297 add(class_3218 world, class_1297 e) {
        world.addEntity(e);
        return e;
    }

    @Test
    void freeEntitiesFallGroundedOnesStayAndPlayersRidersSmallCrowdsAreLeftAlone() {
        ModTestSupport.startMod();
        GPUConfig config = GPUConfig.getInstance();
        config.entityPhysicsEnabled = true;
        try {
            class_3218 world = new class_3218(1, -64, 384);
            List<class_1297> air = new ArrayList<>(), ground = new ArrayList<>();
            for (int i = 0; i < 10; i++) {
                air.add(add(world, new class_1297(world, i, 100, 0)));
                ground.add(add(world, new class_1297(world, i, 64, 5)));
                // Only the copies at y 64 are flagged; the ones at y 100 stay unflagged and are
                // expected to fall.
                ground.get(i).setOnGround(true);
            }
            class_1297 player = add(world, new class_3222(world, 0, 100, 9));
            class_1297 mount = add(world, new class_1297(world, 1, 100, 9));
            class_1297 rider = add(world, new class_1297(world, 1, 101, 9));
            rider.startRiding(mount);
            class_3218 small = new class_3218(1, -64, 384);
            List<class_1297> few = new ArrayList<>(List.of(player, mount, rider));
            for (int i = 0; i < 15; i++) few.add(add(small, new class_1297(small, i, 100, 0)));

            // Starting at 0 means the first tick must already give a negative speed, and each
            // later tick must be lower than the one before.
            double lastVy = 0;
            for (int t = 0; t < 3; t++) {
                world.method_18765(() -> true);
                small.method_18765(() -> true);
                double vy = air.get(0).method_18798().field_1351;
                assertTrue(vy < lastVy, "falls faster each tick");
                lastVy = vy;
            }
            // Every airborne object must match the last speed read from air.get(0), so all ten
            // moved alike, and each must be below y 100.
            for (class_1297 e : air) assertTrue(e.method_23318() < 100 && e.method_18798().field_1351 == lastVy);
            for (class_1297 e : ground) assertEquals(64, e.method_23318());
            // Covers the small world's fifteen plus the player, mount and rider; none may gain any
            // vertical speed.
            for (class_1297 e : few) assertEquals(0, e.method_18798().field_1351, "untouched");
        } finally {
            config.entityPhysicsEnabled = false;
        }
    }
}
