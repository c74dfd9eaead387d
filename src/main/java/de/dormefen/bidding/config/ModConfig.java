/*
 * Holds the mod's client settings as one shared instance that Gson reads from and writes to a JSON
 * file in the loader's config directory. load() parses the file and falls back to defaults when it
 * is missing or unreadable. It then runs sanitize() to clamp numbers, normalize strings and
 * migrate the inverted payment flag, and calls save() to write the repaired values back. The cycle
 * methods step a setting to its next preset. The colour accessors read a transient ARGB palette
 * derived from the hex strings in Colors, which refreshPalette() must rebuild after any colour
 * edit.
 */
package de.dormefen.bidding.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.dormefen.bidding.BiddingModClient;
import de.dormefen.bidding.auction.AuctionMode;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Mod-eigene Config, persistiert als JSON unter
 * {@code config/bidding/config.json}.
 */
public final class ModConfig {

    /**
     * Pretty printing writes one field per line; with HTML escaping off, characters such as < > &
     * = stay literal instead of becoming unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    /**
     * Resolved again on each call from the loader's config directory.
     */
    private static Path dir() {
        return FabricLoader.getInstance().getConfigDir().resolve("bidding");
    }

    /**
     * Starts as defaults so get() never returns null before load(); load() replaces this reference
     * rather than changing it, so code holding the old object keeps the old values.
     */
    private static ModConfig instance = new ModConfig();

    // ── Menügröße ──────────────────────────────────────────────────────
    /** „COMPACT“ / „DEFAULT“ / „LARGE“ / „XLARGE“. */
    public String menuSize = "DEFAULT";
    /**
     * Accepted menuSize values in cycle order; cycleMenuSize relies on DEFAULT sitting at index 1.
     */
    public static final List<String> MENU_SIZES = List.of("COMPACT", "DEFAULT", "LARGE", "XLARGE");

    // ── Bedienfeldposition ──────────────────────────────────────────────
    /** Position des Bedienfelds relativ zur Bildschirmgröße (0-1). */
    public float hudX     = 0.5f;
    public float hudY     = 0.01f;
    /**
     * Clamped to HUD_MIN_SCALE..HUD_MAX_SCALE on load.
     */
    public float hudScale = 1.0f;

    /** Anzeigedauer der Gewinner-Einblendung im HUD in Sekunden (0-600). */
    public int winnerHudSeconds = 20;

    /** HUD sichtbar. */
    public boolean hudEnabled = true;

    // ── Bedienfeldlayout ──────────────────────────────────────────────
    /** „BOARD“ / „WIDE“ / „TALL“ / „COMPACT“. */
    public String hudStyle = "BOARD";
    /**
     * Accepted hudStyle values in cycle order; unknown styles are reset to BOARD on load.
     */
    public static final List<String> HUD_STYLES = List.of("BOARD", "WIDE", "TALL", "COMPACT");

    /** Anzahl der Gebotszeilen im Bedienfeld (0-8). */
    public int hudRows = 3;

    /** Scharfe Textdarstellung (Standard an). */
    public boolean crispText = true;

    /** Hintergrund-Deckkraft des HUD (0.15-1). */
    public float hudOpacity = 0.85f;

    /** Hintergrund-Deckkraft des Auktionspanels (0.3-1). */
    public float panelOpacity = 0.95f;

    // ── Gebots-Popups ──────────────────────────────────────────────
    /** Popups bei neuen Geboten. */
    public boolean bidPopups = true;

    // ── Gewinneranzeige ────────────────────────────────
    /** Art der Gewinneranzeige: „HUD“ / „MENU“ / „OFF“. */
    public String winnerDisplay = "HUD";
    /** Dauer der Gewinnerfeier in Sekunden (3-60). */
    public int winnerCelebrationSeconds = 10;

    // ── Snipe-Schutz ──────────────────────────────────────────
    /** Snipe-Schutz in Sekunden (0-120), 0 = aus. */
    public int snipeProtectSeconds = 0;
    /** Wählbare Werte für {@link #snipeProtectSeconds}. */
    public static final List<Integer> SNIPE_PROTECT_OPTIONS = List.of(0, 10, 15, 20, 30);

    // ── Countdown ────────────────────────────
    /** Countdown-Ansagen. */
    public boolean countdownCalls = true;

    // ── Playlist ──────────────────────────
    /** Playlist-Pause in Sekunden (15-1800). */
    public int playlistPauseSeconds = 90;
    /** Wählbare Werte für {@link #playlistPauseSeconds}. */
    public static final List<Integer> PLAYLIST_PAUSE_OPTIONS =
            List.of(30, 60, 90, 120, 180, 300);

    // ── Befehle für den Gewinner ────────────────
    /** Kommagetrennte Befehlsliste für den Gewinner (höchstens zwei Befehle). */
    public String winnerCommands = "trade,tpa";
    /** Feste Voreinstellungen zum Durchschalten. */
    public static final List<String> WINNER_COMMAND_PRESETS =
            List.of("trade,tpa", "tpa,tpahere", "trade,tpahere", "tpa,msg");

    /** OBS-Overlay; {@link #obsPort} muss zwischen 1024 und 65535 liegen. */
    public boolean obsOverlay = false;
    public int obsPort = 25599;

    // ── Panel in der Welt ─────────────────────────────────────────
    public boolean worldPanelEnabled = false;
    /**
     * World position of the panel; any non-finite coordinate is reset to 0 on load.
     */
    public double worldPanelX = 0, worldPanelY = 0, worldPanelZ = 0;
    /**
     * worldPanelScale is clamped to 0.25-3 on load, a wider range than the steps in
     * cycleWorldPanelScale.
     */
    public float worldPanelYaw = 0, worldPanelScale = 1.0f;
    public boolean worldPanelSmartFit = true;
    /** Abstand des Panels (1.5-8). */
    public float worldPanelDistance = 3.4f;
    public boolean worldPanelDemo = false;
    public boolean worldPanelSpinItem = true;
    public boolean worldPanelChasingBorder = true;
    public boolean worldPanelEffects = true;
    public boolean worldPanelHideHud = true;

    public boolean sounds  = true;
    public boolean animations = true;

    public boolean clearSlotAfterAuction = true;

    public boolean blurBackground = true;

    public boolean render3dItem = true;

    public boolean showPayMessages = true;

    /** Altes Feld; wird beim Laden in {@link #showPayMessages} übernommen und entfernt. */
    private Boolean hidePaymentMessages;

    public boolean scanActionBar = false;

    public boolean ghostMode = false;

    // ── Skins ───────────────────────────────────────────────────────
    public boolean fetchSkinsOnline = true;

    /** Sprache der Ankündigungen: auto / de_de / en_us. */
    public String advertiseLanguage = "auto";

    public String currencySymbol = "$";

    /** Standard-Auktionsmodus. Werte: {@link AuctionMode#name()}. */
    public String defaultMode = AuctionMode.ACCUMULATED.name();

    /** Farben als #RRGGBB/#AARRGGBB-Hex. */
    public Colors colors = new Colors();

    /** Die Palette als Hex-Strings. */
    public static final class Colors {
        /**
         * These defaults equal the fallbacks in parsePalette, so a broken entry renders the same
         * colour as an untouched one.
         */
        public String accent = "#FFD946EF";
        public String accentSecondary = "#FFC026D3";
        public String panel  = "#E6210A2B";
        public String card   = "#4D3B1247";
        public String overlay= "#AA08020D";
        public String gold   = "#FFFACC15";
        public String success= "#FF34D399";
        public String danger = "#FFEF4444";
        public String text   = "#FFFFFFFF";
        public String muted  = "#FFF5D0FE";
    }

    public int keyDefaultsVersion = 0;

    /** Farb-Design-Version; ältere Configs mit der NEON-Palette werden auf PLUM umgestellt. */
    public int designVersion = 0;

    /** Aktuelle Farb-Design-Version. */
    private static final int DESIGN_VERSION = 2;
    
    public static ModConfig get() { return instance; }

    /**
     * Synchronized with save() so a reload and a write never interleave. Any failure while
     * reading, malformed JSON included, is logged and treated like a missing file.
     */
    public static synchronized void load() {
        ModConfig loaded = null;
        try {
            Path file = dir().resolve("config.json");
            if (Files.isRegularFile(file)) {
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    // Gson builds the object through the no-argument constructor, so keys absent
                    // from the file keep their field defaults; an empty file yields null.
                    loaded = GSON.fromJson(reader, ModConfig.class);
                }
            }
        } catch (Exception e) {
            // Kaputte Config: Standardwerte verwenden.
            BiddingModClient.LOGGER.warn("[Bidding] config.json ist beschädigt – Standardwerte werden verwendet.", e);
        }
        // The instance is sanitized whether it was parsed or new, since a parsed file can carry
        // any value.
        instance = loaded != null ? loaded : new ModConfig();
        instance.sanitize();
        // Writes back the sanitized values, which also drops the migrated flag from the file.
        save(); // Datei anlegen/vervollständigen
    }

    public static synchronized void save() {
        try {
            Path dir = dir();
            Files.createDirectories(dir);
            // The new content goes to a temporary file first and is then moved over config.json,
            // so a failed write leaves the previous file in place.
            Path tmp = dir.resolve("config.json.tmp");
            try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(instance, writer);
            }
            Files.move(tmp, dir.resolve("config.json"),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException | LinkageError e) {
            // Saving never throws: IO, runtime and linkage errors are only logged, so callers
            // cannot tell whether the write succeeded.
            BiddingModClient.LOGGER.warn("[Bidding] config.json konnte nicht gespeichert werden.", e);
        }
    }

    /**
     * Non-finite floats are reset before clamping because Math.max and Math.min pass NaN through,
     * so a NaN hudX would otherwise survive clamp(hudX, 0, 1).
     */
    private void sanitize() {
        if (!Float.isFinite(hudX)) hudX = 0.5f;
        if (!Float.isFinite(hudY)) hudY = 0.01f;
        if (!Float.isFinite(hudScale)) hudScale = 1f;
        hudX = clamp(hudX, 0f, 1f);
        hudY = clamp(hudY, 0f, 1f);
        hudScale = clamp(hudScale, HUD_MIN_SCALE, HUD_MAX_SCALE);
        winnerHudSeconds = Math.max(0, Math.min(600, winnerHudSeconds));
        // Must come before the design migration and parsePalette, which both read colors.
        if (colors == null) colors = new Colors();
        // Alte NEON-Standardpalette auf PLUM umstellen.
        if (designVersion < DESIGN_VERSION) {
            // The palette is swapped only when it still equals the NEON preset, so edited colours
            // are kept; the version is raised either way, so this check runs once per config.
            if (ThemePresets.NEON.matches(colors)) ThemePresets.PLUM.applyTo(colors);
            designVersion = DESIGN_VERSION;
        }
        // Rebuilds the cached ARGB values, since palette is transient and Gson does not restore
        // it.
        parsePalette();
        // Whitespace-only or longer than four characters falls back to $; for example "   "
        // becomes $.
        if (currencySymbol == null || currencySymbol.isBlank() || currencySymbol.length() > 4) {
            currencySymbol = "$";
        }
        // Uppercasing first lets a hand-written "large" still match LARGE.
        menuSize = menuSize == null ? "DEFAULT" : menuSize.toUpperCase(java.util.Locale.ROOT);
        if (!MENU_SIZES.contains(menuSize)) menuSize = "DEFAULT";
        advertiseLanguage = normalizeLanguage(advertiseLanguage);
        // An unrecognised mode name is replaced by ACCUMULATED so the stored string and
        // defaultAuctionMode() agree.
        if (AuctionMode.fromString(defaultMode) == null) {
            defaultMode = AuctionMode.ACCUMULATED.name();
        }
        // Converts the inverted flag: hidePaymentMessages true becomes showPayMessages false.
        // Setting it to null then keeps it out of the saved JSON, because Gson skips null fields
        // by default.
        if (hidePaymentMessages != null) {
            showPayMessages = !hidePaymentMessages;
            hidePaymentMessages = null;
        }
        hudStyle = hudStyle == null ? "BOARD" : hudStyle.toUpperCase(java.util.Locale.ROOT);
        if (!HUD_STYLES.contains(hudStyle)) hudStyle = "BOARD";
        // Upper bound HUD_MAX_ROWS matches the 0-8 range of cycleHudRows.
        hudRows = Math.max(0, Math.min(HUD_MAX_ROWS, hudRows));
        if (!Float.isFinite(hudOpacity)) hudOpacity = 0.85f;
        if (!Float.isFinite(panelOpacity)) panelOpacity = 0.95f;
        hudOpacity = clamp(hudOpacity, 0.15f, 1f);
        panelOpacity = clamp(panelOpacity, 0.3f, 1f);
        // Case-insensitive match; null or unknown values such as "banner" become HUD.
        winnerDisplay = switch (winnerDisplay == null ? "" : winnerDisplay.toUpperCase(java.util.Locale.ROOT)) {
            case "MENU" -> "MENU";
            case "OFF" -> "OFF";
            default -> "HUD";
        };
        winnerCelebrationSeconds = Math.max(3, Math.min(60, winnerCelebrationSeconds));
        // Out-of-range ports are reset to the default rather than clamped, so 80 becomes 25599.
        if (obsPort < 1024 || obsPort > 65535) obsPort = 25599;
        if (!Double.isFinite(worldPanelX)) worldPanelX = 0;
        if (!Double.isFinite(worldPanelY)) worldPanelY = 0;
        if (!Double.isFinite(worldPanelZ)) worldPanelZ = 0;
        if (!Float.isFinite(worldPanelYaw)) worldPanelYaw = 0;
        if (!Float.isFinite(worldPanelScale)) worldPanelScale = 1f;
        worldPanelScale = clamp(worldPanelScale, 0.25f, 3f);
        // Reset rather than clamped when outside 1.5-8, so 9.0 becomes 3.4, not 8.
        if (!Float.isFinite(worldPanelDistance) || worldPanelDistance < 1.5f || worldPanelDistance > 8f) {
            worldPanelDistance = 3.4f;
        }
        snipeProtectSeconds = Math.max(0, Math.min(120, snipeProtectSeconds));
        // This range is wider than PLAYLIST_PAUSE_OPTIONS, so a value like 45 survives here and
        // cyclePlaylistPause restarts it at the first option.
        playlistPauseSeconds = Math.max(15, Math.min(1800, playlistPauseSeconds));
        // Passing the value through parseWinnerCommands stores its canonical form, for example "
        // /TPA , trade" becomes "tpa,trade".
        winnerCommands = String.join(",", parseWinnerCommands(winnerCommands));
    }

    /** Zerlegt die Befehlsliste: ohne führendes „/“, ungültige und doppelte Einträge fallen weg. */
    public static List<String> parseWinnerCommands(String value) {
        // Trace for " /TPA,tpa,bad cmd,msg,trade": "tpa" is kept after strip, lowercase and slash
        // removal; the second "tpa" is a duplicate; "bad cmd" fails the pattern; "msg" is the
        // second entry and ends the loop, so the result is [tpa, msg].
        List<String> commands = new ArrayList<>();
        if (value != null) {
            for (String part : value.split(",")) {
                String command = part.strip().toLowerCase(java.util.Locale.ROOT);
                if (command.startsWith("/")) command = command.substring(1);
                if (!command.isEmpty() && command.length() <= 32
                        && command.matches("[a-z0-9_:-]+")
                        && !commands.contains(command)) {
                    commands.add(command);
                    if (commands.size() == 2) break; // höchstens zwei Befehle
                }
            }
        }
        // No valid entry, including null or an empty string, gives the default pair; the returned
        // list is unmodifiable.
        return commands.isEmpty() ? List.of("trade", "tpa") : List.copyOf(commands);
    }

    public List<String> winnerCommandList() {
        return parseWinnerCommands(winnerCommands);
    }

    public void cycleWinnerCommands() {
        String current = String.join(",", winnerCommandList());
        // A list outside the presets gives index -1 and so starts at the first preset, trade,tpa;
        // trade,tpa itself advances to tpa,tpahere.
        int index = WINNER_COMMAND_PRESETS.indexOf(current);
        winnerCommands = WINNER_COMMAND_PRESETS.get((index + 1) % WINNER_COMMAND_PRESETS.size());
    }

    public void cycleSnipeProtect() {
        // indexOf compares boxed Integers by value; a value not among the options, such as 45,
        // gives -1 and wraps to 0, which is off.
        int index = SNIPE_PROTECT_OPTIONS.indexOf(snipeProtectSeconds);
        snipeProtectSeconds = SNIPE_PROTECT_OPTIONS.get(
                (index + 1) % SNIPE_PROTECT_OPTIONS.size());
    }

    public void cyclePlaylistPause() {
        // From 90 this steps to 120; from 300 it wraps to 30.
        int index = PLAYLIST_PAUSE_OPTIONS.indexOf(playlistPauseSeconds);
        playlistPauseSeconds = PLAYLIST_PAUSE_OPTIONS.get(
                (index + 1) % PLAYLIST_PAUSE_OPTIONS.size());
    }

    public boolean winnerInHud() { return "HUD".equals(winnerDisplay); }
    public boolean winnerOpensMenu() { return "MENU".equals(winnerDisplay); }
    public boolean winnerDisplayOff() { return "OFF".equals(winnerDisplay); }

    /** Schaltet HUD → MENU → OFF → HUD. */
    public void cycleWinnerDisplay() {
        // Expects the non-null upper-case value that sanitize() leaves; any other string restarts
        // at HUD.
        winnerDisplay = switch (winnerDisplay) {
            case "HUD" -> "MENU";
            case "MENU" -> "OFF";
            default -> "HUD";
        };
    }

    /** Liest die Palette nach Farbänderungen neu ein. */
    public void refreshPalette() {
        // colors is a public field and may have been set to null, which parsePalette cannot read.
        if (colors == null) colors = new Colors();
        parsePalette();
    }

    public boolean hudBoardStyle() { return "BOARD".equals(hudStyle); }

    /** Übersetzungsschlüssel des aktuellen Bedienfeldlayouts. */
    public String hudStyleKey() { return "bidding.hud_style." + hudStyle.toLowerCase(java.util.Locale.ROOT); }

    public void cycleHudStyle() {
        // An unknown style gives index -1 and restarts at BOARD.
        int index = HUD_STYLES.indexOf(hudStyle);
        hudStyle = HUD_STYLES.get((index + 1) % HUD_STYLES.size());
    }

    /** Schaltet die Zeilenzahl 0-8 durch. */
    public void cycleHudRows() {
        // Modulo 9 wraps 8 back to 0, keeping rows within 0 to HUD_MAX_ROWS.
        hudRows = (hudRows + 1) % 9;
    }

    public AuctionMode defaultAuctionMode() {
        // Falls back to ACCUMULATED when the stored name is unrecognised, in case the field
        // changed after sanitize().
        AuctionMode mode = AuctionMode.fromString(defaultMode);
        return mode != null ? mode : AuctionMode.ACCUMULATED;
    }

    /** Schaltet auto → de_de → en_us → auto. */
    public void cycleAdvertiseLanguage() {
        // Any value other than the two language codes goes back to auto.
        advertiseLanguage = switch (advertiseLanguage) {
            case "auto" -> "de_de";
            case "de_de" -> "en_us";
            default -> "auto";
        };
    }

    /** Nächste Panelgröße; unbekannte Werte beginnen wieder beim ersten Eintrag. */
    public void cycleWorldPanelScale() {
        // A match within 0.05 counts as the current step, so 1.02 advances to 1.15; 2.5 wraps to
        // 0.4, and 3.0 matches no step and restarts at 0.4.
        float[] scales = {0.4f, 0.5f, 0.65f, 0.75f, 0.9f, 1.0f, 1.15f, 1.25f, 1.5f, 1.75f, 2.0f, 2.5f};
        int nextIdx = 0;
        for (int i = 0; i < scales.length; i++) {
            if (Math.abs(worldPanelScale - scales[i]) < 0.05f) {
                nextIdx = (i + 1) % scales.length;
                break;
            }
        }
        worldPanelScale = scales[nextIdx];
    }

    /** Nächster Panelabstand; unbekannte Werte beginnen wieder beim ersten Eintrag. */
    public void cycleWorldPanelDistance() {
        // The 0.15 tolerance absorbs float drift: 3.4 advances to 4.2, 4.2 wraps to 2.2, and 6.0
        // matches nothing and restarts at 2.2.
        float[] dists = {2.2f, 2.8f, 3.4f, 4.2f};
        int nextIdx = 0;
        for (int i = 0; i < dists.length; i++) {
            if (Math.abs(worldPanelDistance - dists[i]) < 0.15f) {
                nextIdx = (i + 1) % dists.length;
                break;
            }
        }
        worldPanelDistance = dists[nextIdx];
    }

    /** Skalierungsfaktor der Menüs je nach {@link #menuSize}. */
    public float menuScaleFactor() {
        // Null or unknown size names fall through to 1.0, the DEFAULT factor.
        return "COMPACT".equalsIgnoreCase(menuSize) ? 0.85f :
               "LARGE".equalsIgnoreCase(menuSize) ? 1.18f :
               "XLARGE".equalsIgnoreCase(menuSize) ? 1.35f : 1.0f;
    }

    public void cycleMenuSize() {
        int idx = MENU_SIZES.indexOf(menuSize != null ? menuSize.toUpperCase(java.util.Locale.ROOT) : "DEFAULT");
        // An unknown size is treated as DEFAULT at index 1, so the next step is LARGE.
        if (idx < 0) idx = 1;
        menuSize = MENU_SIZES.get((idx + 1) % MENU_SIZES.size());
    }

    /** Nächste HUD-Größe; unbekannte Werte beginnen wieder beim ersten Eintrag. */
    public void cycleHudScale() {
        // The steps stay within HUD_MIN_SCALE..HUD_MAX_SCALE; 1.5 wraps to 0.5, and the minimum
        // 0.25 matches no step and restarts at 0.5.
        float[] scales = {0.5f, 0.65f, 0.75f, 0.85f, 1.0f, 1.15f, 1.25f, 1.5f};
        int nextIdx = 0;
        for (int i = 0; i < scales.length; i++) {
            if (Math.abs(hudScale - scales[i]) < 0.05f) { nextIdx = (i + 1) % scales.length; break; }
        }
        hudScale = scales[nextIdx];
    }

    /** „de…“ → de_de, „en…“ → en_us, sonst „auto“. */
    public static String normalizeLanguage(String value) {
        if (value == null) return "auto";
        // Prefix match on the trimmed lowercase value: "EN_GB" gives en_us, while "fr_fr" and
        // "auto" give auto.
        String v = value.trim().toLowerCase(Locale.ROOT);
        if (v.startsWith("de")) return "de_de";
        if (v.startsWith("en")) return "en_us";
        return "auto";
    }

    /** Wandelt die Hex-Farben in ARGB-Werte um, mit den Standardfarben als Rückfall. */
    private void parsePalette() {
        // The array order defines the indices that the colour accessors pass to color(); each
        // fallback equals the matching Colors default.
        palette = new int[] {
                parseColor(colors.accent, 0xFFD946EF),
                parseColor(colors.accentSecondary, 0xFFC026D3),
                parseColor(colors.panel, 0xE6210A2B),
                parseColor(colors.card, 0x4D3B1247),
                parseColor(colors.overlay, 0xAA08020D),
                parseColor(colors.gold, 0xFFFACC15),
                parseColor(colors.success, 0xFF34D399),
                parseColor(colors.danger, 0xFFEF4444),
                parseColor(colors.text, 0xFFFFFFFF),
                parseColor(colors.muted, 0xFFF5D0FE)
        };
    }

    /**
     * Transient, so Gson neither writes nor reads it; it is rebuilt in sanitize(), in
     * refreshPalette() or lazily in color().
     */
    private transient int[] palette;

    private int color(int index) {
        // The lazy build covers instances that never went through sanitize(), such as the initial
        // default instance.
        if (palette == null) parsePalette();
        return palette[index];
    }

    // Farbzugriffe nach Palettenindex.
    public int accent()       { return color(0); }
    public int accentSecondary() { return color(1); }
    public int panel()        { return color(2); }
    public int card()         { return color(3); }
    public int overlay()      { return color(4); }
    public int gold()         { return color(5); }
    public int success()      { return color(6); }
    public int danger()       { return color(7); }
    public int text()         { return color(8); }
    public int muted()        { return color(9); }

    /** Parst #RRGGBB oder #AARRGGBB (auch mit 0x-Präfix) zu 32-Bit ARGB;
     *  ungültige Werte ergeben {@code fallback}. */
    public static int parseColor(String value, int fallback) {
        // For example, "#34D399" has six digits and becomes 0xFF34D399 with full alpha,
        // "0x80FF0000" keeps its alpha, and "#FFF" has three digits and returns fallback.
        if (value == null) return fallback;
        String v = value.trim();
        if (v.startsWith("#")) v = v.substring(1);
        else if (v.startsWith("0x") || v.startsWith("0X")) v = v.substring(2);
        try {
            if (v.length() == 6) {                 // RRGGBB → volle Deckkraft
                return 0xFF000000 | Integer.parseUnsignedInt(v, 16);
            }
            if (v.length() == 8) {                 // AARRGGBB
                // parseUnsignedInt accepts values above Integer.MAX_VALUE, which any alpha of 0x80
                // or more needs; these come back as negative ints with the same bits.
                return Integer.parseUnsignedInt(v, 16);
            }
        } catch (NumberFormatException ignored) {
            // ungültig: fallback
        }
        return fallback;
    }

    private static float clamp(float v, float min, float max) {
        // NaN passes through unchanged, so callers reset non-finite values first.
        return Math.max(min, Math.min(max, v));
    }

    /** Grenzen für {@link #hudScale}. */
    public static final float HUD_MIN_SCALE = 0.25f;
    /**
     * Equals the largest step in cycleHudScale.
     */
    public static final float HUD_MAX_SCALE = 1.5f;
    /**
     * Matches the 0-8 range produced by cycleHudRows.
     */
    public static final int HUD_MAX_ROWS = 8;
}
