// Stand-in for the Chunky mod: its entrypoint, API and events, and the pre-generation its "chunky start" command runs.
package chunky;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.server.StandinServer;

/** The entrypoint is also what getChunky() and getApi() return. */
public class ChunkyMod implements ModInitializer {
    private final List<Consumer<Progress>> progressListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<Complete>> completeListeners = new CopyOnWriteArrayList<>();

    /** Percentage of the run's chunks done. */
    public record Progress(double progress) {}

    public record Complete(int chunks) {}

    @Override
    public void onInitialize() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
            dispatcher.register(class_2170.<class_2168>method_9247("chunky").executes(context -> {
                // Every input that starts with "chunky" runs this body and its last word is parsed
                // as the radius, so a bare "chunky" throws NumberFormatException, whereas Chunky
                // itself answers that with its command help.
                String[] words = context.getInput().trim().split("\\s+");
                int radius = Integer.parseInt(words[words.length - 1]);
                context.getSource().method_9226(() -> class_2561.method_43470(
                    "Task started: " + (2 * radius + 1) * (2 * radius + 1) + " chunks"), false);
                start(context.getSource().server(), radius);
                return 1;
            })));
    }

    public ChunkyMod getChunky() { return this; }

    public ChunkyMod getApi() { return this; }

    public void onGenerationProgress(Consumer<Progress> listener) { progressListeners.add(listener); }

    public void onGenerationComplete(Consumer<Complete> listener) { completeListeners.add(listener); }

    /** Generates the square of chunks within the radius of chunk 0,0, one chunk per server tick. */
    public void start(StandinServer server, int radius) {
        server.execute(() -> generate(server, radius, 0));
    }

    private void generate(StandinServer server, int radius, int done) {
        int side = 2 * radius + 1;
        server.generateChunk(done % side - radius, done / side - radius);
        Progress progress = new Progress(100.0 * (done + 1) / (side * side));
        progressListeners.forEach(listener -> listener.accept(progress));
        if (done + 1 < side * side) {
            server.execute(() -> generate(server, radius, done + 1));
        } else {
            completeListeners.forEach(listener -> listener.accept(new Complete(side * side)));
        }
    }
}
