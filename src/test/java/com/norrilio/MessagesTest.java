/*
 * Builds a Messages over a temporary data directory, at times with a lang/<language>.yml written
 * first, and checks raw lookups: the directory's own file when there is one, the bundled English
 * text when the language has no file there, and built-in defaults when the file has no entries. A
 * key the chosen source lacks comes back as a <missing:key> marker.
 */
package com.norrilio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Where Messages takes its texts from, and how it reads them. */
class MessagesTest {

    private static final Logger LOGGER = LoggerFactory.getLogger("MessagesTest");

    @TempDir
    Path dir;

    private Messages withFile(String language, String text) throws Exception {
        Files.createDirectories(dir.resolve("lang"));
        Files.writeString(dir.resolve("lang/" + language + ".yml"), text);
        return new Messages(dir, language, LOGGER);
    }

    @Test
    void dataDirectoryFileWinsAndOnlyItsKeysStand() throws Exception {
        // The YAML value is double-quoted around single quotes, so the text read keeps the single
        // quotes.
        Messages messages = withFile("en_US", "command:\n  error: \"'boom'\"\n");

        assertEquals("'boom'", messages.raw("command.error"));
        // no_permission has a built-in default (see the last test), yet it is missing here: a file
        // with keys takes the place of the defaults instead of merging with them.
        assertEquals("<missing:command.no_permission>", messages.raw("command.no_permission"));
    }

    @Test
    void unknownLanguageFallsBackToBundledEnglish() {
        Messages messages = new Messages(dir, "fr_FR", LOGGER);
        assertEquals("&cOnly players can use this command!", messages.raw("command.player_only"));
    }

    @Test
    void builtInDefaultsFillAnEmptyFile() throws Exception {
        Messages messages = withFile("xx", "# nothing\n");

        assertEquals("&cNo permission!", messages.raw("command.no_permission"));
        assertEquals("<missing:command.player_only>", messages.raw("command.player_only"));
    }
}
