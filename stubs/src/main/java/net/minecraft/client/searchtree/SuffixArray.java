// Stand-in for Minecraft's SuffixArray: values added with a text, found by any part of that text
// once generated. Matches come back in the order the values were added, each once.
package net.minecraft.client.searchtree;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

public class SuffixArray<T> {
    private final List<T> values = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();
    private List<String> searched = List.of();
    private List<T> found = List.of();

    public void add(T value, String text) {
        values.add(value);
        texts.add(text.toLowerCase(Locale.ROOT));
    }

    public void generate() {
        searched = new ArrayList<>(texts);
        found = new ArrayList<>(values);
    }

    public List<T> search(String text) {
        String wanted = text.toLowerCase(Locale.ROOT);
        LinkedHashSet<T> out = new LinkedHashSet<>();
        for (int i = 0; i < searched.size(); i++) {
            if (searched.get(i).contains(wanted)) out.add(found.get(i));
        }
        return new ArrayList<>(out);
    }
}
