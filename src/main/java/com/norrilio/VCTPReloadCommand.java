/*
 * Builds /vctpreload, which runs the plugin's reload synchronously inside the command call and
 * reports the result to the sender, gating players through hasPermission and letting other sources
 * through.
 */
package com.norrilio;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.velocitypowered.api.command.BrigadierCommand;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.permission.Tristate;
import com.velocitypowered.api.proxy.Player;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * /vctpreload 命令处理器
 * 重载 NorriLio 的 config.yml 和 lang/*.yml
 * 权限：norrilio.admin
 */
public final class VCTPReloadCommand {

    private static final String PERMISSION_ADMIN = "norrilio.admin";

    private VCTPReloadCommand() {}

    /**
     * Console always passes. Players need norrilio.admin set exactly to TRUE. LuckPerms and
     * norrilio.* are not consulted here.
     */
    public static BrigadierCommand create(NorriLio plugin) {
        LiteralArgumentBuilder<CommandSource> builder = LiteralArgumentBuilder.<CommandSource>literal("vctpreload")
            .requires(source -> {
                if (!(source instanceof Player)) return true;
                return hasPermission((Player) source);
            })
            .executes(context -> {
                CommandSource source = context.getSource();
                try {
                    // Any exception from reload is caught below and shown to the sender, so a
                    // failed reload never propagates to Brigadier; both paths return 1.
                    plugin.reload();
                    // Feedback text is fixed in Chinese and not looked up in Messages, so it does
                    // not follow the configured language.
                    source.sendMessage(LegacyComponentSerializer.legacyAmpersand()
                        .deserialize("&a[NorriLio] 配置已重载！"));
                    plugin.getLogger().info("Configuration reloaded by {}.",
                        source instanceof Player ? ((Player) source).getUsername() : "console");
                } catch (Exception e) {
                    // A null exception message is appended as the text null.
                    source.sendMessage(LegacyComponentSerializer.legacyAmpersand()
                        .deserialize("&c[NorriLio] 重载失败: " + e.getMessage()));
                    plugin.getLogger().warn("Reload failed: {}", e.getMessage());
                }
                return 1;
            });

        return new BrigadierCommand(builder.build());
    }

    private static boolean hasPermission(Player player) {
        // 检查 Velocity 内置权限系统
        Tristate state = player.getPermissionValue(PERMISSION_ADMIN);
        return state == Tristate.TRUE;
    }
}
