package dev.galvimex.slate.teams.client.vanilla;

import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.teams.client.ui.dialog.FormPart;
import dev.galvimex.slate.teams.client.ui.kit.TeamsDraw;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5244;
import net.minecraft.class_5481;

import org.jetbrains.annotations.Nullable;

/**
 * Vanilla-styled host for a {@link FormPart}: a centred plate with the title and the form's body, and submit and
 * cancel buttons below it. Enter sends the form, and a refusal from the server is shown in the plate's foot row.
 */
public final class VanillaFormScreen extends class_437 implements FormPart.Host {
    // Insets of the plate: title band above, foot row below.
    private static final int SIDE = 12;
    private static final int HEAD = 22;
    private static final int FOOT = 14;
    /** Foot band when the form can never be refused. */
    private static final int FOOT_BARE = 9;
    private static final int BELOW = 7;
    private static final int BUTTON_H = 20;
    private static final int BUTTON_GAP = 8;
    private static final int BUTTON_MAX = 220;
    private static final int BUTTON_PAIR = 150;
    private static final int BODY_MIN = 284;
    private static final int BODY_WIDE = 340;

    /** The part's widgets, positioned relative to the body's origin — re-placed wherever the plate ends up. */
    private record Placed(class_339 widget, int relX, int relY) {}

    private final @Nullable class_437 parent;
    private final FormPart form;
    private final List<Placed> placed = new ArrayList<>();

    private boolean made;
    /** Body geometry, known only after the part measured itself in {@link #method_25426}. */
    private int bodyW;
    private int bodyH;
    /** Plate geometry — recomputed on resize, never re-measured mid-dialog. */
    private int bodyX, bodyY;
    private int plateX, plateY, plateW, plateH;

    private @Nullable class_4185 submit;
    private @Nullable class_2561 error;
    private long errorAtMs;
    private boolean waiting;

    public VanillaFormScreen(@Nullable class_437 parent, FormPart form) {
        super(form.title());
        this.parent = parent;
        this.form = form;
    }

    @Override
    protected void method_25426() {
        // method_25426 runs again on every resize. The form is measured and built only once, so
        // its widgets and their state survive and are just moved.
        if (!made) {
            made = true;
            // A vertical margin of 1/12 of the height, at least 8: a height of 240 gives 20.
            int air = Math.max(8, field_22790 / 12);
            // Measure the form against the room left after the frame, the buttons and the margins.
            int roomW = Math.max(120, field_22789 - SIDE * 2 - 16);
            int roomH = Math.max(60, field_22790 - HEAD - foot() - BELOW - BUTTON_H - air * 2);
            // The body is at least the column width (half the screen, clamped to 284..340) unless
            // the room is narrower. At width 480 the column is 284, the room is 440, and a form
            // asking for 200 gets 284.
            int column = class_3532.method_15340(field_22789 / 2, BODY_MIN, BODY_WIDE);
            bodyW = Math.min(roomW, Math.max(column, form.widthFor(roomW, roomH)));
            bodyH = form.build(bodyW, (widget, relX, relY) -> placed.add(new Placed(widget, relX, relY)));
        }
        plateW = bodyW + SIDE * 2;
        plateH = HEAD + bodyH + foot();
        plateX = (field_22789 - plateW) / 2;
        // Centres the plate, the gap and the buttons together, but the plate's top never goes
        // above y = 4.
        plateY = Math.max(4, (field_22790 - (plateH + BELOW + BUTTON_H)) / 2);
        bodyX = plateX + SIDE;
        bodyY = plateY + HEAD;

        // The same widget objects are added again on each call, at positions offset from the new
        // body origin.
        for (Placed p : placed) {
            p.widget().method_46421(bodyX + p.relX());
            p.widget().method_46419(bodyY + p.relY());
            method_37063(p.widget());
        }

        int span = (plateW - BUTTON_GAP) / 2;
        // Each button takes half the plate less the gap, at least 100, or a fixed 150 once that
        // half passes 220. A plate of 308 gives 150, a plate of 180 gives 100, and a plate of 600
        // gives 150.
        int buttonW = span <= BUTTON_MAX ? Math.max(100, span) : BUTTON_PAIR;
        // Below the plate, but never lower than 22 px above the screen's bottom.
        int y = Math.min(plateY + plateH + BELOW, field_22790 - BUTTON_H - 2);
        submit = method_37063(class_4185
                .method_46430(form.submitLabel(), b -> send())
                .method_46434(field_22789 / 2 - BUTTON_GAP / 2 - buttonW, y, buttonW, BUTTON_H)
                .method_46431());
        method_37063(class_4185.method_46430(class_5244.field_24335, b -> cancel())
                .method_46434(field_22789 / 2 + BUTTON_GAP / 2, y, buttonW, BUTTON_H)
                .method_46431());
        class_339 first = form.firstFocus();
        if (first != null) method_48265(first);
    }

    private int foot() {
        return form.mayBeRefused() ? FOOT : FOOT_BARE;
    }

    private void send() {
        // Stays blocked from the first send until done() or fail() clears waiting, so a form can't
        // be sent twice.
        if (waiting || !form.ready()) return;
        error = null;
        waiting = true;
        form.submit(this);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Escape (256) never goes to the form, so it always reaches the screen; Enter (257, 335 on the keypad) sends.
        if (keyCode != 256 && form.keyPressed(keyCode, scanCode, modifiers)) return true;
        if (super.method_25404(keyCode, scanCode, modifiers)) return true;
        // Enter sends only for forms that name a first focus.
        if ((keyCode == 257 || keyCode == 335)
                && form.firstFocus() != null) {
            send();
            return true;
        }
        return false;
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float partialTick) {
        super.method_25420(g, mouseX, mouseY, partialTick);
        Ground.plate(g, plateX, plateY, plateW, plateH);
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        // Recomputed every frame, so the button follows the form's readiness and the pending send.
        if (submit != null) submit.field_22763 = form.ready() && !waiting;
        super.method_25394(g, mouseX, mouseY, partialTick);
        Theme t = Theme.current();

        class_5481 heading = SlateDraw.truncate(field_22785, bodyW);
        TeamsDraw.text(g, heading, field_22789 / 2 - field_22793.method_30880(heading) / 2,
                plateY + 8, t.palette().text(), 1f);

        form.render(g, bodyX, bodyY, bodyW, 1f, mouseX, mouseY);

        if (error != null) {
            // since runs from 0 to 1 over 240 ms. The nudge makes 1.5 swings with a 3 px amplitude
            // fading to 0, and it is off when motion is 0 or below. At since = 0.5 it is -1.
            float since = (Clock.nowMs() - errorAtMs) / 240f;
            int nudge = t.motion() <= 0f || since >= 1f ? 0
                    : Math.round((float) Math.sin(since * Math.PI * 3) * 3 * (1f - since));
            class_5481 line = SlateDraw.truncate(error, bodyW);
            // Drawn inside the plate's foot band.
            TeamsDraw.text(g, line, field_22789 / 2 - field_22793.method_30880(line) / 2 + nudge,
                    plateY + plateH - 11, t.palette().danger(), 1f);
        }
    }

    /** Closing returns to the parent screen. */
    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    // FormPart.Host ------------------------------------------------------------------------------

    @Override
    public void done() {
        waiting = false;
        // Switches screens only if this form is still showing, so a late reply never replaces a
        // screen the player has moved on to.
        if (field_22787 != null && field_22787.field_1755 == this)
            field_22787.method_1507(parent);
    }

    @Override
    public void fail(class_2561 reason) {
        // Clears waiting so the form can be sent again, and stamps the time to restart the shake.
        waiting = false;
        error = reason;
        errorAtMs = Clock.nowMs();
    }

    @Override
    public void cancel() {
        method_25419();
    }
}
