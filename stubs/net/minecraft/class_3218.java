// Stand-in for Minecraft's server world: blocks, entities, players, chunk manager, lighting and a tick.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

public class class_3218 extends class_1937 implements class_5281 {
    public final Random field_9229;
    private final long seed;
    private final List<class_1297> entities = new ArrayList<>();
    private final List<class_3222> players = new ArrayList<>();
    private final Server server = new Server();
    private final class_3215 chunkManager;
    private final class_3227 lightingProvider;
    private final class_1928 gameRules = new class_1928();

    public class_3218(long seed, int minY, int height) {
        super(minY, height);
        this.seed = seed;
        this.field_9229 = new Random(seed);
        this.chunkManager = new class_3215(this);
        this.lightingProvider = new class_3227(chunkManager);
    }

    public long method_8412() { return seed; }

    public void addEntity(class_1297 entity) {
        entities.add(entity);
        if (entity instanceof class_3222 player) players.add(player);
    }

    public Iterable<class_1297> method_27909() { return entities; }

    public List<class_3222> method_18456() { return players; }

    public Server method_8503() { return server; }

    public class_3215 method_14178() { return chunkManager; }

    public class_3227 lightingProvider() { return lightingProvider; }

    public class_1928 method_64395() { return gameRules; }

    /** Removes the block. */
    public boolean method_8650(class_2338 pos, boolean move) {
        return method_8652(pos, class_2246.field_10124.method_9564(), 3);
    }

    /** Breaks the block, as an explosion or a player does; false when there was nothing to break. */
    public boolean method_22352(class_2338 pos, boolean drop) {
        if (method_8320(pos).method_26215()) return false;
        return method_8650(pos, false);
    }

    /**
     * Light level: full sky light where nothing that blocks light stands above, else none, and at
     * least the block's own emission.
     */
    public int method_22339(class_2338 pos) {
        int sky = 15;
        for (int y = pos.method_10264() + 1; y < minY + height; y++) {
            if (method_8320(new class_2338(pos.method_10263(), y, pos.method_10260())).method_26193() > 0) {
                sky = 0;
                break;
            }
        }
        return Math.max(sky, method_8320(pos).method_26213());
    }

    /** World tick: the chunk manager ticks; the stand-in has no other vanilla world work. */
    public void method_18765(BooleanSupplier shouldKeepTicking) {
        chunkManager.method_14161();
    }

    /** The server this world belongs to. */
    public static class Server {
        private final PlayerList playerList = new PlayerList();

        public PlayerList method_3760() { return playerList; }
    }

    /** The server's player list and its simulation distance in chunks. */
    public static class PlayerList {
        private int simulationDistance = 2;

        public int method_38651() { return simulationDistance; }

        public void setSimulationDistance(int chunks) { simulationDistance = chunks; }
    }
}
