// Stand-in for the Velocity proxy API's CommandSource: whoever types a command.
package com.velocitypowered.api.command;

import net.kyori.adventure.text.Component;

public interface CommandSource {
    void sendMessage(Component message);
}
