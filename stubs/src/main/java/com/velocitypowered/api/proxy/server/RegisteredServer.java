// Stand-in for the Velocity proxy API's RegisteredServer: a backend server the proxy knows.
package com.velocitypowered.api.proxy.server;

public interface RegisteredServer {
    ServerInfo getServerInfo();
}
