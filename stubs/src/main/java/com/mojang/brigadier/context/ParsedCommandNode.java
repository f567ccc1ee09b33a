// Stand-in for brigadier's ParsedCommandNode: a node the parser went through and the input it matched.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/**
 * No getters, unlike brigadier's getNode and getRange.
 */
public class ParsedCommandNode<S> {
    private final CommandNode<S> node;
    private final StringRange range;

    public ParsedCommandNode(CommandNode<S> node, StringRange range) {
        this.node = node;
        this.range = range;
    }
}
