/*
 * Velocity plugin entry point that, on proxy initialization, prepares the data folder, reads
 * config.yml, and builds one Messages and one TeleportManager that both registered commands share.
 * /vctp, with alias norrilio, is wired to the teleport manager and messages, and /vctpreload calls
 * back into reload. Reload re-reads the config and updates those same two objects in place rather
 * than replacing them, because the registered commands captured references to them at registration
 * time; replacing the fields would leave the commands using the old instances.
 */
package com.norrilio;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Dependency;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.yaml.snakeyaml.Yaml;

/**
 * NorriLio - 跨服传送插件主类
 *
 * 功能：
 * - /vctp <玩家名> 跨服传送到指定玩家
 * - 双语言支持 (zh_CN / en_US)
 * - 服务器名称别名映射
 * - Tab 补全
 * - 权限控制（norrilio.use 用户可直接使用）
 * - /vctpreload 热重载配置（norrilio.admin 权限）
 */
@Plugin(
    id = "norrilio",
    name = "NorriLio",
    version = "1.2.0",
    description = "Cross-server teleport command for Velocity proxy with LuckPerms integration",
    authors = {"ExampleAuthor"},
    dependencies = {
        @Dependency(id = "luckperms", optional = true)
    }
)
public class NorriLio {

    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;

    // Both stay null until onProxyInitialization runs, and reload dereferences them.
    private Messages messages;
    private TeleportManager teleportManager;

    @Inject
    public NorriLio(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        logger.info("==============================================");
        logger.info("  NorriLio v1.2.0");
        logger.info("  Author: ExampleAuthor");
        logger.info("  Cross-server teleport plugin for Velocity");
        logger.info("==============================================");

        // 1. 加载配置（提取语言 + 服务器别名）
        Config config = loadConfig();

        // 2. 加载语言文件
        messages = new Messages(dataDirectory, config.language, logger);

        // 3. 初始化传送管理器
        teleportManager = new TeleportManager(server, logger, messages, config.serverAliases);

        // 4. 注册 /vctp 命令
        CommandManager commandManager = server.getCommandManager();
        CommandMeta meta = commandManager.metaBuilder("vctp")
            .aliases("norrilio")
            .plugin(this)
            .build();
        // The messages instance passed here is the one reload later refills, so translations
        // change without re-registering the command.
        commandManager.register(meta, VCTPCommand.create(teleportManager, server, messages));

        logger.info("NorriLio started. Language: {}", config.language);
        logger.info("Server aliases loaded: {}", config.serverAliases.size());
        logger.info("Only players with 'norrilio.use' permission can use /vctp.");

        // 5. 注册 /vctpreload 管理命令（只拦截 Player 来源）
        CommandMeta reloadMeta = commandManager.metaBuilder("vctpreload")
            .plugin(this)
            .build();
        // Registered after messages and teleportManager are assigned, so reload reached through
        // this command never sees them null.
        commandManager.register(reloadMeta, VCTPReloadCommand.create(this));

        logger.info("Only players with 'norrilio.admin' permission can use /vctpreload.");
    }

    /**
     * 热重载配置
     */
    public void reload() {
        // The config is parsed before anything changes, and a parse failure still yields defaults
        // (zh_CN, no aliases) that are then applied; a file that fails to parse therefore resets
        // aliases instead of keeping the old ones.
        Config newConfig = loadConfig();
        messages.reload(newConfig.language, dataDirectory);
        teleportManager.updateServerAliases(newConfig.serverAliases);
        logger.info("NorriLio configuration reloaded. Language: {}", newConfig.language);
    }

    /**
     * 获取日志记录器（供命令使用）
     */
    public Logger getLogger() {
        return logger;
    }

    // ==================== 配置加载 ====================

    private static class Config {
        /**
         * serverAliases is a mutable map; on startup TeleportManager keeps this exact instance,
         * while on reload only its contents are copied over.
         */
        final String language;
        final Map<String, String> serverAliases;

        Config(String language, Map<String, String> serverAliases) {
            this.language = language;
            this.serverAliases = serverAliases;
        }
    }

    private Config loadConfig() {
        // 确保数据目录存在
        try {
            // Failures here are only logged; a missing folder then surfaces as failed copies and a
            // parse error that falls back to defaults.
            Files.createDirectories(dataDirectory);
        } catch (IOException e) {
            logger.warn("Could not create data directory: {}", e.getMessage());
        }

        // 复制默认 config.yml（若不存在）
        Path configFile = dataDirectory.resolve("config.yml");
        if (!Files.exists(configFile)) {
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
                if (in != null) {
                    // REPLACE_EXISTING lets the copy succeed even if the file appeared after the
                    // existence check; an existing config is never overwritten because the whole
                    // block is skipped.
                    Files.copy(in, configFile, StandardCopyOption.REPLACE_EXISTING);
                    logger.info("Default config.yml copied to: {}", configFile);
                }
            } catch (IOException e) {
                logger.warn("Could not copy default config: {}", e.getMessage());
            }
        }

        // 复制默认语言文件
        Path langDir = dataDirectory.resolve("lang");
        try {
            Files.createDirectories(langDir);
        } catch (IOException e) {
            logger.warn("Could not create lang directory: {}", e.getMessage());
        }
        // Both bundled languages are copied regardless of the selected one, and only when missing,
        // so edited files in lang survive restarts and reloads.
        copyBundledLang(langDir, "zh_CN");
        copyBundledLang(langDir, "en_US");

        // 解析 config.yml
        String language = "zh_CN";
        Map<String, String> serverAliases = new LinkedHashMap<>();

        // A missing config.yml makes newBufferedReader throw, which the catch below turns into a
        // warning and the defaults.
        try (BufferedReader reader = Files.newBufferedReader(configFile, StandardCharsets.UTF_8)) {
            Yaml yaml = new Yaml();
            Object raw = yaml.load(reader);
            // An empty file makes yaml.load return null, which fails this check and keeps the
            // defaults.
            if (raw instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> config = (Map<String, Object>) raw;

                // 语言
                Object langValue = config.get("language");
                // A non-string language value is ignored without a warning; an unknown string
                // warns and keeps zh_CN, so language: fr_FR runs in Chinese.
                if (langValue instanceof String) {
                    String lang = (String) langValue;
                    if (lang.equals("zh_CN") || lang.equals("en_US")) {
                        language = lang;
                    } else {
                        logger.warn("Unsupported language '{}', using zh_CN", lang);
                    }
                }

                // 服务器别名
                Object aliasesRaw = config.get("server-aliases");
                if (aliasesRaw instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> aliases = (Map<String, Object>) aliasesRaw;
                    for (Map.Entry<String, Object> entry : aliases.entrySet()) {
                        // Only string values are kept, so an alias written as lobby: 1, which YAML
                        // reads as an integer, is dropped silently.
                        if (entry.getValue() instanceof String) {
                            serverAliases.put(entry.getKey(), (String) entry.getValue());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Catching Exception means anything thrown mid-parse keeps whatever language and
            // aliases were set before the failure.
            logger.warn("Could not parse config.yml: {}", e.getMessage());
        }

        return new Config(language, serverAliases);
    }

    // Copies one bundled lang/<lang>.yml into the data folder if absent; a missing resource is
    // skipped without a log line.
    private void copyBundledLang(Path langDir, String lang) {
        Path target = langDir.resolve(lang + ".yml");
        if (!Files.exists(target)) {
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("lang/" + lang + ".yml")) {
                if (in != null) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    logger.info("Language file copied: {}.yml", lang);
                }
            } catch (IOException e) {
                logger.warn("Could not copy {}.yml: {}", lang, e.getMessage());
            }
        }
    }

}
