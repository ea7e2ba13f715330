/*
 * Holds one shared set of switches and tuning numbers for GPU offloading, kept in a
 * bralerio.properties file inside the directory given to load. When the file is missing, load
 * writes the current field values to it and keeps them. Otherwise it reads each key, keeping a
 * field's current value when the key is absent or an integer will not parse, then calls save to
 * write everything back. save writes all twenty-one fields under fixed keys beneath a header text
 * and logs, rather than throws, on I/O failure.
 */
package com.bralerio.mod;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration for GPU acceleration features.
 */
public class GPUConfig
{
    private static final Logger LOGGER = LoggerFactory.getLogger("BraleRio");
    /**
     * Created lazily by getInstance and never filled from disk on its own, so a caller must run
     * load on it before the fields reflect the file.
     */
    private static GPUConfig instance;

    /**
     * Every feature switch starts false. A file written on first run therefore turns every
     * offloaded task off until a key is edited to true.
     */
    public boolean chunkGenEnabled = false;
    public boolean lightingEnabled = false;
    public boolean pathfindingEnabled = false;
    public boolean explosionEnabled = false;
    public boolean redstoneEnabled = false;
    public boolean randomTickEnabled = false;
    public boolean structureGenEnabled = false;
    public boolean entityPhysicsEnabled = false;

    // Correctness verifier for the GPU density kernel.
    public boolean chunkGenVerify = false;

    // Subtree-selection threshold for the GPU density kernel.
    public int chunkGenMinSubtree = 8;

    // Maximum number of chunks coalesced into one density dispatch.
    public int chunkGenMaxBatch = 1;

    // Linger window bounds for chunk density coalescing (microseconds).
    public long chunkGenMinLingerMicros = 25;
    public long chunkGenMaxLingerMicros = 400;

    public int pathfindingMinBatch = 4;
    public int physicsMinEntities = 16;

    public int lightingMaxIterations = 15;
    public int pathfindingMaxIterations = 200;
    public int explosionMaxRaySteps = 32;

    public boolean debugMode = false;
    public boolean logPerformance = false;

    /**
     * Synchronized so two threads making the first call cannot each build an instance. After that,
     * every call returns the same object.
     */
    public static synchronized GPUConfig getInstance()
    {
        if (instance == null)
        {
            instance = new GPUConfig();
        }
        return instance;
    }

    public void load(Path configDir)
    {
        Path configFile = configDir.resolve("bralerio.properties");

        // With no file yet, the defaults are written out as a template and used as they are,
        // without a read.
        if (!Files.exists(configFile))
        {
            save(configFile);
            return;
        }

        Properties props = new Properties();
        try (InputStream is = Files.newInputStream(configFile))
        {
            props.load(is);

            // Each lookup passes the field's current value as its fallback, so a key left out of
            // the file keeps that value rather than being reset.
            chunkGenEnabled = getBool(props, "chunkgen.enabled", chunkGenEnabled);
            lightingEnabled = getBool(props, "lighting.enabled", lightingEnabled);
            pathfindingEnabled = getBool(props, "pathfinding.enabled", pathfindingEnabled);
            explosionEnabled = getBool(props, "explosion.enabled", explosionEnabled);
            redstoneEnabled = getBool(props, "redstone.enabled", redstoneEnabled);
            randomTickEnabled = getBool(props, "randomtick.enabled", randomTickEnabled);
            structureGenEnabled = getBool(props, "structuregen.enabled", structureGenEnabled);
            entityPhysicsEnabled = getBool(props, "entityphysics.enabled", entityPhysicsEnabled);

            // No ranges are enforced. For example, chunkgen.maxBatch=0 or -5 is stored exactly as
            // written.
            chunkGenMaxBatch = getInt(props, "chunkgen.maxBatch", chunkGenMaxBatch);
            chunkGenVerify = getBool(props, "chunkgen.verify", chunkGenVerify);
            chunkGenMinSubtree = getInt(props, "chunkgen.minSubtree", chunkGenMinSubtree);
            // The two linger fields are longs but go through getInt. A file value beyond int
            // range, such as 3000000000, makes parseInt fail and keeps the current value, and the
            // int result widens back to long on assignment.
            chunkGenMinLingerMicros = getInt(props, "chunkgen.minLingerMicros",
                                             (int) chunkGenMinLingerMicros);
            chunkGenMaxLingerMicros = getInt(props, "chunkgen.maxLingerMicros",
                                             (int) chunkGenMaxLingerMicros);
            pathfindingMinBatch = getInt(props, "pathfinding.minBatch", pathfindingMinBatch);
            physicsMinEntities = getInt(props, "physics.minEntities", physicsMinEntities);

            lightingMaxIterations = getInt(props, "lighting.maxIterations", lightingMaxIterations);
            pathfindingMaxIterations = getInt(props, "pathfinding.maxIterations", pathfindingMaxIterations);
            explosionMaxRaySteps = getInt(props, "explosion.maxRaySteps", explosionMaxRaySteps);

            debugMode = getBool(props, "debug", debugMode);
            logPerformance = getBool(props, "logPerformance", logPerformance);

            // Logged only after every key has been read without an I/O error.
            LOGGER.info("[BraleRio] Configuration loaded from {}", configFile);
        }
        catch (IOException e)
        {
            // Returning here skips the save below, so a file that could not be read is not
            // overwritten with the in-memory values.
            LOGGER.warn("[BraleRio] Failed to load config: {}", e.getMessage());
            return;
        }

        // Rewriting after a good load brings the file up to date. Missing keys are added with
        // their current values, and unparsable integers are replaced by the value kept. Unknown
        // keys and hand-written comments are lost, because only the known keys are stored.
        save(configFile);
    }

    /**
     * Serialises every field as its String.valueOf text, which is the same form getBool and getInt
     * parse on the next load.
     */
    public void save(Path configFile)
    {
        Properties props = new Properties();

        props.setProperty("chunkgen.enabled", String.valueOf(chunkGenEnabled));
        props.setProperty("lighting.enabled", String.valueOf(lightingEnabled));
        props.setProperty("pathfinding.enabled", String.valueOf(pathfindingEnabled));
        props.setProperty("explosion.enabled", String.valueOf(explosionEnabled));
        props.setProperty("redstone.enabled", String.valueOf(redstoneEnabled));
        props.setProperty("randomtick.enabled", String.valueOf(randomTickEnabled));
        props.setProperty("structuregen.enabled", String.valueOf(structureGenEnabled));
        props.setProperty("entityphysics.enabled", String.valueOf(entityPhysicsEnabled));

        props.setProperty("chunkgen.maxBatch", String.valueOf(chunkGenMaxBatch));
        props.setProperty("chunkgen.verify", String.valueOf(chunkGenVerify));
        props.setProperty("chunkgen.minSubtree", String.valueOf(chunkGenMinSubtree));
        props.setProperty("chunkgen.minLingerMicros", String.valueOf(chunkGenMinLingerMicros));
        props.setProperty("chunkgen.maxLingerMicros", String.valueOf(chunkGenMaxLingerMicros));
        props.setProperty("pathfinding.minBatch", String.valueOf(pathfindingMinBatch));
        props.setProperty("physics.minEntities", String.valueOf(physicsMinEntities));

        props.setProperty("lighting.maxIterations", String.valueOf(lightingMaxIterations));
        props.setProperty("pathfinding.maxIterations", String.valueOf(pathfindingMaxIterations));
        props.setProperty("explosion.maxRaySteps", String.valueOf(explosionMaxRaySteps));

        props.setProperty("debug", String.valueOf(debugMode));
        props.setProperty("logPerformance", String.valueOf(logPerformance));

        try
        {
            // Creates any missing parent directories first, so the first save into a new config
            // directory can still open the file.
            Files.createDirectories(configFile.getParent());
            try (OutputStream os = Files.newOutputStream(configFile))
            {
                // Properties.store writes each header line as a # comment and adds a timestamp
                // comment. Keys appear in the table's own order, not the order they were set
                // above.
                props.store(os, HEADER);
            }
        }
        catch (IOException e)
        {
            // The failure is only logged. The caller gets no signal, and the fields keep their
            // in-memory values.
            LOGGER.warn("[BraleRio] Failed to save config: {}", e.getMessage());
        }
    }

    private boolean getBool(Properties props, String key, boolean defaultVal)
    {
        // parseBoolean yields true only for "true" in any letter case. Other text such as "yes" or
        // "1" reads as false, not as the default.
        return Boolean.parseBoolean(props.getProperty(key, String.valueOf(defaultVal)));
    }

    private int getInt(Properties props, String key, int defaultVal)
    {
        try
        {
            // Text that is not a plain decimal int, such as "8x" or "4.5", throws and falls back
            // to defaultVal, while "-3" parses and is kept.
            return Integer.parseInt(props.getProperty(key, String.valueOf(defaultVal)));
        }
        catch (NumberFormatException e)
        {
            return defaultVal;
        }
    }

    /**
     * Header comment written at the top of {@code bralerio.properties}.
     */
    private static final String HEADER = """
        BraleRio Configuration - GPU Server Acceleration

        Every task below defaults to false. Each one trades vanilla behaviour for
        GPU throughput, so enable them individually and knowingly:

          chunkgen      Moves the noise density evaluation onto the GPU. This one
                        does NOT trade away vanilla behaviour: the density kernel
                        is transpiled from the world's own noise router and is
                        bit-for-bit identical to vanilla, so caves, biomes, ores,
                        surface rules and structures are all unchanged, and a
                        chunk generated on the CPU cannot be told from one
                        generated on the GPU. Any subtree the transpiler does not
                        recognise simply stays on the CPU.

                        MEASURED: correct but currently SLOWER than the CPU. A
                        1521-chunk Chunky pre-generation took 11s with it on
                        against 6s off. Minecraft asks for one cell column at a
                        time (49 values) and only one thread is in the noise
                        stage at once, so each dispatch is ~60us of latency for
                        ~30us of arithmetic and there is nothing to batch with.
                        The kernel itself runs at 46M samples/s; in situ it
                        manages 0.8M. Enable it for the bit-exactness, or to
                        experiment, not to go faster today.
          lighting      REPLACES vanilla lighting. A 3x3 chunk neighbourhood is
                        flooded on the GPU and the centre chunk's light kept, so
                        light does cross chunk borders - but only one chunk's
                        worth. Vanilla's engine is global and incremental.

                        MEASURED: only ~23% of light values match vanilla, and it
                        writes light sections vanilla leaves empty. This is NOT a
                        vanilla-equivalent light engine and will look wrong.
          pathfinding   REPLACES vanilla mob paths with a GPU A* over a nav grid.
                        Mobs will not route identically to vanilla.
          explosion     REPLACES vanilla explosions. Blocks are removed, but there
                        is no entity damage, knockback, sound, or particles.
          redstone      REPLACES vanilla wire updates with a batched GPU solve.
                        Only wire and directly adjacent power sources are modelled.
          randomtick    RUNS IN ADDITION TO vanilla random ticks, so crops, fire and
                        ice effectively tick twice as often.
          structuregen  RUNS IN ADDITION TO vanilla feature placement, so enabling it
                        adds ore on top of what vanilla already generated.
          entityphysics RUNS IN ADDITION TO vanilla entity movement, so gravity and
                        drag are applied twice. Players are always excluded.

        Set debug=true and logPerformance=true to verify GPU offloading is working.""";
}
