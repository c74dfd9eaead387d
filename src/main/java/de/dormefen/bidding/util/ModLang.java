/*
 * Translates the mod's text keys into German or English at runtime, apart from the game's resource
 * loading. For each language, JSON files from every registered namespace are read from the jar,
 * merged and cached. Registering a namespace clears the cache so the next lookup rereads. format
 * tries the requested language, then English, then returns the key itself. isGermanUi and
 * advertiseLanguage take the language from the config and otherwise from the game's selected
 * language.
 */
package de.dormefen.bidding.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dormefen.bidding.BiddingModClient;
import de.dormefen.bidding.config.ModConfig;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;

/** Mod-eigene Mehrsprachigkeit: laedt Sprachdateien zur Laufzeit aus dem Jar. */
public final class ModLang {
	public static final String GERMAN = "de_de";
	public static final String ENGLISH = "en_us";

	/**
	 * Maps each language code to its merged key-to-template table. computeIfAbsent loads each
	 * language once until the cache is cleared.
	 */
	private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>();

	/**
	 * Later namespaces overwrite keys of earlier ones when merged, so "bidding" has the lowest
	 * precedence.
	 */
	private static final List<String> NAMESPACES = new CopyOnWriteArrayList<>(
			List.of("bidding"));

	/** Registriert einen zusätzlichen Sprachdatei-Namensraum und leert den Cache. */
	public static void registerNamespace(String namespace) {
		if (namespace == null || NAMESPACES.contains(namespace))
			return;
		NAMESPACES.add(namespace);
		// Clearing makes tables that are already loaded rebuild with the new namespace on their
		// next use.
		CACHE.clear();
	}

	private ModLang() {
	}

	/** true, wenn die Konfiguration Deutsch erzwingt oder sonst Minecraft auf Deutsch steht. */
	public static boolean isGermanUi() {
		try {
			String configured = ModConfig.get().advertiseLanguage;
			// Case is ignored here. advertiseLanguage compares exactly and falls back to this
			// method, so "DE_DE" still yields de_de.
			if (GERMAN.equalsIgnoreCase(configured))
				return true;
			if (ENGLISH.equalsIgnoreCase(configured))
				return false;
			Minecraft mc = Minecraft.getInstance();
			if (mc == null || mc.getLanguageManager() == null)
				return false;
			String selected = mc.getLanguageManager().getSelected();
			// Any selected code starting with "de", such as de_at or de_ch, counts as German.
			return selected != null && selected.toLowerCase(Locale.ROOT).startsWith("de");
		} catch (Exception e) {
			// Any failure, for example an unavailable config or client, yields English.
			return false;
		}
	}

	public static String pick(String de, String en) {
		return isGermanUi() ? de : en;
	}

	/** Sprache der Werbenachrichten: de_de/en_us aus der Konfiguration, sonst nach der Oberflächensprache. */
	public static String advertiseLanguage() {
		String configured = ModConfig.get().advertiseLanguage;
		if (GERMAN.equals(configured) || ENGLISH.equals(configured))
			return configured;
		return isGermanUi() ? GERMAN : ENGLISH;
	}

	/** Übersetzt einen Schlüssel in der gewünschten Sprache (fehlende Keys fallen auf Englisch zurück). */
	public static String format(String lang, String key, Object... args) {
		// If a key is missing in de_de but present in en_us, the English template is used. If it
		// is missing in both, the raw key is returned unformatted.
		String template = table(lang).get(key);
		if (template == null)
			template = table(ENGLISH).get(key);
		if (template == null)
			return key;
		try {
			// Locale.ROOT keeps number formatting independent of the player's locale.
			return String.format(Locale.ROOT, template, args);
		} catch (IllegalFormatException e) {
			BiddingModClient.LOGGER.warn("[Bidding] Fehlerhafte Übersetzung für {} ({})", key, lang);
			// A template whose placeholders don't fit the arguments is returned unformatted
			// instead of throwing.
			return template;
		}
	}

	private static Map<String, String> table(String lang) {
		// A null language maps to the English table.
		return CACHE.computeIfAbsent(lang == null ? ENGLISH : lang, ModLang::loadTable);
	}

	private static Map<String, String> loadTable(String lang) {
		Map<String, String> map = new HashMap<>();
		for (String ns : NAMESPACES)
			readInto(map, "/assets/" + ns + "/lang/" + lang + ".json");
		return map;
	}

	private static void readInto(Map<String, String> map, String path) {
		try (InputStream in = ModLang.class.getResourceAsStream(path)) {
			if (in == null)
				return;
			try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
				for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
					// Nested objects and arrays are ignored. Numbers and booleans are stored as
					// their string form.
					if (entry.getValue().isJsonPrimitive())
						map.put(entry.getKey(), entry.getValue().getAsString());
				}
			}
		} catch (Exception e) {
			BiddingModClient.LOGGER.warn("[Bidding] Sprachdatei {} konnte nicht gelesen werden.", path, e);
		}
	}
}
