package de.dormefen.bidding;

import de.dormefen.bidding.auction.AuctionManager;
import de.dormefen.bidding.auction.AuctionState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.launch.StandInHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Boots the mod once per test JVM through the stand-in host, as the launcher does, and drives it. */
public final class TestHost {
	private static boolean booted;

	private TestHost() {
	}

	public static synchronized Minecraft boot() {
		if (!booted) {
			booted = true;
			deleteTree(FabricLoader.getInstance().getGameDir());
			StandInHost.boot();
		}
		return Minecraft.getInstance();
	}

	/** Runs one launcher input line and returns the chat lines it produced. */
	public static List<String> run(String line) {
		List<String> chat = boot().gui.getChat().lines();
		int before = chat.size();
		StandInHost.handle(line);
		return List.copyOf(chat.subList(before, chat.size()));
	}

	public static void tick(int n) {
		for (int i = 0; i < n; i++)
			StandInHost.tick();
	}

	public static Screen screen() {
		return boot().screen;
	}

	/** The text the open screen draws in one frame. */
	public static String screenText() {
		return String.join("\n", StandInHost.render(screen()).texts());
	}

	/** No screen (a queued one opens first), no auction: each test starts from an idle client. */
	public static void idle() {
		Minecraft mc = boot();
		tick(1);
		mc.setScreen(null);
		AuctionManager manager = AuctionManager.get();
		if (manager.state() == AuctionState.RUNNING)
			manager.cancel();
		manager.beginNewRound();
		tick(2);
	}

	/** Runs the launcher as the README starts it, in its own JVM on the given game directory; returns what it printed. */
	public static String launch(Path gameDir, String... lines) throws Exception {
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-Dbidding.host.gameDir=" + gameDir,
				"net.fabricmc.loader.launch.StandInHost").redirectErrorStream(true).start();
		process.getOutputStream().write((String.join("\n", lines) + "\nquit\n").getBytes(StandardCharsets.UTF_8));
		process.getOutputStream().close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		process.getInputStream().transferTo(out);
		if (!process.waitFor(60, TimeUnit.SECONDS))
			throw new IllegalStateException("the launcher did not stop");
		return out.toString(StandardCharsets.UTF_8);
	}

	public static void deleteTree(Path root) {
		if (!Files.exists(root))
			return;
		try (Stream<Path> files = Files.walk(root)) {
			for (Path p : files.sorted(Comparator.reverseOrder()).toList())
				Files.delete(p);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
