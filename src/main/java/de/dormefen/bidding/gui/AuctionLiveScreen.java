/*
 * Drives the live auction control panel. It shows a header with the session revenue, a status line
 * and the countdown clock, a strip with the next minimum bid or the winner sentence, a left card
 * with the auctioned item and the current leader, and a right card with a ranking or payment
 * history tab. Every frame it reads auction data from the AuctionManager and AuctionPlaylist
 * singletons, so nothing is copied into the screen except animation state. init() computes the
 * layout and builds buttons that depend on the auction state, and tick() rebuilds them whenever
 * that state changes. While drawing, renderContent records clickable rectangles into hits, rowHits
 * and feedHits, and mouseClicked tests those lists, so clicks act on what the previous frame drew.
 * Once an auction is FINISHED, a winner banner can cover the panel and takes over clicks and
 * Escape until it is dismissed.
 */
package de.dormefen.bidding.gui;

import de.dormefen.bidding.BiddingModClient;
import de.dormefen.bidding.api.BiddingApi;
import de.dormefen.bidding.auction.Auction;
import de.dormefen.bidding.auction.AuctionManager;
import de.dormefen.bidding.auction.AuctionPlaylist;
import de.dormefen.bidding.auction.AuctionState;
import de.dormefen.bidding.auction.SlotItem;
import de.dormefen.bidding.auction.Transaction;
import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.gui.widget.ModernButton;
import de.dormefen.bidding.hud.LiveStamps;
import de.dormefen.bidding.hud.WinnerCard;
import de.dormefen.bidding.render.Anim;
import de.dormefen.bidding.render.Confetti;
import de.dormefen.bidding.render.ItemDetails;
import de.dormefen.bidding.render.ItemShowcase;
import de.dormefen.bidding.render.SkinHeads;
import de.dormefen.bidding.render.UiDraw;
import de.dormefen.bidding.util.Money;
import de.dormefen.bidding.util.NumberParser;
import de.dormefen.bidding.util.Plural;
import de.dormefen.bidding.util.WinnerCommands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Screen subclass that owns no auction data itself: every draw call asks the managers for current
 * values, and only scroll, tab, banner and animation state live here.
 */
public final class AuctionLiveScreen extends BiddingScreen {

	/**
	 * Number of ranking slots in the Overview tab; it also divides the list height into row
	 * heights, and extra bidders collapse into a "more" line.
	 */
	private static final int RANK_ROWS = 6;
	/**
	 * Length of the new-leader highlight in drawLeaderBlock, measured from
	 * manager.leaderSinceMs(); within it the badge, outline and sweep change.
	 */
	private static final long NEW_LEAD_FLASH_MS = 1400L;
	/**
	 * Green fade-in period for new rows, used both for ranking rows (from rowFirstSeen) and
	 * history rows (from the transaction time).
	 */
	private static final long NEW_ROW_GLOW_MS = 1800L;
	/**
	 * Width of the copy icon; ranking rows reserve this space on the right even when the icon is
	 * hidden, so amounts don't shift on hover.
	 */
	private static final int COPY_ICON_W = 12;
	private static final int WINNER_YELLOW = 0xFFFFE14D;

	/**
	 * Selects what the right card lists; tabChip switches it and resets listScroll, because the
	 * two lists scroll independently of each other.
	 */
	private enum Tab { OVERVIEW, HISTORY }

	/**
	 * Clickable rectangle recorded while drawing; mouseClicked scans these from the last one
	 * added, so a later-drawn target wins over an earlier one underneath.
	 */
	private record Hit(int x, int y, int w, int h, Runnable action) {}

	/**
	 * Row rectangle tied to a player name: left-click copies the name, and a right-click on a
	 * ranking row starts the two-click removal.
	 */
	private record RowHit(int x, int y, int w, int h, String name) {}

	/**
	 * Cleared at the start of each renderContent and refilled by the draw methods, so it always
	 * describes the previous frame's targets.
	 */
	private final List<Hit> hits = new ArrayList<>();
	private final List<RowHit> rowHits = new ArrayList<>();
    /** Click-to-copy targets in the recent-activity feed. */
    private final List<RowHit> feedHits = new ArrayList<>();
	/**
	 * Animated position and width of the active-tab marker, handed to tabMark so the marker glides
	 * between the two tab chips.
	 */
	private final Anim.Smooth tabMarkX = new Anim.Smooth();
	private final Anim.Smooth tabMarkW = new Anim.Smooth();

    /** Right-click-to-remove two-click confirmation; expires after REMOVE_CONFIRM_MS. */
    private static final long REMOVE_CONFIRM_MS = 3000L;
    /**
     * Name whose removal is armed, compared case-insensitively; null means nothing is armed, and
     * removalArmedUntil bounds how long the arming holds.
     */
    private String removalArmedFor;
    private long removalArmedUntil;

	/**
	 * Keyed by object identity, so each ItemStack instance is described once rather than every
	 * frame; an equal but distinct stack gets its own entry.
	 */
	private final Map<ItemStack, List<Component>> detailCache = new IdentityHashMap<>();
	/**
	 * Per-bidder smoothed y position keyed by the lower-cased name, letting rows slide when ranks
	 * change; cleared when a new auction starts running and per name on removal.
	 */
	private final Map<String, Anim.Smooth> rowPositions = new HashMap<>();
	/**
	 * Time each lower-cased bidder name first appeared in the ranking, driving the fading green
	 * glow of new rows.
	 */
	private final Map<String, Long> rowFirstSeen = new HashMap<>();
	/**
	 * Smooths the displayed leading amount toward the real value, so a new bid counts up instead
	 * of jumping.
	 */
	private final Anim.Smooth leaderAmount = new Anim.Smooth();
	private final Anim.Smooth potAmount = new Anim.Smooth();

	private Tab tab = Tab.OVERVIEW;
	/**
	 * State seen when widgets were last built; tick compares against it to detect transitions.
	 */
	private AuctionState lastState;
	/**
	 * Set when the user clicks the finished strip to replay the banner; it makes bannerVisible
	 * ignore the config switch and the acknowledgement until dismissBanner or a reset clears it.
	 */
	private boolean bannerForced;
	/**
	 * First visible row of the History tab; only its lower bound is enforced on input, and
	 * drawHistoryList clamps the upper bound against the current list size.
	 */
	private int listScroll;
    /**
     * Kept so renderContent can refresh the label every frame; it stays null when the footer has
     * no such button.
     */
    private ModernButton advertiseButton;
    private ModernButton nextButton;

	/**
	 * Body layout derived in init from the panel bounds: strip row, body top and height, left and
	 * right column x and width, and the list area inside the right card.
	 */
	private int stripY;
	private int bodyY;
	private int bodyH;
	private int lx;
	private int lw;
	private int rx;
	private int rw;
	private int listY;
	private int listH;

	/**
	 * Banner rectangle from the last drawBanner call; mouseClicked and bannerActionRects read
	 * these, so clicks resolve against the frame that was drawn.
	 */
	private int bannerX;
	private int bannerY;
	private int bannerW;
	private int bannerH;
    /**
     * Scale of the last drawn banner, used to map the card-local chip positions in
     * bannerActionRects to screen space.
     */
    private float bannerScale = 1f;
    private List<Component> bannerLabels = new ArrayList<>();
    /** Command names behind {@code bannerLabels}. */
    private final List<String> bannerNames = new ArrayList<>();

	/**
	 * The parent is passed through to BiddingScreen; it may be null.
	 */
	public AuctionLiveScreen(@Nullable Screen parent) {
		super(Component.translatable("bidding.live.screen_title"), parent);
	}

	/**
	 * Runs again on every rebuildWidgets, since the standard Screen rebuild clears the widgets and
	 * calls init, so all layout and button state here is recomputed from scratch.
	 */
	@Override
	protected void init() {
		// Must run before the geometry below, which derives everything from the panel bounds px,
		// py, pw and ph.
		layoutPanel(680, 380);
		AuctionManager manager = AuctionManager.get();
		// Recording the state here means a rebuild triggered by tick also resets the comparison,
		// so tick rebuilds once per transition.
		lastState = manager.state();
        // Reset so a footer that lacks these buttons leaves them null and renderContent skips
        // updating their labels.
        advertiseButton = null;
        nextButton = null;

		// Worked example with the 680 by 380 panel: inner is 660, lw is round(310.2) = 310, rw is
		// 660 - 310 - 8 = 342, lx is px + 10 and rx is px + 328; bodyY is py + 75 and bodyH is 380
		// - 32 - 75 = 273.
		stripY = py + 54;
		bodyY = stripY + 21;
		bodyH = py + ph - 32 - bodyY;
		int inner = pw - 20;
		lw = Math.round(inner * 0.47f);
		rw = inner - lw - 8;
		lx = px + 10;
		rx = lx + lw + 8;
		listY = bodyY + 22;
		listH = bodyH - 26;

		// Settings button sits just left of the plaque in the header row; the next two groups
		// continue leftward in 20 px steps from here.
		addRenderableWidget(new ModernButton(px + pw - 10 - plaqueWidth() - 20, py + 7, 16, 14,
				Component.literal("\u2699"), ModernButton.Variant.NEUTRAL,
				button -> minecraft.gui.setScreen(new AuctionSetupScreen(null)))
				.tooltip(Component.translatable("bidding.live.open_setup")));
        // Opens LiveShowScreen with this screen as parent, so closing it returns here.
        addRenderableWidget(new ModernButton(px + pw - 10 - plaqueWidth() - 40, py + 7, 16, 14,
                Component.literal("\u2605"), ModernButton.Variant.NEUTRAL,
                button -> minecraft.gui.setScreen(new LiveShowScreen(this)))
                .tooltip(Component.translatable("bidding.show.button.tooltip")));
        // Addon menu buttons (API menus), packed leftwards of the built-in two.
        int addonX = px + pw - 10 - plaqueWidth() - 60;
        // One 16 px button per registered addon menu, each 20 px further left; the entry's factory
        // receives this screen as its parent.
        for (BiddingApi.MenuEntry entry : BiddingApi.menus()) {
            addRenderableWidget(new ModernButton(addonX, py + 7, 16, 14,
                            Component.literal(entry.icon()), ModernButton.Variant.NEUTRAL,
                            button -> minecraft.gui.setScreen(entry.screen().apply(this)))
                    .tooltip(entry.tooltip()));
            addonX -= 20;
        }
        // +Xs buttons next to the running clock.
        if (manager.state() == AuctionState.RUNNING && manager.auction() != null) {
            // Places two stacked chips left of the clock: the clock box ends at px + pw - 12 and
            // is clockWidth wide, then an 8 px gap and the 30 px chip width; drawHeader leaves the
            // same 46 px free for them while live.
            int chipX = px + pw - 12 - clockWidth(manager.auction()) - 8 - 30;
            final int[] chipY = {py + 24, py + 36};
            final int[] amounts = {15, 30};
            for (int i = 0; i < 2; i++) {
                // Per-iteration final copy so each lambda keeps its own amount, 15 or 30 seconds.
                final int seconds = amounts[i];
                addRenderableWidget(new ModernButton(chipX, chipY[i], 30, 11,
                                Component.literal("+" + seconds + "s"), ModernButton.Variant.NEUTRAL,
                                button -> {
                            // addTime reports failure, shown as a "time up" toast, instead of
                            // throwing.
                            if (manager.addTime(seconds)) {
                                toastSuccess(Component.translatable("bidding.live.time_added", seconds));
                            } else {
                                toastError(Component.translatable("bidding.live.time_up"));
                            }
                        })
                        .tooltip(Component.translatable("bidding.live.add_time.tooltip", seconds)));
            }
        }
		// Footer comes last because it depends on the same manager state read above.
		buildFooter(manager);
	}

    /**
     * Picks the footer by state: with no auction or in IDLE it shows an open-setup button and
     * Close; otherwise it shows one primary action, then Reset, Advertise and Close. The primary
     * action is Stop while running, playlist Next when a playlist slot is pending, or New auction.
     * Buttons are created at x 0 with width 0 and laid out in a row afterwards.
     */
    private void buildFooter(AuctionManager manager) {
        int fy = py + ph - 26;
        int bh = 18;
        java.util.List<ModernButton> buttons = new java.util.ArrayList<>();
        // Parallel to buttons; 0 marks a flexible width. Every entry added below is 0, so all
        // buttons share flexW.
        java.util.List<Integer> fixedWidths = new java.util.ArrayList<>();

        if (manager.state() == AuctionState.IDLE || manager.auction() == null) {
            buttons.add(new ModernButton(0, fy, 0, bh,
                    Component.literal("\u271a ").append(Component.translatable("bidding.live.open_setup")),
                    ModernButton.Variant.SUCCESS,
                    button -> minecraft.gui.setScreen(new AuctionSetupScreen(null))));
            fixedWidths.add(0);
        } else {
            boolean running = manager.state() == AuctionState.RUNNING;
            if (running) {
                buttons.add(new ModernButton(0, fy, 0, bh,
                        Component.literal("\u25a0 ").append(Component.translatable("bidding.live.stop")),
                        ModernButton.Variant.DANGER,
                        button -> {
                            // Rebuild only when stop succeeded; tick would also rebuild once the
                            // state change is seen, but this updates the footer immediately.
                            if (manager.stop()) {
                                rebuildWidgets();
                            }
                        })
                        .confirm(Component.translatable("bidding.button.confirm"))
                        .tooltip(Component.translatable("bidding.live.stop.tooltip")));
            } else if (AuctionPlaylist.get().active()
                    && AuctionPlaylist.get().nextSlot() >= 0) {
                // Stored so renderContent can refresh its countdown label each frame.
                nextButton = new ModernButton(0, fy, 0, bh,
                        nextLabel(),
                        ModernButton.Variant.SUCCESS,
                        button -> {
                            // skipWait returns whether the playlist advanced; the rebuild then
                            // reflects the new state.
                            if (AuctionPlaylist.get().skipWait()) {
                                rebuildWidgets();
                            }
                        })
                        .tooltip(Component.translatable("bidding.playlist.next.tooltip"));
                buttons.add(nextButton);
            } else {
                buttons.add(new ModernButton(0, fy, 0, bh,
                        Component.literal("\u271a ").append(Component.translatable("bidding.live.new_auction")),
                        ModernButton.Variant.SUCCESS,
                        button -> {
                            // Prepares the manager for a fresh round before handing over to the
                            // setup screen.
                            manager.beginNewRound();
                            minecraft.gui.setScreen(new AuctionSetupScreen(null));
                        })
                        .tooltip(Component.translatable("bidding.live.new_auction.tooltip")));
            }
            fixedWidths.add(0);
            buttons.add(new ModernButton(0, fy, 0, bh,
                    Component.literal("\u21ba ").append(Component.translatable("bidding.live.reset")),
                    ModernButton.Variant.WARNING,
                    button -> {
                        // On a successful reset, drop any forced banner and the history scroll so
                        // nothing from the previous auction carries over.
                        if (manager.reset()) {
                            bannerForced = false;
                            listScroll = 0;
                            rebuildWidgets();
                            toastSuccess(Component.translatable("bidding.live.reset.done"));
                        }
                    })
                    .confirm(Component.translatable("bidding.button.confirm"))
                    .tooltip(Component.translatable("bidding.live.reset.tooltip")));
            fixedWidths.add(0);
            advertiseButton = new ModernButton(0, fy, 0, bh, advertiseLabel(),
                    ModernButton.Variant.PRIMARY,
                    button -> advertise())
                    .tooltip(advertiseTooltip())
                    .enabled(running);
            buttons.add(advertiseButton);
            fixedWidths.add(0);
        }
        buttons.add(new ModernButton(0, fy, 0, bh,
                Component.translatable("bidding.live.close"), ModernButton.Variant.NEUTRAL,
                button -> onClose())
                .tooltip(Component.translatable("bidding.live.close.tooltip")));
        fixedWidths.add(0);

        // Grow buttons toward equal width up to a cap, so few buttons don't
        // sprawl across the panel — the row stays centered at a natural size.
        final int maxButtonW = 118;
        final int gap = 5;
        int fixedTotal = 0;
        int flexible = 0;
        for (int fw : fixedWidths) {
            if (fw > 0) {
                fixedTotal += fw;
            } else {
                flexible++;
            }
        }
        // Worked example with five buttons: available is 660 - 20 = 640, 640 / 5 = 128 is capped
        // to 118, the total is 590 + 20 = 610 and x starts at px + 35. With two buttons the same
        // cap gives a total of 241 and a start at px + 219.
        int available = pw - 20 - gap * (buttons.size() - 1) - fixedTotal;
        // Math.max(1, flexible) avoids dividing by zero if every width were fixed.
        int flexW = Math.min(maxButtonW, available / Math.max(1, flexible));
        int total = fixedTotal + flexW * flexible + gap * (buttons.size() - 1);
        int x = px + (pw - total) / 2;
        for (int i = 0; i < buttons.size(); i++) {
            int w = fixedWidths.get(i) > 0 ? fixedWidths.get(i) : flexW;
            ModernButton button = buttons.get(i);
            button.setX(x);
            button.setWidth(w);
            addRenderableWidget(button);
            x += w + gap;
        }
    }

    /** Playlist "next" button label with the countdown to the next slot. */
    private static Component nextLabel() {
        // The countdown is rounded up to whole seconds, so 1001 ms shows as 2 and 1000 ms as 1. A
        // negative remaining time or a paused playlist shows the bare label.
        AuctionPlaylist playlist = AuctionPlaylist.get();
        long remaining = playlist.remainingMs(System.currentTimeMillis());
        MutableComponent label = Component.literal("\u25b6 ").append(Component.translatable(
                "bidding.playlist.next_short"));
        if (remaining >= 0 && !playlist.paused()) {
            label.append(Component.literal(" \u00b7 "
                    + NumberParser.formatClock(
                    (int) ((remaining + 999) / 1000))));
        }
        return label;
    }

	/**
	 * Polls the manager each tick instead of listening for changes. When a new auction starts
	 * RUNNING, the ranking animations are cleared so old positions and glow times don't leak into
	 * it. Any transition rebuilds the widgets, which also updates lastState through init.
	 */
	@Override
	public void tick() {
		AuctionState state = AuctionManager.get().state();
		if (state != lastState) {
			if (state == AuctionState.RUNNING) {
				rowPositions.clear();
				rowFirstSeen.clear();
			}
			rebuildWidgets();
		}
	}

	/**
	 * Draws one frame in a fixed order: clear the hit lists, then the panel, header and body, then
	 * refresh the button labels, widgets and toast, and finally the bid stamps and banner on
	 * higher strata. The hit lists filled here are what mouseClicked tests before the next frame.
	 */
	@Override
	protected void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
		AuctionManager manager = AuctionManager.get();
		Auction auction = manager.auction();
        boolean banner = bannerVisible();
        // While the winner banner owns the screen, hide all panel hover state.
        int mx = banner ? -1 : mouseX;
        int my = banner ? -1 : mouseY;

		// Cleared first so only targets drawn in this frame remain clickable; a tab switch drops
		// the other tab's rows right away.
		hits.clear();
		rowHits.clear();
        feedHits.clear();

		UiDraw.panel(g, px, py, pw, ph);

        // Pulsing danger frame during the last ten seconds.
        if (manager.state() == AuctionState.RUNNING && manager.remainingMs() > 0
                && manager.remainingSeconds() <= 10) {
            // beat swings between 0 and 1 once per second; the glow alpha then runs from 48 to 128
            // and the outline alpha from 128 to 255.
            float beat = UiDraw.pulse(1000);
            int dangerColor = ModConfig.get().danger();
            UiDraw.glow(g, px, py, pw, ph, dangerColor, Math.round(48f + 80f * beat));
            UiDraw.roundOutline(g, px, py, pw, ph,
                    UiDraw.withAlpha(dangerColor, Math.round(128f + 127f * beat)));
        }

		// The header draws in every state; the body parts need an auction and a non-IDLE state.
		drawHeader(g, manager, auction);
		if (auction == null || manager.state() == AuctionState.IDLE) {
			drawIdle(g);
		} else {
			drawStrip(g, manager, auction, mx, my);
			drawLeft(g, manager, auction, mx, my);
			drawRight(g, manager, mx, my);
		}
        // Labels change over time, through the advertise text and the playlist countdown, so they
        // are reset every frame instead of only at build time.
        if (advertiseButton != null) {
            advertiseButton.setMessage(advertiseLabel());
        }
        if (nextButton != null) {
            nextButton.setMessage(nextLabel());
        }
        // Widgets get the real mouse position, not the hidden one used for panel hover.
        renderWidgets(g, mouseX, mouseY, delta);
        // Toast is anchored above the footer row, centred on the panel.
        drawToast(g, px + pw / 2, py + ph - 48);
        long now = System.currentTimeMillis();
        // Bid stamps over the strip while no banner is shown.
        if (!banner && auction != null && LiveStamps.active(now)) {
            // New stratum so the stamps draw above everything drawn so far, including the widgets.
            g.nextStratum();
            LiveStamps.draw(g, font, px + pw / 2f, stripY + 8,
                    Math.min(pw - 40, 440), 1.25f, now);
        }

        if (banner && auction != null) {
            g.nextStratum();
            // The banner receives the real mouse position because it is the only interactive layer
            // while shown.
            drawBanner(g, manager, mouseX, mouseY);
        }
	}

	/**
	 * Draws the revenue box on the left, the clock box on the right, the centred title and status
	 * line, and the thin progress bar under them. The clock and status colors react to urgency and
	 * state, and the title space is bounded by whichever side is closer to the centre.
	 */
	private void drawHeader(GuiGraphicsExtractor g, AuctionManager manager, @Nullable Auction auction) {
		ModConfig c = ModConfig.get();
		AuctionState state = manager.state();
		boolean live = state == AuctionState.RUNNING;
		int hx = px + 10;

		// Smoothed so the revenue total rolls toward its new value over a few frames instead of
		// snapping.
		long pot = Math.round(potAmount.update(manager.sessionRevenue(), 9));
		Component potLabel = Component.translatable("bidding.live.revenue").withStyle(ChatFormatting.BOLD);
		Component potValue = Component.literal(Money.format(pot)).withStyle(ChatFormatting.BOLD);
		int potLabelW = Math.round(font.width(potLabel) * 0.7f);
		int potValueW = Math.round(font.width(potValue) * 1.25f);
		// Width is set by the wider of the scaled label and value, plus 18 px padding, so large
		// sums widen the box instead of overflowing it.
		int potW = Math.max(potLabelW, potValueW) + 18;
		UiDraw.roundRect(g, hx, py + 7, potW, 33, UiDraw.withAlpha(0x0C0916, 133));
		g.fillGradient(hx + 1, py + 8, hx + potW - 1, py + 20, UiDraw.withAlpha(c.accent(), 37), 0);
		g.fill(hx + 2, py + 7, hx + potW - 2, py + 8, UiDraw.withAlpha(c.accent(), 112));
		UiDraw.roundOutline(g, hx, py + 7, potW, 33, UiDraw.withAlpha(c.accent(), 165));
		UiDraw.scaled(g, font, potLabel, hx + 8, py + 11, 0.7f, c.muted(), false);
		UiDraw.scaled(g, font, potValue, hx + 8, py + 22, 1.22f, c.success());

		long remainingMs = manager.remainingMs();
		int seconds = manager.remainingSeconds();
		boolean urgent = live && seconds <= 10;
		// beat is only non-zero when urgent and animations are on. Within each second remainingMs
		// % 1000 falls from 999 to 0, so beat starts near 1 just after a second boundary and eases
		// down toward 0, giving one throb per second.
		float beat = urgent ? Anim.enabled() ? 1f - Anim.easeOutCubic(1f - (remainingMs % 1000) / 1000f) : 0f : 0f;

		int clockRight = px + pw - 12;
		int clockW = auction == null ? 0 : clockWidth(auction);
		if (auction != null) {
			Component clock = Component.literal(NumberParser.formatClock(seconds))
					.withStyle(ChatFormatting.BOLD);
			// The clock grows up to 2.38 at the peak of the beat, and the y offset below lifts it
			// by (scale - 2.2) * 4.5 so the larger text stays roughly centred in its box.
			float scale = 2.2f + 0.18f * beat;
			// Not running shows gold; in the last ten seconds danger is blended up to halfway
			// toward white by the beat; up to 30 seconds is gold; otherwise normal text.
			int color = !live ? c.gold() : urgent ? UiDraw.lerpColor(c.danger(), 0xFFFFFFFF, beat * 0.5f)
					: seconds <= 30 ? c.gold() : c.text();
			float drawnW = font.width(clock) * UiDraw.textScale(g, scale);
			// The box fits the measured clock text plus 14 px padding and is right-aligned at
			// clockRight, so it hugs the actual digits while clockWidth reserves a fixed estimate.
			int wrapW = (int) Math.ceil(drawnW) + 14;
			int wx = clockRight - wrapW;
			UiDraw.roundRect(g, wx, py + 22, wrapW, 21, 0x55000000);
			if (urgent) UiDraw.glow(g, wx, py + 22, wrapW, 21, c.danger(), Math.round(32f + 80f * beat));
			UiDraw.roundOutline(g, wx, py + 22, wrapW, 21, urgent ? UiDraw.withAlpha(c.danger(), 208) : 0x25FFFFFF);
			g.fill(wx + 2, py + 22, wx + wrapW - 2, py + 23, urgent ? 0x60FF6B6B : 0x25FFFFFF);
			UiDraw.scaled(g, font, clock, wx + 7, py + 24 - (scale - 2.2f) * 4.5f, scale, color);
		}

		int plaqueRight = px + pw - 10;
		drawPlaque(g, plaqueRight, py + 7);

		// Falls back to the local player's name and then to a literal, so the title and pay hint
		// always have a name.
		String auctioneer = auction != null ? auction.auctioneer()
				: minecraft.player != null ? minecraft.player.getName().getString() : "Streamer";
		Component title = Component.translatable("bidding.live.title", auctioneer).withStyle(ChatFormatting.BOLD);
		int stateColor = switch (state) {
			case RUNNING -> UiDraw.lerpColor(c.danger(), 0xFFFF9A9A, UiDraw.pulse(1000));
			case FINISHED -> WINNER_YELLOW;
			case IDLE -> c.muted();
		};
		MutableComponent status = Component.empty()
				.append(Component.translatable(switch (state) {
					case RUNNING -> "bidding.live.status.live";
					case FINISHED -> "bidding.live.status.ended";
					case IDLE -> "bidding.live.status.idle";
				}).withStyle(ChatFormatting.BOLD).withColor(stateColor));
        // FINISHED omits the pay hint, since bids are no longer taken; IDLE and RUNNING show it.
        if (state != AuctionState.FINISHED) {
            // Pay command hint while bids are still possible.
            MutableComponent payCommand = Component.literal("/pay " + auctioneer + " ")
                    .append(Component.translatable("bidding.live.amount_placeholder"))
                    .withStyle(ChatFormatting.BOLD).withColor(c.text());
            status.append(Component.literal("   "))
                    .append(Component.translatable("bidding.live.pay_hint", payCommand).withColor(c.muted()));
        }

        AuctionPlaylist playlist = AuctionPlaylist.get();
        if (playlist.active()) {
            status.append(Component.literal("   ")).append(Component.translatable(
                            "bidding.live.playlist_pos", playlist.started(), playlist.total())
                    .withStyle(ChatFormatting.BOLD).withColor(c.accentSecondary()));
        }

		int availableLeft = hx + potW + 10;
		// Right bound is the nearer of the button row left of the plaque and the clock; while
		// live, 46 px more stay free for the +15s and +30s chips placed in init.
		int availableRight = Math.min(px + pw - 10 - plaqueWidth() - 46, clockRight - clockW - (live ? 46 : 8));
		int center = px + pw / 2;
		// Text is centred on the panel, so the usable half-width is the smaller distance to either
		// side, never below 30 px; title and status are ellipsized to twice that.
		int halfWidth = Math.max(30, Math.min(center - availableLeft, availableRight - center));
		UiDraw.centered(g, font, UiDraw.ellipsize(font, title, halfWidth * 2), center, py + 12, c.text());
		UiDraw.centered(g, font, UiDraw.ellipsize(font, status, halfWidth * 2), center, py + 26, c.muted());

		int barX = px + 10;
		int barW = pw - 20;
		g.fill(barX, py + 48, barX + barW, py + 50, 0x22FFFFFF);
		if (auction != null) {
			// Not running gives a fraction of 0, so the bar empties once the auction has ended.
			float fraction = live ? manager.remainingFraction() : 0f;
			int fill = Math.round(barW * fraction);
			UiDraw.hGradient(g, barX, py + 48, fill, 2, urgent ? c.danger() : c.accent(),
					urgent ? c.gold() : c.accentSecondary());
			if (live && fill > 20 && Anim.enabled()) {
				// The highlight moves 1 px every 6 ms and wraps inside the filled part; the min()
				// below keeps it from crossing the fill end.
				int shimmer = barX + (int) (System.currentTimeMillis() / 6 % Math.max(1, fill));
				g.fill(shimmer, py + 48, Math.min(barX + fill, shimmer + 12), py + 50, 0x70FFFFFF);
			}
		}
	}

	/**
	 * Estimates the clock width from a zero-filled sample at the drawn bold 2.2 scale plus 16 px,
	 * so placement doesn't jitter as digits change; auctions of an hour or more reserve the hour
	 * field.
	 */
	private int clockWidth(Auction auction) {
		String sample = auction.totalSeconds() >= 3600 ? "0:00:00" : "00:00";
		return Math.round(font.width(Component.literal(sample).withStyle(ChatFormatting.BOLD)) * 2.2f) + 16;
	}

	/**
	 * Draws the row under the header: in FINISHED a glowing winner sentence that also acts as a
	 * click target, otherwise a quiet line with the next minimum bid, the mode and the bidder
	 * count.
	 */
	private void drawStrip(GuiGraphicsExtractor g, AuctionManager manager, Auction auction, int mouseX, int mouseY) {
		ModConfig c = ModConfig.get();
		int sx = px + 10;
		int sw = pw - 20;
		int sh = 17;
        // After the finish the strip keeps the winner sentence with a pulsing
        // gold glow; clicking it re-summons the banner.
        if (manager.state() == AuctionState.FINISHED) {
            String leader = manager.leaderName();
            float glowPulse = UiDraw.pulse(1200);
            boolean hovered = UiDraw.inside(mouseX, mouseY, sx, stripY, sw, sh);
            UiDraw.glow(g, sx, stripY, sw, sh, c.gold(),
                    Math.round(53f + 48f * glowPulse));
            // Wash alpha rises from 53 to 90 with the pulse, plus 32 on hover, so the strip looks
            // clickable.
            int wash = (int) (53f + 37f * glowPulse) + (hovered ? 32 : 0);
            UiDraw.roundRect(g, sx, stripY, sw, sh, UiDraw.withAlpha(c.gold(), wash));
            g.fill(sx + 2, stripY, sx + sw - 2, stripY + 1, 0x60FFE885);
            UiDraw.roundOutline(g, sx, stripY, sw, sh, UiDraw.withAlpha(WINNER_YELLOW, 223));
            Component line = leader != null
                    ? Component.literal("\u2605 ").append(Component.translatable("bidding.live.strip.winner",
                            leader, Money.format(manager.leaderAmount()))).append(" \u2605")
                    : Component.translatable("bidding.live.strip.no_winner");
            int lineW = sw - 12;
            UiDraw.centered(g, font, UiDraw.ellipsize(font, line.copy().withStyle(ChatFormatting.BOLD), lineW),
                    sx + sw / 2, stripY + 5, leader != null ? WINNER_YELLOW : c.gold());
            // Clicking the strip's winner sentence replays the winner banner.
            hits.add(new Hit(sx, stripY, sw, sh, () -> {
                // Forcing overrides both the config switch and the stored acknowledgement in
                // bannerVisible.
                bannerForced = true;
                manager.showBannerAgain();
            }));
            // Returning here keeps the running-auction line from drawing over the winner sentence.
            return;
        }
		UiDraw.roundRect(g, sx, stripY, sw, sh, 0x35000000);
		g.fill(sx + 2, stripY, sx + sw - 2, stripY + 1, 0x1EFFFFFF);
		UiDraw.roundOutline(g, sx, stripY, sw, sh, 0x25FFFFFF);
		// The key switches from "entry" to "next bid" once someone leads; both show nextBidMinimum
		// in bold gold.
		MutableComponent line = Component.translatable(manager.leaderName() != null
						? "bidding.live.strip.next_bid" : "bidding.live.strip.entry",
				Component.literal(Money.format(manager.nextBidMinimum())).withStyle(ChatFormatting.BOLD).withColor(c.gold()));
		line.append(Component.literal("  \u00B7  ").withColor(0xFF475569))
				.append(Component.translatable("bidding.live.mode", auction.mode().shortName()))
				.append(Component.literal("  \u00B7  ").withColor(0xFF475569))
				.append(Plural.of("bidding.live.bidders", manager.bidderCount()));
		UiDraw.centered(g, font, UiDraw.ellipsize(font, line, sw - 12), sx + sw / 2, stripY + 5, c.muted());
	}

	/**
	 * Shown instead of the body when there is no auction or the state is IDLE.
	 */
	private void drawIdle(GuiGraphicsExtractor g) {
		ModConfig c = ModConfig.get();
		int cy = py + ph / 2 - 20;
		UiDraw.scaledCentered(g, font, Component.translatable("bidding.live.idle.title").withStyle(ChatFormatting.BOLD),
				px + pw / 2f, cy, 1.5f, c.text());
		UiDraw.centered(g, font, Component.translatable("bidding.live.idle.hint"), px + pw / 2, cy + 20, c.muted());
	}

	/**
	 * Fills the left column: an item card with the rotating item on a podium, its name and amount,
	 * the minimum bid, the optional worth and detail lines, then the leader block below. Vertical
	 * space is budgeted so the optional lines drop out before the item slot shrinks below a useful
	 * size.
	 */
	private void drawLeft(GuiGraphicsExtractor g, AuctionManager manager, Auction auction, int mouseX, int mouseY) {
		ModConfig c = ModConfig.get();
        // Leader block height is 26 % of the body, clamped to 44..62; with bodyH 273 that gives
        // 71, capped to 62, leaving an item card 205 px tall.
        int leaderH = Math.max(44, Math.min(62, Math.round(bodyH * 0.26f)));
		int itemH = bodyH - leaderH - 6;
        UiDraw.card(g, lx, bodyY, lw, itemH, c.accent());
        UiDraw.roundOutline(g, lx, bodyY, lw, itemH, UiDraw.withAlpha(c.accent(), 160));
		sectionLabel(g, Component.translatable("bidding.live.item"), lx + 8, bodyY + 6, c.muted());

		java.util.List<SlotItem> items = auction.items();
		long now = System.currentTimeMillis();
		// Several items rotate by wall clock every 3 s, so three items show index 0, 1, 2 in turn;
		// one item stays at index 0.
		int index = items.size() > 1 ? (int) (now / 3000 % items.size()) : 0;
		// An empty item list gets a placeholder slot so the rest of the method still has something
		// to draw.
		SlotItem current = items.isEmpty() ? new SlotItem(null, 1) : items.get(index);
		if (items.size() > 1) {
			Component counter = Component.literal((index + 1) + "/" + items.size());
			UiDraw.scaled(g, font, counter, lx + lw - 8 - font.width(counter) * 0.75f, bodyY + 6, 0.75f, c.accent(), false);
		}

        List<Component> tooltipLines = detailCache.computeIfAbsent(current.stack(), ItemDetails::describe);
        Component title = current.stack().getStyledHoverName().copy().withStyle(ChatFormatting.BOLD);
        Component amount = Component.literal("  \u00D7" + current.amount()).withStyle(ChatFormatting.BOLD);
        int availableNameW = lw - 16 - font.width(amount);
        // A title that fits stays on one line; otherwise font.split may return two or more lines.
        // Only exactly two lines use the wrapped layout, and more than two fall through to the
        // marquee.
        List<FormattedCharSequence> titleLines = font.width(title) <= availableNameW
                ? List.of(title.getVisualOrderText())
                : font.split(title, availableNameW);
        boolean wrap = titleLines.size() == 2;
        boolean worthLine = auction.worth() > 0;
        boolean minInfo = true;
        // Space for up to two detail lines is reserved, 9 px each.
        int detailsNeeded = Math.min(tooltipLines.size(), 2) * 9;
        int infoHeight = 11 + (wrap ? 22 : 12) + (worthLine ? 9 : 0);
        // The budget drops extras in order when the slot would get too small: details, then the
        // worth line, then the title wrap, then the min-bid line. With itemH 205, freeHeight is
        // 174; a wrapped title with a worth line needs 42 and two details need 18, which still
        // leaves 114 for the slot.
        int freeHeight = itemH - 18 - 7 - 6;
        if (freeHeight - infoHeight - detailsNeeded < 32) detailsNeeded = 0;
        if (freeHeight - infoHeight < 32 && worthLine) {
            worthLine = false;
            infoHeight -= 9;
        }
        if (freeHeight - infoHeight < 32 && wrap) {
            // Turning wrap off for a two-line title sends it to the marquee branch below, saving
            // 10 px.
            wrap = false;
            infoHeight -= 10;
        }
        if (freeHeight - infoHeight < 28) {
            minInfo = false;
            infoHeight -= 11;
        }
        int top = bodyY + 18;
		int space = freeHeight - infoHeight - detailsNeeded;
		// The slot is the space left over, clamped to 16..112 px and to the card width minus 40.
		int slotSize = Math.max(16, Math.min(112, space));
		slotSize = Math.min(slotSize, lw - 40);
		int slotX = lx + (lw - slotSize) / 2;
		int rarityColor = rarityColor(current.stack(), c.accent());

        // Rarity-tinted light rays behind the podium, clipped to the card.
        g.enableScissor(lx + 1, bodyY + 1, lx + lw - 1, bodyY + itemH - 1);
        UiDraw.rays(g, slotX + slotSize / 2f, top + slotSize / 2f - slotSize / 12f,
                Math.round(slotSize * 0.75f), rarityColor, 20, 8, now);
        g.disableScissor();
        UiDraw.podium(g, slotX, top, slotSize, rarityColor);
        // The item is lifted by slotSize / 14 to sit on the podium; openOffsetY is the same offset
        // that mouseClicked removes from click coordinates.
        ItemShowcase.draw(g, current.displayStack(), slotX, Math.round(top - slotSize / 14f + openOffsetY()), slotSize, now);

		if (items.size() > 1) {
			// The dots are 6 px apart and centred under the slot; the current index is tinted with
			// the accent color.
			int dots = items.size() * 6;
			int sx = slotX + slotSize / 2 - dots / 2;
			for (int i = 0; i < items.size(); i++) {
				UiDraw.circle(g, sx + i * 6 + 3, top + slotSize + 2, 1, i == index ? c.accent() : 0xFF475569);
			}
		}

		// Hovering the slot shows the stack's normal item tooltip.
		if (UiDraw.inside(mouseX, mouseY, slotX, top, slotSize, slotSize)) {
			g.setTooltipForNextFrame(font, current.displayStack(), mouseX, mouseY);
		}

		int infoY = top + slotSize + 7;
        // Three title layouts: one line with the amount beside it, two centred lines with the
        // amount after the second, or a marquee clipped to availableNameW with the amount after
        // it.
        if (titleLines.size() <= 1) {
            int nameX = lx + (lw - font.width(title) - font.width(amount)) / 2;
            g.text(font, title, nameX, infoY, c.text(), true);
            g.text(font, amount, nameX + font.width(title), infoY, c.gold(), true);
        } else if (wrap) {
            FormattedCharSequence line1 = titleLines.get(0);
            FormattedCharSequence line2 = titleLines.get(1);
            g.text(font, line1, lx + (lw - font.width(line1)) / 2, infoY, c.text(), true);
            int line2X = lx + (lw - font.width(line2) - font.width(amount)) / 2;
            g.text(font, line2, line2X, infoY + 10, c.text(), true);
            g.text(font, amount, line2X + font.width(line2), infoY + 10, c.gold(), true);
            // The second title line adds 10 px before the common 12 px step below.
            infoY += 10;
        } else {
            int nameW = Math.min(font.width(title), availableNameW);
            int nameX = lx + (lw - nameW - font.width(amount)) / 2;
            UiDraw.marquee(g, font, title, nameX, infoY, availableNameW, c.text(), true);
            g.text(font, amount, nameX + nameW, infoY, c.gold(), true);
        }
        infoY += 12;
        if (minInfo) {
            Component minLine = Component.translatable("bidding.live.min_bid_line",
                    Component.literal(Money.format(auction.minBid())).withStyle(ChatFormatting.BOLD).withColor(c.text()));
            UiDraw.centered(g, font, UiDraw.ellipsize(font, minLine, lw - 16), lx + lw / 2, infoY, c.muted());
            infoY += 11;
        }
		if (worthLine) {
			Component worth = Component.translatable("bidding.live.worth_line", Money.format(auction.worth()));
			UiDraw.scaledCentered(g, font, worth, lx + lw / 2f, infoY, 0.8f, c.accentSecondary());
            infoY += 9;
        }
		int detailBottom = bodyY + itemH - 6;
        // Lines are drawn while they fit above detailBottom, which can be more than the two lines
        // reserved for; a zeroed detailsNeeded turns them off.
        for (Component detail : tooltipLines) {
            if (detailsNeeded == 0 || infoY + 8 > detailBottom) {
                break;
            }
            // Ellipsis width is divided by 0.75 because text is measured unscaled but drawn at
            // 0.75, so it still fills lw - 16 on screen.
            int maxWidth = Math.round((lw - 16) / 0.75f);
            UiDraw.scaledCentered(g, font, UiDraw.ellipsize(font, detail, maxWidth), lx + lw / 2f, infoY, 0.75f, c.muted());
            infoY += 9;
        }

        drawLeaderBlock(g, manager, lx, bodyY + itemH + 6, lw, leaderH, mouseX, mouseY);
	}

	/**
	 * Draws the leader card: the head with a crown, a badge, the name and the smoothed amount on
	 * the left, and action chips stacked on the right. A fresh lead flashes for NEW_LEAD_FLASH_MS;
	 * once finished, the colors switch to the winner yellow and win-command chips appear.
	 */
	private void drawLeaderBlock(GuiGraphicsExtractor g, AuctionManager manager, int x, int y, int w, int h, int mouseX, int mouseY) {
		ModConfig c = ModConfig.get();
        boolean finished = manager.state() == AuctionState.FINISHED;
        String leader = manager.leaderName();
        long sinceLead = System.currentTimeMillis() - manager.leaderSinceMs();
        boolean flash = !finished && leader != null && sinceLead < NEW_LEAD_FLASH_MS;
        // flashT falls linearly from 1 to 0 over the flash; at 700 ms it is 0.5, and the gradient
        // alpha becomes 46 + 40 = 86.
        float flashT = flash ? 1f - sinceLead / (float) NEW_LEAD_FLASH_MS : 0f;
        int gold = finished ? WINNER_YELLOW : c.gold();

        UiDraw.roundRect(g, x, y, w, h, UiDraw.withAlpha(0x0E0A1A, 136));
        g.fillGradient(x + 1, y + 1, x + w - 1, y + h - 1,
                UiDraw.withAlpha(gold, 46 + Math.round(80f * flashT)), UiDraw.withAlpha(gold, 10));
        // Top highlight edge, then the outline; a new lead flashes the outline.
        g.fill(x + 2, y + 1, x + w - 2, y + 2, UiDraw.withAlpha(0xFFFFFF, 53));
        UiDraw.roundOutline(g, x, y, w, h, UiDraw.withAlpha(gold, flash ? 255 : 165));
        if (flash && Anim.enabled()) {
            // One-shot sweep so a new leader visibly happens.
            int sweep = x + Math.round((w + 30) * Anim.easeInOutCubic(sinceLead / (float) NEW_LEAD_FLASH_MS)) - 30;
            g.fill(Math.max(x + 1, sweep), y + 1, Math.min(x + w - 1, sweep + 14), y + h - 1, 0x2AFFFFFF);
        }

        Component badge = Component.translatable(finished ? "bidding.live.winner" : flash ? "bidding.live.new_lead" : "bidding.live.leading");
        // Without a leader only the badge and a centred "no bids" or "no valid bids" note are
        // drawn.
        if (leader == null) {
            sectionLabel(g, badge, x + 6, y + 4, gold);
            Component empty = Component.translatable(finished ? "bidding.live.no_valid_bids" : "bidding.live.no_bids");
            UiDraw.centered(g, font, empty, x + w / 2, y + h / 2 - 1, c.text());
            return;
        }

		// Head size is h - 16 clamped to 16..32, so the 62 px block gets 32; the + 3 makes room
		// for the crown above.
		int head = Math.max(16, Math.min(32, h - 16));
		int hx = x + 8;
		int hy = y + (h - head) / 2 + 3;
		UiDraw.roundRect(g, hx - 2, hy - 2, head + 4, head + 4, UiDraw.withAlpha(gold, 80));
        UiDraw.roundOutline(g, hx - 2, hy - 2, head + 4, head + 4, UiDraw.withAlpha(gold, 208));
		SkinHeads.draw(g, leader, hx, hy, head);
        UiDraw.crown(g, hx + head / 2, hy - 1, Math.max(8, head * 2 / 3), gold);

        // Chips stacked flush right: copy name and (at FINISHED) every win-command.
        List<Component> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        labels.add(Component.translatable("bidding.live.copy"));
        actions.add(() -> copyName(leader));
        // Win-command chips need a FINISHED state and a name WinnerCommands.safeName accepts;
        // otherwise only the copy chip is shown.
        List<String> winnerCommands = finished && WinnerCommands.safeName(leader) != null
                ? WinnerCommands.commands() : List.of();
        for (int i = 0; i < winnerCommands.size(); i++) {
            final int index = i;
            labels.add(Component.literal("/" + winnerCommands.get(i)));
            // index is captured per chip so each chip opens its own command.
            actions.add(() -> WinnerCommands.open(minecraft, index, leader));
        }
        int chipW = 0;
        for (Component label : labels) {
            chipW = Math.max(chipW, UiDraw.chipWidth(font, label));
        }
        // Chips are 10 px tall with 3 px gaps and centred as a column; three chips take 36 px.
        int totalH = labels.size() * 10 + (labels.size() - 1) * 3;
        int top = y + (h - totalH) / 2;
        for (int i = 0; i < labels.size(); i++) {
            int w2 = UiDraw.chipWidth(font, labels.get(i));
            int cx = x + w - w2 - 6;
            int cy = top + i * 13;
            boolean hover = UiDraw.inside(mouseX, mouseY, cx, cy, w2, 10);
            UiDraw.chip(g, font, labels.get(i), cx, cy, c.accentSecondary(), hover);
            hits.add(new Hit(cx, cy, w2, 10, actions.get(i)));
            // Chip 0 is Copy, so chip i maps to winnerCommands.get(i - 1) for the preview tooltip.
            if (hover && i > 0) {
                g.setTooltipForNextFrame(font, Component.translatable("bidding.banner.chat_tooltip",
                        Component.literal("/" + winnerCommands.get(i - 1) + " " + WinnerCommands.safeName(leader))),
                        mouseX, mouseY);
            }
        }
        // Left edge of the widest chip, so the name and amount column stops before any chip.
        int infoX = x + w - chipW - 6;

		int textX = hx + head + 10;
        int nameMax = infoX - textX - 6;
        // Bigger name/amount when the block is roomy; fall back to compact when not.
        float nameScale = h >= 52 && nameMax > 80 ? 1.2f : 1.0f;
        float amountScale = h >= 52 && nameMax > 80 ? 1.4f : 1.1f;
        // Stack label / name / amount, centred as a unit in the block.
        float stackH = 9 + 9 * nameScale + 2 + 9 * amountScale;
        float ty = y + (h - stackH) / 2f + 1;
        sectionLabel(g, badge, textX, Math.round(ty), gold);
        Component name = Component.literal(leader).withStyle(ChatFormatting.BOLD);
        UiDraw.scaled(g, font, UiDraw.ellipsize(font, name, Math.round(nameMax / nameScale)), textX, ty + 9, nameScale, c.text());
        // Smoothed so the amount counts toward the new bid instead of jumping.
        long displayed = Math.round(leaderAmount.update(manager.leaderAmount(), 9));
        Component amount = Component.literal(Money.format(displayed)).withStyle(ChatFormatting.BOLD);
        UiDraw.scaled(g, font, UiDraw.ellipsize(font, amount, Math.round(nameMax / amountScale)), textX, ty + 9 + 9 * nameScale + 2, amountScale, gold);

		if (!finished) {
            Component since = Component.translatable("bidding.live.leading_since",
                    Math.max(0, sinceLead / 1000));
            UiDraw.scaled(g, font, since, x + w - 6 - font.width(since) * 0.7f, y + 4, 0.7f, c.muted(), false);
		}
	}

	/**
	 * Turns the item's rarity color into an opaque ARGB tint. A white or unknown rarity falls back
	 * to the given color, so ordinary items use the accent, and any runtime failure while reading
	 * the rarity falls back as well.
	 */
	private static int rarityColor(ItemStack stack, int fallback) {
		try {
			TextColor color = TextColor.fromLegacyFormat(stack.getRarity().color());
			if (color == null || (color.getValue() & 0xFFFFFF) == 0xFFFFFF) return fallback;
			return 0xFF000000 | color.getValue();
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	/**
	 * Draws the right card: two tab chips with a sliding marker, a "+ Bid" chip while running, the
	 * payment count, then the selected list. The chips and count are placed from the right edge
	 * and dropped when they would overlap the tabs.
	 */
	private void drawRight(GuiGraphicsExtractor g, AuctionManager manager, int mouseX, int mouseY) {
		ModConfig c = ModConfig.get();
        UiDraw.card(g, rx, bodyY, rw, bodyH, c.accentSecondary());

		int tabY = bodyY + 5;
		int tx = rx + 6;
        Component first = Component.translatable("bidding.live.tab.ranking");
        Component second = Component.translatable("bidding.live.tab.feed");
        int firstW = font.width(first) + 12;
        int secondW = font.width(second) + 12;
        boolean overviewActive = tab == Tab.OVERVIEW;
        // The marker target for the second tab is tx + firstW + 3, matching the 3 px advance after
        // the first chip below.
        tabMark(g, tabMarkX, tabMarkW, overviewActive ? tx : tx + firstW + 3, overviewActive ? firstW : secondW, tabY, 15, c.accentSecondary());
        tx += tabChip(g, Tab.OVERVIEW, first, tx, mouseX, mouseY) + 3;
        tx += tabChip(g, Tab.HISTORY, second, tx, mouseX, mouseY) + 3;

        // "+ Bid" chip anchors the right edge of the tab row (live auctions only).
        int rightEdge = rx + rw - 8;
        if (manager.state() == AuctionState.RUNNING) {
            Component add = Component.translatable("bidding.live.add_bid");
            int addW = UiDraw.chipWidth(font, add);
            int addX = rightEdge - addW;
            // The chip is drawn only when it clears the tabs by 4 px, so a narrow card hides it
            // rather than overlapping.
            if (addX > tx + 4) {
                boolean hover = UiDraw.inside(mouseX, mouseY, addX, bodyY + 7, addW, 10);
                UiDraw.chip(g, font, add, addX, bodyY + 7, c.success(), hover);
                // Opens chat with the add command prefilled so the user types the rest.
                hits.add(new Hit(addX, bodyY + 7, addW, 10, () -> minecraft.gui.setScreen(new ChatScreen("/bidding add ", false))));
                if (hover) {
                    g.setTooltipForNextFrame(font, Component.translatable("bidding.live.add_bid.tooltip"), mouseX, mouseY);
                }
                // The count then right-aligns left of the chip with a 6 px gap.
                rightEdge = addX - 6;
            }
        }
        Component counts = Plural.of("bidding.live.bid_count", manager.paymentCount());
        float countsX = rightEdge - font.width(counts) * 0.8f;
        if (countsX > tx + 4) {
            UiDraw.scaled(g, font, counts, countsX, bodyY + 8, 0.8f, c.gold(), false);
        }
        switch (tab) {
            case OVERVIEW -> drawOverview(g, manager, mouseX, mouseY);
            case HISTORY -> drawHistoryList(g, manager, listY, listH, mouseX, mouseY, true);
        }
	}

	/**
	 * Draws one tab chip and returns its width so the caller can advance x. Clicking re-selects
	 * and resets the scroll only when the tab actually changes.
	 */
	private int tabChip(GuiGraphicsExtractor g, Tab value, Component label, int x, int mouseX, int mouseY) {
		ModConfig c = ModConfig.get();
		boolean selected = tab == value;
		int w = font.width(label) + 12;
		int y = bodyY + 5;
		int h = 15;
		boolean hover = UiDraw.inside(mouseX, mouseY, x, y, w, h);
		if (!selected) UiDraw.roundRect(g, x, y, w, h, hover ? 0x25FFFFFF : 0x10FFFFFF);
		g.text(font, label, x + 6, y + 3, selected ? 0xFFFFFFFF : hover ? c.text() : c.muted(), false);
		hits.add(new Hit(x, y, w, h, () -> {
			if (tab != value) {
				tab = value;
                listScroll = 0;
            }
        }));
		return w;
	}

	/**
	 * Draws up to RANK_ROWS ranking rows with sliding positions, new-row glow, medal stripes,
	 * head, amount, strength bar and hover tooltip, then ghost rows for free places, an overflow
	 * note, and a recent-activity feed in any height left over.
	 */
	private void drawOverview(GuiGraphicsExtractor g, AuctionManager manager, int mouseX, int mouseY) {
		ModConfig c = ModConfig.get();
		List<AuctionManager.RankEntry> ranking = manager.ranking();
        // Row height is (listH - 40) / RANK_ROWS clamped to 16..22; listH 247 gives 34, capped to
        // 22.
        int rowH = Math.max(16, Math.min(22, (listH - 40) / RANK_ROWS));
		// At least 1 so the strength-bar division below never divides by zero.
		long top = Math.max(1, manager.leaderAmount());
		long now = System.currentTimeMillis();
		int rows = RANK_ROWS;
        int ix = rx + 6;
        int iw = rw - 12;

        if (ranking.isEmpty()) {
            // No bids yet: one centred note instead of ghost rows.
            int midY = listY + rows * rowH / 2 - 8;
            UiDraw.centered(g, font, Component.translatable("bidding.live.no_bids").withStyle(ChatFormatting.BOLD),
                    rx + rw / 2, midY, c.text());
            UiDraw.scaledCentered(g, font, Component.translatable("bidding.live.history.empty_hint"),
                    rx + rw / 2f, midY + 13, 0.75f, c.muted());
        }
		for (int i = 0; i < Math.min(rows, ranking.size()); i++) {
			AuctionManager.RankEntry entry = ranking.get(i);
			// Lower-cased key so a bidder's animation state survives case changes and matches the
			// key requestRemoval deletes.
			String key = entry.name().toLowerCase(Locale.ROOT);
			rowFirstSeen.putIfAbsent(key, now);
            Anim.Smooth slide = rowPositions.computeIfAbsent(key, unused -> new Anim.Smooth());
			// The row eases toward its rank slot, so a rank change slides instead of jumping; the
			// click rectangle uses this animated y as well.
			int y = (int) Math.round(slide.update(listY + i * rowH, 12));
			int h = rowH - 2;
			boolean hover = UiDraw.inside(mouseX, mouseY, ix, y, iw, h);
            int color = entry.leader() ? UiDraw.withAlpha(c.gold(), 36) :
					i % 2 == 0 ? 0x14FFFFFF : 0x0AFFFFFF;
			long age = now - rowFirstSeen.get(key);
			// A new row starts tinted green and blends back to its normal color over
			// NEW_ROW_GLOW_MS.
			if (age < NEW_ROW_GLOW_MS && Anim.enabled()) color = UiDraw.lerpColor(UiDraw.withAlpha(c.success(), 96), color, age / (float) NEW_ROW_GLOW_MS);
			boolean armed = removalArmed(entry.name());
			// An armed removal overrides the leader and glow colors so the pending delete stands
			// out.
			if (armed) color = UiDraw.withAlpha(c.danger(), 64);
			UiDraw.roundRect(g, ix, y, iw, h, hover ? UiDraw.lerpColor(color, 0x30FFFFFF, 0.5f) : color);
            if (entry.leader()) {
                // Leader row: gold border plus a sheen sweep.
                UiDraw.roundOutline(g, ix, y, iw, h, UiDraw.withAlpha(c.gold(), 112));
                UiDraw.sweep(g, ix + 1, y + 1, iw - 2, h - 2, 3500, 38);
            }
            if (armed) UiDraw.roundOutline(g, ix, y, iw, h, c.danger());
            // Medal stripe only for valid bids in the first three slots.
            if (entry.valid() && i < 3) g.fill(ix, y + 2, ix + 2, y + h - 2, UiDraw.medalColor(i + 1));

			rowHits.add(new RowHit(ix, y, iw, h, entry.name()));

            // Place box; rows below the minimum pass place 0.
            int numX = ix + 3;
            int boxW;
            if (entry.valid()) {
                // Rows below the minimum show place 0; placeBox returns its width, which positions
                // the head.
                boxW = UiDraw.placeBox(g, font, numX, y + h / 2, i + 1);
            } else {
                boxW = UiDraw.placeBox(g, font, numX, y + h / 2, 0);
            }
			int head = Math.min(h - 4, 14);
            int hx = numX + boxW + 4;
			int headY = y + (h - head) / 2;
            // Dark plate behind the head, then a faint frame.
            UiDraw.roundRect(g, hx - 1, headY - 1, head + 2, head + 2, 0x40000000);
            SkinHeads.draw(g, entry.name(), hx, headY, head);
            UiDraw.roundOutline(g, hx - 1, headY - 1, head + 2, head + 2,
                    UiDraw.withAlpha(entry.leader() ? c.gold() : 0xFFFFFFFF, 80));

            // Hover-only copy icon flush right.
            int zoneX = ix + iw - COPY_ICON_W - 4;
            if (hover) {
                copyIcon(g, zoneX, y + (h - 10) / 2);
            }

            int amountColor = !entry.valid() ? 0xFF64748B : entry.leader() ? c.gold() : c.text();
            Component amount = Component.literal(Money.compact(entry.amount())).withStyle(ChatFormatting.BOLD);
            // The amount right-aligns left of the reserved copy-icon zone; amountX then marks
            // where the name must stop.
            int amountX = zoneX - 6 - font.width(amount);
            g.text(font, amount, amountX, y + (h - 8) / 2, amountColor, true);
            if (!entry.valid()) {
                Component tag = Component.translatable("bidding.live.tag.below_min");
                int tagW = Math.round(font.width(tag) * 0.7f);
                // The below-minimum tag sits left of the amount and moves amountX, shrinking the
                // name width.
                amountX -= tagW + 4;
                UiDraw.scaled(g, font, tag, amountX + 2, y + (h - 6) / 2f, 0.7f, c.danger(), false);
            }

            int nameX = hx + head + 6;
            int nameW = amountX - nameX - 4;
            // Two-line rows carry the rank bar; single-line rows center the name.
            UiDraw.marquee(g, font, Component.literal(entry.name()), nameX,
                    y + (h - 8) / 2 - (h >= 18 ? 2 : 0), Math.max(8, nameW),
                    entry.valid() ? entry.leader() ? 0xFFFFFFFF : c.text() : 0xFF64748B, false);

            // Rank strength bar relative to the leading amount.
            if (h >= 18 && entry.valid() && nameW > 10) {
                // Bar length is the amount relative to the leading amount, capped at full and at
                // least 2 px; 500 against a 2000 leader fills a quarter of nameW.
                int barW = Math.max(2, Math.round(nameW * Math.min(1f, entry.amount() / (float) top)));
                UiDraw.roundRect(g, nameX, y + h - 4, nameW, 2, 0x25FFFFFF);
                UiDraw.hGradient(g, nameX, y + h - 4, barW, 2,
                        entry.leader() ? c.gold() : c.accent(),
                        entry.leader() ? 0xFFFFE57F : c.success());
            }

            if (hover) {
                List<Component> tip = new ArrayList<>();
                tip.add(Component.literal(entry.name()).withStyle(ChatFormatting.BOLD));
                tip.add(Component.translatable("bidding.live.rank.tooltip",
                        Money.format(entry.amount()), Plural.of("bidding.live.payments", entry.payments())));
                if (!entry.valid()) {
                    tip.add(Component.translatable("bidding.live.rank.below_min").withStyle(ChatFormatting.RED));
                }
                tip.add(Component.translatable("bidding.live.row.copy_hint").withStyle(ChatFormatting.GRAY));
                tip.add(Component.translatable(armed ? "bidding.live.remove.confirm" : "bidding.live.rank.remove_hint",
                        entry.name()).withStyle(armed ? ChatFormatting.RED : ChatFormatting.DARK_GRAY));
                g.setComponentTooltipForNextFrame(font, tip, mouseX, mouseY);
            }
		}
        // Empty place ghosts only when there are bids; the no-bids state
        // renders one centred note instead.
        if (!ranking.isEmpty()) {
            // Ghost slots fade in one after another from the screen's opening time, only for
            // places not yet taken.
            for (int i = ranking.size(); i < rows; i++) {
                int ry = listY + i * rowH;
                int h = rowH - 2;
                float fade = Anim.stagger(openedAtMs(), i, 25, 260);
                int alpha = Math.round(255 * fade);
                UiDraw.roundOutline(g, ix, ry, iw, h, UiDraw.withAlpha(0xFFFFFF, Math.round(18 * fade)));
                Component ghost = Component.literal((i + 1) + ".");
                // The place number is centred in a 17 px column, in line with the real rows' place
                // boxes.
                g.text(font, ghost, ix + 3 + (17 - font.width(ghost)) / 2 + 1, ry + (h - 8) / 2,
                        UiDraw.withAlpha(0xFF475569, alpha), false);
                UiDraw.scaled(g, font, Component.translatable("bidding.live.rank.free"),
                        ix + 30, ry + (h - 6) / 2f, 0.75f, UiDraw.withAlpha(0xFF475569, alpha), false);
            }
        }
        int listBottom = listY + rows * rowH;
		// Bidders beyond RANK_ROWS are summarized in one line, which pushes the feed down by 8 px.
		if (ranking.size() > rows) {
			Component more = Component.translatable("bidding.live.more_bidders", ranking.size() - rows);
			UiDraw.scaledCentered(g, font, more, rx + rw / 2f, listBottom, 0.75f, c.muted());
            listBottom += 8;
		}
        // Recent activity under the ranking: whatever vertical space the
        // ranking leaves (capped by the body) renders as a quiet mini-feed.
        int feedTop = listBottom + 4;
        // The feed takes whatever remains of the card and appears only with at least 24 px, of
        // which 13 go to its label.
        int feedH = bodyY + bodyH - 4 - feedTop;
        if (feedH >= 24) {
            g.fill(ix, feedTop, ix + iw, feedTop + 1, 0x18FFFFFF);
            sectionLabel(g, Component.translatable("bidding.live.recent"), ix + 2, feedTop + 4, c.muted());
            drawHistoryList(g, manager, feedTop + 13, feedH - 13, mouseX, mouseY, false);
        }
	}

    /** Both the History tab (with scrollbar + full empty state) and the
     *  Overview recent-feed call this; only the History tab scrolls. */
    private void drawHistoryList(GuiGraphicsExtractor g, AuctionManager manager, int top, int height,
                                 int mouseX, int mouseY, boolean scrollable) {
        ModConfig c = ModConfig.get();
        List<Transaction> history = manager.history();
        if (history.isEmpty()) {
            if (scrollable) {
                drawEmptyList(g, Component.translatable("bidding.live.history.empty"),
                        Component.translatable("bidding.live.history.empty_hint"));
            } else {
                UiDraw.scaledCentered(g, font, Component.translatable("bidding.live.history.empty_hint"),
                        rx + rw / 2f, top + 4, 0.75f, 0xFF64748B);
            }
            return;
        }
        final int rowH = 13;
        // At least one row, so very short areas still show the first entry.
        int rows = Math.max(1, height / rowH);
        int scroll = 0;
        if (scrollable) {
            // Clamped here rather than on scroll: 30 entries with 19 visible rows allow at most
            // 11.
            listScroll = Math.max(0, Math.min(listScroll, Math.max(0, history.size() - rows)));
            scroll = listScroll;
        }
        int ix = rx + 6;
        int iw = rw - 12;
        long now = System.currentTimeMillis();
        // Recent rows flash green, then fade back to normal.
        for (int i = 0; i < rows && i + scroll < history.size(); i++) {
            Transaction t = history.get(i + scroll);
            int y = top + i * rowH;
            boolean hover = UiDraw.inside(mouseX, mouseY, ix, y, iw, rowH - 1);
            int color = hover ? 0x22FFFFFF : i % 2 == 0 ? 0x10FFFFFF : 0x00000000;
            // Age from the transaction timestamp drives the glow, the slide-in and the "ago" tag.
            long age = now - t.timeMs();
            if (age < NEW_ROW_GLOW_MS && Anim.enabled()) color = UiDraw.lerpColor(UiDraw.withAlpha(c.success(), 80), color, age / (float) NEW_ROW_GLOW_MS);
            // Incoming rows slide in from the right.
            boolean slideIn = Anim.enabled() && age >= 0 && age < 300;
            int slideDx = slideIn ? Math.round((1f - Anim.easeOutCubic(age / 300f)) * 24f) : 0;
            // Each row gets its own pose push, so the slide only shifts this row; the matching pop
            // ends the iteration.
            g.pose().pushMatrix();
            g.pose().translate(slideDx, 0f);
            // Fully transparent backgrounds are skipped.
            if (color >>> 24 > 0) UiDraw.roundRect(g, ix, y, iw, rowH - 1, color);
            // Every outcome maps to one color, used for the stripe, the amount and the tag.
            int outcomeColor = switch (t.outcome()) {
                case LEAD -> c.gold();
                case ACCEPTED -> c.success();
                case BELOW_MINIMUM, REMOVED -> 0xFF64748B;
                case LATE -> c.danger();
            };
            g.fill(ix, y + 1, ix + 2, y + rowH - 2, outcomeColor);
            MutableComponent amount = Component.literal(Money.signed(t.amount())).withStyle(ChatFormatting.BOLD);
            // Late and removed payments stay visible but struck through.
            if (t.outcome() == Transaction.Outcome.LATE || t.outcome() == Transaction.Outcome.REMOVED) {
                amount = amount.withStyle(ChatFormatting.STRIKETHROUGH);
            }
            g.text(font, amount, ix + 5, y + 2, outcomeColor, false);
            int cx = ix + 5 + font.width(amount);
            // Manual checks get a pencil mark with its own tooltip; cx then moves past it so the
            // name starts after it.
            if (t.check() == Transaction.Check.MANUAL) {
                // Pencil mark for manually checked payments.
                Component manual = Component.literal("\u270E").withColor(c.accentSecondary());
                g.text(font, manual, cx + 2, y + 2, 0xFFFFFFFF, false);
                if (UiDraw.inside(mouseX, mouseY, cx + 1, y, 8, rowH)) {
                    g.setTooltipForNextFrame(font, Component.translatable("bidding.live.manual"), mouseX, mouseY);
                }
                cx += 2 + font.width(manual);
            }
            int chipX = ix + iw - COPY_ICON_W - 2;
            if (hover) {
                copyIcon(g, chipX, y + 1);
                g.setTooltipForNextFrame(font, Component.translatable("bidding.live.row.copy", t.player()), mouseX, mouseY);
            }
            // Recorded without the slide offset, so a sliding row is clickable at its final
            // position.
            feedHits.add(new RowHit(ix, y, iw, rowH - 1, t.player()));
            Component tag = switch (t.outcome()) {
                case LEAD -> Component.translatable("bidding.live.tag.lead");
                // Accepted payments show their age in whole seconds; the other outcomes show a
                // fixed label.
                case ACCEPTED -> Component.translatable("bidding.live.tag.ago", Math.max(0, age / 1000));
                case BELOW_MINIMUM -> Component.translatable("bidding.live.tag.below_min");
                case REMOVED -> Component.translatable("bidding.live.tag.removed");
                case LATE -> Component.translatable("bidding.live.tag.late");
            };
            int tagW = Math.round(font.width(tag) * 0.7f);
            int tagX = chipX - 5 - tagW;
            UiDraw.scaled(g, font, tag, tagX, y + 3, 0.7f, outcomeColor, false);
            int nameX = cx + 4;
            int nameW = tagX - nameX - 4;
            // The name is skipped when under 10 px remain between the amount and the tag.
            if (nameW > 10) {
                g.text(font, UiDraw.ellipsize(font, Component.literal(t.player()), nameW), nameX, y + 2, c.muted(), false);
            }
            g.pose().popMatrix();
        }
        // Only the History tab has a scrollbar; the feed shows the first rows that fit.
        if (scrollable) drawScrollbar(g, history.size(), rows);
    }

	/**
	 * Centres a title and a 0.75-scale hint in the list area, with the hint ellipsized to the card
	 * width.
	 */
	private void drawEmptyList(GuiGraphicsExtractor g, Component title, Component hint) {
		ModConfig c = ModConfig.get();
		int midY = listY + listH / 2 - 10;
		UiDraw.centered(g, font, title, rx + rw / 2, midY, c.text());
		UiDraw.scaledCentered(g, font, UiDraw.ellipsize(font, hint, Math.round((rw - 16) / 0.75f)), rx + rw / 2f, midY + 13, 0.75f, c.muted());
	}

	/**
	 * The thumb is proportional to visible / total, at least 10 px, and placed by listScroll over
	 * the maximum scroll. With listH 247, 40 entries and 19 visible, the thumb is 117 px and sits
	 * at listY + 130 at full scroll.
	 */
	private void drawScrollbar(GuiGraphicsExtractor g, int total, int visible) {
		if (total <= visible) return;
		int thumbH = Math.max(10, listH * visible / total);
		int maxScroll = total - visible;
		int thumbY = listY + (listH - thumbH) * listScroll / Math.max(1, maxScroll);
		g.fill(rx + rw - 3, listY, rx + rw - 2, listY + listH, 0x20FFFFFF);
		g.fill(rx + rw - 3, thumbY, rx + rw - 2, thumbY + thumbH, UiDraw.withAlpha(ModConfig.get().accentSecondary(), 192));
	}

	/**
	 * Visible only for a FINISHED auction; a forced replay always shows it, otherwise it shows
	 * until acknowledged unless the winner display is turned off in the config.
	 */
	private boolean bannerVisible() {
		AuctionManager manager = AuctionManager.get();
		if (manager.state() != AuctionState.FINISHED || manager.auction() == null) return false;
		if (bannerForced) return true;
		return !ModConfig.get().winnerDisplayOff() && !manager.bannerAcknowledged();
	}

    /**
     * Clears the forced replay and stores the acknowledgement in the manager, so reopening the
     * screen won't show the banner again.
     */
    private void dismissBanner() {
        bannerForced = false;
        AuctionManager.get().acknowledgeBanner();
    }

	/**
	 * Draws the modal winner card over a dark wash, scaled to fit the window, with confetti and
	 * one chip per win command. It stores the card rectangle, the scale and the chip labels for
	 * the click handling in mouseClicked.
	 */
	private void drawBanner(GuiGraphicsExtractor g, AuctionManager manager, int mouseX, int mouseY) {
		long age = Math.max(0, System.currentTimeMillis() - manager.finishedAtMs());
		WinnerCard.Data data = WinnerCard.fromManager();
		if (data == null) return;
        // Dark wash behind the card.
        g.fill(0, 0, width, height, 0xB0000000);
		String leader = manager.leaderName();

        // Shared winner card; the command chips only render while a winner exists.
        int bannerOuterH = WinnerCard.height(data, true);
        // Scale fits the 300 px card within a 24 px margin, capped at 1.25 and passed through
        // crispScale; if that still exceeds an 8 px margin, the exact fit is used. At 854 by 480
        // with a 200 px card it stays at 1.25.
        float scale = UiDraw.crispScale(Math.min(1.25f,
                Math.min((width - 24) / 300f, (height - 24f) / bannerOuterH)));
        if (300f * scale > width - 8 || bannerOuterH * scale > height - 8) {
            scale = Math.min((width - 8) / 300f, (height - 8f) / bannerOuterH);
        }
        bannerW = Math.round(300f * scale);
        bannerH = Math.round(bannerOuterH * scale);
        bannerX = (width - bannerW) / 2;
        bannerY = (height - bannerH) / 2;
        // Confetti for the first 10 s, then fading out over the next 2 s.
        float confettiAlpha = age < 10000 ? 1f : Math.max(0f, (12000 - age) / 2000f);
        Confetti.draw(g, width, height, width / 2f, bannerY + bannerH * 0.4f, age, 90, confettiAlpha);

        // Stored for bannerActionRects and mouseClicked, which must use the same geometry as this
        // draw.
        bannerScale = scale;
        bannerLabels = new ArrayList<>();
        bannerNames.clear();
        String heroName = WinnerCommands.safeName(leader);
        // Chips appear only when safeName accepts the leader; bannerNames stays in step with
        // bannerLabels.
        if (heroName != null) {
            for (String command : WinnerCommands.commands()) {
                bannerLabels.add(Component.literal("/" + command + " " + heroName));
                bannerNames.add(command);
            }
        }
        // Card hover is only reported when there is a winner, matching mouseClicked, which
        // swallows card clicks only in that case.
        boolean cardHover = leader != null && UiDraw.inside(mouseX, mouseY, bannerX, bannerY, bannerW, bannerH);
        int hoverAction = -1;
        int[][] actionRects = bannerActionRects();
        // If rectangles ever overlap, the last match wins.
        for (int i = 0; i < actionRects.length; i++) {
            if (UiDraw.inside(mouseX, mouseY, actionRects[i][0], actionRects[i][1], actionRects[i][2], actionRects[i][3])) {
                hoverAction = i;
            }
        }
        WinnerCard.draw(g, font, data, bannerX, bannerY, scale, age, 1f, cardHover,
                bannerLabels, hoverAction, Component.translatable("bidding.banner.dismiss_hint"));

        if (hoverAction >= 0) {
            g.setTooltipForNextFrame(font, Component.translatable("bidding.banner.chat_tooltip",
                    bannerLabels.get(hoverAction)), mouseX, mouseY);
        }
    }

    /** Screen-space rects of the banner command chips (x, y, w, h each). */
    private int[][] bannerActionRects() {
        // Converts each chip's card-local x and the shared action y to screen space with
        // bannerScale; the height is 10 scaled, never below 6.
        if (bannerLabels.isEmpty()) return new int[0][];
        int[] widths = WinnerCard.actionWidths(font, bannerLabels);
        int[] xs = WinnerCard.actionXs(widths);
        int[][] out = new int[widths.length][];
        for (int i = 0; i < widths.length; i++) {
            out[i] = new int[]{Math.round(bannerX + xs[i] * bannerScale),
                    Math.round(bannerY + WinnerCard.actionY() * bannerScale),
                    Math.round(widths[i] * bannerScale), Math.max(6, Math.round(10 * bannerScale))};
        }
        return out;
    }

	/**
	 * Copies to the system clipboard and confirms with a toast naming the player.
	 */
	private void copyName(String player) {
		minecraft.keyboardHandler.setClipboard(player);
		toastSuccess(Component.translatable("bidding.live.copied", player));
	}

    /**
     * Two overlapping outlined squares on an accent plate, COPY_ICON_W by 10 px.
     */
    private void copyIcon(GuiGraphicsExtractor g, int x, int y) {
        int accent = ModConfig.get().accentSecondary();
        UiDraw.roundRect(g, x, y, COPY_ICON_W, 10, UiDraw.withAlpha(accent, 112));
        UiDraw.roundOutline(g, x, y, COPY_ICON_W, 10, accent);
        UiDraw.roundOutline(g, x + 3, y + 2, 5, 5, 0xC0FFFFFF);
        g.fill(x + 5, y + 4, x + 10, y + 9, UiDraw.withAlpha(accent, 255));
        UiDraw.roundOutline(g, x + 5, y + 4, 5, 5, 0xFFFFFFFF);
    }

    /**
     * False when nothing is armed, since equalsIgnoreCase returns false for null, or when the
     * deadline has passed.
     */
    private boolean removalArmed(String name) {
        return name.equalsIgnoreCase(removalArmedFor) && System.currentTimeMillis() <= removalArmedUntil;
    }

    /** Two-click arming: the first right-click arms, a second within
     *  REMOVE_CONFIRM_MS removes. While armed the row shows a danger outline. */
    private void requestRemoval(String player) {
        // The first click, or a click on a different name, arms that name and replaces any earlier
        // arming.
        if (!removalArmed(player)) {
            removalArmedFor = player;
            removalArmedUntil = System.currentTimeMillis() + REMOVE_CONFIRM_MS;
            toastError(Component.translatable("bidding.live.remove.confirm", player));
            return;
        }
        // Disarmed before the call so a failed removal doesn't leave the row armed.
        removalArmedFor = null;
        long removed = AuctionManager.get().removeBidder(player);
        // A negative result shows no toast; on success the bidder's animation state is dropped so
        // a later re-entry starts fresh.
        if (removed >= 0) {
            rowPositions.remove(player.toLowerCase(Locale.ROOT));
            rowFirstSeen.remove(player.toLowerCase(Locale.ROOT));
            toastSuccess(Component.translatable("bidding.live.removed", player, Money.format(removed)));
        }
    }

	/**
	 * Resolves clicks in priority order: right-click removal on ranking rows, then the banner,
	 * which consumes every click, then the recorded hits from the last one drawn, then left-click
	 * copy on ranking and feed rows, then the base class.
	 */
	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Drawing is offset vertically by openOffsetY, so only the y coordinate is shifted back
        // before hit tests.
        double contentY = event.y() - openOffsetY();
        // Right-click a ranking row to remove that bidder (two-click confirm);
        // the winner banner swallows clicks elsewhere.
        if (!bannerVisible() && event.button() == 1) {
            for (RowHit row : rowHits) {
                if (UiDraw.inside(event.x(), contentY, row.x(), row.y(), row.w(), row.h())) {
                    requestRemoval(row.name());
                    return true;
                }
            }
        }
        // Every click in this branch is consumed, so nothing under the banner reacts.
        if (bannerVisible()) {
            String leader = AuctionManager.get().leaderName();
            int[][] actionRects = bannerActionRects();
            for (int i = 0; i < actionRects.length; i++) {
                if (!UiDraw.inside(event.x(), contentY, actionRects[i][0], actionRects[i][1],
                        actionRects[i][2], actionRects[i][3])) {
                    continue;
                }
                // The banner is dismissed before the command opens, so it doesn't reappear when
                // the screen comes back.
                dismissBanner();
                net.minecraft.client.gui.components.AbstractWidget.playButtonClickSound(minecraft.getSoundManager());
                WinnerCommands.open(minecraft, i, leader);
                return true;
            }
            // Clicks outside the card dismiss it; clicks on the card are swallowed.
            if (leader == null || !UiDraw.inside(event.x(), contentY, bannerX, bannerY, bannerW, bannerH)) {
                dismissBanner();
            }
            return true;
        }
		// Reverse order gives targets drawn later, and so on top, priority over earlier ones.
		for (int i = hits.size() - 1; i >= 0; i--) {
			Hit hit = hits.get(i);
            if (UiDraw.inside(event.x(), contentY, hit.x(), hit.y(), hit.w(), hit.h())) {
                hit.action().run();
                return true;
            }
        }
        // Left-click on a ranking or feed row copies the name; this runs after the hits, so chips
        // inside a row take precedence.
        if (event.button() == 0) {
            for (List<RowHit> rows : List.of(rowHits, feedHits)) {
                for (RowHit row : rows) {
                    if (UiDraw.inside(event.x(), contentY, row.x(), row.y(), row.w(), row.h())) {
                        AbstractWidget.playButtonClickSound(minecraft.getSoundManager());
                        copyName(row.name());
                        return true;
                    }
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

	/**
	 * Scrolls by one row per event regardless of magnitude; only the lower bound is applied here
	 * and drawHistoryList clamps the upper one. On the Overview tab the value has no effect and is
	 * reset on the next tab switch.
	 */
	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if (UiDraw.inside(mouseX, mouseY, rx, listY, rw, listH)) {
			listScroll = Math.max(0, listScroll - (int) Math.signum(scrollY));
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}

	/**
	 * Escape first dismisses a visible banner instead of letting the base class close the screen.
	 * The key that opens this screen also closes it, and handled action hotkeys rebuild the
	 * widgets so the footer matches the new state.
	 */
	@Override
	public boolean keyPressed(KeyEvent event) {
        if (bannerVisible() && event.isEscape()) {
            dismissBanner();
            return true;
        }
        // The opening key closes the screen again.
        if (BiddingModClient.liveKey != null
                && BiddingModClient.liveKey.matches(event)) {
            onClose();
            return true;
        }
        // Action hotkeys; rebuild so the footer reflects the change.
        if (BiddingModClient.handleActionHotkey(event)) {
            rebuildWidgets();
            return true;
        }
        return super.keyPressed(event);
    }
}
