package com.bralerio.mod.task;

import static org.junit.jupiter.api.Assertions.*;

import com.bralerio.core.GPUEngine;
import com.bralerio.mod.ModTestSupport;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EntityPhysicsTaskTest {
    static GPUEngine engine;

    @BeforeAll
    static void engineOnDevice() {
        ModTestSupport.startMod();
        engine = GPUEngine.getInstance();
    }

    @Test
    void fallingEntityGainsDownwardSpeedAndGroundedOneStaysPut() {
        // Entity 0 falls from rest at y=100; entity 1 slides east on the ground at y=64.
        // Layout: all X, then all Y, then all Z; properties {drag, gravity, step, onGround}.
        float[] pos = {0f, 5f, 100f, 64f, 0f, 5f};
        float[] vel = {0f, 0.1f, 0f, 0f, 0f, 0f};
        float[] props = {0.91f, 0.08f, 0.6f, 0f, 0.91f, 0.08f, 0.6f, 1f};
        EntityPhysicsTask.Output out = new EntityPhysicsTask(engine).executeSync(
            new EntityPhysicsTask.Input(pos, vel, props, 2, 1f));
        float fall = -0.08f * 0.91f;
        assertEquals(fall, out.velocities[2], 1e-5);
        assertEquals(100f + fall, out.positions[2], 1e-4);
        assertEquals(0f, out.velocities[3], 1e-6);
        assertEquals(64f, out.positions[3], 1e-6);
        assertEquals(5f + 0.091f, out.positions[1], 1e-5);
    }
}
