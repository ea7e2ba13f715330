package com.bralerio.mod.mixin.lighting;

import com.bralerio.core.GPUEngine;
import com.bralerio.mod.GPUConfig;
import com.bralerio.mod.BraleRio;
import com.bralerio.mod.task.LightingTask;
import com.bralerio.mod.util.ChunkDataSerializer;

import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1923;
import net.minecraft.class_1944;
import net.minecraft.class_2791;
import net.minecraft.class_2804;
import net.minecraft.class_3227;
import net.minecraft.class_3568;
import net.minecraft.class_4076;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin that routes server-side lighting engine chunk-light updates through the GPU task.
 *
 * <p>The handler returns with a {@code CompletableFuture.completedFuture} because the GPU
 * lighting work is already done by the time the handler returns, so vanilla's flow is
 * cancelled without leaving a pending future.</p>
 */
@Mixin(class_3227.class)
public abstract class ServerLightingProviderMixin {

    private static final Logger LOGGER = LoggerFactory.getLogger("BraleRio");

    /** Neighbourhood edge length: centre chunk plus a one-chunk ring. */
    private static final int SPAN = 48;

    /**
     * Lazily created once and shared by every provider, in every dimension.
     */
    private static LightingTask lightingTask;
    private static ChunkDataSerializer serializer;

    /** Reach the light engine's private chunk source once, then read it directly per call. */
    private static volatile Field chunkProviderField;
    /**
     * Once set, this flag is never cleared, so GPU lighting stays off for all providers.
     */
    private static volatile boolean chunkProviderUnavailable;

    @Inject(method = "method_17310", at = @At("HEAD"), cancellable = true)
    private void gpuLight(class_2791 chunk, boolean excludeBlocks, CallbackInfoReturnable<CompletableFuture<class_2791>> cir) {
        if (!BraleRio.isGPUReady() || !GPUConfig.getInstance().lightingEnabled) return;

        try {
            // The class lock stops two threads from each creating a task. serializer is assigned
            // with lightingTask, so the null check covers both.
            synchronized (ServerLightingProviderMixin.class) {
                if (lightingTask == null) {
                    lightingTask = new LightingTask(GPUEngine.getInstance());
                    serializer = new ChunkDataSerializer();
                }
            }

            class_1923 chunkPos = chunk.method_12004();
            class_2791[] neighbourhood = neighbourhood(chunk, chunkPos);
            if (neighbourhood == null) {
                // A neighbour is not available: leave this chunk to vanilla lighting.
                return;
            }

            int minY = chunk.method_31607();
            int maxY = minY + chunk.method_31605();
            int height = maxY - minY;
            byte[][] extracted = serializer.extractNeighbourhood(neighbourhood, minY, maxY);
            byte[] opacity = extracted[0];
            byte[] emission = extracted[1];
            int iterations = GPUConfig.getInstance().lightingMaxIterations;

            byte[] blockLight = lightingTask.computeBlockLight(
                new LightingTask.LightInput(opacity, emission, null,
                    SPAN, height, SPAN, iterations));
            // Sky light uses the same opacity with an all-zero emission array of matching length.
            byte[] skyLight = lightingTask.computeSkyLight(
                new LightingTask.LightInput(opacity, new byte[opacity.length], null,
                    SPAN, height, SPAN, iterations));

            applyCentreChunk((class_3568) (Object)this, chunkPos, blockLight, skyLight, minY, height);

            // A completed future cancels vanilla. Any throw before this leaves the return value
            // unset, so vanilla lights the chunk.
            cir.setReturnValue(CompletableFuture.completedFuture(chunk));
        } catch (Throwable e) {
            LOGGER.warn("[BraleRio] Lighting GPU failed; vanilla will light this chunk", e);
        }
    }

    /**
     * Writes the centre chunk of a lit neighbourhood back through the provider's public light
     * API, section by section.
     */
    private void applyCentreChunk(class_3568 provider, class_1923 chunkPos,
                                  byte[] blockLight, byte[] skyLight, int minY, int height) {
        // Example: minY -64 and height 384 give 24 sections, the first at section Y -4. Integer
        // division drops any partial section.
        int sections = height / 16;
        for (int sectionIndex = 0; sectionIndex < sections; sectionIndex++) {
            class_4076 sectionPos = class_4076.method_18681(chunkPos,
                minY / 16 + sectionIndex);
            class_2804 blockNibble = new class_2804();
            class_2804 skyNibble = new class_2804();
            for (int y = 0; y < 16; y++) {
                // The neighbourhood buffer is indexed y * SPAN * SPAN + z * SPAN + x. The centre
                // chunk sits at offset 16 on x and z, so its first cell is 16 * 48 + 16 = 784
                // within a layer.
                int layer = (sectionIndex * 16 + y)
                    * SPAN * SPAN;
                for (int z = 0; z < 16; z++) {
                    int row = layer + (16 + z) * SPAN
                        + 16;
                    for (int x = 0; x < 16; x++) {
                        // Only the low four bits are kept, matching the 0–15 nibble range.
                        blockNibble.method_12145(x, y, z, blockLight[row + x] & 0xF);
                        skyNibble.method_12145(x, y, z, skyLight[row + x] & 0xF);
                    }
                }
            }
            provider.method_15558(class_1944.field_9282, sectionPos, blockNibble);
            provider.method_15558(class_1944.field_9284, sectionPos, skyNibble);
        }
    }

    /**
     * The 3x3 chunk neighbourhood around {@code centrePos}, or null when the chunk source is
     * unavailable or any neighbour lookup through {@code method_12246} does not yield a chunk.
     */
    private class_2791[] neighbourhood(class_2791 centre, class_1923 centrePos) {
        Object chunkProvider = chunkProvider();
        if (chunkProvider == null) return null;

        class_2791[] chunks = new class_2791[9];
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                // Rows run along z and columns along x, so the centre is slot 4. This is the order
                // extractNeighbourhood receives.
                int slot = (dz + 1) * 3 + (dx + 1);
                if (dx == 0 && dz == 0) {
                    chunks[slot] = centre;
                    continue;
                }
                Object view = lightChunk(chunkProvider,
                    centrePos.field_9181 + dx, centrePos.field_9180 + dz);
                // A single missing neighbour, whether null, a non-chunk or a reflection failure,
                // drops the whole neighbourhood.
                if (!(view instanceof class_2791 neighbour)) return null;
                chunks[slot] = neighbour;
            }
        }
        return chunks;
    }

    private static Object lightChunk(Object chunkProvider, int x, int z) {
        try {
            // The method is looked up on the provider's runtime class on every call. Reflection
            // failures are treated as a missing neighbour.
            return chunkProvider.getClass()
                .getMethod("method_12246", int.class, int.class)
                .invoke(chunkProvider, x, z);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * The light engine's own chunk source (a private field on the light provider, accessed via
     * Java reflection). Resolved once and cached; on any failure GPU lighting disables
     * permanently and vanilla lights instead.
     */
    private Object chunkProvider() {
        if (chunkProviderUnavailable) return null;
        try {
            class_3568 provider = (class_3568) (Object) this;
            // The block-provider field is read on every call; only the chunk-source field is
            // cached.
            Field blockProvider = class_3568.class.getDeclaredField("field_15814");
            blockProvider.setAccessible(true);
            Object lightProvider = blockProvider.get(provider);

            Field field = chunkProviderField;
            if (field == null) {
                // The cached field comes from the first provider class seen and is reused for
                // every later provider.
                field = findChunkProviderField(lightProvider.getClass());
                field.setAccessible(true);
                chunkProviderField = field;
            }
            return field.get(lightProvider);
        } catch (ReflectiveOperationException | RuntimeException e) {
            chunkProviderUnavailable = true;
            LOGGER.warn("[BraleRio] Cannot reach the light engine's chunk source; "
                + "GPU lighting stays off ({})", e.toString());
            return null;
        }
    }

    /**
     * getDeclaredField does not see inherited fields, so the superclass chain is walked until the
     * field is found or the chain ends.
     */
    private static Field findChunkProviderField(Class<?> type) throws NoSuchFieldException {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredField("field_15795");
            } catch (NoSuchFieldException e) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException("field_15795 (ChunkLightProvider.chunkProvider)");
    }
}
