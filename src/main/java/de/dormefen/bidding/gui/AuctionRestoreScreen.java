/*
 * Shows a pending auction snapshot read from AuctionRestore and lets the player act on it through
 * four buttons laid out in a two-by-two grid. init fetches the snapshot and its icon and stores
 * them. If no snapshot is pending, or an auction is already running, init hands control straight
 * back to the parent. renderContent draws only from that stored snapshot, but it asks
 * AuctionRestore for the buffered entries on every frame. A successful resume swaps to the live
 * screen. The Later button and Escape both go through onClose, which posts a chat reminder while a
 * snapshot is still pending.
 */
package de.dormefen.bidding.gui;

import de.dormefen.bidding.auction.AuctionManager;
import de.dormefen.bidding.auction.AuctionRestore;
import de.dormefen.bidding.auction.AuctionState;
import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.gui.widget.ModernButton;
import de.dormefen.bidding.render.SkinHeads;
import de.dormefen.bidding.render.UiDraw;
import de.dormefen.bidding.util.ChatSafety;
import de.dormefen.bidding.util.Money;
import de.dormefen.bidding.util.NumberParser;
import de.dormefen.bidding.util.Plural;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Prompt shown when a paused auction snapshot is pending. The player decides:
 *
 * <ul>
 *     <li><b>Resume</b> — {@link AuctionRestore#resume(boolean) resume(false)}
 *     continues the run and opens the {@link AuctionLiveScreen}.</li>
 *     <li><b>Evaluate</b> — {@link AuctionRestore#resume(boolean) resume(true)}
 *     restores the run for evaluation.</li>
 *     <li><b>Discard</b> — {@link AuctionRestore#discard()} drops the snapshot.</li>
 *     <li><b>Later</b> — closes the prompt and keeps the snapshot.</li>
 * </ul>
 */
public final class AuctionRestoreScreen extends BiddingScreen {

    /**
     * Captured in init and null until then, or when nothing is pending; resume and renderContent
     * both check for null before using it.
     */
    private AuctionRestore.@Nullable Snapshot snapshot;
    /**
     * Starts as EMPTY so renderContent can skip the item draw with an isEmpty check instead of a
     * null check.
     */
    private ItemStack icon = ItemStack.EMPTY;

    public AuctionRestoreScreen(@Nullable Screen parent) {
        super(Component.translatable("bidding.restore.title"), parent);
    }

    @Override
    protected void init() {
        // Read again on every init, and init also runs after a window resize, so the stored
        // snapshot and the buttons follow the current pending state.
        this.snapshot = AuctionRestore.pending();
        // Nothing to restore, or an auction is already running: go back.
        if (this.snapshot == null
                || AuctionManager.get().state() == AuctionState.RUNNING) {
            // Returning right after switching screens keeps this screen from laying out or adding
            // widgets when it is being left.
            this.minecraft.gui.setScreen(this.parent);
            return;
        }

        // Registry access is only available while connected to a server; without a connection,
        // null is passed to icon().
        this.icon = this.snapshot.icon(this.minecraft.getConnection() != null
                ? this.minecraft.getConnection().registryAccess() : null);
        // Must run before the coordinates below, because they all read px, py, pw and ph, which
        // this call sets.
        layoutPanel(320, 176);

        boolean ended = !this.snapshot.canResume();
        int gap = 6;
        // Two button columns with a 12 px inset on each side and a 6 px gap between them; a
        // 320-wide panel gives (320 - 24 - 6) / 2 = 145.
        int bw = (this.pw - 24 - gap) / 2;
        // Both rows are anchored to the panel bottom; with 18 px buttons this leaves 4 px between
        // the rows and 6 px below the lower row.
        int primaryRow = this.py + this.ph - 46;
        int secondaryRow = this.py + this.ph - 24;

        // Primary action: resume the auction, only possible while time is left.
        ModernButton primary = addRenderableWidget(new ModernButton(this.px + 12, primaryRow, bw, 18,
                Component.translatable("bidding.restore.resume"), ModernButton.Variant.SUCCESS,
                b -> resume(false)));
        // The button stays visible but disabled when the snapshot can no longer resume, so the
        // layout does not shift.
        primary.tooltip(Component.translatable("bidding.restore.resume.tooltip"))
                .enabled(!ended);

        // If the auction already finished, resuming is impossible -> make the
        // evaluation the main action instead.
        addRenderableWidget(new ModernButton(this.px + 12 + bw + gap, primaryRow, bw, 18,
                Component.translatable("bidding.restore.evaluate"),
                ended ? ModernButton.Variant.SUCCESS : ModernButton.Variant.PRIMARY,
                b -> resume(true)))
                .tooltip(Component.translatable("bidding.restore.evaluate.tooltip"));

        ModernButton discard = addRenderableWidget(new ModernButton(this.px + 12, secondaryRow, bw, 18,
                Component.translatable("bidding.restore.discard"), ModernButton.Variant.DANGER, b -> {
            // Returns directly to the parent instead of calling onClose, so the pending-snapshot
            // reminder check in onClose is skipped.
            AuctionRestore.discard();
            ChatSafety.info("bidding.restore.discarded");
            this.minecraft.gui.setScreen(this.parent);
        }));
        discard.confirm(Component.translatable("bidding.button.confirm"))
                .tooltip(Component.translatable("bidding.restore.discard.tooltip"));

        addRenderableWidget(new ModernButton(this.px + 12 + bw + gap, secondaryRow, bw, 18,
                Component.translatable("bidding.restore.later"), ModernButton.Variant.NEUTRAL,
                b -> onClose()))
                .tooltip(Component.translatable("bidding.restore.later.tooltip"));
    }

    /**
     * Restores the snapshot and opens the live screen on success; otherwise
     * returns to the parent screen.
     */
    private void resume(boolean evaluate) {
        // Local copy of the field, so the null check and the later canResume and remainingMs reads
        // all see the same snapshot.
        AuctionRestore.Snapshot snapshot = this.snapshot;
        if (snapshot == null) {
            this.minecraft.gui.setScreen(this.parent);
            return;
        }
        if (AuctionRestore.resume(evaluate)) {
            // canResume is read from the snapshot captured before resume ran, and the time message
            // is only sent on the plain resume path; remainingMs is truncated to whole seconds, so
            // 125400 ms prints as 125 s.
            if (!evaluate && snapshot.canResume()) {
                // Tell the player in chat how much time is left.
                ChatSafety.info("bidding.restore.resumed",
                        NumberParser.formatClock((int) (snapshot.remainingMs() / 1000L)));
            }
            // The live screen gets a null parent, so closing it does not come back to this prompt.
            this.minecraft.gui.setScreen(new AuctionLiveScreen(null));
        } else {
            // A failed restore returns to the parent screen without showing a message here.
            this.minecraft.gui.setScreen(this.parent);
        }
    }

    @Override
    public void onClose() {
        // Reached both from the Later button and from Escape; the reminder is posted only while a
        // snapshot is still pending.
        if (AuctionRestore.pending() != null) {
            ChatSafety.info("bidding.restore.found_chat");
        }
        super.onClose();
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        AuctionRestore.Snapshot s = this.snapshot;
        // init may have switched screens without a snapshot, so nothing is drawn in that case.
        if (s == null) return;
        ModConfig c = ModConfig.get();
        UiDraw.panel(g, this.px, this.py, this.pw, this.ph);

        // Header + gold plaque.
        g.text(this.font, Component.literal("⚠ ").append(Component.translatable("bidding.restore.title"))
                .withStyle(ChatFormatting.BOLD), this.px + 12, this.py + 10, c.text(), true);
        drawPlaque(g, this.px + this.pw - 10, this.py + 7);

        // Sub-header: why we paused and how long ago.
        MutableComponent why = s.suspended()
                ? Component.translatable("bidding.restore.subtitle.left")
                : Component.translatable("bidding.restore.subtitle.crash");
        Component line2 = why.append(" · ")
                .append(Component.translatable("bidding.restore.paused_ago", ago(s.pausedAtMs())));
        int contentW = this.pw - 24;
        // The text is drawn at 0.75 scale, so the width budget is divided by 0.75 to get unscaled
        // pixels; contentW 296 gives 395.
        UiDraw.scaled(g, this.font, UiDraw.ellipsize(this.font, line2,
                        Math.round(contentW / 0.75F)), this.px + 12, this.py + 23,
                0.75F, c.muted(), false);

        // Snapshot card: item, mode, remaining time, leader and stats.
        int cardY = this.py + 34;
        // Card height is the panel height minus 34 px of header and 54 px kept free for the two
        // button rows; a 176-high panel gives 88.
        int ch = this.ph - 34 - 54;
        UiDraw.card(g, this.px + 10, cardY, this.pw - 20, ch, c.gold());
        int itemX = this.px + 18, itemY = cardY + 8;
        // A 36 px frame surrounds the 32 px item (16 px drawn at 2x scale), leaving 2 px on each
        // side.
        UiDraw.roundRect(g, itemX - 2, itemY - 2, 36, 36, 0x40000000);
        g.fill(itemX - 1, itemY - 2, itemX + 33, itemY - 1, 0x35FFFFFF);
        UiDraw.roundOutline(g, itemX - 2, itemY - 2, 36, 36,
                UiDraw.withAlpha(c.gold(), 0x85));
        // The push and pop confine the 2x scale to the item icon, so the text drawn after it is
        // unscaled.
        g.pose().pushMatrix();
        g.pose().translate(itemX, itemY);
        g.pose().scale(2f, 2f);
        if (!this.icon.isEmpty()) g.item(this.icon, 0, 0);
        g.pose().popMatrix();

        int tx = itemX + 42;
        // Text width runs from tx to 18 px inside the panel's right edge.
        int textW = (this.px + this.pw - 18) - tx;
        UiDraw.marquee(g, this.font, Component.literal(s.description()).withStyle(ChatFormatting.BOLD),
                tx, itemY, textW, c.text(), true);
        UiDraw.scaled(g, this.font, s.mode().displayName(), tx, itemY + 11, 0.75F, c.muted(), false);
        // canResume selects between a gold countdown clock and a danger-coloured expired label,
        // using the same color test as the draw call below.
        Component remaining = s.canResume()
                ? Component.translatable("bidding.restore.remaining",
                        NumberParser.formatClock((int) (s.remainingMs() / 1000L)))
                : Component.translatable("bidding.restore.expired");
        UiDraw.scaled(g, this.font, UiDraw.ellipsize(this.font, remaining,
                        Math.round(textW / 0.75F)), tx, itemY + 20, 0.75F,
                s.canResume() ? c.gold() : c.danger(), false);

        // Leader row starts 40 px below the item top, under the 32 px icon plus its frame.
        int ry = itemY + 40;
        if (s.leader() != null) {
            UiDraw.roundRect(g, this.px + 17, ry - 1, 14, 14, 0x40000000);
            SkinHeads.draw(g, s.leader(), this.px + 18, ry, 12);
            UiDraw.roundOutline(g, this.px + 17, ry - 1, 14, 14,
                    UiDraw.withAlpha(c.gold(), 0x70));
            Component leadLine = Component.translatable("bidding.restore.leader",
                    Component.literal(s.leader()).withStyle(ChatFormatting.BOLD),
                    Component.literal(Money.format(s.leaderAmount())).withColor(c.gold())
                            .withStyle(ChatFormatting.BOLD));
            // The width is capped at pw - 50 so the line stays inside the card after the 34 px
            // head offset.
            g.text(this.font, UiDraw.ellipsize(this.font, leadLine, this.pw - 50),
                    this.px + 34, ry + 2, c.text(), true);
        } else {
            g.text(this.font, Component.translatable("bidding.restore.no_leader"),
                    this.px + 18, ry + 2, c.muted(), true);
        }
        // Payments, bidders and pot are joined with the same separator as the sub-header.
        Component stats = Plural.of("bidding.live.payments", s.payments())
                .append(" · ").append(Plural.of("bidding.restore.bidders", s.bidders()))
                .append(" · Pot " + Money.format(s.pot()));
        int statsW = this.pw - 36;
        UiDraw.scaled(g, this.font, UiDraw.ellipsize(this.font, stats,
                Math.round(statsW / 0.75F)), this.px + 18, ry + 16, 0.75F, c.muted(), false);

        // Notice about buffered entries, if any.
        int buffered = AuctionRestore.buffered().size();
        if (buffered > 0) {
            UiDraw.scaled(g, this.font, Component.translatable(
                            "bidding.restore.buffered_count", buffered),
                    this.px + 18, ry + 25, 0.75F, c.success(), false);
        }

        // Widgets are drawn after the card so the buttons sit on top of it, and the toast is drawn
        // last, above everything.
        renderWidgets(g, mouseX, mouseY, delta);
        drawToast(g, this.px + this.pw / 2, this.py + this.ph - 70);
    }

    /** Time since the pause, as seconds, minutes, hours or days. */
    private static Component ago(long timeMs) {
        // Clamped at 0 in case pausedAtMs lies in the future. Each unit is used below a threshold
        // of 90 s, 90 min or 48 h. 5400 s becomes 90 min and therefore 1 hour; 200000 s becomes 55
        // h and therefore 2 days.
        long sec = Math.max(0, (System.currentTimeMillis() - timeMs) / 1000);
        if (sec < 90) return Component.translatable("bidding.restore.ago.seconds", sec);
        long min = sec / 60;
        if (min < 90) return Component.translatable("bidding.restore.ago.minutes", min);
        long hrs = min / 60;
        if (hrs < 48) return Component.translatable("bidding.restore.ago.hours", hrs);
        return Component.translatable("bidding.restore.ago.days", hrs / 24);
    }

}
