package de.dormefen.bidding.api;

import com.google.gson.JsonObject;

import de.dormefen.bidding.auction.AuctionManager;
import de.dormefen.bidding.auction.AuctionPlaylist;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Public extension contract of the Live Bidding mod: the registries addons integrate against.
 *
 * <p>Registrations live here as plain static lists. The registries are {@link CopyOnWriteArrayList}s, so
 * they are safe to read from any thread.
 */
public final class BiddingApi {
	private BiddingApi() {
	}

	/**
	 * Offers an incoming payment to an extension. Return a {@code PaymentResult} to handle it, or
	 * {@code null} to leave it to others.
	 */
	@FunctionalInterface
	public interface PaymentHandler {
		/**
		 * Returning null passes the payment on; handlers are offered it in registration order.
		 */
		AuctionManager.@Nullable PaymentResult handle(String payer, long cents, String server, long epochMs);
	}

	/** Hears about money the player sends (outgoing payments). */
	@FunctionalInterface
	public interface OutgoingPaymentListener {
		void onOutgoingPayment(String recipient, long cents);
	}

	/** A mod-menu item: icon, localized label and tooltip, and the factory of the screen it opens. */
	public record MenuEntry(String icon, Component label, Component tooltip, Function<Screen, Screen> screen) {
	}

	/** A named OBS section: its key, payload builder, script and labels. */
	public record ObsSection(String key, ObsBuilder builder, String script, List<String> labels) {
	}

	/** Builds an OBS section's payload. */
	@FunctionalInterface
	public interface ObsBuilder {
		JsonObject build(long nowMs, boolean ghost);
	}

	/** One diagnostics-summary row: a pre-formatted {@code value} next to a translated {@code label}. */
	public record SummaryLine(Component label, String value, int color, boolean streamerOnly) {
		public SummaryLine(Component label, String value, int color) {
			this(label, value, color, false);
		}
	}

	/** One titled block of the diagnostics summary, contributed by an extension. */
	public record SummarySection(Component title, List<SummaryLine> lines) {
	}

	/**
	 * Suppliers may return null; they are called on every summarySections() build, never cached.
	 */
	private static final List<Supplier<@Nullable SummarySection>> SUMMARY = new CopyOnWriteArrayList<>();

	/**
	 * Volatile so that a request made on one thread is seen by the thread that consumes it.
	 */
	private static volatile boolean obsUpdateRequested;

	/**
	 * Registration order is the iteration order for every registry, and duplicates are kept.
	 */
	private static final List<PaymentHandler> PAYMENT_HANDLERS = new CopyOnWriteArrayList<>();
	private static final List<OutgoingPaymentListener> OUTGOING = new CopyOnWriteArrayList<>();
	private static final List<BooleanSupplier> HUD_OVERRIDES = new CopyOnWriteArrayList<>();
	private static final List<MenuEntry> MENUS = new CopyOnWriteArrayList<>();
	private static final List<ObsSection> OBS = new CopyOnWriteArrayList<>();
	private static final List<Supplier<String>> DIAGNOSTICS = new CopyOnWriteArrayList<>();

	/** Offer incoming payments to {@code handler}. */
	public static void registerPaymentHandler(PaymentHandler handler) {
		PAYMENT_HANDLERS.add(handler);
	}

	/** Get told about money the player sends. */
	public static void registerOutgoingPaymentListener(OutgoingPaymentListener listener) {
		OUTGOING.add(listener);
	}

	/** Register an active-check for a custom HUD display; {@link #hudOverridden()} is true while any is active. */
	public static void registerHudOverride(BooleanSupplier active) {
		HUD_OVERRIDES.add(active);
	}

	/** Add an item to the mod menu. */
	public static void registerMenu(MenuEntry entry) {
		MENUS.add(entry);
	}

	/** Register a named OBS section. */
	public static void registerObsSection(ObsSection section) {
		OBS.add(section);
	}

	/** Add a diagnostics line, e.g. the version of the addon providing this API. */
	public static void registerDiagnostics(Supplier<String> line) {
		DIAGNOSTICS.add(line);
	}

	/**
	 * Register a contributed diagnostics-summary section. The supplier is called on every build of the
	 * sections; return {@code null} for "nothing to show now".
	 */
	public static void registerSummarySection(Supplier<@Nullable SummarySection> section) {
		SUMMARY.add(section);
	}

	/** Flag that the OBS sources should push state now; drained by {@link #consumeObsUpdateRequest()}. */
	public static synchronized void requestObsUpdate() {
		obsUpdateRequested = true;
	}

	/** Start time (ms) of the next auction, as reported by the {@link AuctionPlaylist}. */
	public static long nextAuctionAtMs() {
		return AuctionPlaylist.get().nextStartAtMs();
	}

	/** Whether {@link #requestObsUpdate()} was called since the last call; clears the flag. */
	public static synchronized boolean consumeObsUpdateRequest() {
		// Reads and then clears under the lock requestObsUpdate takes, so no request is lost in
		// between; several requests before one consume count as a single update.
		boolean requested = obsUpdateRequested;
		obsUpdateRequested = false;
		return requested;
	}

	// --- accessors for the mod's own consumers ---

	/**
	 * The contributed summary sections, built fresh now — section suppliers that throw are skipped rather
	 * than breaking the diagnostics view.
	 */
	public static List<SummarySection> summarySections() {
		List<SummarySection> sections = new ArrayList<>();
		for (Supplier<@Nullable SummarySection> section : SUMMARY) {
			try {
				SummarySection built = section.get();
				// A section with no lines is dropped just like a null one.
				if (built != null && !built.lines().isEmpty()) {
					sections.add(built);
				}
			} catch (RuntimeException e) {
				// A faulty section must not poison the diagnostics view.
			}
		}
		return sections;
	}

	/**
	 * Returns the live registry, not a copy; CopyOnWriteArrayList iteration sees a snapshot taken
	 * when it began.
	 */
	public static List<PaymentHandler> paymentHandlers() {
		return PAYMENT_HANDLERS;
	}

	public static void notifyOutgoingPayment(String recipient, long cents) {
		// Listeners are called in registration order on the caller's thread.
		for (OutgoingPaymentListener listener : OUTGOING) {
			listener.onOutgoingPayment(recipient, cents);
		}
	}

	public static boolean hudOverridden() {
		// Stops at the first active supplier, so later ones are not queried; no overrides means
		// false.
		for (BooleanSupplier active : HUD_OVERRIDES) {
			if (active.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	public static List<MenuEntry> menus() {
		return MENUS;
	}

	public static List<ObsSection> obsSections() {
		return OBS;
	}

	/**
	 * Live list; Diagnostics reads it directly for each report.
	 */
	public static List<Supplier<String>> diagnostics() {
		return DIAGNOSTICS;
	}

	/** Test-only: empty all registries, including pending OBS update requests. */
	public static void clearForTests() {
		PAYMENT_HANDLERS.clear();
		OUTGOING.clear();
		HUD_OVERRIDES.clear();
		MENUS.clear();
		OBS.clear();
		DIAGNOSTICS.clear();
		SUMMARY.clear();
		obsUpdateRequested = false;
	}
}
