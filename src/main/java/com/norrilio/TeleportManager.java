/*
 * Turns a /vctp request into a server switch: teleportToPlayer checks the target and both players'
 * servers, then asks Velocity to connect the source to the target's server and reports the outcome
 * as a TeleportResult future. Early outcomes complete at once and are left for the caller to
 * message, while connection outcomes message the players here. The alias map, refreshed by the
 * plugin's reload, only changes the server name shown in messages.
 */
package com.norrilio;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;

/**
 * 跨服传送管理器
 */
public class TeleportManager {

    private final ProxyServer server;
    private final Logger logger;
    private final Messages messages;
    /**
     * This is the caller's map instance, not a copy; updateServerAliases mutates it in place.
     */
    private final Map<String, String> serverAliases;

    public TeleportManager(ProxyServer server, Logger logger, Messages messages, Map<String, String> serverAliases) {
        this.server = server;
        this.logger = logger;
        this.messages = messages;
        this.serverAliases = serverAliases;
    }

    /**
     * 重载服务器别名配置
     */
    public synchronized void updateServerAliases(Map<String, String> newAliases) {
        // Clear then putAll run under the same lock as displayName, so a lookup never sees a
        // half-updated map; passing this same map in would leave it empty because clear runs
        // first.
        this.serverAliases.clear();
        this.serverAliases.putAll(newAliases);
        logger.info("Server aliases updated ({} entries).", newAliases.size());
    }

    /**
     * 获取服务器显示名称（优先别名）
     */
    private synchronized String displayName(RegisteredServer rs) {
        String rawName = rs.getServerInfo().getName();
        return serverAliases.getOrDefault(rawName, rawName);
    }

    public enum TeleportResult {
        SUCCESS, TARGET_NOT_FOUND, SELF_TELEPORT, TARGET_NO_SERVER, ALREADY_ON_SERVER, CONNECTION_FAILED, ERROR
    }

    public CompletableFuture<TeleportResult> teleportToPlayer(Player source, String targetName) {
        Optional<Player> targetOpt = server.getPlayer(targetName);
        if (targetOpt.isEmpty()) {
            return CompletableFuture.completedFuture(TeleportResult.TARGET_NOT_FOUND);
        }
        Player target = targetOpt.get();

        if (source.getUniqueId().equals(target.getUniqueId())) {
            return CompletableFuture.completedFuture(TeleportResult.SELF_TELEPORT);
        }

        Optional<ServerConnection> targetServerOpt = target.getCurrentServer();
        if (targetServerOpt.isEmpty()) {
            return CompletableFuture.completedFuture(TeleportResult.TARGET_NO_SERVER);
        }
        RegisteredServer targetServer = targetServerOpt.get().getServer();
        // Resolved before connecting, so messages use the aliases in force when the request
        // started.
        String displayName = displayName(targetServer);

        Optional<ServerConnection> sourceServerOpt = source.getCurrentServer();
        // A source with no current server skips this check and is sent to the target's server.
        if (sourceServerOpt.isPresent() && sourceServerOpt.get().getServer().equals(targetServer)) {
            return CompletableFuture.completedFuture(TeleportResult.ALREADY_ON_SERVER);
        }

        CompletableFuture<TeleportResult> resultFuture = new CompletableFuture<>();

        source.createConnectionRequest(targetServer)
            .connectWithIndication()
            .thenAccept(connected -> {
                if (connected) {
                    logger.info(messages.raw("command.teleport_console",
                        source.getUsername(), target.getUsername(), displayName));
                    source.sendMessage(messages.get("command.teleported",
                        target.getUsername(), displayName));
                    target.sendMessage(messages.get("command.target_notify", source.getUsername()));
                    // The future completes last, so a caller sees SUCCESS only after both players
                    // were messaged.
                    resultFuture.complete(TeleportResult.SUCCESS);
                } else {
                    source.sendMessage(messages.get("command.connection_failed", displayName));
                    resultFuture.complete(TeleportResult.CONNECTION_FAILED);
                }
            })
            .exceptionally(ex -> {
                // Attached after thenAccept, so it handles both a failed connection future and an
                // exception thrown inside the callback above, such as a message with more
                // placeholders than arguments, and completes with ERROR.
                logger.warn("Teleport error: {}", ex.getMessage());
                source.sendMessage(messages.get("command.error"));
                resultFuture.complete(TeleportResult.ERROR);
                return null;
            });

        return resultFuture;
    }
}
