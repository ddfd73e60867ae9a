// Stand-in for the Velocity proxy API's CommandManager: where plug-ins register their commands.
package com.velocitypowered.api.command;

public interface CommandManager {
    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, BrigadierCommand command);
}
