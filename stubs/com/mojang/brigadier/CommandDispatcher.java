// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: registers literal trees and runs
// whitespace-separated input against them (literals tried before arguments, with backtracking).
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
        return command;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        // Unlike Brigadier's dispatcher, which reads arguments separated by single spaces, this
        // stub drops a leading slash and splits on runs of whitespace.
        String line = (input.startsWith("/") ? input.substring(1) : input).trim();
        String[] tokens = line.isEmpty() ? new String[0] : line.split("\\s+");
        Match<S> match = tokens.length == 0 ? null : match(roots, tokens, 0, Map.of());
        if (match == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return match.command.run(new CommandContext<>(source, match.arguments));
    }

    private record Match<S>(Command<S> command, Map<String, Object> arguments) {
    }

    private Match<S> match(List<ArgumentBuilder<S, ?>> children, String[] tokens, int index, Map<String, Object> args) {
        String token = tokens[index];
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(token)) {
                Match<S> found = descend(child, tokens, index, args);
                if (found != null) {
                    return found;
                }
            }
        }
        // Arguments are tried even after a literal matched but failed deeper down; Brigadier
        // offers only the matching literal once one exists.
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                Object value;
                try {
                    value = argument.getType().parse(token);
                } catch (CommandSyntaxException e) {
                    continue;
                }
                Map<String, Object> withValue = new LinkedHashMap<>(args);
                withValue.put(argument.getName(), value);
                Match<S> found = descend(child, tokens, index, withValue);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Match<S> descend(ArgumentBuilder<S, ?> node, String[] tokens, int index, Map<String, Object> args) {
        if (index == tokens.length - 1) {
            return node.getCommand() == null ? null : new Match<>(node.getCommand(), args);
        }
        return match(node.getArguments(), tokens, index + 1, args);
    }
}
