/*
 * Tests the parsing rules of PackSettings and BedrockPackSettings on YAML held in memory, and
 * BedrockPackManager.replaceHeaderUuid on manifest text. Each settings test checks three things:
 * an empty config gives Optional.empty, one valid config parses, and every listed invalid config
 * throws IllegalArgumentException, with the YAML itself as the failure message.
 */
package io.github.lf1.remotepacksync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;

/** The validation rules of both settings records and the manifest rewrite. */
class PackSettingsTest {
    /**
     * This folder is never created on disk; the test only compares paths resolved against it.
     */
    private static final Path DATA = Path.of("/server/plugins/RemotePackSync");

    @Test
    void javaSettingsNeedBothHttpUrlsAndAnIntervalOfAtLeast30Seconds() {
        assertEquals(Optional.empty(), PackSettings.from(config("")));
        // 30 seconds become 600 ticks, at 20 ticks per second.
        assertEquals(600L, PackSettings.from(config("resourcePackUrl: https://a/p.zip\nsha1Url: http://a/p.sha1\nrefreshInterval: 30"))
                .orElseThrow().refreshIntervalTicks());
        // In order: no sha1Url, no resourcePackUrl, a non-HTTP scheme, and an interval one second
        // below the minimum.
        for (String invalid : new String[] {
                "resourcePackUrl: https://a/p.zip",
                "sha1Url: https://a/p.sha1",
                "resourcePackUrl: ftp://a/p.zip\nsha1Url: https://a/p.sha1",
                "resourcePackUrl: https://a/p.zip\nsha1Url: https://a/p.sha1\nrefreshInterval: 29"}) {
            assertThrows(IllegalArgumentException.class, () -> PackSettings.from(config(invalid)), invalid);
        }
    }

    @Test
    void bedrockSettingsTakeOneKeyAPackFileAndResolveRelativePaths() {
        assertEquals(Optional.empty(), BedrockPackSettings.from(config(""), DATA));
        // The upper-case .MCPACK extension is expected to pass, and the relative path to resolve
        // under DATA.
        assertEquals(DATA.resolve("packs/a.MCPACK"),
                BedrockPackSettings.from(config("bedrockResourcePack: packs/a.MCPACK"), DATA).orElseThrow().sourceFile());
        // In order: both pack keys at once, a wrong extension, a non-HTTP URL, and the 30-second
        // floor also applying on the Bedrock side.
        for (String invalid : new String[] {
                "bedrockResourcePack: a.mcpack\nbedrockResourcePackUrl: https://a/b.mcpack",
                "bedrockResourcePack: a.txt",
                "bedrockResourcePackUrl: ftp://a/b.mcpack",
                "bedrockResourcePack: a.zip\nrefreshInterval: 29"}) {
            assertThrows(IllegalArgumentException.class, () -> BedrockPackSettings.from(config(invalid), DATA), invalid);
        }
    }

    @Test
    void replaceHeaderUuidChangesOnlyTheHeaderUuid() throws IOException {
        UUID uuid = new UUID(1, 2);
        // The name holds a closing brace, an escaped quote and an opening brace, so counting raw
        // braces would end the header too early. The module uuid must stay unchanged.
        String manifest = "{\"header\": {\"name\": \"a}\\\"{\",\n \"uuid\": \"old\"}, \"modules\": [{\"uuid\": \"module\"}]}";
        String replaced = BedrockPackManager.replaceHeaderUuid(manifest, uuid);
        assertEquals(manifest.replace("\"old\"", "\"" + uuid + "\""), replaced);
        assertThrows(IOException.class, () -> BedrockPackManager.replaceHeaderUuid("{\"modules\": []}", uuid));
        // Here uuid is a sibling of header, not inside it, so it must not be taken.
        assertThrows(IOException.class, () -> BedrockPackManager.replaceHeaderUuid("{\"header\": {\"name\": \"a\"}, \"uuid\": \"x\"}", uuid));
    }

    private static FileConfiguration config(String yaml) {
        // Empty defaults, so only the given YAML counts.
        return new FileConfiguration(yaml, "");
    }
}
