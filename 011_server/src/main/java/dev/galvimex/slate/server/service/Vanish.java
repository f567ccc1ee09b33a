package dev.galvimex.slate.server.service;

import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.mixin.server.ChunkMapAccessor;
import dev.galvimex.slate.server.mixin.server.TrackedEntityInvoker;
import dev.galvimex.slate.server.model.PlayerRecord;
import dev.galvimex.slate.server.storage.WorldStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2703;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7828;

import org.jetbrains.annotations.Nullable;

/**
 * Neviditeľnosť (/vanish). Skrýva hráča pred tými, ktorí nemajú oprávnenie
 * vidieť skrytých: z tablistu, zo sledovania entít a zo zoznamov hráčov,
 * a posiela im správy o odchode a príchode, akoby sa hráč odpojil či pripojil.
 */
final class Vanish {

    private final ServerService service;

    Vanish(ServerService service) {
        this.service = service;
    }

    /** Plný stav aj u hráča offline: z {@link Session} aj z mapy známych. */
    boolean is(UUID id) {
        // An online session takes priority over the stored known entry, which may lag behind.
        Session session = service.session(id);
        if (session != null) return session.record.vanished;
        WorldStore.Known known = service.store.known(id);
        return known != null && known.vanished;
    }

    /**
     * Má byť {@code subject} skrytý pred {@code viewer}? Hráč sám seba vidí vždy.
     */
    boolean hiddenFrom(class_3222 subject, class_3222 viewer) {
        // A player who is not vanished is never hidden; self-visibility is checked first.
        if (subject == viewer || !is(subject.method_5667())) return false;
        return !service.may(Actor.of(viewer), Nodes.MOD_SEE_VANISHED);
    }

    /**
     * Zapne alebo vypne neviditeľnosť a rozošle zmenu ostatným hráčom.
     */
    void set(Session session, boolean on) {
        PlayerRecord rec = session.record;
        // Repeating the current state does nothing, so no duplicate left or joined messages are
        // sent.
        if (rec.vanished == on) return;
        class_3222 player = session.player;
        // Správa o odchode ide ešte pred skrytím.
        if (on && service.live && player != null) farewell(player, true);
        rec.vanished = on;
        service.touch(rec);
        service.statistics.changed();
        service.sync.mark(session.id, "self");
        service.sync.markAll("online");
        if (service.trace != null) service.trace.add(session.name + " <- vanish:" + on);
        // Offline records, or a server that is not running, only get the stored flag changed; no
        // packets are sent.
        if (!service.live || player == null) return;
        for (Session other : service.online()) {
            class_3222 viewer = other.player;
            if (viewer == null || viewer == player) continue;
            // Viewers allowed to see vanished players keep seeing them, so they get no tablist
            // change.
            if (service.may(other.actor(), Nodes.MOD_SEE_VANISHED)) continue; // ten hráča vidí aj teraz
            if (on) viewer.field_13987.method_14364(new class_7828(List.of(player.method_5667())));
            else viewer.field_13987.method_14364(class_2703.method_43886(List.of(player)));
        }
        // The tracker is recomputed so the entity is also despawned for, or respawned to, viewers.
        retrack(player);
        player.method_51469().method_8448();
        service.server.method_3856();
        // Správa o príchode až po opätovnom zobrazení v tabliste.
        if (!on) farewell(player, false);
        player.method_43496(Msg.tr(on ? "slate_server.chat.vanish_on" : "slate_server.chat.vanish_off").method_27692(class_124.field_1080));
    }

    /**
     * Pošle správu o odchode alebo príchode hráčom, ktorí skrytých nevidia.
     */
    private void farewell(class_3222 player, boolean leaving) {
        class_2561 line = class_2561.method_43469(leaving ? "multiplayer.player.left" : "multiplayer.player.joined", player.method_5476()).method_27692(class_124.field_1054);
        for (Session other : service.online()) {
            class_3222 viewer = other.player;
            if (viewer == null || viewer == player) continue;
            if (service.may(other.actor(), Nodes.MOD_SEE_VANISHED)) continue;
            viewer.method_43496(line);
        }
    }

    /** Či má entita hráča tracker vo svojom leveli. */
    static boolean tracked(class_3222 player) {
        return ((ChunkMapAccessor) player.method_51469().method_14178().field_17254).slateServer$entityMap()
                .get(player.method_5628()) instanceof TrackedEntityInvoker;
    }

    /**
     * Nechá tracker hráča znova prepočítať, ktorí hráči ho vidia.
     */
    private static void retrack(class_3222 player) {
        class_3218 level = player.method_51469();
        Object tracked = ((ChunkMapAccessor) level.method_14178().field_17254).slateServer$entityMap()
                .get(player.method_5628());
        if (tracked instanceof TrackedEntityInvoker entity) entity.slateServer$updatePlayers(new ArrayList<>(level.method_18456()));
    }

    /**
     * Novo pripojenému hráčovi bez oprávnenia skryje už neviditeľných
     * a neviditeľnému pripomenie jeho stav.
     */
    void joined(Session session) {
        class_3222 player = session.player;
        if (!service.live || player == null) return;
        if (!service.may(session.actor(), Nodes.MOD_SEE_VANISHED)) {
            List<UUID> hidden = null;
            for (Session other : service.online()) {
                if (other == session || !other.record.vanished) continue;
                // The list is created only when needed, so a server with no vanished players sends
                // no packet.
                if (hidden == null) hidden = new ArrayList<>(1);
                hidden.add(other.id);
            }
            if (hidden != null) player.field_13987.method_14364(new class_7828(hidden));
        }
        if (session.record.vanished) player.method_43496(Msg.tr("slate_server.chat.vanish_still").method_27692(class_124.field_1080));
    }

    /**
     * Zoznam hráčov bez tých, ktorých {@code viewer} nemá vidieť; pôvodný
     * zoznam sa nemení.
     */
    List<class_3222> shown(List<class_3222> players, @Nullable class_3222 viewer) {
        List<class_3222> out = null;
        // Privileged viewers get the same list object back, with nothing copied.
        boolean sees = viewer != null && service.may(Actor.of(viewer), Nodes.MOD_SEE_VANISHED);
        if (sees) return players;
        for (int i = 0; i < players.size(); i++) {
            class_3222 listed = players.get(i);
            boolean hide = listed != viewer && is(listed.method_5667());
            // Copying starts at the first hidden player with the entries before it; the input list
            // is never changed.
            if (hide && out == null) out = new ArrayList<>(players.subList(0, i));
            else if (!hide && out != null) out.add(listed);
        }
        return out == null ? players : out;
    }

}
