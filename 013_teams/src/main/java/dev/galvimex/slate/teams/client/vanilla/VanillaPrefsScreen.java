/*
 * Builds a preferences page from the TeamsSettings groups, with each group as a caption row
 * followed by one row per setting. Each setting row holds a single full-width control made by
 * control(). Toggles and choices write through their callback when they change, and sliders write
 * their snapped value on every move. The list sits in the layout's body with one Done button in
 * the footer. Re-layout resizes the list to the layout, and closing hands the client back to the
 * parent, which may be null.
 */
package dev.galvimex.slate.teams.client.vanilla;

import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.teams.client.ui.kit.TeamsDraw;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.client.ui.settings.TeamsSettings;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3532;
import net.minecraft.class_357;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_4265;
import net.minecraft.class_437;
import net.minecraft.class_5244;
import net.minecraft.class_5676;
import net.minecraft.class_6379;
import net.minecraft.class_7919;
import net.minecraft.class_8132;

import org.jetbrains.annotations.Nullable;

/**
 * The vanilla-layout teams preferences page: the {@link TeamsSettings} groups with their labels and tooltips,
 * shown as classic cycle buttons and sliders. Values are written through as soon as a control changes.
 */
public final class VanillaPrefsScreen extends class_437 {
    @Nullable
    private final class_437 parent;
    /**
     * Receives the title header, the list and the Done button during init, and places them on
     * every re-layout.
     */
    private final class_8132 layout = new class_8132(this);
    @Nullable
    private PrefList list;

    public VanillaPrefsScreen(@Nullable class_437 parent) {
        super(TeamsText.t("settings.display"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        layout.method_57726(field_22785, field_22793);

        // A fresh list is made on each init, so rebuilding recreates every control from the
        // settings' current values.
        list = new PrefList(field_22787);
        for (TeamsSettings.Group group : TeamsSettings.groups()) {
            // Caption rows carry no control, so they expose no children and cannot take focus.
            list.add(new PrefRow(group.title(), null));
            for (TeamsSettings.Setting s : group.settings()) list.add(new PrefRow(null, control(s)));
        }
        layout.method_48999(list);

        layout.method_48996(class_4185.method_46430(class_5244.field_24334, b -> method_25419()).method_46432(200)
                .method_46431());
        // Every element the layout holds is registered as a child so it is drawn and gets input.
        layout.method_48206(child -> method_37063((class_339) child));
        // Runs the re-layout once so the list has its real size before the first frame.
        method_48640();
    }

    @Override
    protected void method_48640() {
        layout.method_48222();
        // The list is null until the first init, and this can run before it.
        if (list != null) list.method_57712(field_22789, layout);
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    /** The vanilla control for one setting — the row shows just the control, so the label lives there too. */
    private static class_339 control(TeamsSettings.Setting s) {
        class_339 w;
        switch (s.type()) {
            // Starts on only when the stored value is Boolean.TRUE, so null or any other value
            // starts off.
            case BOOL -> w = class_5676.method_32613(Boolean.TRUE.equals(s.get().get()))
                    .method_32617(0, 0, 310, 20, s.label(), (b, v) -> s.set().accept(v));
            // The initial choice is String.valueOf of the stored value, so a null value becomes
            // the string "null".
            case CHOICE -> w = class_5676.<String>method_32606(s::choiceLabel).method_32620(s.choices())
                    .method_32619(String.valueOf(s.get().get()))
                    .method_32617(0, 0, 310, 20, s.label(), (b, v) -> s.set().accept(v));
            // Every other setting type becomes a slider.
            default -> w = new Slider(s);
        }
        w.method_47400(class_7919.method_47407(s.tooltip()));
        return w;
    }

    /** A slider that writes its value back on every change, snapped to the setting's step. */
    private static final class Slider extends class_357 {
        private final TeamsSettings.Setting setting;

        Slider(TeamsSettings.Setting s) {
            super(0, 0, 310, 20, class_2561.method_43473(), fraction(s, ((Number) s.get().get()).doubleValue()));
            this.setting = s;
            // The superclass leaves the message empty, so the "label: value" text is filled in at
            // once.
            method_25346();
        }

        private static double fraction(TeamsSettings.Setting s, double v) {
            // With min 0 and max 10, a value of 2.5 gives 0.25 and 15 is clamped to 1; max <= min
            // gives 0 and avoids dividing by zero.
            return s.max() <= s.min() ? 0 : class_3532.method_15350((v - s.min()) / (s.max() - s.min()), 0, 1);
        }

        private double current() {
            // Maps the fraction back to the range and snaps it to a multiple of step from min,
            // then clamps it. With min 0, max 10 and step 4, a fraction of 1.0 gives 10, rounds to
            // 3 steps (12) and is clamped to 10. A step of 0 or less skips snapping.
            double v = setting.min() + field_22753 * (setting.max() - setting.min());
            if (setting.step() > 0) v = Math.round((v - setting.min()) / setting.step()) * setting.step() + setting.min();
            return class_3532.method_15350(v, setting.min(), setting.max());
        }

        @Override
        protected void method_25346() {
            double v = current();
            // A setting's own formatter wins. Otherwise INT shows a rounded whole number and other
            // types show two decimals, using Locale.ROOT so the separator does not follow the
            // user's locale.
            class_2561 value = setting.format() != null ? setting.format().apply(v)
                    : class_2561.method_43470(setting.type() == TeamsSettings.Type.INT ? Integer.toString((int) Math.round(v))
                    : String.format(Locale.ROOT, "%.2f", v));
            method_25355(class_2561.method_43473().method_10852(setting.label()).method_27693(": ").method_10852(value));
        }

        @Override
        protected void method_25344() {
            // Writes the snapped value, not the raw fraction, on each change.
            setting.set().accept(current());
        }
    }

    /** The page's list of rows, 310 wide. */
    private static final class PrefList extends class_4265<PrefRow> {
        PrefList(class_310 mc) {
            // The 100x100 size is a placeholder replaced on re-layout; 24 is the row height.
            super(mc, 100, 100, 0, 24);
        }

        void add(PrefRow entry) {
            method_25321(entry);
        }

        @Override
        public int method_25322() {
            return 310;
        }

        @Nullable
        @Override
        public class_364 method_25399() {
            return super.method_25336();
        }
    }

    /** One list row: either a group heading (caption) or one setting's control. */
    private static final class PrefRow extends class_4265.class_4266<PrefRow> {
        @Nullable
        private final class_2561 caption;
        @Nullable
        private final class_339 control;

        PrefRow(@Nullable class_2561 caption, @Nullable class_339 control) {
            this.caption = caption;
            this.control = control;
        }

        @Override
        public void method_25343(class_332 g, int index, int top, int left, int width, int height,
                                 int mouseX, int mouseY, boolean hovering, float partialTick) {
            if (caption != null) {
                // Centres the caption vertically by treating the text as 8 pixels tall, plus a
                // 2-pixel nudge down.
                TeamsDraw.textCentered(g, caption, left + width / 2, top + (height - 8) / 2 + 2,
                        Theme.current().palette().text(), 1f);
            }
            if (control != null) {
                // The control is repositioned and widened every frame because rows move as the
                // list scrolls.
                control.method_46421(left);
                control.method_46419(top);
                control.method_25358(width);
                control.method_25394(g, mouseX, mouseY, partialTick);
            }
        }

        @Override
        public List<? extends class_364> method_25396() {
            // Caption rows return no children, so focus and clicks pass over them.
            return control == null ? List.of() : List.of(control);
        }

        @Override
        public List<? extends class_6379> method_37025() {
            return control == null ? List.of() : List.of(control);
        }
    }
}
