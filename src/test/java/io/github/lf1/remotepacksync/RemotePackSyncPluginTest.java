/*
 * Boots the plug-in in the stub Server, with or without Geyser present, and serves the SHA-1 file
 * from a local HTTP server whose status and body each test can change. Tests drive time by calling
 * server.tick() through advance and tickUntil, which also sleep so background work can finish.
 * They observe results through the players' received lists, the request counter, files in the data
 * folder and the packs a fresh Bedrock session sees. Config is written before start, or rewritten
 * later and applied with the reload command.
 */
package io.github.lf1.remotepacksync;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.geyser.api.pack.ResourcePack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the plug-in in a stand-in server with a local HTTP server for the pack's SHA-1. */
class RemotePackSyncPluginTest {
    /**
     * Two distinct 40-digit values; the local server serves one or the other.
     */
    private static final String SHA1 = "f572d396fae9206628714fb2ce00f72e94f2258f";
    private static final String NEW_SHA1 = "2f6933b5ee0f5fdd823d9717d8729f3c2523811b";
    /**
     * Has a header uuid and a module uuid, so the tests can check that only the header one is
     * rewritten.
     */
    private static final String MANIFEST = "{\"header\": {\"name\": \"x\", \"uuid\": \"11111111-1111-1111-1111-111111111111\"},"
            + " \"modules\": [{\"uuid\": \"22222222-2222-2222-2222-222222222222\"}]}";

    @TempDir Path folder;
    private final AtomicInteger sha1Requests = new AtomicInteger();
    /**
     * Both fields are volatile because the test thread sets them and the HTTP server's handler
     * thread reads them.
     */
    private volatile int sha1Status = 200;
    /**
     * Mimics sha1sum output, a hex digest, two spaces and a file name, so the fetcher must take
     * only the first word.
     */
    private volatile String sha1Body = SHA1 + "  pack.zip\n";
    private HttpServer http;
    private String base;
    private Server server;
    private JavaPlugin plugin;

    @BeforeEach
    void startHttp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into base below.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/pack.zip.sha1", exchange -> {
            byte[] body = sha1Body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(sha1Status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // Counted after the reply is closed, so a count of n means n replies went out, though
            // the plug-in may not have handled the last one yet.
            sha1Requests.incrementAndGet();
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        // The server is null when a test never called start, as the fetcher test does.
        if (server != null) server.stop();
        http.stop(0);
    }

    @Test
    void enablingWritesMissingKeysKeepsValuesAndRegistersCommand() throws Exception {
        // Keeps refreshInterval at 60 and sets sha1Url blank, then checks that enabling adds the
        // missing keys without overwriting the value that was given.
        start(false, "refreshInterval: 60\nsha1Url: ''\n");
        String config = Files.readString(dataFolder().resolve("config.yml"));
        for (String key : List.of("resourcePackUrl", "sha1Url", "refreshInterval", "bedrockResourcePackUrl", "bedrockResourcePack")) {
            assertTrue(config.contains(key + ":"), key);
        }
        assertTrue(config.contains("refreshInterval: 60"));
        Player alex = server.join("Alex");
        // An unknown argument from a player without permission must get only the usage line.
        server.dispatchCommand(alex, "remotepacksync foo");
        assertEquals(List.of("§eUsage: /remotepacksync reload"), alex.received);
    }

    @Test
    void javaPlayersGetThePackAndItsChangedSha1() throws Exception {
        start(false, javaConfig());
        Player steve = server.join("Steve");
        // Steve joins before the first fetch finishes; his first pack shows that the SHA-1 is now
        // known.
        tickUntil(() -> steve.received.size() == 1);
        // Alex joins once the SHA-1 is known, so only the join handler sends him the pack.
        Player alex = server.join("Alex");
        tickUntil(() -> alex.received.size() == 1);
        assertEquals("pack " + base + "/pack.zip " + SHA1, alex.received.get(0));

        // 600 ticks is one 30-second interval, so a second request follows; the next 20 ticks let
        // its reply be handled before checking that an unchanged SHA-1 sends nothing.
        advance(600);
        tickUntil(() -> sha1Requests.get() == 2);
        for (int tick = 0; tick < 20; tick++) advance(1);
        assertEquals(1, alex.received.size());

        // A bare hex body without a file name; the next interval must resend the pack with the new
        // value.
        sha1Body = NEW_SHA1;
        advance(600);
        tickUntil(() -> alex.received.size() == 2);
        assertEquals("pack " + base + "/pack.zip " + NEW_SHA1, alex.received.get(1));
    }

    @Test
    void reloadNeedsPermissionAndAppliesTheChangedConfig() throws Exception {
        start(false, null);
        Player alex = server.join("Alex");
        // Written after enabling, so this file takes effect only through reload.
        Files.writeString(dataFolder().resolve("config.yml"), javaConfig());
        server.dispatchCommand(alex, "remotepacksync reload");
        assertEquals(List.of("§cYou do not have permission to reload RemotePackSync."), alex.received);
        // The denied reload must not start any fetch, even after 30 ticks.
        advance(30);
        assertEquals(0, sha1Requests.get());

        // The console holds every permission; Alex's second message is the pack, because the first
        // was the denial.
        server.dispatchCommand(server.console, "remotepacksync reload");
        tickUntil(() -> alex.received.size() == 2);
        assertEquals("pack " + base + "/pack.zip " + SHA1, alex.received.get(1));
    }

    @Test
    void tabCompletesReloadIgnoringCase() throws Exception {
        start(false, null);
        // A trailing space leaves an empty last word, which every prefix matches; "RE" checks that
        // matching ignores case.
        for (String line : List.of("remotepacksync ", "remotepacksync re", "remotepacksync RE")) {
            assertEquals(List.of("reload"), server.tabComplete(server.console, line), line);
        }
        assertEquals(List.of(), server.tabComplete(server.console, "remotepacksync x"));
        // No completion is offered once a second argument is being typed.
        assertEquals(List.of(), server.tabComplete(server.console, "remotepacksync reload "));
    }

    @Test
    void localBedrockPackIsCopiedWithANewHeaderUuidAndRegistered() throws Exception {
        Path source = writePack("packs/demo.mcpack", "manifest.json", MANIFEST);
        start(true, "bedrockResourcePack: packs/demo.mcpack\n");
        List<ResourcePack> packs = connectBedrockUntilPackReady();

        // The managed copy is named by the hex SHA-256 of the source archive, and its header UUID
        // is the name-based UUID of that same digest, so the same source always yields the same
        // name and UUID.
        Path managed = dataFolder().resolve("bedrock-managed/RemotePackSync-Bedrock-" + HexFormat.of().formatHex(sha256(source)) + ".mcpack");
        // The registered hash must be that of the managed copy, not of the source.
        assertArrayEquals(sha256(managed), packs.get(0).codec().sha256());
        try (ZipFile zip = new ZipFile(managed.toFile())) {
            String manifest = new String(zip.getInputStream(zip.getEntry("manifest.json")).readAllBytes(), StandardCharsets.UTF_8);
            String header = UUID.nameUUIDFromBytes(sha256(source)).toString();
            // Apart from the header uuid, the manifest must match byte for byte.
            assertEquals(MANIFEST.replace("11111111-1111-1111-1111-111111111111", header), manifest);
            assertEquals("x", new String(zip.getInputStream(zip.getEntry("textures/a.txt")).readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void bedrockUrlPackIsRegistered() throws Exception {
        // The local server has no handler for /b.mcpack, so the URL is expected to be registered
        // as given.
        start(true, "bedrockResourcePackUrl: " + base + "/b.mcpack\n");
        assertEquals("url " + base + "/b.mcpack", connectBedrockUntilPackReady().get(0).codec().toString());
    }

    @Test
    void withoutGeyserABedrockSettingLeavesJavaDeliveryWorking() throws Exception {
        writePack("demo.mcpack", "manifest.json", MANIFEST);
        start(false, javaConfig() + "bedrockResourcePack: demo.mcpack\n");
        Player alex = server.join("Alex");
        tickUntil(() -> alex.received.size() == 1);
        // Without Geyser, no managed folder may be created, while the Java pack still arrives.
        assertFalse(Files.exists(dataFolder().resolve("bedrock-managed")));
    }

    @Test
    void anInvalidSettingDisablesItsOwnSideOnly() throws Exception {
        // sha1Url without resourcePackUrl is an invalid Java setting; the Bedrock URL alone is
        // valid.
        start(true, "sha1Url: " + base + "/pack.zip.sha1\nbedrockResourcePackUrl: " + base + "/b.mcpack\n");
        Player alex = server.join("Alex");
        assertEquals(1, connectBedrockUntilPackReady().size());
        advance(20);
        assertEquals(List.of(), alex.received);
        assertEquals(0, sha1Requests.get());

        // Now the Java side is valid and the Bedrock side names both pack keys, which is invalid;
        // the reload must send the Java pack and drop the Bedrock pack registered earlier.
        Files.writeString(dataFolder().resolve("config.yml"), javaConfig()
                + "bedrockResourcePackUrl: " + base + "/b.mcpack\nbedrockResourcePack: demo.mcpack\n");
        server.dispatchCommand(server.console, "remotepacksync reload");
        tickUntil(() -> alex.received.size() == 1);
        assertEquals(List.of(), server.connectBedrock().resourcePacks());
    }

    @Test
    void fetcherRejectsErrorStatusAndBodiesWithoutSha1() {
        URI sha1Url = URI.create(base + "/pack.zip.sha1");
        sha1Status = 404;
        assertTrue(assertThrows(IOException.class, () -> new RemoteSha1Fetcher().fetch(sha1Url)).getMessage().contains("404"));
        sha1Status = 200;
        // The HTML tags stick to the hex, so the first word is not 40 hex digits.
        sha1Body = "<html>" + SHA1 + "</html>";
        assertThrows(IOException.class, () -> new RemoteSha1Fetcher().fetch(sha1Url));
    }

    @Test
    void packWithoutRootManifestIsRefusedAndLeavesNoFile() throws Exception {
        // The manifest sits under nested/, not at the archive root.
        writePack("demo.zip", "nested/manifest.json", MANIFEST);
        start(true, null);
        List<String> log = new CopyOnWriteArrayList<>();
        // Added after enabling, so only reload's log lines are captured; the list is thread-safe
        // because a background task may log.
        plugin.getLogger().addHandler(new Handler() {
            @Override public void publish(LogRecord record) { log.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        Files.writeString(dataFolder().resolve("config.yml"), "bedrockResourcePack: demo.zip\n");
        server.dispatchCommand(server.console, "remotepacksync reload");
        tickUntil(() -> log.stream().anyMatch(line -> line.contains("manifest.json at the archive root")));
        // The folder exists but must be empty: a refused pack leaves no partial copy.
        try (var files = Files.list(dataFolder().resolve("bedrock-managed"))) {
            assertEquals(0, files.count());
        }
        assertEquals(List.of(), server.connectBedrock().resourcePacks());
    }

    /**
     * A null config writes no file, so the plug-in starts from the jar's defaults.
     */
    private void start(boolean geyser, String config) throws Exception {
        if (config != null) {
            Files.createDirectories(dataFolder());
            Files.writeString(dataFolder().resolve("config.yml"), config);
        }
        server = new Server(folder.toFile(), geyser);
        // The test class loader also sees the plug-in's plugin.yml and config.yml resources.
        plugin = server.enable(getClass().getClassLoader());
    }

    private Path dataFolder() { return folder.resolve("plugins/RemotePackSync"); }

    private String javaConfig() {
        return "resourcePackUrl: " + base + "/pack.zip\nsha1Url: " + base + "/pack.zip.sha1\nrefreshInterval: 30\n";
    }

    private Path writePack(String name, String manifestName, String manifest) throws IOException {
        Path pack = dataFolder().resolve(name);
        Files.createDirectories(pack.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(pack))) {
            zip.putNextEntry(new ZipEntry(manifestName));
            zip.write(manifest.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("textures/a.txt"));
            zip.write('x');
        }
        return pack;
    }

    private List<ResourcePack> connectBedrockUntilPackReady() throws InterruptedException {
        // Each connectBedrock fires a new event, so packs registered later show up on a later
        // call.
        tickUntil(() -> !server.connectBedrock().resourcePacks().isEmpty());
        return server.connectBedrock().resourcePacks();
    }

    private void advance(int ticks) throws InterruptedException {
        for (int tick = 0; tick < ticks; tick++) server.tick();
        // The sleep gives background fetches and copies time to progress between ticks.
        Thread.sleep(10);
    }

    /** Ticks the server, letting asynchronous tasks run, until the condition holds. */
    private void tickUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of at least 10 ms each, so a condition that is never met fails after
        // roughly ten seconds or more.
        for (int attempt = 0; attempt < 1000 && !condition.getAsBoolean(); attempt++) advance(1);
        assertTrue(condition.getAsBoolean(), "condition not reached");
    }

    private static byte[] sha256(Path file) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file));
    }
}
