package dev.galvimex.slate.quests.server.adv;

import dev.galvimex.slate.core.platform.ModInfo;
import dev.galvimex.slate.core.platform.SlatePlatform;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * The root advancements of the running server, and what can be said about the tree under each of them.
 */
public final class AdvTrees {

    /** One root advancement of the game and a summary of its tree. */
    public static final class Tree {
        /** Its advancement id. */
        public String root = "";
        public String namespace = "";
        public String mod = "";
        public String title = "";
        public String description = "";
        /** Its icon, by its item id, or empty when it has none. */
        public String icon = "";
        /** How many advancements of the tree have a display, the root included. */
        public int count;
        /** How many of those are hidden. */
        public int hidden;
        /** The chapter id the tree converts to. */
        public String chapter = "";
        public boolean exists;
        public String converted = "";
        public @Nullable AdvOptions options;
    }

    /** The root advancements that have a display, the vanilla ones first, in the order of the game. */
    public static List<AdvancementNode> roots(MinecraftServer server) {
        List<AdvancementNode> out = new ArrayList<>();
        for (AdvancementNode root : server.getAdvancements().tree().roots()) {
            // A root without a display has no tab of its own.
            if (root.advancement().display().isPresent()) out.add(root);
        }
        // Vanilla's trees first, in the order of the game, then the other vanilla roots, then the modded ones; ties by id.
        out.sort(Comparator.comparingInt((AdvancementNode n) -> rank(n.holder().id())).thenComparing(n -> n.holder().id().toString()));
        return out;
    }

    /**
     * The vanilla roots, in the order the game gives them: Story, Nether, End, Adventure, Husbandry.
     */
    private static final List<String> GAME = List.of(
            "story/root", "nether/root", "end/root", "adventure/root", "husbandry/root");

    private static int rank(ResourceLocation id) {
        // Every modded root ranks the same, so they end up ordered by their full id.
        if (!id.getNamespace().equals("minecraft")) return 100;
        int i = GAME.indexOf(id.getPath());
        // Any other vanilla root comes after these, but before the modded ones.
        return i < 0 ? 50 : i;
    }

    /**
     * The roots a word asks for.
     *
     * <p>A full advancement id, or the path of a vanilla root, gives that one root; otherwise a namespace gives all of its roots. {@code *} gives every root, and an empty word none.
     */
    public static List<AdvancementNode> find(MinecraftServer server, String word) {
        // Words are trimmed and lower-cased, and ids are matched as given, so an id holding
        // capitals is never found.
        String w = word.trim().toLowerCase(Locale.ROOT);
        List<AdvancementNode> all = roots(server);
        List<AdvancementNode> out = new ArrayList<>();
        // The empty check comes after roots() is built, so an empty word still walks the server's
        // roots once.
        if (w.isEmpty()) return out;
        if (w.equals("*")) return all;
        for (AdvancementNode root : all) {
            ResourceLocation id = root.holder().id();
            // An exact id or a vanilla path wins over a namespace, so "story/root" gives one root
            // even when a namespace matches too.
            if (id.toString().equals(w) || (id.getNamespace().equals("minecraft") && id.getPath().equals(w))) {
                return List.of(root);
            }
        }
        for (AdvancementNode root : all) {
            if (root.holder().id().getNamespace().equals(w)) out.add(root);
        }
        return out;
    }

    /**
     * The name the loader gives the mod of a namespace, or, where the loader has none, the namespace split at {@code _ . -} with each part capitalized.
     */
    public static String modName(String namespace) {
        try {
            // Any failure from the platform lookup falls back to the name built from the
            // namespace.
            String name = SlatePlatform.get().modInfo(namespace).map(ModInfo::name).orElse("");
            if (!name.isBlank()) return name;
        } catch (RuntimeException ignored) {
        }
        StringBuilder sb = new StringBuilder();
        for (String part : namespace.split("[_.-]")) {
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            // Example: "create_enchantment-industry" gives "Create Enchantment Industry".
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        // A namespace made only of separators keeps its raw form rather than an empty name.
        return sb.length() == 0 ? namespace : sb.toString();
    }

    static Tree describe(MinecraftServer server, AdvancementNode root) {
        ResourceLocation id = root.holder().id();
        // Only roots that pass roots() may be given here; a root with no display throws.
        DisplayInfo display = root.advancement().display().orElseThrow();
        Tree t = new Tree();
        t.root = id.toString();
        t.namespace = id.getNamespace();
        t.mod = modName(id.getNamespace());
        t.title = Component.Serializer.toJson(display.getTitle(), server.registryAccess());
        t.description = Component.Serializer.toJson(display.getDescription(), server.registryAccess());
        t.icon = display.getIcon().isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(display.getIcon().getItem()).toString();
        t.chapter = AdvConverter.chapterId(id);
        // Walk the whole tree, root included, counting the advancements that have a display.
        Deque<AdvancementNode> nodes = new ArrayDeque<>();
        // A stack rather than recursion, so a deep tree cannot overflow the call stack; the order
        // of visits does not change the counts.
        nodes.push(root);
        while (!nodes.isEmpty()) {
            AdvancementNode node = nodes.pop();
            DisplayInfo d = node.advancement().display().orElse(null);
            if (d != null) {
                t.count++;
                if (d.isHidden()) t.hidden++;
            }
            // Children without a display are still walked, so their displayed descendants are
            // counted too.
            for (AdvancementNode child : node.children()) nodes.push(child);
        }
        return t;
    }

    private AdvTrees() {}
}
