/*
 * Runs the CommandWhitelist plug-in end to end inside StandInServer and reads its decisions from
 * outside. Each test calls start, which stops any earlier server, optionally writes
 * plugins/CommandWhitelist/config.yml under a JUnit temporary folder, then loads the plug-in and
 * creates the non-op player guest. chat returns false exactly when a listener cancelled the typed
 * command, and tab returns whatever entries listeners left in the list, so assertions check the
 * plug-in's verdicts directly. stop also runs after every test, so each server is disabled once.
 */
package com.example.commandwhitelist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import org.bukkit.standin.StandInServer;
import org.bukkit.standin.StandInServer.Sender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandWhitelistTest {
    @TempDir
    Path dir;
    private StandInServer server;
    private Sender guest;

    /**
     * With a null config no file is written, so those tests rely on the plug-in's own settings
     * (help for everyone, fly for rank vip); stop comes first so a second start disables the
     * earlier server.
     */
    private void start(String config) throws Exception {
        stop();
        if (config != null) {
            Files.createDirectories(dir.resolve("plugins/CommandWhitelist"));
            write(config);
        }
        server = new StandInServer(getClass().getClassLoader(), dir.toFile());
        guest = server.player("guest");
    }

    /**
     * Writing while a server runs changes nothing until the plug-in rereads the file, which the
     * reload test depends on.
     */
    private void write(String config) throws Exception {
        Files.writeString(dir.resolve("plugins/CommandWhitelist/config.yml"), config);
    }

    @AfterEach
    void stop() throws InterruptedException {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Test
    void enableRegistersPermissionsAndLogsBanner() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(out, new SimpleFormatter());
        // JavaPlugin.getLogger returns the logger of this name, and the handler goes on before
        // start so the enable banner is caught.
        Logger logger = Logger.getLogger("CommandWhitelist");
        logger.addHandler(handler);
        start(null);
        assertNotNull(server.getPermission("commandwhitelist.bypass"));
        assertNotNull(server.getPermission("commandwhitelist.rank.vip"));
        stop();
        logger.removeHandler(handler);
        handler.flush();
        // (?s) lets .* span lines, since SimpleFormatter writes a header line per record, and the
        // trailing \\s* requires the disable message to come last; the flush is needed because
        // StreamHandler buffers.
        assertTrue(out.toString().matches("(?s).*Version 1.0.0 by plugin-dev loaded successfully!.*CommandWhitelist has been disabled!\\s*"));
    }

    @Test
    void typedCommandsRunOnlyFromGlobalAndRankWhitelists() throws Exception {
        start(null);
        assertTrue(server.chat(guest, "/help me"));
        assertFalse(server.chat(guest, "/plugins"));
        // The refused command gets a red (§c) unknown-command reply, and the accepted /help added
        // no message.
        assertEquals(List.of("§cUnknown command."), guest.messages);
        assertFalse(server.chat(guest, "/fly"));
        guest.permissions.put("commandwhitelist.rank.vip", true);
        assertTrue(server.chat(guest, "/FLY"));
    }

    @Test
    void tabListKeepsOnlyAllowedCommands() throws Exception {
        start(null);
        guest.permissions.put("commandwhitelist.rank.vip", true);
        // help (global) and fly (vip) survive in input order; the namespaced minecraft:help and
        // the plug-in's own cw are dropped too.
        assertEquals(List.of("help", "fly"), server.tab(guest, "help", "plugins", "op", "minecraft:help", "fly", "cw"));
    }

    @Test
    void reloadRereadsTheFileAndOnlyAdminsRunIt() throws Exception {
        start("global-whitelist: [spawn]\n");
        Sender admin = server.player("admin");
        admin.permissions.put("commandwhitelist.admin", true);
        write("global-whitelist: [help]\n");
        assertFalse(server.chat(guest, "/cw reload"));
        assertTrue(server.chat(admin, "/cwhitelist reload"));
        // An unknown subcommand still counts as run and produces the usage line, the second
        // message.
        assertTrue(server.chat(admin, "/commandwhitelist foo"));
        assertEquals(List.of("§aCommandWhitelist config reloaded!", "§cUsage: /commandwhitelist reload"), admin.messages);
        assertFalse(server.chat(guest, "/spawn"));
        assertTrue(server.chat(guest, "/help"));
    }

    @Test
    void blockedCommandsBeatEveryWhitelistInNamespacedFormToo() throws Exception {
        // The block entry in upper case still wins over both whitelisted spellings.
        start("global-whitelist: [op, minecraft:op]\nblocked-commands: [OP]\nblock-namespaces: false\n");
        assertFalse(server.chat(guest, "/op guest"));
        assertFalse(server.chat(guest, "/minecraft:op guest"));
        assertEquals(List.of(), server.tab(guest, "op", "minecraft:op"));
    }

    @Test
    void namespacedCommandsNeedTheFullFormOnlyWhileNamespacesAreBlocked() throws Exception {
        start("global-whitelist: [help, minecraft:tp]\n");
        assertTrue(server.chat(guest, "/minecraft:tp"));
        assertFalse(server.chat(guest, "/minecraft:help"));
        assertEquals(List.of("§cUnknown command."), guest.messages);
        assertEquals(List.of("minecraft:tp"), server.tab(guest, "minecraft:tp", "minecraft:help"));
        // With namespaces allowed, minecraft:help rides on the plain help entry, while
        // minecraft:plugins stays out.
        start("global-whitelist: [help]\nblock-namespaces: false\n");
        assertTrue(server.chat(guest, "/minecraft:help"));
        assertFalse(server.chat(guest, "/minecraft:plugins"));
        assertEquals(List.of("minecraft:help"), server.tab(guest, "minecraft:help", "minecraft:plugins"));
    }

    @Test
    void blacklistModeRunsAllButBlockedCommands() throws Exception {
        start("whitelist-mode: false\nblocked-commands: [op]\n");
        assertTrue(server.chat(guest, "/plugins"));
        assertFalse(server.chat(guest, "/op"));
        assertEquals(List.of("plugins", "minecraft:plugins"), server.tab(guest, "plugins", "op", "minecraft:plugins"));
    }

    @Test
    void bypassPermissionSkipsEveryCheckForOperatorsUnlessNegated() throws Exception {
        start(null);
        guest.op = true;
        assertTrue(server.chat(guest, "/op guest"));
        assertEquals(List.of("op", "plugins"), server.tab(guest, "op", "plugins"));
        // An explicit false beats the op fallback of Sender.hasPermission, so the bypass ends and
        // /op is refused.
        guest.permissions.put("commandwhitelist.bypass", false);
        assertFalse(server.chat(guest, "/op guest"));
    }
}
