/*
 * Runs extra work around method_14161 of class_3215: at its start it flushes batched pathfinding
 * and redstone work, and at its end it samples random block positions near players and hands them
 * to a GPU task whose results are written back to the world. Sampling walks the chunk list from
 * getLoadedChunks and tries getRandomTickSpeed random positions in each section. It keeps only
 * blocks that mapBlockType gives a non-zero code, and it stops at MAX_CANDIDATES_PER_TICK.
 * RandomTickTask runs synchronously, so its results are applied before the hooked method returns.
 * All world reads and writes go through the shadowed field_13945, and failures are logged instead
 * of thrown.
 */
package com.bralerio.mod.mixin.tick;

import com.bralerio.core.GPUEngine;
import com.bralerio.mod.GPUConfig;
import com.bralerio.mod.BraleRio;
import com.bralerio.mod.task.RandomTickTask;
import com.bralerio.mod.util.PathfindingHelper;
import com.bralerio.mod.util.RedstoneHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.class_1923;
import net.minecraft.class_1928;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_3215;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks chunk ticking to flush batched pathfinding and redstone work and to
 * offload block random ticks to the GPU.
 * <p>
 * Random tick candidates are gathered from the chunks within simulation
 * distance of each player.
 */
@Mixin(class_3215.class)
public abstract class ServerChunkManagerMixin {

    /**
     * Used only for the optional per-tick performance line; failures go through
     * BraleRio.logTaskFailure instead.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("BraleRio");

    /**
     * Caps the total number of candidates per call, not per chunk; chunks late in the list get no
     * samples once the cap is hit.
     */
    private static final int MAX_CANDIDATES_PER_TICK = 16384;

    /**
     * The class_3218 instance owned by the target class; it supplies the players, chunks, block
     * states and per-position byte values used below.
     */
    @Shadow @Final private class_3218 field_13945;

    /**
     * Each flush has its own try block, so a failing pathfinding flush still lets the redstone
     * flush run, and neither exception reaches the hooked method.
     */
    @Inject(method = "method_14161", at = @At("HEAD"))
    private void gpuTickStart(CallbackInfo ci) {
        try {
            PathfindingHelper.flushPathfindingBatch();
        } catch (Throwable e) { BraleRio.logTaskFailure("[BraleRio] Pathfinding flush failed", e); }
        try {
            RedstoneHelper.flushRedstoneUpdates(field_13945);
        } catch (Throwable e) { BraleRio.logTaskFailure("[BraleRio] Redstone flush failed", e); }
    }

    /**
     * Returns at once when the GPU is not ready or random ticks are turned off in the config, so
     * nothing is sampled.
     */
    @Inject(method = "method_14161", at = @At("TAIL"))
    private void gpuRandomTick(CallbackInfo ci) {
        if (!BraleRio.isGPUReady() || !GPUConfig.getInstance().randomTickEnabled) return;
        try {
            // A speed of 0 or less means no sampling at all; otherwise it is the number of
            // attempts per section.
            int tickSpeed = getRandomTickSpeed();
            if (tickSpeed <= 0) return;

            Random rng = new Random();
            // One mutable position is reused for every candidate's byte lookup instead of
            // allocating a new one per sample.
            class_2338.class_2339 cursor = new class_2338.class_2339();
            List<RandomTickTask.Candidate> candidates = new ArrayList<>();

            // Chunks within simulation distance of any player
            List<class_2818> tickingChunks = getLoadedChunks();
            // The label lets the candidate cap leave the chunk, section and sample loops in one
            // step.
            outer:
            for (class_2818 chunk : tickingChunks) {
                // field_9181 and field_9180 of this position are the x and z that get multiplied
                // by 16 below to reach world coordinates.
                class_1923 pos = chunk.method_12004();
                class_2826[] sections = chunk.method_12006();

                for (int sectionIdx = 0; sectionIdx < sections.length; sectionIdx++) {
                    class_2826 section = sections[sectionIdx];
                    // Null sections and sections for which method_38292 returns true are skipped,
                    // so their attempts are not spent.
                    if (section == null) continue;
                    if (section.method_38292()) continue;

                    // Converts the array index into the section's vertical coordinate; multiplied
                    // by 16 it gives the section's lowest world y.
                    int sectionY = chunk.method_31604(sectionIdx);
                    // An attempt that lands on a block with type 0 still uses up one of the
                    // tickSpeed tries.
                    for (int n = 0; n < tickSpeed; n++) {
                        if (candidates.size() >= MAX_CANDIDATES_PER_TICK) break outer;

                        // One random int gives all three local coordinates from bits 0–3, 8–11 and
                        // 16–19; for example 0x00050A03 yields lx 3, ly 10, lz 5.
                        int bits = rng.nextInt();
                        int lx = bits & 15;
                        int ly = (bits >> 8) & 15;
                        int lz = (bits >> 16) & 15;

                        class_2680 state = section.method_12254(lx, ly, lz);
                        int type = mapBlockType(state);
                        // Type 0 means the block name matched none of the patterns in
                        // mapBlockType.
                        if (type == 0) continue;

                        // For example, a chunk x of -2 with lx 3 gives world x -32 + 3 = -29.
                        int wx = pos.field_9181 * 16 + lx;
                        int wy = sectionY * 16 + ly;
                        int wz = pos.field_9180 * 16 + lz;
                        cursor.method_10103(wx, wy, wz);

                        // The candidate carries the type code as a short, the age byte, the byte
                        // method_22339 returns at the cursor, and the world coordinates used to
                        // apply the result.
                        candidates.add(new RandomTickTask.Candidate(
                            (short) type, extractAge(state), (byte) field_13945.method_22339(cursor),
                            wx, wy, wz
                        ));
                    }
                }
            }

            // The GPU task is not built or run when nothing qualified.
            if (candidates.isEmpty()) return;

            // Execute GPU task
            GPUEngine engine = GPUEngine.getInstance();
            // A new task wraps the shared engine on each call, and executeSync blocks until the
            // results are back.
            RandomTickTask task = new RandomTickTask(engine);
            RandomTickTask.Output output = task.executeSync(
                new RandomTickTask.Input(candidates)
            );

            // Apply results to Minecraft world
            for (RandomTickTask.TickResult result : output.results) {
                class_2338 pos = new class_2338(result.worldX, result.worldY, result.worldZ);
                // The state is read again at apply time instead of reusing the sampled one, so the
                // block now at that position is the one acted on.
                class_2680 currentState = field_13945.method_8320(pos);

                // Any other result code changes nothing.
                switch (result.resultCode) {
                    case RandomTickTask.RESULT_GROW: case RandomTickTask.RESULT_SPREAD: // run the block's random tick
                        currentState.method_26199(field_13945, pos, field_13945.field_9229);
                        break;
                    case RandomTickTask.RESULT_REMOVE: case RandomTickTask.RESULT_DECAY: // remove the block
                        field_13945.method_8650(pos, false);
                        break;
                }
            }

            if (GPUConfig.getInstance().logPerformance) {
                LOGGER.info("[BraleRio] RandomTick GPU: {} candidates -> {} actions",
                    candidates.size(), output.results.size());
            }
        } catch (Throwable e) {
            BraleRio.logTaskFailure("[BraleRio] Random tick GPU failed", e);
        }
    }

    /**
     * Get all loaded chunks near players.
     * <p>
     * Returns chunks within the simulation distance of each player, each chunk once.
     */
    private List<class_2818> getLoadedChunks() {
        // Chunks are listed in player order, then by dx and dz, which decides which chunks survive
        // the candidate cap.
        List<class_2818> chunks = new ArrayList<>();
        // Keys are the packed chunk coordinates, so squares of nearby players that overlap add
        // each chunk only once.
        Set<Long> seen = new HashSet<>();
        int simDistance = field_13945.method_8503().method_3760().method_38651();
        for (class_3222 player : field_13945.method_18456()) {
            int cx = player.method_31476().field_9181;
            int cz = player.method_31476().field_9180;
            // Each player covers a square of side 2 × simDistance + 1; a distance of 10 gives 21 ×
            // 21 = 441 positions.
            for (int dx = -simDistance; dx <= simDistance; dx++) {
                for (int dz = -simDistance; dz <= simDistance; dz++) {
                    if (!seen.add(class_1923.method_8331(cx + dx, cz + dz))) continue;
                    class_2818 chunk = field_13945.method_14178()
                        .method_21730(cx + dx, cz + dz);
                    // Positions for which method_21730 returns null are skipped.
                    if (chunk != null) chunks.add(chunk);
                }
            }
        }
        return chunks;
    }

    /**
     * Returns the first Integer property named age, level or stage, capped at 255, or 0 when none
     * exists; the order of the property map decides which one wins if several match.
     */
    private static byte extractAge(class_2680 state) {
        for (Map.Entry<class_2769<?>, Comparable<?>> entry
                : state.method_11656().entrySet()) {
            String propName = entry.getKey().method_11899();
            if ("age".equals(propName) || "level".equals(propName) || "stage".equals(propName)) {
                Comparable<?> value = entry.getValue();
                if (value instanceof Integer) {
                    // The byte cast keeps the low eight bits, so a capped value of 200 is stored
                    // as -56.
                    return (byte) Math.min(255, ((Integer) value).intValue());
                }
            }
        }
        return 0;
    }

    /**
     * Tries two reflective lookups in turn and returns 3 if both throw.
     */
    private int getRandomTickSpeed() {
        try {
            // First path: a get method that takes a GameRule, called with the static
            // RANDOM_TICK_SPEED key.
            Class<?> grClass = Class.forName("net.minecraft.world.rule.GameRules");
            Object ruleKey = grClass.getField("RANDOM_TICK_SPEED").get(null);
            class_1928 gameRules = field_13945.method_64395();
            Method get = gameRules.getClass().getMethod("get",
                Class.forName("net.minecraft.world.rule.GameRule"));
            // A null or non-Integer result throws here and falls through to the second path.
            return (Integer) get.invoke(gameRules, ruleKey);
        } catch (Throwable e1) {
            try {
                Class<?> grClass = Class.forName("net.minecraft.world.GameRules");
                Object ruleKey = grClass.getField("RANDOM_TICK_SPEED").get(null);
                class_1928 gameRules = field_13945.method_64395();
                // Second path: looks up getInt by the key's runtime class, so only a method with
                // exactly that parameter type matches.
                Method getInt = gameRules.getClass().getMethod("getInt", ruleKey.getClass());
                return (Integer) getInt.invoke(gameRules, ruleKey);
            } catch (Throwable e2) {
                return 3; // Default vanilla value
            }
        }
    }

    /**
     * Matches substrings of the name from method_63499 in this fixed order, and the first hit
     * wins; a name containing both "ice" and "snow" gets 7 because "ice" is tested first. The
     * numbers are the type codes sent to RandomTickTask.
     */
    private int mapBlockType(class_2680 state) {
        String name = state.method_26204().method_63499();
        if (name.contains("wheat")) return 1;
        if (name.contains("carrot")) return 2;
        if (name.contains("potato")) return 3;
        if (name.contains("beetroot")) return 4;
        if (name.contains("nether_wart")) return 5;
        if (name.contains("fire")) return 6;
        if (name.contains("ice")) return 7;
        if (name.contains("snow")) return 8;
        if (name.contains("farmland")) return 9;
        if (name.contains("sapling")) return 10;
        if (name.contains("sugar_cane")) return 11;
        if (name.contains("cactus")) return 12;
        if (name.contains("vine")) return 13;
        if (name.contains("grass_block")) return 14;
        if (name.contains("mycelium")) return 15;
        if (name.contains("leaves")) return 16;
        return 0; // Not GPU-eligible
    }
}
