package dev.galvimex.slate.menu.client.infohud;

import xaero.hud.minimap.BuiltInHudModules;
import xaero.hud.minimap.module.MinimapSession;
import xaero.hud.module.HudModule;
import xaero.hud.pushbox.PushboxHandler;

/**
 * The patch of screen Xaero's Minimap sits in, for the info overlay to keep
 * clear of. This asks Xaero's own PushboxHandler for the minimap's rectangle,
 * so wherever the minimap is placed is where it is dodged.
 */
final class XaeroMinimapSpot {
    /** Extra room on the side of the minimap facing the middle of the screen,
     *  for the text drawn next to it. */
    private static final int TEXT_ROOM = 22;

    private XaeroMinimapSpot() {}

    static void add(Rects out, int screenHeight) {
        HudModule<MinimapSession> module = BuiltInHudModules.MINIMAP;
        MinimapSession session = module.getCurrentSession();
        // An inactive or absent minimap adds nothing, so the overlay is free to use that space.
        if (session == null || !session.isActive()) return;

        PushboxHandler.State at = module.getPushState();
        // no size yet, so there is nothing on screen to dodge
        if (at == null || at.w <= 0 || at.h <= 0) return;

        // read every call rather than cached, so a moved minimap is followed
        boolean low = at.y + at.h / 2 > screenHeight / 2;
        // Two pixels of margin all round, plus TEXT_ROOM on the side nearer the middle: above a
        // minimap in the lower half and below one in the upper half.
        out.add(at.x - 2, at.y - 2 - (low ? TEXT_ROOM : 0),
                at.x + at.w + 2, at.y + at.h + 2 + (low ? 0 : TEXT_ROOM));
    }
}
