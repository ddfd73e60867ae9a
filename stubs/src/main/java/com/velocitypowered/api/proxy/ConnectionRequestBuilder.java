// Stand-in for the Velocity proxy API's ConnectionRequestBuilder: a player's move to a server.
package com.velocitypowered.api.proxy;

import java.util.concurrent.CompletableFuture;

public interface ConnectionRequestBuilder {
    CompletableFuture<Boolean> connectWithIndication();
}
