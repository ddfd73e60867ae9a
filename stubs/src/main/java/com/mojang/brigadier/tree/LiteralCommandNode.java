// Stand-in for Brigadier's LiteralCommandNode: a node for a fixed word, such as a command's name.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.List;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    public LiteralCommandNode(String literal, Predicate<S> requirement, Command<S> command,
                              List<CommandNode<S>> children) {
        super(literal, requirement, command, null, null, children);
    }
}
