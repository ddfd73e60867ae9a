// Stand-in for the Velocity proxy itself: it does the host's part and no more. It creates one
// plug-in the way the proxy does, posts ProxyInitializeEvent to it, and then takes lines from
// standard input as the console and players would type them (see the README).
package standin;

import com.google.inject.Guice;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.velocitypowered.api.command.BrigadierCommand;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.permission.Tristate;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConnectionRequestBuilder;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StandInProxy implements ProxyServer, CommandManager {

    private final Map<String, RegisteredServer> servers = new HashMap<>();
    private final Map<String, User> players = new LinkedHashMap<>();
    private final CommandDispatcher<CommandSource> dispatcher = new CommandDispatcher<>();
    public final Source console = new Source("console");

    /** Usage: StandInProxy &lt;plugin class&gt; [data directory], then lines on standard input. */
    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy();
        proxy.load(Class.forName(args[0]), Path.of(args.length > 1 ? args[1] : "plugins/norrilio"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.stripLeading();
            if (!line.isBlank() && !line.startsWith("#")) {
                proxy.read(line);
            }
        }
    }

    /** Creates the plug-in through Guice and posts ProxyInitializeEvent to its @Subscribe methods. */
    public void load(Class<?> pluginClass, Path dataDirectory) throws Exception {
        Logger logger = LoggerFactory.getLogger(pluginClass.getSimpleName());
        // Only the proxy, a logger and the data directory can be injected, whereas Velocity also
        // binds its managers and the plug-in's container, so a constructor that asks for more
        // fails here.
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(logger);
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
        }).getInstance(pluginClass);
        for (Method method : pluginClass.getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class)
                    && method.getParameterTypes()[0] == ProxyInitializeEvent.class) {
                method.invoke(plugin, new ProxyInitializeEvent());
            }
        }
    }

    private void read(String line) {
        String[] words = line.split(" ", 3);
        String first = words[0];
        if (first.equals("server") && words.length > 1) {
            addServer(words[1], words.length > 2 && words[2].equals("down"));
        } else if (first.equals("join") && words.length > 1) {
            RegisteredServer server = words.length > 2 ? servers.get(words[2]) : null;
            if (words.length > 2 && server == null) {
                System.out.println("Unknown server: " + words[2]);
            } else {
                join(words[1], server);
            }
        } else if (first.equals("perm") && words.length > 2) {
            User user = player(words[1]);
            if (user != null) {
                user.setPermission(words[2], Tristate.TRUE);
            }
        } else if (first.equals("tab") && words.length > 2) {
            CommandSource source = source(words[1]);
            if (source != null) {
                System.out.println("[tab] " + String.join(" ", tab(source, words[2])));
            }
        } else {
            CommandSource source = source(first);
            if (source != null) {
                type(source, line.substring(first.length()).strip());
            }
        }
    }

    private CommandSource source(String name) {
        return name.equals("console") ? console : player(name);
    }

    /** The player who joined under that name, or null, said on standard output. */
    private User player(String name) {
        User user = players.get(name.toLowerCase(Locale.ROOT));
        if (user == null) {
            System.out.println("Unknown player: " + name);
        }
        return user;
    }

    public RegisteredServer addServer(String name, boolean down) {
        RegisteredServer server = new Backend(new ServerInfo(name), down);
        servers.put(name, server);
        return server;
    }

    /** A player connects, on that server or, with null, on none. */
    public User join(String name, RegisteredServer server) {
        User user = new User(name, (Backend) server);
        players.put(name.toLowerCase(Locale.ROOT), user);
        return user;
    }

    /** Runs a typed line, with or without its slash; a line the source may not run gets the answer. */
    public void type(CommandSource source, String line) {
        try {
            // A line that no registered command takes is answered with the exception text, whereas
            // Velocity passes a player's unknown command on to the backend server.
            dispatcher.execute(line.replaceFirst("^/", ""), source);
        } catch (CommandSyntaxException e) {
            source.sendMessage(Component.text(e.getMessage()));
        }
    }

    public List<String> tab(CommandSource source, String line) {
        try {
            return dispatcher.getCompletionSuggestions(line.replaceFirst("^/", ""), source);
        } catch (CommandSyntaxException e) {
            return List.of();
        }
    }

    @Override
    public Optional<Player> getPlayer(String username) {
        return Optional.ofNullable(players.get(username.toLowerCase(Locale.ROOT)));
    }

    @Override
    public Collection<Player> getAllPlayers() {
        // This is a live read-only view of the players, unlike Velocity, which returns a copy.
        return Collections.unmodifiableCollection(players.values());
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        Set<String> names = new LinkedHashSet<>(List.of(alias));
        return new CommandMeta.Builder() {
            @Override
            public CommandMeta.Builder aliases(String... aliases) {
                names.addAll(List.of(aliases));
                return this;
            }

            @Override
            public CommandMeta.Builder plugin(Object plugin) {
                // The owning plug-in is ignored here, whereas Velocity records it with the
                // command.
                return this;
            }

            @Override
            public CommandMeta build() {
                return () -> names;
            }
        };
    }

    @Override
    public void register(CommandMeta meta, BrigadierCommand command) {
        meta.getAliases().forEach(name -> dispatcher.register(name, command.getNode()));
    }

    private record Backend(ServerInfo getServerInfo, boolean down) implements RegisteredServer {
    }

    /** The console, and what a player shares with it: what it is sent is printed as "[name] text". */
    public static class Source implements CommandSource {
        final String name;
        public final List<String> received = new ArrayList<>();

        Source(String name) {
            this.name = name;
        }

        @Override
        public void sendMessage(Component message) {
            String text = LegacyComponentSerializer.legacyAmpersand().serialize(message);
            received.add(text);
            System.out.println("[" + name + "] " + text);
        }
    }

    public static final class User extends Source implements Player {
        private final UUID id = UUID.randomUUID();
        private final Map<String, Tristate> permissions = new HashMap<>();
        private Backend server;

        User(String name, Backend server) {
            super(name);
            this.server = server;
        }

        public void setPermission(String permission, Tristate value) {
            permissions.put(permission, value);
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public Optional<ServerConnection> getCurrentServer() {
            return Optional.ofNullable(server).map(current -> () -> current);
        }

        /** Moves the player there and completes true; a server that is down keeps it where it was. */
        @Override
        public ConnectionRequestBuilder createConnectionRequest(RegisteredServer target) {
            // A refused move only completes false; Velocity's connectWithIndication also tells the
            // player why, which this stub does not do.
            return () -> {
                if (((Backend) target).down()) {
                    return CompletableFuture.completedFuture(false);
                }
                server = (Backend) target;
                return CompletableFuture.completedFuture(true);
            };
        }

        @Override
        public Tristate getPermissionValue(String permission) {
            return permissions.getOrDefault(permission, Tristate.UNDEFINED);
        }
    }
}
