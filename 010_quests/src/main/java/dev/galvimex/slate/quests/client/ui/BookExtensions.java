package dev.galvimex.slate.quests.client.ui;

import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.quests.SlateQuests;
import dev.galvimex.slate.quests.model.Chapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;

import org.jetbrains.annotations.Nullable;

/**
 * Extension points of the quest book screen.
 */
public final class BookExtensions {

    public interface Extension {

        /** Called when the book shows a chapter; {@code chapter} may be {@code null}. */
        default void chapterShown(QuestBookScreen screen, @Nullable Chapter chapter) {}


        /** A key press on the book; returning {@code true} consumes it. */
        default boolean keyPressed(QuestBookScreen screen, int keyCode, int scanCode, int modifiers) {
            return false;
        }

        /** The book has been closed. */
        default void closed(QuestBookScreen screen) {}

        /** Adds widgets to the book's header. */
        default void header(QuestBookScreen screen, Consumer<AbstractWidget> add) {}
    }


    /**
     * A panel shown at the side of the book, built into a rectangle the book gives it.
     */
    public interface SidePanel {

        /** The panel's width from the available space; by default the quest sheet's width. */
        default int width(int available) {
            return QuestSheet.widthFor(available);
        }

        /** Builds the panel's widgets inside {@code area}. */
        void build(QuestBookScreen screen, Rect area, Consumer<AbstractWidget> add);

        /** Draws over the area the panel was built in. */
        default void render(GuiGraphics g, Rect area, int mouseX, int mouseY, float partialTick) {}

        /** A key press on the panel; returning {@code true} consumes it. */
        default boolean keyPressed(QuestBookScreen screen, int keyCode, int scanCode, int modifiers) {
            return false;
        }

        /** The panel has been closed. */
        default void closed() {}
    }


    /**
     * Copy on write lets extensions register while the book is iterating them without a concurrent
     * modification error.
     */
    private static final List<Extension> EXTENSIONS = new CopyOnWriteArrayList<>();


    /** Registers an extension; registering the same one again does nothing. */
    public static void register(Extension extension) {
        // Contains and add are two steps, so two threads registering the same extension at once
        // could both add it.
        if (!EXTENSIONS.contains(extension)) EXTENSIONS.add(extension);
    }


    /** Calls each extension; an exception in one is logged and does not stop the others. */
    static void each(Consumer<Extension> call) {
        for (Extension x : EXTENSIONS) {
            // Only Exception is caught; an Error still stops the loop and reaches the caller.
            try { call.accept(x); }
            catch (Exception e) { SlateQuests.LOGGER.error("[Slate Quests] an extension of the quest book threw", e); }
        }
    }


    /** Offers a key to the extensions in turn; {@code true} once one of them consumes it. */
    static boolean key(QuestBookScreen screen, int keyCode, int scanCode, int modifiers) {
        for (Extension x : EXTENSIONS) {
            // The first extension to consume the key ends the loop, so later ones never see it;
            // one that throws is treated as not consuming it.
            try { if (x.keyPressed(screen, keyCode, scanCode, modifiers)) return true; }
            catch (Exception e) { SlateQuests.LOGGER.error("[Slate Quests] an extension of the quest book threw", e); }
        }
        return false;
    }


    private BookExtensions() {}
}
