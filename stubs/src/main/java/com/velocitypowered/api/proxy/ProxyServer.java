// Stand-in for the Velocity proxy API's ProxyServer: the proxy as a plug-in sees it.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;

import java.util.Collection;
import java.util.Optional;

public interface ProxyServer {
    Optional<Player> getPlayer(String username);

    Collection<Player> getAllPlayers();

    CommandManager getCommandManager();
}
