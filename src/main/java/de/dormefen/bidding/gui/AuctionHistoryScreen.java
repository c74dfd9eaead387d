/*
 * Shows past auctions from AuctionHistory as a scrollable list, with optional summary tiles and
 * buttons to open the log folder, export CSV, clear the history and close. init snapshots the
 * entries, totals the entries that have a winner, and fixes the layout regions that rendering
 * reads. Each frame, renderContent draws the tiles and rows, and drawList refills hits with the
 * rectangle and winner of every visible won row. mouseClicked tests clicks against hits and copies
 * a matching winner's name to the clipboard. Both drawing and clicking subtract openOffsetY from
 * the mouse y, so hit boxes line up with the shifted content. mouseScrolled only moves the offset,
 * and drawList clamps it.
 */
package de.dormefen.bidding.gui;

import de.dormefen.bidding.auction.AuctionHistory;
import de.dormefen.bidding.auction.AuditLog;
import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.gui.widget.ModernButton;
import de.dormefen.bidding.render.Anim;
import de.dormefen.bidding.render.ItemIcons;
import de.dormefen.bidding.render.SkinHeads;
import de.dormefen.bidding.render.UiDraw;
import de.dormefen.bidding.render.UiTextures;
import de.dormefen.bidding.util.ModLang;
import de.dormefen.bidding.util.Money;
import de.dormefen.bidding.util.Plural;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

public final class AuctionHistoryScreen extends BiddingScreen {
    /**
     * Renders day, month, hour and minute without a year, in the system default zone.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd.MM. HH:mm")
            .withZone(ZoneId.systemDefault());
    /**
     * Each row is drawn 4 px shorter than this pitch, which leaves a gap between rows.
     */
    private static final int ROW_H = 28;
    private static final int STATS_H = 34;

    /**
     * One clickable row: its unshifted bounds and the winner name to copy.
     */
    private record Hit(int x, int y, int w, int h, String name) {}

    /**
     * Rebuilt on every frame by drawList, so a click is tested against the rows drawn in the last
     * frame.
     */
    private final List<Hit> hits = new ArrayList<>();
    private List<AuctionHistory.Entry> entries = List.of();
    private int scroll;
    private int statsY, listY, listH, listX, listW;
    private boolean showStats;
    private long recordAmount;
    private long revenue;
    private int sold;

    public AuctionHistoryScreen(@Nullable Screen parent) {
        super(Component.translatable("bidding.history.title"), parent);
    }

    @Override
    protected void init() {
        // Runs before any position is derived from px, py, pw and ph below.
        layoutPanel(560, 320);
        // init also runs from rebuildWidgets, so the totals are reset and recomputed from a fresh
        // snapshot each time.
        this.entries = AuctionHistory.entries();
        this.recordAmount = 0;
        this.revenue = 0;
        this.sold = 0;
        for (AuctionHistory.Entry e : entries) {
            // Entries without a winner count toward the auctions tile only, not toward sold,
            // revenue or record.
            if (e.winner() == null) continue;
            sold++;
            revenue += e.amount();
            // For winning amounts 500, 1200 and 800, this gives sold 3, revenue 2500 and record
            // 1200.
            recordAmount = Math.max(recordAmount, e.amount());
        }
        // Stats are hidden for an empty history or a panel under 220 px tall.
        this.showStats = !entries.isEmpty() && ph >= 220;
        this.statsY = py + 28;
        this.listX = px + 10;
        this.listW = pw - 20;
        // With py 0 and ph 320, statsY is 28, listY is 28 + 34 + 8 = 70, and listH is 288 - 70 =
        // 218. That leaves the bottom 32 px for the button row.
        this.listY = showStats ? statsY + STATS_H + 8 : py + 30;
        this.listH = (py + ph - 32) - listY;

        int fy = py + ph - 24;
        addRenderableWidget(new ModernButton(px + 12, fy, 110, 18,
                Component.translatable("bidding.settings.open_logs"), ModernButton.Variant.NEUTRAL, b -> {
            // Opens the folder that holds the audit log; a platform error becomes an error toast
            // instead of propagating.
            try { Util.getPlatform().openPath(AuditLog.file().getParent()); }
            catch (RuntimeException ex) { toastError(Component.translatable("bidding.settings.open_logs.failed")); }
        }).tooltip(Component.translatable("bidding.settings.open_logs.tooltip")));
        int exportX = px + 242;
        // The export button is added only if it plus a 6 px gap ends left of the Done button,
        // which means pw of at least 410. At 560 it fits.
        if (exportX + 70 + 6 <= px + pw - 12 - 80) {
            addRenderableWidget(new ModernButton(exportX, fy, 70, 18,
                    Component.translatable("bidding.history.export"), ModernButton.Variant.PRIMARY, b -> {
                try {
                    Path file = AuctionHistory.exportCsv(ModLang.isGermanUi());
                    toastSuccess(Component.translatable("bidding.history.export.done", file.getFileName().toString()));
                    // Failing to open the folder is ignored because the export itself already
                    // succeeded.
                    try { Util.getPlatform().openPath(file.getParent()); } catch (RuntimeException ignored) {}
                } catch (IOException | RuntimeException ex) {
                    toastError(Component.translatable("bidding.history.export.failed"));
                }
            }).tooltip(Component.translatable("bidding.history.export.tooltip")).enabled(!entries.isEmpty()));
        }
        addRenderableWidget(new ModernButton(px + 127, fy, 110, 18,
                Component.translatable("bidding.history.clear"), ModernButton.Variant.DANGER, b -> {
            // rebuildWidgets re-runs init, which reloads the now-empty entries, zeroes the totals
            // and disables export and clear.
            AuctionHistory.clear();
            rebuildWidgets();
        }).confirm(Component.translatable("bidding.button.confirm")).enabled(!entries.isEmpty()));
        addRenderableWidget(new ModernButton(px + pw - 12 - 80, fy, 80, 18,
                Component.translatable("bidding.button.done"), ModernButton.Variant.SUCCESS,
                b -> onClose()));
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        ModConfig c = ModConfig.get();
        // Only y is shifted by the open offset, matching how content is drawn; mouseX is used
        // unchanged.
        int my = Math.round(mouseY - openOffsetY());
        // Cleared before drawing, so an empty history leaves no clickable rows.
        hits.clear();
        UiDraw.panel(g, px, py, pw, ph);

        g.text(font, Component.literal("\u2630 ").append(Component.translatable("bidding.history.title"))
                .withStyle(ChatFormatting.BOLD), px + 12, py + 10, c.text(), true);
        drawPlaque(g, px + pw - 10, py + 7);

        if (showStats) drawStats(g);

        UiDraw.card(g, listX, listY - 4, listW, listH + 6, c.gold());
        if (entries.isEmpty()) drawEmpty(g);
        else drawList(g, mouseX, my);

        // Widgets get the raw mouse y, not the shifted one.
        renderWidgets(g, mouseX, mouseY, partialTick);
        drawToast(g, px + pw / 2, py + ph - 48);
    }

    private void drawStats(GuiGraphicsExtractor g) {
        ModConfig c = ModConfig.get();
        // The count-up starts 120 ms after opening. The money tiles run for 1100 ms and the count
        // tiles for 900 ms.
        long start = openedAtMs() + 120L;
        // Each tile holds its translation key, its display text and its accent color, cast back to
        // type in the loop below.
        Object[][] tiles = {
                {"bidding.history.stat.auctions", String.valueOf(Anim.countUp(start, 900L, entries.size())), c.accent()},
                {"bidding.history.stat.sold", String.valueOf(Anim.countUp(start, 900L, sold)), c.success()},
                {"bidding.history.stat.revenue", Money.compact(Anim.countUp(start, 1100L, revenue)), c.gold()},
                {"bidding.history.stat.record",
                        recordAmount > 0 ? Money.compact(Anim.countUp(start, 1100L, recordAmount)) : "–",
                        c.accentSecondary()},
        };
        int gap = 6;
        // Four tiles share the width with three 6 px gaps. At listW 540 each tile is (540 - 18) /
        // 4 = 130 px wide.
        int tw = (listW - gap * (tiles.length - 1)) / tiles.length;
        for (int i = 0; i < tiles.length; i++) {
            int tx = listX + i * (tw + gap);
            int color = (int) tiles[i][2];
            // Tiles ease in 50 ms apart, sliding up from 6 px below while their text alpha rises
            // with the same progress.
            float in = Anim.stagger(openedAtMs(), i, 50L, 300L);
            int slide = Math.round((1f - in) * 6f);
            int ty = statsY + slide;
            UiDraw.card(g, tx, ty, tw, STATS_H, color);

            Component value = Component.literal((String) tiles[i][1]).withStyle(ChatFormatting.BOLD);
            // Scales the value to fit tw - 12 px, capped at 1.4. The max with 1 avoids dividing by
            // zero when the text has no width.
            float vs = Math.min(1.4f, (tw - 12f) / Math.max(1, font.width(value)));
            UiDraw.scaled(g, font, value, tx + 8, ty + 6, vs, UiDraw.withAlpha(c.text(), Math.round(255 * in)));
            Component label = Component.translatable((String) tiles[i][0]);
            // The label is drawn at 0.7 scale, so its unscaled ellipsis limit is the space divided
            // by 0.7.
            UiDraw.scaled(g, font, UiDraw.ellipsize(font, label, Math.round((tw - 12f) / 0.7f)),
                    tx + 8, ty + STATS_H - 10, 0.7f, UiDraw.withAlpha(c.muted(), Math.round(255 * in)), false);
            UiDraw.circle(g, tx + tw - 8, ty + 8, 2, UiDraw.withAlpha(color, Math.round(255 * in)));
        }
    }

    private void drawEmpty(GuiGraphicsExtractor g) {
        ModConfig c = ModConfig.get();
        int cx = px + pw / 2;
        int cy = listY + listH / 2 - 18;
        float breathe = 0.6f + 0.4f * UiDraw.pulse(2600L);
        UiTextures.spot(g, cx, cy + 2, 46, UiDraw.withAlpha(c.gold(), Math.round(48 * breathe)));
        UiDraw.scaledCentered(g, font, Component.literal("\u2630"), cx, cy - 8, 2.4f,
                UiDraw.withAlpha(c.gold(), Math.round(112 + 96 * breathe)));
        UiDraw.centered(g, font, Component.translatable("bidding.history.empty").withStyle(ChatFormatting.BOLD),
                cx, cy + 18, c.text());
        UiDraw.scaledCentered(g, font, Component.translatable("bidding.history.empty_hint"),
                cx, cy + 31, 0.8f, c.muted());
    }

    private void drawList(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        ModConfig c = ModConfig.get();
        // At least one row is treated as visible. With listH 218 that is 218 / 28 = 7 rows.
        int visible = Math.max(1, listH / ROW_H);
        // Clamps scroll here, because mouseScrolled enforces only the lower bound. With 10 entries
        // and 7 visible rows, scroll stays in 0 to 3.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, entries.size() - visible)));

        int x = listX + 6;
        // Reserves 4 px for the scrollbar only when the entries overflow.
        int w = listW - 12 - (entries.size() > visible ? 4 : 0);
        for (int row = 0; row < visible && row + scroll < entries.size(); row++) {
            AuctionHistory.Entry e = entries.get(row + scroll);
            // Rows ease in 35 ms apart and slide in from 18 px to the right.
            float in = Anim.stagger(openedAtMs(), row, 35L, 280L);
            int alpha = Math.round(255 * in);
            int y = listY + row * ROW_H;
            int h = ROW_H - 4;
            // Only rows with a winner react to hover, since only they can be copied.
            boolean hover = e.winner() != null && UiDraw.inside(mouseX, mouseY, x, y, w, h);
            // Every winning row whose amount equals the maximum is marked, so ties all get the
            // badge.
            boolean record = e.winner() != null && e.amount() == recordAmount && recordAmount > 0;

            // The push/pop pair keeps the slide offset from leaking into later rows. Hit boxes and
            // hover use the unshifted position.
            g.pose().pushMatrix();
            g.pose().translate((1f - in) * 18f, 0);
            int bg = hover ? 0x26FFFFFF : (row % 2 == 0 ? 0x15FFFFFF : 0x0BFFFFFF);
            // The alpha byte of bg (bg >>> 24) is scaled by the animation progress, so zebra and
            // hover shades fade in together.
            UiDraw.roundRect(g, x, y, w, h, UiDraw.withAlpha(bg, Math.round((bg >>> 24) * in)));
            UiDraw.roundOutline(g, x, y, w, h,
                    UiDraw.withAlpha(record ? c.gold() : 0xFFFFFF, Math.round((record ? 112 : 24) * in)));
            g.fill(x, y + 3, x + 2, y + h - 3, UiDraw.withAlpha(e.winner() != null ? c.gold() : 0xFF475569, alpha));

            int tile = h - 4; int ix = x + 5; int iy = y + 2;
            UiDraw.roundRect(g, ix, iy, tile, tile, UiDraw.withAlpha(0x000000, Math.round(80 * in)));
            UiDraw.roundOutline(g, ix, iy, tile, tile, UiDraw.withAlpha(c.accent(), Math.round(96 * in)));
            // The item icon and skin head appear only after 30 % of the row animation.
            if (in > 0.3f)
                g.item(ItemIcons.of(e.icon()), ix + (tile - 16) / 2, iy + (tile - 16) / 2);

            int head = 16; int hx = ix + tile + 6; int hy = y + (h - head) / 2;
            if (e.winner() != null) {
                UiDraw.roundRect(g, hx - 1, hy - 1, head + 2, head + 2, UiDraw.withAlpha(c.gold(), Math.round(96 * in)));
                if (in > 0.3f) SkinHeads.draw(g, e.winner(), hx, hy, head);
            } else {
                UiDraw.roundRect(g, hx - 1, hy - 1, head + 2, head + 2, UiDraw.withAlpha(0xFFFFFF, Math.round(20 * in)));
                UiDraw.centered(g, font, Component.literal("–"), hx + head / 2, hy + 4, UiDraw.withAlpha(0xFF64748B, alpha));
            }

            // The amount is right-aligned here, leaving room for the 12 px copy icon and its
            // margins.
            int right = x + w - 6 - 12 - 4;
            if (hover) copyIcon(g, x + w - 6 - 12, y + (h - 10) / 2);

            Component amount = e.winner() != null
                    ? Component.literal(Money.format(e.amount())).withStyle(ChatFormatting.BOLD)
                    : Component.translatable("bidding.history.no_winner");
            float ascale = e.winner() != null ? 1.15f : 0.85f;
            // Uses the width after scaling, so the amount's right edge lands exactly on right.
            float aw = font.width(amount) * UiDraw.textScale(g, ascale);
            UiDraw.scaled(g, font, amount, right - aw, y + (h - 9f * ascale) / 2f + 0.5f, ascale,
                    UiDraw.withAlpha(e.winner() != null ? c.gold() : c.muted(), alpha));
            // Title and meta text must end 8 px before the amount. A record badge moves this limit
            // further left.
            int textRight = Math.round(right - aw) - 8;
            if (record) {
                Component badge = Component.literal("★ ").append(Component.translatable("bidding.history.record"))
                        .withStyle(ChatFormatting.BOLD);
                // The badge text is drawn at 0.6 scale, with 4 px padding on each side.
                int bw = Math.round(font.width(badge) * 0.6f) + 8;
                int bx = textRight - bw;
                UiDraw.roundRect(g, bx, y + (h - 10) / 2, bw, 10, UiDraw.withAlpha(c.gold(), Math.round(64 * in)));
                UiDraw.roundOutline(g, bx, y + (h - 10) / 2, bw, 10, UiDraw.withAlpha(c.gold(), Math.round(192 * in)));
                UiDraw.scaled(g, font, badge, bx + 4, y + (h - 10) / 2f + 2.5f, 0.6f,
                        UiDraw.withAlpha(0xFFFFF3B0, alpha), false);
                textRight = bx - 6;
            }

            int tx = hx + head + 7;
            // Enforces a 20 px minimum even when the badge and amount leave less room.
            int tw = Math.max(20, textRight - tx);
            // Shows the winner's name, or a dash for an unsold auction, in bold, then the items in
            // muted non-bold text.
            MutableComponent title = Component.literal(e.winner() != null ? e.winner() : "—")
                    .withStyle(ChatFormatting.BOLD).withColor(c.text());
            title.append(Component.literal("  " + e.items())
                    .withStyle(s -> s.withBold(false))
                    .withColor(c.muted()));
            g.text(font, UiDraw.ellipsize(font, title, tw), tx, y + 4, UiDraw.withAlpha(0xFFFFFFFF, alpha), true);

            // Shows the end time, the pluralized payment count and the compact pot.
            Component meta = Component.literal(TIME.format(Instant.ofEpochMilli(e.endedAtMs())) + "  ·  ")
                    .append(Plural.of("bidding.live.payments", e.payments()))
                    .append(Component.literal("  ·  Pot " + Money.compact(e.pot())));
            // Drawn at 0.72 scale, so the ellipsis width is tw / 0.72 in unscaled units.
            UiDraw.scaled(g, font, UiDraw.ellipsize(font, meta, Math.round(tw / 0.72f)),
                    tx, y + 15, 0.72f, UiDraw.withAlpha(0xFF94A3B8, alpha), false);

            g.pose().popMatrix();
            // Added after popMatrix, using the row's final position rather than its sliding one.
            if (e.winner() != null) hits.add(new Hit(x, y, w, h, e.winner()));
            if (hover)
                g.setTooltipForNextFrame(font,
                        Component.translatable("bidding.live.row.copy", e.winner()), mouseX, mouseY);
        }

        if (entries.size() > visible) {
            int trackX = listX + listW - 6;
            // The thumb height is proportional to the visible share, with a minimum of 12 px. With
            // listH 218, 7 visible rows and 10 entries, thumbH is 152 and the thumb travels 66 px
            // over scroll 0 to 3.
            int thumbH = Math.max(12, listH * visible / entries.size());
            int thumbY = listY + (listH - thumbH) * scroll / Math.max(1, entries.size() - visible);
            UiDraw.roundRect(g, trackX, listY, 2, listH, 0x20FFFFFF);
            UiDraw.roundRect(g, trackX, thumbY, 2, thumbH, UiDraw.withAlpha(c.gold(), 192));
        }
    }

    private void copyIcon(GuiGraphicsExtractor g, int x, int y) {
        int color = ModConfig.get().accentSecondary();
        UiDraw.roundRect(g, x, y, 12, 10, UiDraw.withAlpha(color, 112));
        UiDraw.roundOutline(g, x, y, 12, 10, color);
        UiDraw.roundOutline(g, x + 3, y + 2, 5, 5, 0xC0FFFFFF);
        g.fill(x + 5, y + 4, x + 5 + 5, y + 4 + 5, color);
        UiDraw.roundOutline(g, x + 5, y + 4, 5, 5, 0xFFFFFFFF);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first, so a button wins over a row drawn beneath it.
        if (super.mouseClicked(event, doubleClick)) return true;
        // Applies the same shift as rendering, so the test matches coordinates stored in hits.
        double my = event.y() - openOffsetY();
        // Only the left button copies a name.
        if (event.button() == 0) {
            for (Hit h : hits) {
                if (UiDraw.inside(event.x(), my, h.x(), h.y(), h.w(), h.h())) {
                    AbstractWidget.playButtonClickSound(minecraft.getSoundManager());
                    minecraft.keyboardHandler.setClipboard(h.name());
                    toastSuccess(Component.translatable("bidding.live.copied", h.name()));
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Moves one row per wheel event, using only the sign of sy. The upper bound is applied by
        // drawList on the next frame. Always returns true, so the scroll is consumed.
        scroll = Math.max(0, scroll - (int) Math.signum(sy));
        return true;
    }
}
