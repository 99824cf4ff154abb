// Stand-in for the Fabric loader: reads fabric.mod.json from the class path, applies the mixin
// configs it names with sponge-mixin's real transformer as classes load (a Java agent), and calls
// each "main" entrypoint.
package net.fabricmc.loader.standin;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ModInitializer;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class StandinLoader {
    private static final String[] NOT_TRANSFORMED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
            "org/objectweb/", "com/google/", "org/junit/", "org/opentest4j/", "org/apiguardian/", "org/apache/maven/",
            "org/joml/", "net/fabricmc/loader/standin/"};

    private static final List<JsonObject> mods = new ArrayList<>();
    private static boolean agentActive;
    private static boolean started;

    private StandinLoader() {
    }

    /** Java agent entry: reads the mods, sets Mixin up and transforms every class as it loads. */
    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = new JsonParser().parse(reader).getAsJsonObject();
                mods.add(mod);
                if (mod.has("mixins")) {
                    for (JsonElement config : mod.getAsJsonArray("mixins")) {
                        // An object entry's environment field is ignored here, so every listed
                        // config is applied, unlike Fabric Loader, which skips configs whose
                        // environment does not match the running side.
                        Mixins.addConfiguration(config.isJsonObject()
                                ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
                    }
                }
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = StandinMixinService.createTransformer();
        ThreadLocal<Boolean> busy = ThreadLocal.withInitial(() -> false);
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader == null || name == null || redefined != null || busy.get() || excluded(name)) {
                    return null;
                }
                busy.set(true);
                try {
                    String dotted = name.replace('/', '.');
                    return transformer.transformClassBytes(dotted, dotted, bytes);
                } catch (Throwable t) {
                    System.err.println("[StandinLoader] mixin transform failed for " + name + ": " + t);
                    t.printStackTrace();
                    throw t;
                } finally {
                    busy.set(false);
                }
            }
        });
        agentActive = true;
    }

    private static boolean excluded(String name) {
        for (String prefix : NOT_TRANSFORMED) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** Creates each mod's "main" entrypoints and calls onInitialize, once per process. */
    public static synchronized void start() throws ReflectiveOperationException {
        if (!agentActive) {
            throw new IllegalStateException("the stand-in loader runs as a Java agent: start the JVM with -javaagent:host-standin.jar");
        }
        if (started) {
            return;
        }
        started = true;
        for (JsonObject mod : mods) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has("main")) {
                continue;
            }
            for (JsonElement entry : entrypoints.getAsJsonArray("main")) {
                // An object entry's adapter field is ignored and the class is built through its
                // no-argument constructor, unlike Fabric Loader, which hands such entries to the
                // named language adapter.
                String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                System.out.println("[StandinLoader] " + mod.get("id").getAsString() + ": main entrypoint " + className);
                ((ModInitializer) Class.forName(className).getDeclaredConstructor().newInstance()).onInitialize();
            }
        }
    }
}
