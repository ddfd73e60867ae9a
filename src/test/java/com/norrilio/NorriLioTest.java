/*
 * Each test starts from two servers, lobby and survival, with Alice on lobby holding norrilio.use
 * and Bob on survival with no permission set. It writes any files into the temporary data
 * directory, starts the plug-in, types lines and compares each source's received list, which holds
 * every message in & colour-code form. Files must be written before start() to be read at start;
 * later edits count only after /vctpreload.
 */
package com.norrilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.velocitypowered.api.permission.Tristate;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInProxy;
import standin.StandInProxy.User;

/**
 * The plug-in's jobs, each through NorriLio as the stand-in proxy starts it: servers and players
 * set up, lines typed, and what each player, the console and the data directory end with read back.
 */
class NorriLioTest {

    /**
     * The dispatcher gives this text both for a command that does not exist and for one whose root
     * the sender may not use, because its walk treats an unusable root as absent.
     */
    private static final String UNKNOWN = "Unknown command";

    @TempDir
    Path dir;

    private final StandInProxy proxy = new StandInProxy();
    private RegisteredServer lobby;
    private RegisteredServer survival;
    private User alice;
    private User bob;

    @BeforeEach
    void setUp() {
        lobby = proxy.addServer("lobby", false);
        survival = proxy.addServer("survival", false);
        alice = proxy.join("Alice", lobby);
        alice.setPermission("norrilio.use", Tristate.TRUE);
        bob = proxy.join("Bob", survival);
    }

    private void start() throws Exception {
        proxy.load(NorriLio.class, dir);
    }

    private void write(String file, String text) throws Exception {
        Files.createDirectories(dir.resolve(file).getParent());
        Files.writeString(dir.resolve(file), text);
    }

    private static String bundled(String name) throws Exception {
        try (InputStream in = NorriLioTest.class.getResourceAsStream("/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void startWritesDefaultFilesAndRegistersCommands() throws Exception {
        write("config.yml", "language: en_US\n");
        start();

        // An existing config.yml is left as written, while both language files are still copied
        // out.
        assertEquals("language: en_US\n", Files.readString(dir.resolve("config.yml")));
        assertEquals(bundled("lang/zh_CN.yml"), Files.readString(dir.resolve("lang/zh_CN.yml")));
        assertEquals(bundled("lang/en_US.yml"), Files.readString(dir.resolve("lang/en_US.yml")));
        // Without an argument both command names answer Incomplete command, so their roots run
        // nothing on their own; the reload reply is Chinese even under language en_US.
        proxy.type(proxy.console, "/vctp");
        proxy.type(proxy.console, "/norrilio");
        proxy.type(proxy.console, "/vctpreload");
        proxy.type(proxy.console, "/nothing");
        assertEquals(List.of("Incomplete command", "Incomplete command", "&a[NorriLio] 配置已重载！", UNKNOWN),
            proxy.console.received);
    }

    @Test
    void firstStartCopiesBundledConfig() throws Exception {
        start();
        assertEquals(bundled("config.yml"), Files.readString(dir.resolve("config.yml")));
    }

    @Test
    void teleportMovesSenderToTargetsServerWithAlias() throws Exception {
        start();
        // The lower-case name still finds Bob, because player lookup ignores case; the reply shows
        // Survival, an alias, in place of the server name survival.
        proxy.type(alice, "/vctp bob");

        assertEquals(survival, alice.getCurrentServer().orElseThrow().getServer());
        assertEquals(List.of("&a已传送到 &eBob &a所在的服务器：&bSurvival"), alice.received);
        assertEquals(List.of("&eAlice &a已传送到你所在的服务器！"), bob.received);
    }

    @Test
    void refusalsKeepSenderWhereItIs() throws Exception {
        proxy.join("Carol", null);
        proxy.join("Dave", lobby);
        start();
        proxy.type(alice, "/vctp Zed");
        // Lookup ignores case, so ALICE is the sender herself; norrilio is a second name for the
        // same command.
        proxy.type(alice, "/norrilio ALICE");
        proxy.type(alice, "/vctp Carol");
        proxy.type(alice, "/vctp Dave");

        assertEquals(lobby, alice.getCurrentServer().orElseThrow().getServer());
        assertEquals(List.of("&c玩家 &eZed &c不在线！", "&c你不能传送到自己！", "&c玩家 &eCarol &c不在任何服务器上！",
            "&c你已经和 &eDave &c在同一个服务器了！无需传送到 &eDave &c身边。"), alice.received);
    }

    @Test
    void connectionFailureAndErrorAreReported() throws Exception {
        proxy.join("Erin", proxy.addServer("mining", true));
        // This adds an extra %s that the plug-in does not fill. The move to the down server mining
        // gives the connection failure, and the move to Bob ends in the general error, with Bob
        // told nothing.
        write("lang/zh_CN.yml", bundled("lang/zh_CN.yml").replace("&b%s\"", "&b%s %s\""));
        start();
        proxy.type(alice, "/vctp Erin");
        assertEquals(lobby, alice.getCurrentServer().orElseThrow().getServer());
        proxy.type(alice, "/vctp Bob");

        assertEquals(List.of("&c无法连接到服务器 &bmining&c！", "&c传送时发生错误！"), alice.received);
        assertEquals(List.of(), bob.received);
    }

    @Test
    void consoleIsToldTheCommandIsForPlayers() throws Exception {
        start();
        proxy.type(proxy.console, "/vctp Bob");
        assertEquals(List.of("&c该命令只能由玩家使用！"), proxy.console.received);
    }

    @Test
    void permissionGate() throws Exception {
        start();
        // Each of these nodes on its own also opens the command; the not-online reply shows that
        // the sender got past the gate.
        for (String node : List.of("norrilio.admin", "norrilio.*")) {
            User user = proxy.join(node, lobby);
            user.setPermission(node, Tristate.TRUE);
            proxy.type(user, "/vctp Zed");
            assertEquals(List.of("&c玩家 &eZed &c不在线！"), user.received);
        }
        User denied = proxy.join("Denied", lobby);
        // An explicit FALSE and no setting at all (Bob's case) are both refused as though the
        // command did not exist.
        denied.setPermission("norrilio.use", Tristate.FALSE);
        proxy.type(denied, "/vctp Zed");
        proxy.type(bob, "/vctp Zed");
        assertEquals(List.of(UNKNOWN), denied.received);
        assertEquals(List.of(UNKNOWN), bob.received);
    }

    @Test
    void luckPermsAnswerIsFinalWhenLoaded() throws Exception {
        // Alice's LuckPerms answer is UNDEFINED for every node and Bob's is TRUE for norrilio.use,
        // the reverse of their Velocity permissions, so the outcome shows which one decides.
        LuckPerms luckPerms = mock(LuckPerms.class, RETURNS_DEEP_STUBS);
        when(luckPerms.getUserManager().getUser(alice.getUniqueId()).getCachedData().getPermissionData()
            .checkPermission(anyString())).thenReturn(net.luckperms.api.util.Tristate.UNDEFINED);
        when(luckPerms.getUserManager().getUser(bob.getUniqueId()).getCachedData().getPermissionData()
            .checkPermission("norrilio.use")).thenReturn(net.luckperms.api.util.Tristate.TRUE);
        provider("register", luckPerms);
        try {
            start();
            proxy.type(alice, "/vctp Zed");
            proxy.type(bob, "/vctp Zed");
        } finally {
            // The provider is static, so it is removed even when a step fails, which keeps it out
            // of later tests.
            provider("unregister");
        }
        assertEquals(List.of(UNKNOWN), alice.received);
        assertEquals(List.of("&c玩家 &eZed &c不在线！"), bob.received);
    }

    private static void provider(String name, Object... args) throws Exception {
        Method method = args.length == 0 ? LuckPermsProvider.class.getDeclaredMethod(name)
            : LuckPermsProvider.class.getDeclaredMethod(name, LuckPerms.class);
        method.setAccessible(true);
        method.invoke(null, args);
    }

    @Test
    void tabCompletesOtherPlayersNames() throws Exception {
        proxy.join("bobby", null);
        proxy.join("Carol", lobby);
        start();

        // B matches Bob and bobby regardless of case, including bobby, who is on no server;
        // Alice's own name is left out, and Bob, who lacks the permission, gets nothing.
        assertEquals(List.of("Bob", "bobby"), proxy.tab(alice, "/vctp B"));
        assertEquals(List.of(), proxy.tab(alice, "/vctp a"));
        assertEquals(List.of(), proxy.tab(bob, "/vctp "));
    }

    @Test
    void reloadChangesLanguageAndAliases() throws Exception {
        proxy.join("Dave", lobby);
        start();
        write("config.yml", "language: en_US\nserver-aliases:\n  survival: \"The Wilds\"\n");
        // Without norrilio.admin the reload is hidden like an unknown command, even from a holder
        // of norrilio.use.
        proxy.type(alice, "/vctpreload");
        alice.setPermission("norrilio.admin", Tristate.TRUE);
        proxy.type(alice, "/vctpreload");
        proxy.type(alice, "/vctp Bob");
        // The unclosed bracket makes the YAML unreadable. The reload still reports success, yet
        // the next reply is in Chinese with the plain name lobby, so the English setting is not
        // kept.
        write("config.yml", "language: [en_US\n");
        proxy.type(alice, "/vctpreload");
        proxy.type(alice, "/vctp Dave");

        assertEquals(List.of(UNKNOWN, "&a[NorriLio] 配置已重载！", "&aTeleported to &eBob&a's server: &bThe Wilds",
            "&a[NorriLio] 配置已重载！", "&a已传送到 &eDave &a所在的服务器：&blobby"), alice.received);
    }

    @Test
    void configSkipsUnsupportedLanguageAndNonStringAliases() throws Exception {
        // fr_FR is not used and the number 5 is not taken as an alias, so the reply is in Chinese
        // with the registered name.
        write("config.yml", "language: fr_FR\nserver-aliases:\n  survival: 5\n");
        start();
        proxy.type(alice, "/vctp Bob");
        assertEquals(List.of("&a已传送到 &eBob &a所在的服务器：&bsurvival"), alice.received);
    }
}
