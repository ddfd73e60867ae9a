/*
 * Builds the Brigadier tree behind /vctp: a single-word target argument with tab suggestions of
 * online names, and an executor that hands players to TeleportManager. The visibility check and
 * the suggestion provider both go through hasPermission, which asks LuckPerms first and falls back
 * to Velocity's permission values. Console sources pass the requirement and get suggestions but
 * are refused at execution. The executor only messages the outcomes that teleportToPlayer returns
 * without messaging itself.
 */
package com.norrilio;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.velocitypowered.api.command.BrigadierCommand;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.permission.Tristate;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;

/**
 * /vctp <target> 命令处理器
 * 权限：norrilio.use / norrilio.admin / norrilio.*
 */
public final class VCTPCommand {

    private static final String PERMISSION_USE = "norrilio.use";
    private static final String PERMISSION_ADMIN = "norrilio.admin";
    private static final String PERMISSION_WILDCARD = "norrilio.*";

    private VCTPCommand() {}

    public static BrigadierCommand create(TeleportManager teleportManager, ProxyServer server, Messages messages) {
        LiteralArgumentBuilder<CommandSource> builder = LiteralArgumentBuilder.<CommandSource>literal("vctp")
            .requires(source -> {
                // Non-player sources such as the console always satisfy the requirement; a player
                // who fails it has the command hidden and rejected by Brigadier.
                if (!(source instanceof Player)) return true;
                return hasPermission((Player) source);
            })
            .then(RequiredArgumentBuilder.<CommandSource, String>argument("target", StringArgumentType.word())
                .suggests((context, suggester) -> {
                    CommandSource src = context.getSource();
                    if (!(src instanceof Player) || hasPermission((Player) src)) {
                        // Prefix matching ignores case and drops the sender's own name; typing al
                        // suggests Alice and ALEX but not a sender named Alan.
                        String input = suggester.getRemaining().toLowerCase();
                        server.getAllPlayers().stream()
                            .map(Player::getUsername)
                            .filter(n -> n.toLowerCase().startsWith(input))
                            .filter(n -> !(src instanceof Player) || !n.equalsIgnoreCase(((Player) src).getUsername()))
                            .forEach(suggester::suggest);
                    }
                    return suggester.buildFuture();
                })
                .executes(context -> {
                    CommandSource source = context.getSource();
                    String targetName = context.getArgument("target", String.class);

                    if (!(source instanceof Player)) {
                        source.sendMessage(messages.get("command.player_only"));
                        // Returning 0 marks console use as unsuccessful.
                        return 0;
                    }
                    Player sender = (Player) source;

                    // Runs asynchronously; the 1 returned below only means the request was
                    // started, not that the teleport worked.
                    teleportManager.teleportToPlayer(sender, targetName).thenAccept(result -> {
                        switch (result) {
                            case TARGET_NOT_FOUND:
                                sender.sendMessage(messages.get("command.target_not_found", targetName));
                                break;
                            case SELF_TELEPORT:
                                sender.sendMessage(messages.get("command.self_teleport"));
                                break;
                            case TARGET_NO_SERVER:
                                sender.sendMessage(messages.get("command.target_no_server", targetName));
                                break;
                            case ALREADY_ON_SERVER:
                                // targetName fills two %s slots in this message.
                                sender.sendMessage(messages.get("command.already_on_same_server", targetName, targetName));
                                break;
                            // SUCCESS, CONNECTION_FAILED and ERROR were already messaged by
                            // teleportToPlayer.
                            default:
                                break;
                        }
                    });
                    return 1;
                })
            );

        return new BrigadierCommand(builder.build());
    }

    /**
     * 优先通过 LuckPerms API 检查玩家是否拥有权限，
     * LuckPerms 不可用或无用户数据时回退到 Velocity 权限系统。
     */
    private static boolean hasPermission(Player player) {
        try {
            LuckPerms luckPerms = LuckPermsProvider.get();
            User lpUser = luckPerms.getUserManager().getUser(player.getUniqueId());
            // When LuckPerms has the user loaded, its answer is final, with no Velocity fallback
            // even if all three nodes are false; asBoolean treats an unset node as false.
            if (lpUser != null) {
                return lpUser.getCachedData().getPermissionData().checkPermission(PERMISSION_USE).asBoolean()
                    || lpUser.getCachedData().getPermissionData().checkPermission(PERMISSION_ADMIN).asBoolean()
                    || lpUser.getCachedData().getPermissionData().checkPermission(PERMISSION_WILDCARD).asBoolean();
            }
        } catch (Exception | NoClassDefFoundError ignored) {
        }
        // 回退：检查 Velocity 内置权限系统
        Tristate state = player.getPermissionValue(PERMISSION_USE);
        // Reached when LuckPerms is not loaded (LuckPermsProvider.get throws
        // IllegalStateException), when its classes are absent because the dependency is optional
        // (NoClassDefFoundError), or when the user is not loaded. Each node must be exactly TRUE;
        // UNDEFINED and FALSE move on to the next node.
        if (state == Tristate.TRUE) return true;
        state = player.getPermissionValue(PERMISSION_ADMIN);
        if (state == Tristate.TRUE) return true;
        state = player.getPermissionValue(PERMISSION_WILDCARD);
        return state == Tristate.TRUE;
    }
}
