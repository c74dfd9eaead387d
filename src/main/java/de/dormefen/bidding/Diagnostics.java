/*
 * Assembles a plain-text support report from the client's current state: versions, server and
 * config flags, the running auction, addon-contributed lines, a waiting restore, OBS and HUD
 * settings, the playlist, key bindings and installed mods. lines() reads the mod's singletons and
 * the loader at call time, so each call shows the present moment rather than a cached view. text()
 * joins the result for copying. Helpers format key bindings and mod versions, with "?", "–" or
 * "none bound" standing in when something is absent.
 */
package de.dormefen.bidding;

import de.dormefen.bidding.api.BiddingApi;
import de.dormefen.bidding.auction.Auction;
import de.dormefen.bidding.auction.AuctionManager;
import de.dormefen.bidding.auction.AuctionPlaylist;
import de.dormefen.bidding.auction.AuctionRestore;
import de.dormefen.bidding.auction.AuctionState;
import de.dormefen.bidding.chat.ChatPacketListener;
import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.obs.ObsOverlayServer;
import de.dormefen.bidding.util.Money;
import de.dormefen.bidding.util.NumberParser;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.SharedConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Builds the support diagnostics report. */
public final class Diagnostics {
	/**
	 * Mod ids that notableMods looks up in this order; only those actually installed appear in the
	 * report, each followed by its version.
	 */
	private static final List<String> NOTABLE_MODS = List.of(
			"iris",
			"sodium",
			"immediatelyfast",
			"modernfix",
			"lithium",
			"distanthorizons",
			"entityculling",
			"chatpatches",
			"chat_heads",
			"controlify",
			"xaerominimap",
			"xaeroworldmap",
			"journeymap",
			"jei",
			"emi",
			"roughlyenoughitems",
			"voicechat",
			"tweakeroo",
			"wthit",
			"jade",
			"modmenu",
			"betterf3",
			"appleskin",
			"fabric-api");

	private Diagnostics() {
	}

	/** The diagnostics report as individual lines — copyable whole via {@link #text}. */
	public static List<String> lines(List<KeyMapping> keys) {
		Minecraft mc = Minecraft.getInstance();
		ModConfig config = ModConfig.get();
		AuctionManager manager = AuctionManager.get();
		List<String> lines = new ArrayList<>();
		lines.add("Live Bidding " + version(BiddingModClient.MOD_ID) + " · Minecraft "
				+ SharedConstants.getCurrentVersion().name() + " · Fabric Loader "
				+ version("fabricloader") + " · Java " + System.getProperty("java.version"));
		lines.add("Server: " + ChatPacketListener.serverKey() + " · UI " + mc.getLanguageManager().getSelected()
				+ " · currency " + config.currencySymbol
				+ " · ghost " + onOff(config.ghostMode));

		Auction auction = manager.auction();
		// A leftover auction object is still reported as idle once the state is IDLE, so stale
		// auction data is not shown.
		if (auction == null || manager.state() == AuctionState.IDLE) {
			lines.add("Auction: idle");
		} else {
			lines.add("Auction: " + manager.state()
					+ " · " + auction.describeItems()
					+ " · " + NumberParser.formatClock(manager.remainingSeconds()) + " left"
					+ " · mode " + auction.mode()
					+ " · min " + Money.format(auction.entryThreshold())
					+ " · " + manager.paymentCount() + " payments"
					+ " · leader " + (manager.leaderName() == null ? "–"
					: manager.leaderName() + " " + Money.format(manager.leaderAmount()))
					+ " · pot " + Money.format(manager.pot())
					+ (manager.wasRestored() ? " · restored" : ""));
		}

		lines.add("Detection: chat" + (config.scanActionBar ? " + action bar" : "")
				+ " · pay messages " + (config.showPayMessages ? "shown" : "hidden")
				+ " · session revenue " + Money.format(manager.sessionRevenue()));
		// Contributed diagnostics lines (addons); a faulty supplier never breaks the report.
		for (Supplier<String> line : BiddingApi.diagnostics()) {
			try {
				lines.add(line.get());
			} catch (RuntimeException e) {
				// The exception's toString becomes the line, so the report still shows which
				// contribution failed instead of dropping it.
				lines.add("Addon: " + e);
			}
		}

		AuctionRestore.Snapshot restore = AuctionRestore.pending();
		lines.add("Restore: " + (restore == null ? "nothing waiting"
				: "waiting · " + restore.description()
						+ " · " + NumberParser.formatClock((int) (restore.remainingMs() / 1000)) + " left"
						+ " · buffered " + AuctionRestore.buffered().size()));

		lines.add("OBS: " + ObsOverlayServer.status()
				+ (ObsOverlayServer.status() == ObsOverlayServer.Status.RUNNING
						? " " + ObsOverlayServer.url()
						: "")
				+ " · HUD " + (config.hudEnabled ? config.hudStyle : "off")
				+ " " + Math.round(config.hudScale * 100)
				+ "% rows " + config.hudRows
				+ " · winner " + config.winnerDisplay
				+ " · live streams " + ObsOverlayServer.streamCount());
		AuctionPlaylist playlist = AuctionPlaylist.get();
		// Any overtime of zero or less prints "off".
		lines.add("Live show: overtime " + (config.snipeProtectSeconds > 0 ? config.snipeProtectSeconds + " s" : "off")
				+ " · calls " + (config.countdownCalls ? "on" : "off")
				+ " · playlist " + (playlist.active()
						? playlist.started() + "/" + playlist.total() + (playlist.paused() ? " paused" : "")
						: "off")
				+ " · break " + NumberParser.formatClock(config.playlistPauseSeconds));
		lines.add("Keys: " + keys(mc, keys));
		// Counts every mod container the loader reports, not only the notable ones listed after
		// it.
		lines.add("Mods: " + FabricLoader.getInstance().getAllMods().size()
				+ " loaded · " + notableMods());
		return lines;
	}

	/** The report as copyable plain text, one line per entry. */
	public static String text(List<String> lines) {
		return String.join(System.lineSeparator(), lines);
	}

	/**
	 * Skips unbound mappings and renders each bound one as its key's display name plus its
	 * translated name. Returns "none bound" when the list is empty or every mapping is unbound.
	 */
	private static String keys(Minecraft mc, List<KeyMapping> keys) {
		List<String> parts = new ArrayList<>();
		for (KeyMapping mine : keys) {
			if (mine.isUnbound()) {
				continue;
			}
			StringBuilder part = new StringBuilder(KeyMappingHelper.getBoundKeyOf(mine).getDisplayName().getString())
					.append(' ').append(Component.translatable(mine.getName()).getString());
			// Flag other bindings on the same key.
			List<String> clashes = new ArrayList<>();
			// The options can be absent early in client startup; the clash check is then skipped
			// and only the binding itself is listed.
			if (mc.options != null) {
				for (KeyMapping other : mc.options.keyMappings) {
					// The identity check keeps a mapping from clashing with itself; same() matches
					// mappings bound to the same key.
					if (other != mine && other.same(mine)) {
						clashes.add(Component.translatable(other.getName()).getString());
					}
				}
			}
			if (!clashes.isEmpty()) {
				part.append(" ⚠ also: ").append(String.join(", ", clashes));
			}
			parts.add(part.toString());
		}
		return parts.isEmpty() ? "none bound" : String.join(" · ", parts);
	}

	private static String notableMods() {
		List<String> found = new ArrayList<>();
		for (String id : NOTABLE_MODS) {
			FabricLoader.getInstance().getModContainer(id)
					.ifPresent(mod -> found.add(id + " " + version(mod)));
		}
		return found.isEmpty() ? "–" : String.join(", ", found);
	}

	private static String version(String modId) {
		// Falls back to "?" when no mod with that id is loaded.
		return FabricLoader.getInstance().getModContainer(modId).map(Diagnostics::version).orElse("?");
	}

	private static String version(ModContainer mod) {
		return mod.getMetadata().getVersion().getFriendlyString();
	}

	private static String onOff(boolean value) {
		return value ? "on" : "off";
	}
}
