package dev.galvimex.slate.menu.client.overhaul.stats;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.stage.Stage;
import dev.galvimex.slate.core.stage.node.FxNode;
import dev.galvimex.slate.core.stage.node.PlayerNode;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.menu.client.stats.StatFmt;
import dev.galvimex.slate.menu.client.stats.StatsHost;
import dev.galvimex.slate.menu.client.stats.data.Summary;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * The stage beside the overhaul statistics plate: the player standing in a glow, with their
 * records (time played, distance, blocks mined, kills, deaths) written in the part of the stage
 * the plate leaves uncovered. {@link #show} takes new numbers as the feed brings them.
 */
final class RecordScene {

    private static final float FOV = 30f;
    private static final float DIST = 5.2f;

    private final Stage stage;
    private List<Component[]> records = List.of();

    /** The stage is bound to {@code screen}; the numbers come in through {@link #show}, first {@code summary}'s. */
    RecordScene(OverhaulStatsScreen screen, StatsHost host, Summary summary) {
        this.stage = new Stage().bind(screen);
        stage.background(0);
        stage.soft(true);
        stage.lighting().sun(0.5f, 0.9f, 0.4f).ambient(0.6f);
        stage.add(FxNode.glow(1.4f, 0x5A8C7A5A).fade(1.5f)).at(0f, 0.01f, 0f);
        stage.add(PlayerNode.local().lookAtCursor(true)).at(0f, 0f, 0f);
        stage.camera().at(0f, 1.3f, DIST).lookAt(0f, 0.95f, 0f).fov(FOV).clip(0.1f, 40f);
        // Called last, so the records are filled before anything is drawn.
        show(summary);
    }

    Stage stage() {
        return stage;
    }

    /** Takes the numbers to write beside the player. */
    void show(Summary s) {
        List<Component[]> out = new ArrayList<>();
        out.add(record("stat.minecraft.play_time", StatFmt.time(s.played)));
        out.add(record("slate_menu.stats.col.distance", StatFmt.distance(s.distance)));
        out.add(record("slate_menu.stats.col.mined", StatFmt.count(s.mined)));
        // Mob and player kills are written as one number.
        out.add(record("slate_menu.stats.col.kills", StatFmt.count(s.mobKills + s.playerKills)));
        out.add(record("slate_menu.stats.col.deaths", StatFmt.count(s.deaths)));
        // The list is replaced whole, never changed in place.
        records = out;
    }

    private static Component[] record(String key, String value) {
        return new Component[] {Component.translatable(key), Component.literal(value)};
    }

    /**
     * Turns the camera so the player stands in the middle of {@code shows}, the part of
     * {@code area} (the stage's box) the plate leaves uncovered.
     */
    void frame(Rect area, Rect shows) {
        // With no width to frame on, the camera stays where it was.
        if (area.w() <= 0 || shows.w() <= 0) return;
        // How far the middle of the uncovered part lies from the stage's middle, as a share of
        // its width; the view at the player's distance is that much wider than tall.
        float off = (shows.x() + shows.w() / 2f - (area.x() + area.w() / 2f)) / area.w();
        // The height the view spans at the player's distance: 2 × 5.2 × tan 15° ≈ 2.79 blocks.
        float viewH = 2f * DIST * (float) Math.tan(Math.toRadians(FOV / 2f));
        // The height is kept at least 1 so a flat box does not divide by zero. For a 400 × 300
        // box, viewW ≈ 3.72.
        float viewW = viewH * area.w() / Math.max(1f, area.h());
        // The camera moves against the offset, so the player shows shifted toward the uncovered
        // middle. For off 0.25, dx ≈ -0.93.
        float dx = -off * viewW;
        // Camera and target move together, so the view keeps its direction.
        stage.camera().at(dx, 1.3f, DIST).lookAt(dx, 0.95f, 0f);
    }

    /** Writes the records down the right of the uncovered part, faded by {@code alpha}. */
    void labels(GuiGraphics g, Rect area, Rect shows, float alpha, boolean vanillaLook) {
        // Nothing is drawn with no room or no records.
        if (shows.w() <= 0 || records.isEmpty()) return;
        int label = vanillaLook ? 0xFFA0A0A0 : Theme.current().palette().textMuted();
        int value = vanillaLook ? 0xFFFFFFFF : Theme.current().palette().text();
        int right = shows.x() + shows.w() - 10;
        int y = shows.y() + 14;
        for (Component[] r : records) {
            int lw = SlateDraw.width(r[0]);
            int vw = SlateDraw.width(r[1]);
            // A record wider than the room minus 20 is skipped, not cut, and the ones after it are
            // still tried.
            if (Math.max(lw, vw) > shows.w() - 20) continue;
            // Right-aligned 10 in from the right edge, with the value 10 below its label.
            g.drawString(SlateDraw.font(), r[0], right - lw, y, Colors.scaleAlpha(label, alpha), vanillaLook);
            g.drawString(SlateDraw.font(), r[1], right - vw, y + 10, Colors.scaleAlpha(value, alpha), vanillaLook);
            y += 26;
            // The check comes after drawing, so the first record that fits by width is always
            // drawn.
            if (y + 20 > shows.y() + shows.h()) break;
        }
    }

    void close() {
        stage.close();
    }
}
