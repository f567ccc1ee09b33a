package dev.galvimex.slate.server.client.ui.kit;

import dev.galvimex.slate.core.widget.SlateTextField;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.class_2561;

/**
 * A text field that commits on <b>Enter</b> or <b>focus loss</b>, marks
 * invalid input as it is typed, and resyncs from the data whenever the data
 * changes and the user is not mid-edit.
 */
public final class CommitField extends SlateTextField {

    private final Predicate<String> valid;
    private final Consumer<String> commit;
    private String committed;

    public CommitField(int width, class_2561 narration, String value,
                       Predicate<String> valid, Consumer<String> commit) {
        super(0, 0, width, 18, narration);
        this.valid = valid;
        this.commit = commit;
        this.committed = value == null ? "" : value;
        // Limit on the text length for general fields; number fields lower it to 13.
        method_1880(256);
        method_1852(committed);
        // Validity is checked on trimmed text, matching what commit uses.
        method_1863(s -> setInvalid(!valid.test(s.trim())));
        onEnter(this::commit);
    }

    /**
     * A numeric field: input is limited to an optional minus sign and up to
     * twelve digits, and a value is committed only when it lies between
     * {@code min} and {@code max}.
     */
    public static CommitField number(int width, class_2561 narration, long value,
                                     long min, long max, Consumer<Long> commit) {
        CommitField f = new CommitField(width, narration, Long.toString(value),
                s -> {
                    try {
                        long v = Long.parseLong(s);
                        return v >= min && v <= max;
                    } catch (NumberFormatException e) {
                        return false;
                    }
                },
                s -> commit.accept(Long.parseLong(s)));
        // The filter allows partial input such as "" or "-" while typing; those fail the check and
        // are shown as invalid.
        f.method_1890(s -> s.matches("-?[0-9]{0,12}"));
        // 13 characters is the minus sign plus twelve digits.
        f.method_1880(13);
        return f;
    }

    /**
     * The value it reflects changed. A focused field with unsaved edits keeps
     * its text; otherwise the text is replaced with the new value.
     */
    public void sync(String value) {
        // Compare against the old committed value before it is replaced, to tell whether the user
        // has edited.
        boolean untouched = method_1882().trim().equals(committed);
        committed = value == null ? "" : value;
        if (!method_25370() || untouched) {
            method_1852(committed);
            setInvalid(false);
        }
    }

    private void commit() {
        String v = method_1882().trim();
        // Unchanged text commits nothing, so Enter twice calls the consumer once.
        if (v.equals(committed)) return;
        if (!valid.test(v)) return; // the input is kept with the error shown
        committed = v;
        commit.accept(v);
    }

    @Override
    public void method_25365(boolean focused) {
        // Read before the super call changes the focus state.
        boolean was = method_25370();
        super.method_25365(focused);
        if (was && !focused) {
            // On losing focus, invalid text is thrown away and the last committed value comes
            // back.
            if (valid.test(method_1882().trim())) commit();
            else {
                method_1852(committed);
                setInvalid(false);
            }
        }
    }
}
