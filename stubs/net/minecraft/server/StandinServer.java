// Stand-in for Minecraft's dedicated server: starts the mods, builds one small world, ticks it and runs console commands.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.impl.StandinLoader;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_2794;
import net.minecraft.class_2818;
import net.minecraft.class_3218;
import net.minecraft.class_5284;
import net.minecraft.class_7138;
import net.minecraft.class_7871;

public class StandinServer {
    private static final long SEED = 20240601L;

    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_3218 world = new class_3218(SEED, -64, 384);
    private final class_7138 noiseConfig;
    private final class_2794 generator = new class_2794();
    private volatile boolean running = true;

    /** Fires command registration and makes the world's noise config; the mods have started already. */
    public StandinServer() {
        CommandRegistrationCallback.EVENT.listeners().forEach(callback -> callback.register(dispatcher, null, null));
        noiseConfig = new class_7138(new class_5284(), new class_7871<>(), SEED);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        StandinLoader.instance().startMods();
        StandinServer server = new StandinServer();
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) server.generateChunk(x, z);
        }
        class_2168 console = new class_2168(4, System.out::println, server);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String command = line;
                    server.execute(() -> server.command(command, console));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            server.execute(() -> server.command("stop", console));
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println("Done. Commands: bralerio, chunky start <radius in chunks>, stop");
        while (server.running) {
            server.tick();
            Thread.sleep(50);
        }
        ServerLifecycleEvents.SERVER_STOPPING.listeners().forEach(listener -> listener.onServerStopping(server));
    }

    /** One server tick: the world ticks, then the work queued for this tick runs. */
    public void tick() {
        world.method_18765(() -> true);
        for (int queued = tasks.size(); queued > 0; queued--) tasks.poll().run();
    }

    /** Runs the task on the server thread at the end of the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void command(String line, class_2168 source) {
        if (line.trim().equals("stop")) {
            running = false;
            return;
        }
        try {
            dispatcher.execute(line, source);
        } catch (Exception e) {
            source.method_9226(() -> class_2561.method_43470(e.getMessage()), false);
        }
    }

    /** Generates a chunk as the server does: terrain, the feature step, then light. */
    public void generateChunk(int chunkX, int chunkZ) {
        class_2818 chunk = world.loadChunk(chunkX, chunkZ);
        generator.generate(chunk, noiseConfig);
        generator.method_12102(world, chunk, null);
        world.lightingProvider().method_17310(chunk, false);
    }

    /** The world's noise config, made after the mods' entrypoints have run. */
    public class_7138 noiseConfig() {
        return noiseConfig;
    }
}
