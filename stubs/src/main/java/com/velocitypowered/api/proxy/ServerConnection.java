// Stand-in for the Velocity proxy API's ServerConnection: a player's link to its current server.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.server.RegisteredServer;

public interface ServerConnection {
    RegisteredServer getServer();
}
