// Stand-in for the Velocity proxy API's BrigadierCommand: a command made of a Brigadier tree.
package com.velocitypowered.api.command;

import com.mojang.brigadier.tree.LiteralCommandNode;

public final class BrigadierCommand {
    private final LiteralCommandNode<CommandSource> node;

    public BrigadierCommand(LiteralCommandNode<CommandSource> node) {
        this.node = node;
    }

    public LiteralCommandNode<CommandSource> getNode() {
        return node;
    }
}
