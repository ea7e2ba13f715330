/*
 * Sends five candidates through RandomTickTask.executeSync and compares the results, turned into
 * "code@x,y,z" strings, with an exact list. Only the young wheat at light 15 may return
 * RESULT_GROW, and only the ice at light 15 may return RESULT_DECAY. The dark wheat, the wheat at
 * age 7 and the ice at light 5 must give no entry, and the results must come in candidate order.
 */
package com.bralerio.mod.task;

import static org.junit.jupiter.api.Assertions.*;

import com.bralerio.core.GPUEngine;
import com.bralerio.mod.ModTestSupport;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RandomTickTaskTest {
    static GPUEngine engine;

    @BeforeAll
    static void engineOnDevice() {
        ModTestSupport.startMod();
        engine = GPUEngine.getInstance();
    }

    @Test
    void cropsGrowOnlyInLightAndBeforeLastAge() {
        short wheat = 1, ice = 7;
        // Each Candidate is given an id, an age, a light level and x, y, z; only x differs between
        // them, so each result can be traced by its x.
        List<RandomTickTask.Candidate> candidates = List.of(
            new RandomTickTask.Candidate(wheat, (byte) 0, (byte) 15, 1, 64, 1),  // lit, young: grows
            new RandomTickTask.Candidate(wheat, (byte) 0, (byte) 4, 2, 64, 1),   // dark
            new RandomTickTask.Candidate(wheat, (byte) 7, (byte) 15, 3, 64, 1),  // fully grown
            new RandomTickTask.Candidate(ice, (byte) 0, (byte) 15, 4, 64, 1),    // melts in bright light
            new RandomTickTask.Candidate(ice, (byte) 0, (byte) 5, 5, 64, 1));
        List<String> results = new RandomTickTask(engine).executeSync(new RandomTickTask.Input(candidates))
            .results.stream().map(r -> r.resultCode + "@" + r.worldX + "," + r.worldY + "," + r.worldZ)
            .collect(Collectors.toList());
        // List equality requires both the same entries and the same order.
        assertEquals(List.of(RandomTickTask.RESULT_GROW + "@1,64,1", RandomTickTask.RESULT_DECAY + "@4,64,1"),
            results);
    }
}
