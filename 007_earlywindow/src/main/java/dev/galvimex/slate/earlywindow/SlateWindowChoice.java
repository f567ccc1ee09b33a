package dev.galvimex.slate.earlywindow;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;

import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLConfig;
import net.minecraftforge.fml.loading.ImmediateWindowProvider;

/**
 * Chooses the start-up window named in {@code config/fml.toml}.
 *
 * <p>Only runs for client launch targets, and only when the immediate
 * window is enabled in the config. With Slate's look on, Forge's own
 * window is replaced by Slate's ({@code slate_early_window}, shown from
 * the next start). A provider name that no jar offers is repaired to
 * Slate's window or Forge's own, depending on whether Slate's look is on.
 * Any other existing choice is left alone.</p>
 *
 * <p>Every failure is caught and logged, so the game always starts.</p>
 */
public final class SlateWindowChoice implements ITransformationService {

    private static final String FML_WINDOW = "fmlearlywindow";

    /** Client launch targets. */
    private static final List<String> CLIENT =
            List.of("forgeclient", "forgeclientuserdev", "forgeclientdev");

    @Override
    public String name() {
        return "slate_early_window_choice";
    }

    @Override
    public void initialize(IEnvironment environment) {
        // Nothing to read.
    }

    @Override
    public void onLoad(IEnvironment env, Set<String> otherServices) {
        try {
            // An unset launch target is treated as a client, so the choice still runs when the
            // environment does not report one.
            String target = env.getProperty(IEnvironment.Keys.LAUNCHTARGET.get())
                    .orElse("");
            if (!target.isEmpty() && !CLIENT.contains(target)) {
                return;
            }
            // With the immediate window switched off no provider is shown at all, so the chosen
            // name does not matter and is left untouched.
            if (!FMLConfig.getBoolConfigValue(FMLConfig.ConfigValue.EARLY_WINDOW_CONTROL)) {
                return;
            }
            String current = FMLConfig.getConfigValue(FMLConfig.ConfigValue.EARLY_WINDOW_PROVIDER);
            // Already Slate's window: nothing to change, whether Slate's look is on or off.
            if ("slate_early_window".equals(current)) {
                return;
            }
            boolean slate = SlateLook.enabled();
            if (FML_WINDOW.equals(current)) {
                if (!slate) {
                    return; // Forge's flat window stays when Slate's look is off
                }
                FMLConfig.updateConfig(
                        FMLConfig.ConfigValue.EARLY_WINDOW_PROVIDER, "slate_early_window");
                SlateLook.LOGGER.info(
                        "[Slate] config/fml.toml now names Slate's start-up window ({}): it shows from the next start",
                        "slate_early_window");
                return;
            }
            // A null or blank name counts as unoffered and is repaired below.
            if (current != null && !current.isBlank() && offered(current)) {
                // Somebody else's window is chosen and present: theirs to show.
                return;
            }
            // The name is missing or matches no offered provider, so FML
            // loaded no window this start.
            String repaired = slate ? "slate_early_window" : FML_WINDOW;
            // The new name is written now but FML has already picked its window for this start, so
            // it only takes effect next time.
            FMLConfig.updateConfig(
                    FMLConfig.ConfigValue.EARLY_WINDOW_PROVIDER, repaired);
            SlateLook.LOGGER.warn("[Slate] config/fml.toml named a start-up window no jar offers (\"{}\"),"
                            + " so this start had none: it now names {} ({}), which shows from the next start",
                    current, repaired, slate ? "Slate's" : "Forge's own");
        } catch (RuntimeException | LinkageError e) {
            // The screen is Forge's default, never a crash.
            SlateLook.LOGGER.warn("[Slate] could not choose Slate's start-up window in config/fml.toml: {}",
                    e.toString());
        }
    }

    /** Whether any jar in this layer offers a window with this name.
     *  A provider that fails to load is skipped; any other failure
     *  answers "yes", so a real choice is never overwritten. */
    private static boolean offered(String provider) {
        try {
            // Outside a module layer (unnamed module) the class loader is searched instead.
            ModuleLayer layer = SlateWindowChoice.class.getModule().getLayer();
            ServiceLoader<ImmediateWindowProvider> loader = layer != null
                    ? ServiceLoader.load(layer, ImmediateWindowProvider.class)
                    : ServiceLoader.load(ImmediateWindowProvider.class,
                            SlateWindowChoice.class.getClassLoader());
            // Each provider is instantiated separately, so one broken jar is skipped without
            // hiding the providers after it.
            for (Iterator<ServiceLoader.Provider<ImmediateWindowProvider>> it = loader.stream().iterator();
                    it.hasNext(); ) {
                try {
                    if (provider.equals(it.next().get().name())) {
                        return true;
                    }
                } catch (ServiceConfigurationError
                        | RuntimeException | LinkageError bound) {
                    // A jar that could not bind blocks nothing.
                }
            }
            return false;
        } catch (ServiceConfigurationError
                | RuntimeException | LinkageError whole) {
            // An answer of true keeps the current name, so a lookup that fails as a whole never
            // rewrites the config.
            return true;
        }
    }

    @Override
    public List<ITransformer> transformers() {
        // Only onLoad is needed: this service changes no classes.
        return List.of();
    }
}
