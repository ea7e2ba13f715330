// Stand-in for Fabric Loader's launcher: applies every mod's mixin config to Minecraft's classes as they load.
package net.fabricmc.loader.impl.launch;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.impl.StandinLoader;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/** A Java agent: -javaagent for the tests, Launcher-Agent-Class for the server jar. */
public final class MixinAgent {
    private MixinAgent() {}

    private static final Pattern GENERATED = Pattern.compile("net/minecraft/[\\w/$]*\\$Anonymous\\$\\w+");
    private static final Set<String> DEFINED = ConcurrentHashMap.newKeySet();
    private static Method defineClass;

    public static void premain(String args, Instrumentation instrumentation) throws ReflectiveOperationException {
        MixinBootstrap.init();
        StandinLoader.instance().mixinConfigs().forEach(Mixins::addConfiguration);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        instrumentation.redefineModule(Object.class.getModule(), Set.of(), Map.of(),
            Map.of("java.lang", Set.of(MixinAgent.class.getModule())), Set.of(), Map.of());
        defineClass = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
        defineClass.setAccessible(true);
        // Fabric Loader applies mixins inside its own Knot class loader; this stub instead weaves
        // through a java.lang.instrument transformer, and only for classes under net/minecraft/,
        // while Knot also weaves mod classes.
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (name == null || !name.startsWith("net/minecraft/")) return null;
                try {
                    return defineGenerated(loader, StandinMixinService.transformer.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes));
                } catch (Throwable t) {
                    // The JVM drops a transformer's exception silently and loads the class unwoven.
                    t.printStackTrace();
                    throw t;
                }
            }
        });
    }

    /** A mixin's anonymous classes become classes Mixin generates, in no class file: defined beside the target that uses them. */
    private static byte[] defineGenerated(ClassLoader loader, byte[] woven) {
        Matcher m = GENERATED.matcher(new String(woven, StandardCharsets.ISO_8859_1));
        while (m.find()) {
            String name = m.group().replace('/', '.');
            if (!DEFINED.add(name)) continue;
            byte[] generated = StandinMixinService.transformer.transformClassBytes(name, name, null);
            try {
                defineClass.invoke(loader, name, generated, 0, generated.length);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return woven;
    }

    public static void agentmain(String args, Instrumentation instrumentation) throws ReflectiveOperationException {
        premain(args, instrumentation);
    }
}
