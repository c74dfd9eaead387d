package de.dormefen.bidding.render;

import de.dormefen.bidding.config.ModConfig;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.component.ResolvableProfile;

/**
 * Draws a player's face from their skin: an online player is looked up in the open
 * {@link ClientPacketListener}, an offline/unknown one falls back to their
 * deterministic vanilla skin, and - when online fetching is enabled in the settings -
 * a name with a valid Java-edition shape is resolved through the client's player
 * skin cache.
 */
public final class SkinHeads {
    private static final int CACHE_LIMIT = 256;

    /**
     * Access order plus removeEldestEntry gives an LRU cache that drops the least recently used
     * profile once it holds more than CACHE_LIMIT entries.
     */
    private static final Map<String, ResolvableProfile> PROFILES =
            Collections.synchronizedMap(new LinkedHashMap<>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, ResolvableProfile> eldest) {
                    return size() > CACHE_LIMIT;
                }
            });

    private SkinHeads() {}

    /**
     * Any failure inside face extraction draws a flat square of the same size instead.
     */
    public static void draw(GuiGraphicsExtractor graphics, String playerName, int x, int y, int size) {
        try {
            PlayerFaceExtractor.extractRenderState(graphics, skinOf(playerName), x, y, size);
        } catch (RuntimeException e) {
            // a neutral placeholder instead of a crash inside the render loop
            graphics.fill(x, y, x + size, y + size, 0xFF334155);
        }
    }

    public static Identifier skinTexture(String playerName) {
        try {
            return skinOf(playerName).body().texturePath();
        } catch (RuntimeException e) {
            return DefaultPlayerSkin.getDefaultSkin().body().texturePath();
        }
    }

    public static PlayerSkin skinOf(String playerName) {
        // A null or blank name gets the default skin without any lookup.
        if (playerName == null || playerName.isBlank()) {
            return DefaultPlayerSkin.getDefaultSkin();
        }
        Minecraft mc = Minecraft.getInstance();
        try {
            ClientPacketListener connection = mc.getConnection();
            // There is no connection outside a world or server, so only the fallbacks below apply
            // then.
            if (connection != null) {
                PlayerInfo info = connection.getPlayerInfoIgnoreCase(playerName);
                if (info == null && (playerName.startsWith(".") || playerName.startsWith("*"))) {
                    // prefixed names: look the bare name up too
                    info = connection.getPlayerInfoIgnoreCase(playerName.substring(1));
                }
                if (info != null) return info.getSkin();
            }
            if (ModConfig.get().fetchSkinsOnline && isJavaName(playerName)) {
                ResolvableProfile profile;
                synchronized (PROFILES) {
                    // The key is lower-cased so case variants share one profile, and the spelling
                    // seen first is the one kept.
                    profile = PROFILES.computeIfAbsent(playerName.toLowerCase(Locale.ROOT),
                            key -> ResolvableProfile.createUnresolved(playerName));
                }
                return mc.playerSkinRenderCache().getOrDefault(profile).playerSkin();
            }
            // The offline UUID depends only on the name, so a given name always maps to the same
            // default skin.
            return DefaultPlayerSkin.get(UUIDUtil.createOfflinePlayerUUID(playerName));
        } catch (RuntimeException e) {
            return DefaultPlayerSkin.getDefaultSkin();
        }
    }

    /**
     * This accepts 3 to 16 ASCII letters, digits or underscores; "Steve_01" passes, while "ab" and
     * "a-b" do not.
     */
    private static boolean isJavaName(String name) {
        return name.length() >= 3 && name.length() <= 16 && name.chars()
                .allMatch(c -> (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                        || (c >= '0' && c <= '9') || c == '_');
    }
}
