/*
 * Builds the mail inbox page. It has a toolbar with write, clear and read-all buttons and a count
 * label, and below that a scroll panel with one card per letter. buildPage creates the toolbar
 * widgets before calling fill, because fill updates the count label and enables or disables the
 * two bulk buttons. stateChanged refills the panel once it exists. Each letter card holds delete,
 * reply and, for unread letters, mark-read buttons. All of these send requests through
 * ServerActions or open forms from Forms.
 */
package dev.galvimex.slate.server.client.ui.hub;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateLabel;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.client.ServerActions;
import dev.galvimex.slate.server.client.ServerState;
import dev.galvimex.slate.server.client.ui.ServerPage;
import dev.galvimex.slate.server.client.ui.ServerScreen;
import dev.galvimex.slate.server.client.ui.dialog.Forms;
import dev.galvimex.slate.server.client.ui.kit.PaintedCard;
import dev.galvimex.slate.server.client.ui.kit.Txt;
import dev.galvimex.slate.server.client.ui.kit.Ui;
import dev.galvimex.slate.server.model.PlayerRecord;

import java.util.List;

import net.minecraft.class_2561;

/** Inbox: letters, unread marks, clear-all. */
final class MailPage extends ServerPage {

    /**
     * These fields are set in buildPage and then read by fill, so fill must not run before
     * buildPage.
     */
    private SlateScrollPanel panel;
    private SlateLabel count;
    private SlateButton readAll, clear;

    MailPage(final ServerScreen screen) {
        super(screen, "mail", Txt.page("mail"), Icon.SEND);
    }

    @Override protected String feature() { return "mail"; }
    @Override protected Perms.Node node() { return Nodes.MAIL_USE; }

    /**
     * Counts unread letters in the loaded list. If no letters are loaded, it falls back to the
     * unreadMail figure from the player's own state. For example, an empty list with unreadMail 3
     * gives 3, while a loaded list with 2 unread gives 2.
     */
    public int badge() {
        int n = 0;
        for (final PlayerRecord.Mail m : ServerState.mail()) if (!m.read) n++;
        return Math.max(n, ServerState.mail().isEmpty() ? ServerState.self().unreadMail : 0);
    }

    @Override
    protected void buildPage(final SidebarScreen s, final Rect area) {
        final Bar bar = new Bar(s, area);
        final SlateButton write = new SlateButton(0, 0, 90, Txt.t("mail.write"),
                () -> new Forms.MailForm(null).show())
                .variant(SlateButton.Variant.PRIMARY).icon(Icon.EDIT);
        // Each toolbar button is widened to its preferred width plus padding before it is handed
        // to the bar. That way the bar places it using its final width.
        write.method_25358(write.preferredWidth() + 14);
        bar.right(write);
        clear = new SlateButton(0, 0, 90, Txt.t("mail.clear"),
                () -> Forms.confirmDelete(Txt.t("mail.clear.title"), Txt.t("mail.clear.body"),
                        () -> ServerActions.mailDelete(null)))
                .variant(SlateButton.Variant.GHOST);
        clear.method_25358(clear.preferredWidth() + 10);
        bar.right(clear);
        readAll = new SlateButton(0, 0, 90, Txt.t("mail.read_all"),
                () -> ServerActions.mailRead(null)).variant(SlateButton.Variant.GHOST);
        readAll.method_25358(readAll.preferredWidth() + 10);
        bar.right(readAll);
        // Added last, so the label takes whatever width the right-hand buttons left over, minus 8,
        // but never less than 40.
        count = bar.left(new SlateLabel(0, 0, Math.max(40, bar.room() - 8), class_2561.method_43473())
                .style(SlateLabel.Style.MUTED));

        final Rect r = under(area);
        panel = (SlateScrollPanel) s.addPageWidget(new SlateScrollPanel(r.x(), r.y(), r.w(), r.h()));
        fill();
    }

    @Override public void stateChanged() {
        if (panel == null) { super.stateChanged(); return; }
        refill(panel, this::fill);
    }

    private void fill() {
        final List<PlayerRecord.Mail> mail = ServerState.mail();
        final int w = panel.innerWidth();
        int unread = 0, read = 0;
        for (final PlayerRecord.Mail m : mail) { if (m.read) read++; else unread++; }
        // The label is blank when there is no mail. It shows the unread count alongside the total
        // only when some letters are unread.
        count.text(mail.isEmpty() ? class_2561.method_43473()
                : unread > 0 ? Txt.t("mail.count.unread", mail.size(), unread)
                : Txt.t("mail.count", mail.size()));
        // Read-all is active only when some letter is unread. Clear is active only when some
        // letter has already been read.
        readAll.field_22763 = unread > 0;
        clear.field_22763 = read > 0;

        if (mail.isEmpty()) {
            final int h = Math.max(96, panel.method_25364() - 4);
            panel.add(new PaintedCard(w, h, (g, f) -> Ui.empty(g,
                    new Rect(f.x(), f.y(), f.w(), f.h()), Icon.SEND,
                    Txt.t("mail.none.title"), Txt.t("mail.none"), f.alpha())).bare(), 0, 0);
            panel.setContentHeight(h);
            return;
        }
        int y = 0;
        for (final PlayerRecord.Mail m : mail) {
            final PaintedCard card = letter(m, w);
            panel.add(card, 0, y);
            // Cards are stacked with a 6 px gap. The gap after the last card is also counted in
            // the scroll height.
            y += card.method_25364() + 6;
        }
        panel.setContentHeight(y);
    }

    private PaintedCard letter(final PlayerRecord.Mail m, final int w) {
        final class_2561 text = class_2561.method_43470(m.text);
        // The body text starts 42 px in, past the avatar, and keeps a 10 px right margin.
        final int textW = w - 42 - 10;
        final int lines = Ui.wrappedHeight(text, textW, 8);
        // Card height is built from the wrapped body height. For example, a body that wraps to two
        // 8 px lines gives 22 + 16 + 26 = 64.
        final int h = 22 + lines + 26;   // head row + body + action row
        final PaintedCard card = new PaintedCard(w, h, (g, f) -> {
            final Palette p = Theme.current().palette();
            final float a = f.alpha();
            if (!m.read) {
                // Unread: accent wash plus a thin accent stripe on the left.
                Ui.wash(g, f.x() + 1, f.y() + 1, 140, f.h() - 2, p.accent() & 0xFFFFFF, a);
                SlateDraw.rect(g, f.x() + 1, f.y() + 4, 2,
                        f.h() - 8, Colors.scaleAlpha(p.accent(), a));
            }
            Ui.head(g, m.from, m.fromName, f.x() + 10, f.y() + 8, 22, null, a);

            // Right side: NEW chip (unread) then the date.
            int right = f.x() + f.w() - 10;
            final class_2561 when = Txt.ago(m.at);
            Ui.textRight(g, when, right, f.y() + 9, Ui.caption(), a);
            // Layout runs right to left. The date is placed first, then the NEW chip to its left.
            // The chip's returned left edge, minus a gap, becomes the limit for the sender name.
            right -= SlateDraw.width(when) + 8;
            if (!m.read) right = Ui.chipRight(g, Txt.t("mail.new"), right, f.y() + 7,
                    p.accentInk(), a) - 6;
            Ui.textFit(g, class_2561.method_43470(m.fromName),
                    f.x() + 42, f.y() + 9, right - f.x() - 46, Ui.strong(), a);
            Ui.wrapped(g, text, f.x() + 42, f.y() + 22, textW, 8,
                    m.read ? p.textMuted() : p.text(), a);

            // Hovering the top-right corner, where the relative time is drawn, shows the full
            // date.
            f.tip(f.w() - 90, 4, 86, 14, class_2561.method_43470(Txt.date(m.at)));
        }).flat().narrate(class_2561.method_43470(m.fromName + ": " + m.text));

        final SlateButton delete = new SlateButton(0, 0, 60, 16, Txt.t("form.delete"),
                () -> Forms.confirmDelete(Txt.t("mail.delete.title", m.fromName),
                        Txt.t("mail.delete.body"), () -> ServerActions.mailDelete(m.id)))
                .variant(SlateButton.Variant.GHOST);
        delete.method_25358(delete.preferredWidth() + 10);
        // Buttons sit right-aligned in the bottom 26 px action row. Each width is fixed before its
        // position is worked out, because the buttons to its left are placed from those widths.
        card.add(delete, w - 8 - delete.method_25368(), h - 22);

        final SlateButton reply = new SlateButton(0, 0, 60, 16, Txt.t("mail.reply"), () -> {
            // Replying counts as reading: an unread letter is marked read before the mail form
            // opens, already addressed to the sender.
            if (!m.read) ServerActions.mailRead(m.id);
            new Forms.MailForm(m.fromName).show();
        }).icon(Icon.REPLY).iconSize(8);
        reply.method_25358(reply.preferredWidth() + 12);
        card.add(reply, w - 12 - delete.method_25368() - reply.method_25368(), h - 22);

        if (!m.read) {
            final SlateButton read = new SlateButton(0, 0, 60, 16, Txt.t("mail.mark_read"),
                    () -> ServerActions.mailRead(m.id)).variant(SlateButton.Variant.GHOST);
            read.method_25358(read.preferredWidth() + 10);
            // Sits left of reply with the same 4 px spacing. It is only added while the letter is
            // unread.
            card.add(read, w - 16 - delete.method_25368() - reply.method_25368() - read.method_25368(), h - 22);
        }
        return card;
    }
}
