/*
 * A danger confirm supplied to a form host, armed by typing a word. build lays out wrapped body
 * text above one input field and reports the total height. render paints that text and the "type
 * the word" caption. ready gates the commit by comparing the field with the word. build must run
 * before ready, submit or firstFocus, because it creates the field they read.
 */
package dev.galvimex.slate.teams.client.ui.dialog;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateTextField;
import dev.galvimex.slate.teams.client.ui.kit.HintField;
import dev.galvimex.slate.teams.client.ui.kit.TeamsDraw;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_5481;

import org.jetbrains.annotations.Nullable;

/**
 * A danger confirm as a form part: the commit button arms only once the
 * given word is typed.
 */
public final class TypedConfirmForm implements FormPart {

    private final class_2561 title;
    private final class_2561 body;
    private final class_2561 ok;
    private final String word;
    private final Runnable onOk;

    private SlateTextField field;
    private int textHeight;

    public TypedConfirmForm(class_2561 title, class_2561 body,
            String word, class_2561 ok, Runnable onOk) {
        this.title = title;
        this.body = body;
        this.word = word;
        this.ok = ok;
        this.onOk = onOk;
    }

    @Override
    public class_2561 title() {
        return title;
    }

    @Override
    public Icon icon() {
        return Icon.WARNING;
    }

    @Override
    public int preferredWidth() {
        return 228;
    }

    @Override
    public int build(int width, FormPart.Placer placer) {
        // Text block height is 10 px per wrapped body line, plus a 4 px gap and one 10 px caption
        // line. For a body that wraps to 3 lines this is 44, so the field sits at 48 and build
        // returns 68.
        textHeight = SlateDraw.font().method_1728(body, width).size() * 10 + 4 + 10;
        field = new HintField(0, 0, width, class_2561.method_43470(word))
                .maxLength(Math.max(32, word.length()));
        placer.place(field, 0, textHeight + 4);
        return textHeight + 4 + 20;
    }

    @Override
    public void render(class_332 g, int x, int y, int width, float alpha, int mouseX,
            int mouseY) {
        List<class_5481> lines = SlateDraw.font().method_1728(body, width);
        int ly = y;
        for (class_5481 line : lines) {
            TeamsDraw.text(g, line, x, ly, Theme.current().palette().textMuted(), alpha);
            ly += 10;
        }
        TeamsDraw.textFit(g, TeamsText.t("ask.type", word), x, ly + 4, width, TeamsDraw.caption(), alpha);
    }

    @Override
    public class_2561 submitLabel() {
        return ok;
    }

    @Override
    public SlateButton.Variant submitVariant() {
        return SlateButton.Variant.DANGER;
    }

    @Override
    public boolean ready() {
        // Both sides are trimmed and compared ignoring case, so " Delete " matches "delete".
        return field.method_1882().trim().equalsIgnoreCase(word.trim());
    }

    @Override
    public boolean mayBeRefused() {
        return false;
    }

    @Override
    public void submit(FormPart.Host host) {
        // A submit while the typed text does not match is ignored rather than reported, and onOk
        // does not run.
        if (!ready()) {
            return;
        }
        host.done();
        onOk.run();
    }

    @Override
    @Nullable
    public class_339 firstFocus() {
        return field;
    }
}
