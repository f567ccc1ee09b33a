// Stand-in for EMI's EmiConfig: the viewer's settings as annotated static fields, their shipped
// defaults, and the settings file (config/emi.css) they are written to.
package dev.emi.emi.config;

import com.mojang.blaze3d.platform.InputConstants;

import dev.emi.emi.input.EmiBind;
import dev.emi.emi.input.EmiInput;

import it.unimi.dsi.fastutil.ints.IntList;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;

public class EmiConfig {
    public static final String DEFAULT_CONFIG = """
            general {
            	enabled: true;
            	help-level: normal;
            }
            ui {
            	append-item-mod-id: true;
            	left-sidebar-pages: favorites;
            	right-sidebar-pages: index, craftables;
            	right-sidebar-size: 12, 100;
            	right-sidebar-align: right, top;
            	left-sidebar-subpanels: ;
            	sidebar-theme: transparent;
            }
            binds {
            	toggle-visibility: key.keyboard.o;
            	view-recipes: key.keyboard.r;
            	favorite: key.keyboard.a;
            	back: key.keyboard.backspace;
            }
            """;

    /** Which choices an enum setting offers, by key; absent keys offer all. */
    public static final Map<String, Predicate<?>> FILTERS = new LinkedHashMap<>();

    @ConfigValue("general.enabled")
    public static boolean enabled = true;

    @Comment("How much help text is shown.")
    @ConfigValue("general.help-level")
    public static HelpLevel helpLevel = HelpLevel.NORMAL;

    @ConfigValue("ui.append-item-mod-id")
    public static boolean appendItemModId = true;

    @ConfigGroup("ui.left-sidebar")
    @ConfigValue("ui.left-sidebar-pages")
    public static SidebarPages leftSidebarPages = new SidebarPages(SidebarSide.LEFT, List.of(SidebarType.FAVORITES));

    @ConfigGroupEnd
    @ConfigValue("ui.left-sidebar-subpanels")
    public static SidebarSubpanels leftSidebarSubpanels = new SidebarSubpanels(List.of());

    @ConfigGroup("ui.right-sidebar")
    @ConfigValue("ui.right-sidebar-pages")
    public static SidebarPages rightSidebarPages = new SidebarPages(SidebarSide.RIGHT,
            List.of(SidebarType.INDEX, SidebarType.CRAFTABLES));

    @ConfigValue("ui.right-sidebar-size")
    public static IntGroup rightSidebarSize = new IntGroup("emi.sidebar.size.", List.of("columns", "rows"), IntList.of(12, 100));

    @ConfigGroupEnd
    @ConfigValue("ui.right-sidebar-align")
    public static ScreenAlign rightSidebarAlign = new ScreenAlign(ScreenAlign.Horizontal.RIGHT, ScreenAlign.Vertical.TOP);

    @ConfigValue("ui.sidebar-theme")
    public static SidebarTheme sidebarTheme = SidebarTheme.TRANSPARENT;

    @ConfigValue("binds.toggle-visibility")
    public static EmiBind toggleVisibility = new EmiBind("key.emi.toggle_visibility", 79);

    @ConfigValue("binds.view-recipes")
    public static EmiBind viewRecipes = new EmiBind("key.emi.view_recipes", 82);

    @ConfigValue("binds.favorite")
    public static EmiBind favorite = new EmiBind("key.emi.favorite", 65);

    @ConfigValue("binds.back")
    public static EmiBind back = new EmiBind("key.emi.back", InputConstants.KEY_BACKSPACE);

    /** The settings as the file holds them. */
    public static String getSavedConfig() {
        Map<String, List<String>> groups = new LinkedHashMap<>();
        // Comment text is left out of the file here, unlike EMI, which writes each setting's
        // comment above its line in the saved settings.
        for (Field field : EmiConfig.class.getFields()) {
            ConfigValue value = field.getAnnotation(ConfigValue.class);
            if (value == null) continue;
            String key = value.value();
            int dot = key.indexOf('.');
            try {
                groups.computeIfAbsent(key.substring(0, dot), k -> new ArrayList<>())
                        .add("\t" + key.substring(dot + 1) + ": " + write(field.get(null)) + ";");
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        StringBuilder out = new StringBuilder();
        groups.forEach((group, lines) -> {
            out.append(group).append(" {\n");
            for (String line : lines) out.append(line).append('\n');
            out.append("}\n\n");
        });
        return out.toString();
    }

    public static void writeConfig() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("emi.css");
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, getSavedConfig(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
    }

    /**
     * The pages as they are saved: this project's EMI leaves out the pages the crafting planner put in for
     * the session (its Team page), through {@code TeamPage.written}; called by name, as the planner is
     * built after the viewer.
     */
    @SuppressWarnings("unchecked")
    private static List<SidebarPages.SidebarPage> saved(List<SidebarPages.SidebarPage> pages) {
        try {
            return (List<SidebarPages.SidebarPage>) Class.forName(TEAM_PAGE).getMethod("written", List.class).invoke(null, pages);
        } catch (ReflectiveOperationException | LinkageError e) {
            return pages;
        }
    }

    private static final String TEAM_PAGE = "dev.galvimex.slate.crafting.team.client.TeamPage";

    private static String write(Object value) {
        if (value instanceof ConfigEnum e) return e.getName();
        if (value instanceof SidebarPages pages) {
            return saved(pages.pages).stream().map(p -> p.type.getName()).collect(Collectors.joining(", "));
        }
        if (value instanceof SidebarSubpanels s) {
            return s.subpanels.stream().map(p -> p.type.getName() + " " + p.rows).collect(Collectors.joining(", "));
        }
        if (value instanceof IntGroup g) {
            return g.values.intStream().mapToObj(String::valueOf).collect(Collectors.joining(", "));
        }
        if (value instanceof ScreenAlign a) return a.horizontal.getName() + ", " + a.vertical.getName();
        if (value instanceof EmiBind b) {
            return b.boundKeys.stream().filter(k -> !k.isUnbound())
                    .map(k -> ((k.modifiers & EmiInput.CONTROL_MASK) != 0 ? "control " : "")
                            + ((k.modifiers & EmiInput.SHIFT_MASK) != 0 ? "shift " : "") + k.key.getName())
                    .collect(Collectors.joining(", "));
        }
        return String.valueOf(value);
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface ConfigValue {
        String value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Comment {
        String value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface ConfigGroup {
        String value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface ConfigGroupEnd {
    }
}
