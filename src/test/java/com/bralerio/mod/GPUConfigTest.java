package com.bralerio.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Checks GPUConfig.load against a temporary directory. A missing bralerio.properties is created
 * with all 20 keys at their defaults. A present file is parsed key by key, malformed values are
 * handled case by case, and the file is then rewritten whole. The written helper reads the file
 * back as Properties after each load.
 */
class GPUConfigTest {

    @TempDir
    Path dir;

    private Properties written() throws Exception {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(dir.resolve("bralerio.properties"))) {
            props.load(in);
        }
        return props;
    }

    @Test
    void missingFileIsWrittenWithEveryKeyAtItsDefault() throws Exception {
        new GPUConfig().load(dir);

        Properties props = written();
        // There are twenty keys in all, and each of the eight task enabled flags defaults to
        // false.
        assertEquals(20, props.size());
        for (String task : new String[] {"chunkgen", "lighting", "pathfinding", "explosion",
                "redstone", "randomtick", "structuregen", "entityphysics"}) {
            assertEquals("false", props.getProperty(task + ".enabled"), task);
        }
        assertEquals("1", props.getProperty("chunkgen.maxBatch"));
        assertEquals("4", props.getProperty("pathfinding.minBatch"));
        assertEquals("400", props.getProperty("chunkgen.maxLingerMicros"));
        // The header comment written by Properties.store leads the file.
        assertTrue(Files.readString(dir.resolve("bralerio.properties")).startsWith("#BraleRio Configuration"));
    }

    @Test
    void valuesAreReadBackAndMalformedOnesKeepOrTakeTheDocumentedValue() throws Exception {
        Files.writeString(dir.resolve("bralerio.properties"), String.join("\n",
            "lighting.enabled=TRUE",
            "explosion.enabled=yes",
            "physics.minEntities=20",
            "pathfinding.minBatch=four",
            "chunkgen.maxLingerMicros=99999999999",
            "debug=true"));
        GPUConfig config = new GPUConfig();
        // Set before loading to show that a non-true value in the file clears an earlier true.
        config.explosionEnabled = true;
        config.load(dir);

        // TRUE is accepted, so the check for true ignores case.
        assertTrue(config.lightingEnabled);
        // Any text but "true" reads as false, even over an earlier true.
        assertFalse(config.explosionEnabled);
        assertEquals(20, config.physicsMinEntities);
        // The unparsable four leaves the value at 4.
        assertEquals(4, config.pathfindingMinBatch);
        // Out of int range: the current value stays.
        assertEquals(400, config.chunkGenMaxLingerMicros);
        assertTrue(config.debugMode);
        // The file is rewritten whole after a load.
        assertEquals("20", written().getProperty("physics.minEntities"));
        // The rewrite keeps the key count at 20, whatever the input file held.
        assertEquals(20, written().size());
    }
}
