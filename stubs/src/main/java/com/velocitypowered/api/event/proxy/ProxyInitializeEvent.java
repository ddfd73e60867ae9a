// Stand-in for the Velocity proxy API's ProxyInitializeEvent: posted once the proxy has started.
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
