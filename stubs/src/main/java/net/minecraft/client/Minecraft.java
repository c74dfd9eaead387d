// Stand-in for the game client (net.minecraft.client.Minecraft), written for this project's stand-in host.
// It holds the state the mod reads (player, level, connection, options, screen, chat, clipboard);
// the launcher (StandInHost) creates it, joins a stand-in server and runs the tick loop.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.PlayerSkinRenderCache;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** Where the host prints what the player would see or send; silent unless the launcher sets it. */
    public static Consumer<String> out = line -> {};

    public final Font font = new Font();
    public final Options options = new Options();
    public final Gui gui = new Gui(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final GameRenderer gameRenderer = new GameRenderer();
    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    private ClientPacketListener connection;
    private final Window window = new Window();
    private final LanguageManager languageManager = new LanguageManager();
    private final TextureManager textureManager = new TextureManager();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final SoundManager soundManager = new SoundManager();
    private final PlayerSkinRenderCache skinCache = new PlayerSkinRenderCache();
    private final RenderTarget mainTarget = new RenderTarget();
    private final ResourceManager resourceManager = new ResourceManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Joins a server: a player at the origin, a level and a connection with the given address. */
    public void join(String playerName, String serverAddress) {
        player = new LocalPlayer(playerName);
        level = new ClientLevel();
        connection = new ClientPacketListener(new ServerData(serverAddress, serverAddress));
        connection.addPlayer(playerName);
    }

    public void leave() {
        setScreen(null);
        player = null;
        level = null;
        connection = null;
    }

    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null) old.removed();
        screen = next;
        if (next != null) {
            next.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
            next.added();
            out.accept("[screen] " + next.getClass().getSimpleName() + ": " + next.getTitle().getString());
        } else if (old != null) {
            out.accept("[screen] closed");
        }
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the tasks handed in with {@link #execute}, on the calling (client) thread. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    public ClientPacketListener getConnection() { return connection; }

    public ServerData getCurrentServer() { return connection != null ? connection.getServerData() : null; }

    public Window getWindow() { return window; }

    public LanguageManager getLanguageManager() { return languageManager; }

    public TextureManager getTextureManager() { return textureManager; }

    public ItemModelResolver getItemModelResolver() { return itemModelResolver; }

    public SoundManager getSoundManager() { return soundManager; }

    public PlayerSkinRenderCache playerSkinRenderCache() { return skinCache; }

    public RenderTarget getMainRenderTarget() { return mainTarget; }

    public Overlay getOverlay() { return null; }

    public ResourceManager getResourceManager() { return resourceManager; }
}
