/*
 * Wraps version-dependent game client calls in static methods so the rest of the mod reaches the
 * game API through one class. It covers screen switching, client-only chat output, live key
 * polling, opening files, a quad render type, GPU samplers, registry and entity lookups, and
 * native window state through GLFW. The class holds no state: each method forwards straight to the
 * client, the render system or GLFW. The window helpers need the client window to exist already.
 */
package de.dormefen.bidding.compat;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.HolderLookup;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.minecraft.world.entity.EntityType;

import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Zentrale Kompatibilitäts-API: bündelt versionsabhängige Minecraft-Aufrufe
 * (Stand {@value #TARGET}) an einer Stelle.
 */
public final class McCompat {

    /**
     * Static-only holder; the private constructor blocks instances.
     */
    private McCompat() {}

    /** Der Minecraft-Stand, für den diese Bridge geschrieben ist. */
    public static final String TARGET = "26.1.2";

    /** Eingabetyp für Tastaturtasten (KEYSYM). */
    public static final InputConstants.Type KEYBOARD = InputConstants.Type.KEYSYM;

    /** null = offenes GUI schließen. */
    public static void setScreen(Minecraft mc, @Nullable Screen screen) {
        mc.setScreen(screen);
    }

    /**
     * Returns the open screen, or null when no screen is shown.
     */
    public static @Nullable Screen screen(Minecraft mc) {
        return mc.screen;
    }

    /** Steht das Chat-HUD bereit? */
    public static boolean chatReady(@Nullable Minecraft mc) {
        // Callers can check this before addChatMessage, which reads mc.gui without a null check.
        return mc != null && mc.gui != null;
    }

    /** Reine Client-Nachricht – wird nicht an den Server gesendet. */
    public static void addChatMessage(Minecraft mc, Component line) {
        mc.gui.getChat().addClientSystemMessage(line);
    }

    /** Live-Tastenabfrage über das Spielfenster. */
    public static boolean isKeyDown(Minecraft mc, int key) {
        // Returns false instead of failing while the client has no window; the window is fetched
        // once for the check and again for the query.
        return mc.getWindow() != null && InputConstants.isKeyDown(mc.getWindow(), key);
    }

    public static void openPath(Path path) {
        // Hands the path to the operating system's opener through the platform helper.
        Util.getPlatform().openPath(path);
    }

    /** RenderType für flache Quads. */
    public static RenderType quadType() {
        // Reuses the text background render type for plain filled quads.
        return RenderTypes.textBackground();
    }

    public static void mulPose(PoseStack stack, Quaternionf rotation) {
        stack.mulPose(rotation);
    }

    /** Sampler aus dem {@code GpuSamplerCache} von {@link RenderSystem}. */
    public static GpuSampler samplerNearestClamp() {
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
    }

    public static GpuSampler samplerNearestRepeat() {
        // Nearest filtering with repeat wrapping, so texture coordinates outside 0-1 tile the
        // image.
        return RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST);
    }

    public static GpuSampler samplerLinearClamp() {
        // Linear filtering with clamped edges, for smoothly scaled textures.
        return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
    }

    public static HolderLookup.Provider testRegistryLookup() {
        // Builds a new lookup over the built-in vanilla registries on every call; nothing is
        // cached here.
        return VanillaRegistries.createLookup();
    }

    public static EntityType<?> testWolfType() {
        return EntityType.WOLF;
    }

    public static EntityType<?> testPlayerType() {
        return EntityType.PLAYER;
    }

    public static boolean windowIconified(Minecraft mc) {
        // Reads GLFW's iconified attribute from the native handle, true only while the window is
        // minimized; needs an existing window.
        return GLFW.glfwGetWindowAttrib(mc.getWindow().handle(), GLFW.GLFW_ICONIFIED) == GLFW.GLFW_TRUE;
    }

    /** Stellt das Fenster wieder her und setzt danach seine Größe. */
    public static void restoreWindow(Minecraft mc, int width, int height) {
        long handle = mc.getWindow().handle();
        // Restoring comes first so the window leaves the minimized state before the new size is
        // applied.
        GLFW.glfwRestoreWindow(handle);
        GLFW.glfwSetWindowSize(handle, width, height);
    }

    public static RenderTarget mainRenderTarget(Minecraft mc) {
        return mc.getMainRenderTarget();
    }

    public static boolean hasOverlay(Minecraft mc) {
        // True while the client has an overlay set.
        return mc.getOverlay() != null;
    }
}
