/*
 * Holds the plugin's chat texts as a flat key-to-text map and turns them into Adventure
 * components. The constructor and reload fill the map through load, which reads one source and
 * seeds a few English defaults only if nothing was read. Lookups run raw(key), then raw(key, args)
 * with String.format, then get, which colour-decodes through colorize; reload and raw(key) share
 * the instance lock.
 */
package com.norrilio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.slf4j.Logger;

/**
 * 消息管理器
 *
 * 支持 zh_CN / en_US 双语言。
 * 优先从数据目录下的 lang/{lang}.yml 加载，
 * 文件不存在时从 JAR 内置资源加载，仍无消息时使用内置默认消息。
 */
public class Messages {

    /**
     * Keys are dotted paths such as command.teleported; insertion order follows the source file,
     * and a later duplicate overwrites an earlier one.
     */
    private final Map<String, String> messages = new LinkedHashMap<>();
    private String language;
    private final Logger logger;

    public Messages(Path dataDirectory, String language, Logger logger) {
        this.language = language;
        this.logger = logger;
        load(language, dataDirectory);
    }

    private void load(String lang, Path dataDirectory) {
        Path filePath = dataDirectory.resolve("lang").resolve(lang + ".yml");
        if (Files.exists(filePath)) {
            logger.info("Loading language file: {}", filePath);
            loadFromFile(filePath);
        } else {
            logger.info("Loading bundled language: {}", lang);
            // 从 JAR 内置资源加载
            InputStream in = getClass().getClassLoader()
                    .getResourceAsStream("lang/" + lang + ".yml");
            if (in != null) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    loadFromReader(reader);
                } catch (IOException e) {
                    logger.warn("Failed to read bundled language {}: {}", lang, e.getMessage());
                }
            } else {
                logger.warn("Language file not found: {}, falling back to en_US", lang);
                // Only a non-en_US language retries, and the return skips this call's default
                // seeding because the recursive call does its own; a missing en_US resource falls
                // through to the defaults below.
                if (!"en_US".equals(lang)) {
                    load("en_US", dataDirectory);
                    return;
                }
            }
        }

        // fallback 到内置默认值，防止空消息
        if (messages.isEmpty()) {
            // Only these five keys get defaults, so any other lookup, such as command.error, still
            // yields the missing placeholder when nothing was loaded.
            messages.put("command.target_not_found", "&cPlayer &e%s &cis not online!");
            messages.put("command.self_teleport", "&cYou cannot teleport to yourself!");
            messages.put("command.teleported", "&aTeleported to &e%s&a's server: &b%s");
            messages.put("command.target_notify", "&e%s &ahas teleported to your server!");
            messages.put("command.no_permission", "&cNo permission!");
        }
    }

    /**
     * 重载消息，指定语言。
     */
    public synchronized void reload(String newLanguage, Path dataDirectory) {
        this.language = newLanguage;
        this.messages.clear();
        load(this.language, dataDirectory);
        logger.info("Messages reloaded. Language: {}", this.language);
    }

    private void loadFromFile(Path path) {
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            loadFromReader(reader);
        } catch (IOException e) {
            logger.warn("Failed to read language file: {}", e.getMessage());
        }
    }

    private void loadFromReader(BufferedReader reader) throws IOException {
        String line;
        String prefix = "";
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // Any trimmed line ending in a colon becomes the prefix for every later key until the
            // next such line; for example command: followed by teleported: "&aHi" stores
            // command.teleported = &aHi. Nesting deeper than one level is not tracked.
            if (line.endsWith(":")) {
                prefix = line.substring(0, line.length() - 1).trim() + ".";
                continue;
            }
            // Splitting at the first colon keeps later colons inside the value, so a: b:c gives
            // key a and value b:c.
            int colonIdx = line.indexOf(':');
            if (colonIdx == -1) continue;
            String key = line.substring(0, colonIdx).trim();
            String value = line.substring(colonIdx + 1).trim();
            if ((value.startsWith("\"") && value.endsWith("\"")) ||
                (value.startsWith("'") && value.endsWith("'"))) {
                value = value.substring(1, value.length() - 1);
            }
            messages.put(prefix + key, value);
        }
    }

    public synchronized String raw(String key) {
        return messages.getOrDefault(key, "<missing:" + key + ">");
    }

    public String raw(String key, Object... args) {
        // A missing key formats the placeholder, which has no format specifiers, so the args are
        // dropped; a message with more %s than args throws MissingFormatArgumentException.
        return String.format(raw(key), args);
    }

    public Component get(String key, Object... args) {
        return colorize(raw(key, args));
    }

    public static Component colorize(String input) {
        if (input == null || input.isEmpty()) return Component.empty();
        return LegacyComponentSerializer.legacyAmpersand().deserialize(input);
    }
}
