// The stand-in host's launcher: does what Fabric Loader and the game client would do for this mod, and no more.
// It creates the "client" entrypoint named in fabric.mod.json, starts the client, joins a stand-in server,
// ticks every 50 ms on one client thread and turns lines from standard input into what a player does.
package net.fabricmc.loader.launch;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.LevelRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import com.mojang.blaze3d.vertex.PoseStack;

import org.lwjgl.glfw.GLFW;

/**
 * Runs the mod without a game window. It creates each "client" entrypoint, loads the options,
 * fires the started and join events, then ticks a "Render thread" every 50 ms while the main
 * thread reads standard input. Each input line is handed to that thread through mc.execute, and
 * the reader waits for it to finish and then for the next tick, so lines take effect at least one
 * tick apart. A "wait N" line sleeps the reader, and lines starting with "#" are skipped. Screens,
 * the HUD and the board are not drawn on screen; the texts they would draw are printed instead.
 */
public final class StandInHost {
    public static final String PLAYER = System.getProperty("bidding.host.player", "Dev");
    public static final String SERVER = System.getProperty("bidding.host.server", "localhost");
    private static boolean booted;

    private StandInHost() {}

    public static void main(String[] args) throws Exception {
        Minecraft mc = Minecraft.getInstance();
        Minecraft.out = line -> { synchronized (System.out) { System.out.println(line); } };
        boot();
        CountDownLatch stopped = new CountDownLatch(1);
        Thread client = new Thread(() -> {
            while (!quitRequested) {
                tick();
                try { Thread.sleep(50); } catch (InterruptedException e) { break; }
            }
            quit();
            stopped.countDown();
        }, "Render thread");
        client.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!quitRequested && (line = in.readLine()) != null) {
            String input = line.strip();
            if (input.startsWith("wait ")) {
                Thread.sleep(Long.parseLong(input.substring(5).strip()));
            } else if (!input.isEmpty() && !input.startsWith("#")) {
                CountDownLatch done = new CountDownLatch(1);
                mc.execute(() -> { try { handle(input); } finally { done.countDown(); } });
                done.await();
                // One action per tick at most, as a player's hands allow.
                long seen = ticks;
                while (ticks == seen && !quitRequested) Thread.sleep(5);
            }
        }
        quitRequested = true;
        stopped.await();
    }

    private static volatile boolean quitRequested;
    /** GLFW_MOD_* bits of the keys and clicks given now: Shift while a "shift" line runs. */
    private static int modifiers;
    private static volatile long ticks;

    /** Loads the mod as the loader does, then starts the client and joins the stand-in server. */
    public static synchronized void boot() {
        if (booted) return;
        booted = true;
        Minecraft mc = Minecraft.getInstance();
        for (String name : FabricLoader.getInstance().getEntrypointClasses("client"))
            ((ClientModInitializer) instantiate(name)).onInitializeClient();
        // The game reads options.txt once the mods have registered their keys, before the client has started.
        mc.options.load();
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(mc);
        join();
    }

    public static void join() {
        Minecraft mc = Minecraft.getInstance();
        mc.join(PLAYER, SERVER);
        ClientCommands.getDispatcher();
        // JOIN listeners get an empty PacketSender that can send nothing, unlike Fabric's.
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(mc.getConnection(), new net.fabricmc.fabric.api.networking.v1.PacketSender() {}, mc);
        mc.runTasks();
    }

    public static void disconnect() {
        Minecraft mc = Minecraft.getInstance();
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(mc.getConnection(), mc);
        mc.runTasks();
        mc.leave();
    }

    /** One client tick: queued tasks, the open screen's tick, then the end-of-tick event. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        mc.runTasks();
        if (mc.screen != null) mc.screen.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
        ticks++;
    }

    private static void quit() {
        Minecraft mc = Minecraft.getInstance();
        mc.runTasks();
        if (mc.getConnection() != null) disconnect();
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(mc);
        Minecraft.out.accept("[host] stopped");
    }

    /** Runs one input line as the player's action, on the client thread. */
    public static void handle(String line) {
        Minecraft mc = Minecraft.getInstance();
        String[] words = line.split("\\s+");
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).strip() : "";
        try {
            if (line.startsWith("/")) {
                ClientCommands.sendCommand(line.substring(1));
                return;
            }
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "msg", "bar" -> serverMessage(Component.literal(rest), words[0].equalsIgnoreCase("bar"));
                case "hand" -> {
                    ItemStack stack = words.length < 2 || words[1].equals("empty") ? ItemStack.EMPTY
                            : new ItemStack(BuiltInRegistries.ITEM.getOptional(Identifier.parse(words[1])).orElse(Items.AIR),
                            words.length > 2 ? Integer.parseInt(words[2]) : 1);
                    mc.player.getInventory().setItem(mc.player.getInventory().getSelectedSlot(), stack);
                    Minecraft.out.accept("[host] main hand: " + (stack.isEmpty() ? "empty" : stack.getCount() + "x " + stack.getHoverName().getString()));
                }
                case "players" -> {
                    ClientPacketListener connection = mc.getConnection();
                    connection.clearPlayers();
                    connection.addPlayer(PLAYER);
                    for (int i = 1; i < words.length; i++) connection.addPlayer(words[i]);
                }
                case "key" -> pressKey(words[1]);
                case "esc" -> pressRaw(256);
                case "enter" -> pressRaw(257);
                case "press" -> pressRaw(Integer.parseInt(words[1]));
                case "shift" -> {
                    modifiers = GLFW.GLFW_MOD_SHIFT;
                    try { handle(rest); } finally { modifiers = 0; }
                }
                case "screen" -> printScreen(words.length > 2 ? Integer.parseInt(words[1]) : -1, words.length > 2 ? Integer.parseInt(words[2]) : -1);
                case "scroll" -> { if (mc.screen != null) mc.screen.mouseScrolled(Double.parseDouble(words[1]), Double.parseDouble(words[2]), 0, Double.parseDouble(words[3])); }
                case "drag" -> drag(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                case "click" -> click(rest, 0);
                case "rclick" -> click(rest, 1);
                case "clickat" -> clickAt(Double.parseDouble(words[1]), Double.parseDouble(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 0);
                case "type" -> rest.codePoints().forEach(cp -> { if (mc.screen != null) mc.screen.charTyped(new CharacterEvent(cp, 0)); });
                case "hud" -> printHud();
                case "board" -> printBoard();
                case "modmenu" -> {
                    for (String name : FabricLoader.getInstance().getEntrypointClasses("modmenu"))
                        mc.setScreen(((ModMenuApi) instantiate(name)).getModConfigScreenFactory().create(mc.screen));
                }
                case "tick" -> { for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) tick(); }
                case "quit" -> quitRequested = true;
                default -> Minecraft.out.accept("[host] unknown input: " + line);
            }
        } catch (RuntimeException e) {
            Minecraft.out.accept("[host] error: " + e);
        }
    }

    /** A message from the server, as the game's chat receives it: shown unless a listener hides it. */
    public static void serverMessage(Component message, boolean overlay) {
        if (!ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(message, overlay)) {
            Minecraft.out.accept("[hidden] " + message.getString());
            return;
        }
        // Action-bar messages are printed to the output instead of being drawn above the hotbar as
        // the game does.
        if (!overlay) Minecraft.getInstance().gui.getChat().addMessage(message);
        else Minecraft.out.accept("[action bar] " + message.getString());
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(message, overlay);
    }

    /** A key mapping pressed by name: the open screen gets the key, else the mapping counts a click. */
    public static void pressKey(String name) {
        Minecraft mc = Minecraft.getInstance();
        for (KeyMapping mapping : mc.options.keyMappings) {
            if (!mapping.getName().equals(name) && !mapping.getName().equals("key.bidding." + name)) continue;
            if (mapping.isUnbound()) {
                Minecraft.out.accept("[host] " + mapping.getName() + " is bound to no key");
                return;
            }
            if (mc.screen != null) pressRaw(mapping.key().getValue());
            else mapping.click();
            return;
        }
        Minecraft.out.accept("[host] no key mapping " + name);
    }

    public static void pressRaw(int glfwKey) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen != null) screen.keyPressed(new KeyEvent(glfwKey, 0, modifiers));
    }

    public static GuiGraphicsExtractor render(Screen screen) {
        return render(screen, -1, -1);
    }

    /** One frame of the screen with the mouse at the given point (-1, -1: outside the window). */
    public static GuiGraphicsExtractor render(Screen screen, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.getInstance();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        screen.extractRenderState(g, mouseX, mouseY, 0f);
        return g;
    }

    private static void printScreen(int mouseX, int mouseY) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) {
            Minecraft.out.accept("[screen] none");
            return;
        }
        StringBuilder sb = new StringBuilder("[screen] " + screen.getClass().getSimpleName() + ": " + screen.getTitle().getString());
        for (GuiEventListener child : screen.children())
            if (child instanceof AbstractWidget w && w.visible)
                sb.append("\n  [").append(w.active ? "" : "inactive ").append("widget] ").append(w.getMessage().getString())
                        .append(" @ ").append(w.getX() + w.getWidth() / 2).append(' ').append(w.getY() + w.getHeight() / 2);
        // The game draws frame after frame; what one frame sets up (a tooltip) shows in the next.
        render(screen, mouseX, mouseY);
        for (String text : render(screen, mouseX, mouseY).texts()) sb.append("\n  ").append(text);
        Minecraft.out.accept(sb.toString());
    }

    private static void click(String label, int button) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) return;
        String wanted = label.toLowerCase(Locale.ROOT);
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget w && w.visible
                    && w.getMessage().getString().toLowerCase(Locale.ROOT).contains(wanted)) {
                clickAt(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, button);
                return;
            }
        }
        // Else a text the screen draws, such as a chip it handles clicks on itself.
        GuiGraphicsExtractor g = render(screen);
        for (int i = 0; i < g.texts().size(); i++) {
            if (g.texts().get(i).toLowerCase(Locale.ROOT).contains(wanted)) {
                clickAt(g.positions().get(i).x + 1, g.positions().get(i).y + 1, button);
                return;
            }
        }
        Minecraft.out.accept("[host] nothing labelled " + label);
    }

    public static void clickAt(double x, double y, int button) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) return;
        MouseButtonEvent event = new MouseButtonEvent(x, y, new MouseButtonInfo(button, modifiers));
        screen.mouseClicked(event, false);
        if (Minecraft.getInstance().screen == screen) screen.mouseReleased(event);
    }

    /** Presses the left button at one point, moves the mouse to the other and releases it there. */
    public static void drag(double fromX, double fromY, double toX, double toY) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) return;
        MouseButtonEvent to = new MouseButtonEvent(toX, toY, new MouseButtonInfo(0, modifiers));
        screen.mouseClicked(new MouseButtonEvent(fromX, fromY, new MouseButtonInfo(0, modifiers)), false);
        screen.mouseDragged(to, toX - fromX, toY - fromY);
        screen.mouseReleased(to);
    }

    private static void printHud() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(Minecraft.getInstance().getWindow().getGuiScaledWidth(),
                Minecraft.getInstance().getWindow().getGuiScaledHeight());
        for (HudElement element : HudElementRegistry.elements()) element.extractRenderState(g, DeltaTracker.ONE);
        Minecraft.out.accept("[hud]" + (g.texts().isEmpty() ? " nothing drawn" : "\n  " + String.join("\n  ", g.texts())));
    }

    private static void printBoard() {
        Minecraft mc = Minecraft.getInstance();
        LevelRenderState state = new LevelRenderState();
        state.cameraRenderState.pos = mc.player.getEyePosition();
        SubmitNodeCollector collector = new SubmitNodeCollector();
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(
                new LevelRenderContext(state, new PoseStack(), collector, new MultiBufferSource.BufferSource()));
        Minecraft.out.accept("[board]" + (collector.texts().isEmpty() ? " nothing drawn" : "\n  " + String.join("\n  ", collector.texts())));
    }

    private static Object instantiate(String className) {
        try {
            // Unlike Fabric Loader, which also accepts Class::member entrypoints and language
            // adapters, an entry here must name a class with a no-argument constructor.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create entrypoint " + className, e);
        }
    }
}
