// Stand-in for Brigadier's CommandNode: one word of a command, who may use it and what it runs.
// A node with a type is an argument; one without is a literal word.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.List;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final Predicate<S> requirement;
    private final Command<S> command;
    private final ArgumentType<?> type;
    private final SuggestionProvider<S> suggestions;
    private final List<CommandNode<S>> children;

    public CommandNode(String name, Predicate<S> requirement, Command<S> command, ArgumentType<?> type,
                       SuggestionProvider<S> suggestions, List<CommandNode<S>> children) {
        this.name = name;
        this.requirement = requirement;
        this.command = command;
        this.type = type;
        this.suggestions = suggestions;
        this.children = children;
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    public String getName() {
        return name;
    }

    public Command<S> getCommand() {
        return command;
    }

    public ArgumentType<?> getType() {
        return type;
    }

    public SuggestionProvider<S> getSuggestions() {
        return suggestions;
    }

    public List<CommandNode<S>> getChildren() {
        return children;
    }
}
