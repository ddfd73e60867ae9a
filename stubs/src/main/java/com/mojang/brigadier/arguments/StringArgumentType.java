// Stand-in for Brigadier's StringArgumentType: a single word, taken as typed.
package com.mojang.brigadier.arguments;

public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    @Override
    public String parse(String word) {
        return word;
    }
}
