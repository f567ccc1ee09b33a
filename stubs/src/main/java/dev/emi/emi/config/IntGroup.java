// Stand-in for EMI's IntGroup: a setting made of several named whole numbers.
package dev.emi.emi.config;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.List;

import net.minecraft.network.chat.Component;

public class IntGroup {
    public final String baseTranslation;
    public final List<String> names;
    public final IntList values;
    public final int size;

    public IntGroup(String baseTranslation, List<String> names, IntList values) {
        this.baseTranslation = baseTranslation;
        this.names = names;
        this.values = new IntArrayList(values);
        this.size = names.size();
    }

    public Component getValueTranslation(int index) {
        return Component.translatable(baseTranslation + names.get(index));
    }
}
