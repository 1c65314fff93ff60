// Stand-in for Brigadier's com.mojang.brigadier.arguments.FloatArgumentType: only the members Punchy calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class FloatArgumentType implements ArgumentType<Float> {
    private FloatArgumentType() {
    }

    public static FloatArgumentType floatArg() {
        return new FloatArgumentType();
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    @Override
    public Float parse(String token) throws CommandSyntaxException {
        try {
            // Float.parseFloat also takes forms such as 1e3 or 2f, which Brigadier's reader
            // rejects because it reads only digits, dots and minus signs.
            float value = Float.parseFloat(token);
            if (Float.isFinite(value)) {
                return value;
            }
        } catch (NumberFormatException ignored) {
            // reported below
        }
        throw new CommandSyntaxException("Expected float but got '" + token + "'");
    }
}
