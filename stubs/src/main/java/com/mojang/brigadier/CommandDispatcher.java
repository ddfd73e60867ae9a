// Stand-in for Brigadier's CommandDispatcher: runs a typed line, or suggests for a partial one,
// through the registered command trees. Words are split at single spaces.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, CommandNode<S>> roots = new HashMap<>();

    public void register(String name, LiteralCommandNode<S> node) {
        // Names are lowercased here and at lookup, so roots match in any case, unlike Brigadier,
        // whose literals match case-sensitively.
        roots.put(name.toLowerCase(Locale.ROOT), node);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String[] words = input.split(" ", -1);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = walk(words, words.length, source, arguments);
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Incomplete command");
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** Suggestions for the last, partial word of the input. */
    public List<String> getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        String[] words = input.split(" ", -1);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = walk(words, words.length - 1, source, arguments);
        List<String> suggestions = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child.getSuggestions() != null && child.canUse(source)) {
                suggestions.addAll(child.getSuggestions().getSuggestions(new CommandContext<>(source, arguments),
                    new SuggestionsBuilder(words[words.length - 1])).join());
            }
        }
        return suggestions;
    }

    /** Follows the first count words; a node the source may not use is not there for it. */
    private CommandNode<S> walk(String[] words, int count, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        CommandNode<S> node = roots.get(words[0].toLowerCase(Locale.ROOT));
        if (count < 1 || node == null || !node.canUse(source)) {
            throw new CommandSyntaxException("Unknown command");
        }
        for (int i = 1; i < count; i++) {
            node = child(node, words[i], source);
            if (node.getType() != null) {
                arguments.put(node.getName(), node.getType().parse(words[i]));
            }
        }
        return node;
    }

    private CommandNode<S> child(CommandNode<S> node, String word, S source) throws CommandSyntaxException {
        // The first usable child wins, and an argument child takes any word, so it can shadow a
        // later literal; Brigadier prefers a matching literal.
        for (CommandNode<S> child : node.getChildren()) {
            if (child.canUse(source) && (child.getType() != null || child.getName().equals(word))) {
                return child;
            }
        }
        throw new CommandSyntaxException("Incorrect argument for command: " + word);
    }
}
