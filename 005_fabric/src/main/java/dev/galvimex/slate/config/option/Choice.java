package dev.galvimex.slate.config.option;

import net.minecraft.network.chat.Component;

/**
 * One entry of a {@link OptionType#CHOICE} row.
 *
 * @param id the value the binding's getter returns and its setter receives
 * @param label how the entry is shown
 */
public record Choice(String id, Component label) {}
