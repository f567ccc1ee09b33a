/*
 * Connects Slate Teams to Xaero's Minimap. attach adds an over-map element renderer once the
 * minimap is loaded, highlighters registers a claim highlighter into the registry it is handed,
 * and claimsChanged asks the current session's highlight handler to refresh. abandon sets a static
 * flag that off() reports to the rest of this package.
 */
package dev.galvimex.slate.teams.compat.xaero;

import dev.galvimex.slate.teams.SlateTeams;
import dev.galvimex.slate.teams.compat.Linkage;

import it.unimi.dsi.fastutil.longs.LongSet;

import org.jetbrains.annotations.Nullable;

import xaero.common.HudMod;
import xaero.common.minimap.MinimapProcessor;
import xaero.common.minimap.highlight.DimensionHighlighterHandler;
import xaero.common.minimap.highlight.HighlighterRegistry;
import xaero.common.minimap.write.MinimapWriter;
import xaero.hud.minimap.BuiltInHudModules;
import xaero.hud.minimap.Minimap;
import xaero.hud.minimap.module.MinimapSession;

/**
 * Xaero's Minimap.
 *
 * <p>Everything of Xaero's Minimap is named here: the element renderers, the
 * claim highlighters and the refresh when claims change.</p>
 */
public final class XaeroMinimapBridge implements XaeroBridge {

    /** The kill switch: set by {@link #abandon}. */
    private static volatile boolean off;

    /**
     * The flag is static and volatile, so once abandon runs on any instance and thread, every
     * later reader sees it.
     */
    static boolean off() {
        return off;
    }

    @Override
    public String id() {
        return "xaerominimap";
    }

    @Override
    public boolean attach() {
        // Returns false only when the mod is not loaded on the client or has no minimap. Past
        // those checks, any failure is logged as a warning and true is still returned. That
        // includes the deliberate throw when fits() says no.
        try {
            final HudMod mod = HudMod.INSTANCE;
            if (mod == null || !mod.isLoadedClient()) return false;
            final Minimap minimap = mod.getMinimap();
            if (minimap == null) return false;
            if (!MinimapMarks.fits()) throw new IllegalStateException("its element renderers ask for more than Slate Teams knows");
            minimap.getOverMapRendererHandler().add(new MinimapMarks());
        } catch (final Throwable t) {
            SlateTeams.LOGGER.warn(
                    "[Slate Teams] Xaero's Minimap has changed since this version was made; teammates and waypoints are not shown on it ({})",
                    t.toString());
        }
        return true;
    }

    @Override
    public void highlighters(final Object registry) {
        // Register nothing unless every hook the highlighter needs is present.
        if (!Linkage.complete(MinimapClaims.class)) {
            // Throwing, rather than returning quietly, lets the caller see the mismatch instead of
            // receiving a highlighter with missing hooks.
            throw new IllegalStateException("its highlighters ask for more than Slate Teams knows");
        }
        ((HighlighterRegistry) registry).register(new MinimapClaims());
    }

    @Override
    public void claimsChanged(final String dimension, @Nullable final LongSet regions) {
        // Both arguments are ignored here: the whole minimap highlight cache is asked to refresh,
        // whatever dimension or regions changed.
        final MinimapSession session = BuiltInHudModules.MINIMAP.getCurrentSession();
        // Session, processor, writer and handler may each be absent; any null along the chain ends
        // the call without a refresh.
        if (session == null) return;
        final MinimapProcessor processor = session.getProcessor();
        final MinimapWriter writer = processor == null ? null : processor.getMinimapWriter();
        final DimensionHighlighterHandler handler = writer == null ? null : writer.getDimensionHighlightHandler();
        if (handler != null) handler.requestRefresh();
    }

    @Override
    public void abandon() {
        off = true;
    }

}
