// Stand-in for the game's Language (net.minecraft.locale.Language), written for this project's stand-in host:
// reads every assets/*/lang/en_us.json that the class loader finds.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

public final class Language {
    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static Language instance;
    private final Map<String, String> entries = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) instance = load();
        return instance;
    }

    public String getOrDefault(String key) {
        return entries.getOrDefault(key, key);
    }

    /**
     * Only en_us files are read here, whatever language is selected; the game loads the selected
     * language over en_us.
     */
    private static Language load() {
        Language lang = new Language();
        try {
            for (URL url : Collections.list(Language.class.getClassLoader().getResources("assets"))) {
                if (url.getProtocol().equals("file")) {
                    try (Stream<Path> dirs = Files.list(Path.of(url.toURI()))) {
                        for (Path dir : dirs.toList()) {
                            Path file = dir.resolve("lang/en_us.json");
                            if (Files.isRegularFile(file))
                                try (InputStream in = Files.newInputStream(file)) { lang.read(in); }
                        }
                    }
                } else if (url.openConnection() instanceof JarURLConnection jar) {
                    ZipFile zip = jar.getJarFile();
                    for (var e : Collections.list(zip.entries()))
                        if (LANG_FILE.matcher(e.getName()).matches())
                            try (InputStream in = zip.getInputStream(e)) { lang.read(in); }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read the language files", e);
        }
        return lang;
    }

    private void read(InputStream in) {
        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        json.entrySet().forEach(e -> entries.put(e.getKey(), e.getValue().getAsString()));
    }
}
