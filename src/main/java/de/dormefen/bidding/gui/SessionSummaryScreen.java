/*
 * Draws a recap panel for the current session: a revenue card, four stat tiles, a supporter
 * leaderboard on the left, and on the right the biggest sale, a newest-first sales feed and
 * summary sections registered through BiddingApi. init fixes the panel layout and the two
 * body-card bounds, and renderContent reads them every frame. renderContent re-reads the
 * SessionSummary and AuctionManager singletons each frame, so the recap follows live data. Its
 * count-up and slide-in animations are timed from openedAtMs(). The footer buttons start or stop a
 * timed OBS recap, copy the plain-text recap built by text(), and close the screen.
 */
package de.dormefen.bidding.gui;

import de.dormefen.bidding.api.BiddingApi;
import de.dormefen.bidding.auction.AuctionManager;
import de.dormefen.bidding.auction.SessionSummary;
import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.gui.widget.ModernButton;
import de.dormefen.bidding.obs.ObsOverlayServer;
import de.dormefen.bidding.render.Anim;
import de.dormefen.bidding.render.ItemIcons;
import de.dormefen.bidding.render.SkinHeads;
import de.dormefen.bidding.render.UiDraw;
import de.dormefen.bidding.render.UiTextures;
import de.dormefen.bidding.util.Money;
import de.dormefen.bidding.util.NumberParser;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The recap of the current session: revenue, payments, bidders and the
 * list of every sale, taken from {@link SessionSummary}. Copyable as text.
 */
public final class SessionSummaryScreen extends BiddingScreen {
    /**
     * Seconds passed to showOnObs when the recap is started; the same number is filled into the
     * OBS button tooltip.
     */
    private static final int OBS_SECONDS = 30;
    /**
     * 24-hour hour:minute pattern for the "since" line in the revenue card, applied in the system
     * default time zone.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    private ModernButton obsButton;
    /**
     * Top and height of the leaderboard and right-column cards, set in init and read by
     * renderContent, which needs init to have run first.
     */
    private int bodyY, bodyH;

    public SessionSummaryScreen(@Nullable Screen parent) {
        super(Component.translatable("bidding.summary.title"), parent);
    }

    @Override
    protected void init() {
        // The body bounds below are derived from py and ph, so they are computed after this call.
        layoutPanel(560, 330);
        // The body starts 92px below the panel top, under the title, the 58px revenue card and the
        // tiles; it ends 32px above the panel bottom to leave room for the button row. For
        // example, py=50 and ph=330 give bodyY=142 and bodyH=50+330-32-142=206.
        this.bodyY = py + 92;
        this.bodyH = py + ph - 32 - bodyY;

        // Button row 24px above the panel bottom; the 18px-tall buttons end 6px above it.
        int fy = py + ph - 24;
        // Starts the timed OBS recap; while it runs, the same button shows the
        // remaining seconds and stops it again.
        obsButton = addRenderableWidget(new ModernButton(px + 10, fy, 170, 18, obsLabel(),
                ModernButton.Variant.PRIMARY, b -> toggleObs())
                .tooltip(Component.translatable("bidding.summary.obs.tooltip", OBS_SECONDS)));
        // Placed 175px in: the 170px OBS button plus a 5px gap.
        addRenderableWidget(new ModernButton(px + 10 + 175, fy, 110, 18,
                Component.literal("⧉ ").append(Component.translatable("bidding.summary.copy")),
                ModernButton.Variant.NEUTRAL, b -> copy())
                .tooltip(Component.translatable("bidding.summary.copy.tooltip")));
        // Right-aligned: 10px margin from the panel edge minus the button's own 90px width.
        addRenderableWidget(new ModernButton(px + pw - 10 - 90, fy, 90, 18,
                Component.translatable("bidding.button.close"), ModernButton.Variant.SUCCESS, b -> onClose()));
    }

    /**
     * Shows the hide label with remaining seconds while the recap is up, otherwise the show label.
     * Seconds are rounded up with (ms + 999) / 1000, so 29001 ms shows 30 and 1 ms still shows 1
     * rather than 0.
     */
    private static Component obsLabel() {
        SessionSummary summary = SessionSummary.get();
        long now = System.currentTimeMillis();
        return summary.shownOnObs(now)
                ? Component.literal("■ ").append(Component.translatable("bidding.summary.obs.hide",
                        (summary.obsRemainingMs(now) + 999L) / 1000L))
                : Component.literal("📺 ").append(Component.translatable("bidding.summary.obs.show"));
    }

    private void toggleObs() {
        SessionSummary summary = SessionSummary.get();
        long now = System.currentTimeMillis();
        // Calling showOnObs with zero seconds is how an active recap is ended here.
        if (summary.shownOnObs(now)) { // already showing: stop it
            summary.showOnObs(now, 0);
            return;
        }
        // Settings are applied before running() is checked, so the check reflects the current
        // configuration; if the server is still not running, an error toast is shown and no recap
        // starts.
        ObsOverlayServer.applyConfig();
        if (!ObsOverlayServer.running()) {
            toastError(Component.translatable("bidding.obs.enable_first"));
            return;
        }
        summary.showOnObs(now, OBS_SECONDS);
        toastSuccess(Component.translatable("bidding.summary.obs_on"));
    }

    private void copy() {
        minecraft.keyboardHandler.setClipboard(text());
        toastSuccess(Component.translatable("bidding.summary.copied"));
    }

    /** Plain-text recap for the clipboard, without styles. */
    static String text() {
        // Sections appear in a fixed order: a header line, a totals line, the biggest sale when
        // there is one, up to five top supporters, and then API sections. Static and
        // package-visible, so it needs no open screen.
        SessionSummary summary = SessionSummary.get();
        AuctionManager manager = AuctionManager.get();
        StringBuilder sb = new StringBuilder();
        sb.append("★ ").append(Component.translatable("bidding.summary.title").getString()).append(" – Live Bidding\n");
        sb.append(Component.translatable("bidding.summary.text.line",
                Money.format(manager.sessionRevenue()), summary.auctions(), summary.payments(), summary.bidders())
                .getString()).append('\n');
        SessionSummary.Sale best = summary.biggestSale();
        if (best != null)
            sb.append(Component.translatable("bidding.summary.text.biggest",
                    best.items(), best.winner(), Money.format(best.amount())).getString()).append('\n');
        List<SessionSummary.Supporter> top = summary.topSupporters(5);
        if (!top.isEmpty()) {
            sb.append(Component.translatable("bidding.summary.top").getString()).append(": ");
            for (int i = 0; i < top.size(); i++) {
                if (i > 0) sb.append(" · ");
                // Places are numbered from 1 and joined with " · ", e.g. "1. A 500 · 2. B 200".
                sb.append(i + 1).append(". ").append(top.get(i).name()).append(' ')
                        .append(Money.format(top.get(i).total()));
            }
            sb.append('\n');
        }
        // Summary sections registered through the API show in the recap too.
        for (BiddingApi.SummarySection section : BiddingApi.summarySections()) {
            StringBuilder lines = new StringBuilder();
            for (BiddingApi.SummaryLine line : section.lines()) {
                // Streamer-only rows stay out of the copied text.
                if (line.streamerOnly()) continue;
                if (!lines.isEmpty()) lines.append(" · ");
                lines.append(line.label().getString()).append(' ').append(line.value());
            }
            // A section with no rows, or only streamer-only rows, adds nothing, not even its
            // title.
            if (!lines.isEmpty())
                sb.append(section.title().getString()).append(": ").append(lines).append('\n');
        }
        sb.append("✦ ").append("Made by ExampleDev");
        return sb.toString();
    }

    /**
     * label holds a translation key rather than text, value is already formatted, and color tints
     * the card and its glow.
     */
    private static final class Tile {
        final String label; final String value; final int color;
        Tile(String label, String value, int color) {
            this.label = label; this.value = value; this.color = color;
        }
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        ModConfig c = ModConfig.get();
        SessionSummary summary = SessionSummary.get();
        AuctionManager manager = AuctionManager.get();
        long now = System.currentTimeMillis();
        // Count-ups use this start, 120ms after opening, while the slide-ins below use
        // openedAtMs() with their own offsets.
        long start = openedAtMs() + 120; // count-up animations start shortly after opening

        UiDraw.panel(g, px, py, pw, ph);
        g.text(font, Component.literal("📊 ").append(Component.translatable("bidding.summary.title"))
                .withStyle(ChatFormatting.BOLD), px + 12, py + 10, c.text(), true);
        drawPlaque(g, px + pw - 10, py + 7);

        // ── Hero: session revenue. ──
        int top = py + 26;
        // The revenue card takes 38% of the inner width, capped at 200px; with pw=560,
        // 540*0.38=205.2 rounds to 205, which is capped to 200.
        int heroW = Math.min(200, Math.round((pw - 20) * 0.38f));
        UiDraw.card(g, px + 10, top, heroW, 58, c.success());
        UiTextures.spot(g, px + 10 + heroW / 3, top + 30, heroW / 2,
                26, UiDraw.withAlpha(c.success(), 34));
        sectionLabel(g, Component.translatable("bidding.summary.revenue"), px + 17, top + 6, c.muted());
        long revenueValue = manager.sessionRevenue();
        Component fullRevenue = Component.literal(Money.format(revenueValue)).withStyle(ChatFormatting.BOLD);
        Component heroText = Component.literal(Money.format(Anim.countUp(start, 1300, revenueValue, 100)))
                .withStyle(ChatFormatting.BOLD);
        // Scale comes from the full, final revenue rather than the animated value, so the text
        // size stays fixed while counting up. It is capped at 2.0, and Math.max(1, ...) avoids
        // division by zero. For example, heroW=200 and a 60px-wide text give 184/60≈3.07, capped
        // to 2.0.
        float heroScale = Math.min(2.0f, (heroW - 16f) / Math.max(1, font.width(fullRevenue)));
        UiDraw.scaled(g, font, heroText, px + 17, top + 18, heroScale, c.success());
        // The since line appears only when a start time is set; elapsed time is converted to whole
        // seconds for formatClock. The ellipsis width is divided by 0.7 because the text is drawn
        // at 0.7 scale.
        if (summary.startedAtMs() > 0)
            UiDraw.scaled(g, font, UiDraw.ellipsize(font, Component.translatable("bidding.summary.since",
                            TIME.format(Instant.ofEpochMilli(summary.startedAtMs()).atZone(ZoneId.systemDefault())),
                            NumberParser.formatClock((int) ((now - summary.startedAtMs()) / 1000))),
                            Math.round((heroW - 14) / 0.7f)),
                    px + 17, top + 46, 0.7f, c.muted(), false);

        // ── Stat tiles: animated numbers. ──
        int tileX = px + 10 + heroW + 6, tilesW = px + pw - 10 - tileX;
        // Four equal tiles share the space right of the revenue card with three 5px gaps. With
        // pw=560 and heroW=200, tilesW=560-10-216=334, so tileW=(334-15)/4=79.
        int cols = 4, tileW = (tilesW - (cols - 1) * 5) / cols;
        // The loop below indexes tiles[i] up to cols, so this array must hold exactly cols
        // entries. The auctions tile counts sold up against the total; the average tile shows a
        // dash when nothing is sold.
        Tile[] tiles = {
                new Tile("bidding.summary.auctions", Anim.countUp(start, 900, summary.sold()) + "/" + summary.auctions(), c.accent()),
                new Tile("bidding.summary.payments", String.valueOf(Anim.countUp(start, 900, summary.payments())), c.accentSecondary()),
                new Tile("bidding.summary.bidders", String.valueOf(Anim.countUp(start, 900, summary.bidders())), c.gold()),
                new Tile("bidding.summary.average", summary.sold() == 0 ? "–"
                        : Money.compact(Anim.countUp(start, 1100, averageSale(summary))), c.success())
        };
        for (int i = 0; i < cols; i++) {
            int tx = tileX + i * (tileW + 5);
            Tile t = tiles[i];
            // Index i+1 delays even the first tile by one step. The progress value then lowers the
            // 6px drop toward zero and fades in the glow and text.
            float in = Anim.stagger(openedAtMs(), i + 1, 45, 300);
            int ty = top + Math.round((1f - in) * 6);
            UiDraw.card(g, tx, ty, tileW, 58, t.color);
            UiTextures.spot(g, tx + tileW / 2, ty + 20, tileW / 2,
                    18, UiDraw.withAlpha(t.color, Math.round(34 * in)));
            Component value = Component.literal(t.value).withStyle(ChatFormatting.BOLD);
            // The value shrinks to fit tileW-10 and is never enlarged beyond 1.6.
            float vs = Math.min(1.6f, (tileW - 10f) / Math.max(1, font.width(value)));
            UiDraw.scaledCentered(g, font, value, tx + tileW / 2f, ty + 14, vs,
                    UiDraw.withAlpha(c.text(), Math.round(255 * in)));
            UiDraw.scaledCentered(g, font, UiDraw.ellipsize(font, Component.translatable(t.label),
                            Math.round((tileW - 6) / 0.7f)),
                    tx + tileW / 2f, ty + 40, 0.7f, UiDraw.withAlpha(c.muted(), Math.round(255 * in)));
        }

        // ── Supporter leaderboard, left. ──
        int lw = Math.round((pw - 26) * 0.50f);
        int lx = px + 10;
        UiDraw.card(g, lx, bodyY, lw, bodyH, c.gold());
        sectionLabel(g, Component.translatable("bidding.summary.top"), lx + 7, bodyY + 6, c.gold());
        List<SessionSummary.Supporter> board = summary.topSupporters(6);
        if (board.isEmpty()) {
            UiDraw.scaledCentered(g, font, Component.literal("👑"),
                    lx + lw / 2f, bodyY + bodyH / 2f - 18, 2.0f, UiDraw.withAlpha(c.gold(), 112));
            UiDraw.scaledCentered(g, font, Component.translatable("bidding.summary.empty"),
                    lx + lw / 2f, bodyY + bodyH / 2f + 4, 0.8f, c.muted());
        }
        // Row height follows the available space (16 to 24px); rows that no
        // longer fit into the card are dropped.
        int rowH = Math.max(16, Math.min(24, (bodyH - 22) / 6));
        // The first entry is treated as the leader and its total as the full bar length; it is at
        // least 1 so the share division never divides by zero.
        long topTotal = board.isEmpty() ? 1 : Math.max(1, board.getFirst().total());
        for (int i = 0; i < board.size(); i++) {
            SessionSummary.Supporter s = board.get(i);
            int ry = bodyY + 18 + i * rowH;
            // This stops before the row's pushMatrix, so the pose stack stays balanced when rows
            // no longer fit above the card bottom minus 2px.
            if (ry + rowH > bodyY + bodyH - 2) break;
            // Rows start 150ms after opening and slide in from 16px to the left.
            float in = Anim.stagger(openedAtMs() + 150, i, 45, 300);
            int alpha = Math.round(255 * in);
            g.pose().pushMatrix();
            g.pose().translate((1f - in) * -16f, 0f);
            int h = rowH - 2;
            // Bubble fill; only the leader gets a gold ring around it.
            UiDraw.roundRect(g, lx + 5, ry, lw - 10, h,
                    UiDraw.withAlpha(0xFFFFFF, Math.round((i == 0 ? 28 : i % 2 == 0 ? 18 : 10) * in)));
            if (i == 0) UiDraw.roundOutline(g, lx + 5, ry, lw - 10, h,
                    UiDraw.withAlpha(c.gold(), Math.round(96 * in)));
            int placeW = UiDraw.placeBox(g, font, lx + 8, ry + h / 2, i + 1);
            // The head fits 2px inside the bubble on each side and is never larger than 14px.
            int head = Math.min(h - 4, 14);
            SkinHeads.draw(g, s.name(), lx + 12 + placeW, ry + (h - head) / 2, head);
            Component spent = Component.literal(Money.compact(s.total())).withStyle(ChatFormatting.BOLD);
            int spentX = lx + lw - 9 - font.width(spent);
            // Tall bubbles show a progress pill (spend relative to the leader);
            // only squeezed-out rows stay single-line.
            boolean bars = h >= 18;
            // An 8px text line is centred in the bubble and lifted 2px when a bar sits under it.
            int textY = ry + (h - 8) / 2 - (bars ? 2 : 0);
            g.text(font, spent, spentX, textY, UiDraw.withAlpha(i == 0 ? c.gold() : c.text(), alpha), true);
            int nx = lx + 16 + placeW + head;
            Component name = Component.literal(s.name());
            // A crown marks winners, with ×count added only for more than one win.
            if (s.wins() > 0)
                name = name.copy().append(Component.literal("  👑" + (s.wins() > 1 ? "×" + s.wins() : ""))
                        .withColor(c.gold()));
            // The name may use the space up to the amount, keeping a 4px gap.
            int nMax = spentX - nx - 4;
            g.text(font, UiDraw.ellipsize(font, name, nMax), nx, textY, UiDraw.withAlpha(c.text(), alpha), false);
            // The share is the supporter's total relative to the leader, times an eased growth
            // factor. Because in*1.4-0.2 is clamped to 0..1, the bar starts growing at about
            // in=0.14 and is full at about in=0.86. A total of 50 against a leader's 200 ends at a
            // quarter of the track.
            if (bars && nMax > 10) {
                float share = Math.min(1f, s.total() / (float) topTotal)
                        * Anim.easeOutCubic(Anim.clamp01(in * 1.4f - 0.2f));
                // The track spans from the name start to the right edge of the amount; the filled
                // part is at least 2px wide.
                int barW = Math.max(2, Math.round((spentX - nx + font.width(spent)) * share));
                UiDraw.roundRect(g, nx, ry + h - 4, spentX - nx + font.width(spent),
                        2, 0x20FFFFFF);
                UiDraw.hGradient(g, nx, ry + h - 4, barW, 2,
                        i == 0 ? c.gold() : c.accent(), i == 0 ? 0xFFFFE57F : c.accentSecondary());
            }
            g.pose().popMatrix();
        }

        // ── Right column: biggest sale + recent feed. ──
        int rx = lx + lw + 6, rw = px + pw - 10 - rx;
        UiDraw.card(g, rx, bodyY, rw, bodyH, c.accentSecondary());
        int y = bodyY + 6;

        SessionSummary.Sale biggest = summary.biggestSale();
        if (biggest != null) {
            sectionLabel(g, Component.translatable("bidding.summary.biggest"), rx + 7, y, c.accentSecondary());
            y += 11;
            int boxH = 30, boxX = rx + 6, boxW = rw - 12;
            UiDraw.roundRect(g, boxX, y, boxW, boxH, UiDraw.withAlpha(c.gold(), 28));
            UiDraw.roundOutline(g, boxX, y, boxW, boxH, UiDraw.withAlpha(c.gold(), 128));
            UiDraw.sweep(g, boxX + 1, y + 1, boxW - 2, boxH - 2,
                    4200, 32); // sheen over the record sale
            // Dark backplate with a gold glow behind the item icon.
            UiDraw.roundRect(g, boxX + 4, y + 4, 22, 22, 0x50000000);
            UiTextures.spot(g, boxX + 15, y + 15, 12,
                    UiDraw.withAlpha(c.gold(), 80));
            g.item(ItemIcons.of(biggest.icon()), boxX + 7, y + 7);
            SkinHeads.draw(g, biggest.winner(), boxX + 31, y + 4, 12);
            Component amount = Component.literal(Money.format(biggest.amount())).withStyle(ChatFormatting.BOLD);
            // The amount is right-aligned 6px inside the box. The winner name, which starts at
            // boxX+46, is ellipsized to stop 4px before it.
            int amountX = boxX + boxW - 6 - font.width(amount);
            g.text(font, amount, amountX, y + 6, c.gold(), true);
            g.text(font, UiDraw.ellipsize(font, Component.literal(biggest.winner()).withStyle(ChatFormatting.BOLD),
                    amountX - boxX - 50), boxX + 46, y + 6, c.text(), true);
            // The width is divided by 0.72 because the item text is drawn at 0.72 scale.
            UiDraw.scaled(g, font, UiDraw.ellipsize(font, Component.literal(biggest.items()),
                            Math.round((boxW - 38) / 0.72f)),
                    boxX + 31, y + 19, 0.72f, c.muted(), false);
            y += boxH + 6;
        }

        List<SessionSummary.Sale> sales = summary.sales();
        if (!sales.isEmpty()) {
            sectionLabel(g, Component.translatable("bidding.summary.sales"), rx + 7, y, c.muted());
            y += 11;
            int idx = 0;
            // Walks the list from its end, so the newest sale comes first. It stops once a 12px
            // row would reach the last 40px of the card, which are kept for API sections. idx
            // counts drawn rows for the stagger and the stripes.
            for (int i = sales.size() - 1; i >= 0 && y + 12 < bodyY + bodyH - 40; i--, idx++) {
                SessionSummary.Sale sale = sales.get(i);
                // Recent feed, newest first, slides in from the right.
                float in = Anim.stagger(openedAtMs() + 250, idx, 40, 280);
                int alpha = Math.round(255 * in);
                g.pose().pushMatrix();
                g.pose().translate((1f - in) * 16f, 0f);
                UiDraw.roundRect(g, rx + 6, y, rw - 12, 12, UiDraw.withAlpha(0xFFFFFF, Math.round((idx % 2 == 0 ? 16 : 6) * in)));
                // A nested scale of 0.625 shrinks a 16px item icon to 10px so it fits the 12px
                // row.
                g.pose().pushMatrix();
                g.pose().translate(rx + 8, y + 1);
                g.pose().scale(0.625f, 0.625f);
                // Item icons only appear once the row has mostly slid in.
                if (in > 0.3f) g.item(ItemIcons.of(sale.icon()), 0, 0);
                g.pose().popMatrix();
                // A sale without a winner is shown as unsold, with no amount.
                Component money = sale.winner() == null
                        ? Component.translatable("bidding.summary.unsold").withColor(c.muted())
                        : Component.literal(Money.compact(sale.amount())).withStyle(ChatFormatting.BOLD).withColor(c.gold());
                // The measured width times the factor from textScale right-aligns the amount 9px
                // from the card edge.
                float moneyW = font.width(money) * UiDraw.textScale(g, 0.75f);
                UiDraw.scaled(g, font, money, rx + rw - 9 - moneyW, y + 3, 0.75f, UiDraw.withAlpha(-1, alpha), false);
                // The space left of the amount is divided by 0.75 to turn on-screen width into
                // unscaled text width for ellipsize.
                int textX = rx + 22, textMax = Math.round((rx + rw - 13 - moneyW - textX) / 0.75f);
                Component line = sale.winner() == null
                        ? Component.literal(sale.items()).withColor(c.muted())
                        : Component.literal(sale.items() + " → ").withColor(c.muted())
                        .append(Component.literal(sale.winner()).withColor(c.text()));
                UiDraw.scaled(g, font, UiDraw.ellipsize(font, line, textMax),
                        textX, y + 3, 0.75f, UiDraw.withAlpha(-1, alpha), false);
                g.pose().popMatrix();
                // Each row is 12px plus a 1px gap.
                y += 13;
            }
            y += 4;
        }

        // Summary sections from the API, fitting what's left.
        // Streamer-only rows get a lock and a hover hint.
        for (BiddingApi.SummarySection section : BiddingApi.summarySections()) {
            // A section is started only if its 11px title and at least one 9px row fit.
            if (y + 20 > bodyY + bodyH) break;
            sectionLabel(g, section.title(), rx + 7, y, c.gold());
            y += 11;
            for (BiddingApi.SummaryLine line : section.lines()) {
                // Lines that would pass 3px above the card bottom are skipped; the next section
                // then runs the fit check again.
                if (y + 9 > bodyY + bodyH - 3) break;
                Component label = line.streamerOnly()
                        ? Component.literal("🔒 ").append(line.label()) : line.label();
                UiDraw.scaled(g, font, label, rx + 7, y, 0.75f, c.muted(), false);
                if (line.streamerOnly()
                        && UiDraw.inside(mouseX, mouseY, rx + 7, y, rw - 14, 9))
                    g.setTooltipForNextFrame(font, Component.translatable("bidding.summary.private"), mouseX, mouseY);
                Component value = Component.literal(line.value()).withStyle(ChatFormatting.BOLD);
                float vw = font.width(value) * UiDraw.textScale(g, 0.75f);
                // A color of 0 means the row falls back to the default text color.
                UiDraw.scaled(g, font, value, rx + rw - 7 - vw, y, 0.75f,
                        line.color() != 0 ? line.color() : c.text(), false);
                y += 9;
            }
            y += 4;
        }

        // The right column gets its hint only when there is neither session data nor any API
        // section; the leaderboard shows its own empty text.
        if (summary.isEmpty() && BiddingApi.summarySections().isEmpty()) {
            UiDraw.scaledCentered(g, font, Component.literal("📊"),
                    rx + rw / 2f, bodyY + bodyH / 2f - 18, 2.0f, UiDraw.withAlpha(c.accentSecondary(), 112));
            UiDraw.scaledCentered(g, font, Component.translatable("bidding.summary.empty_hint"),
                    rx + rw / 2f, bodyY + bodyH / 2f + 4, 0.75f, c.muted());
        }

        // Reset every frame so the countdown ticks and the label reverts by itself once the recap
        // expires.
        obsButton.setMessage(obsLabel()); // live countdown

        // Widgets are drawn after the cards so they sit on top, and the toast after the widgets so
        // it covers both.
        renderWidgets(g, mouseX, mouseY, delta);
        // Toasts and success notes (copied) show right over the recap.
        drawToast(g, px + pw / 2, py + ph - 46);
    }

    /**
     * Average over sales that have a winner, using integer division, so 100 and 251 give 175.
     * Returns 0 when there are none, although the caller already shows a dash when sold() is zero.
     */
    private static long averageSale(SessionSummary summary) {
        long sum = 0;
        int count = 0;
        for (SessionSummary.Sale sale : summary.sales()) {
            if (sale.winner() == null) continue;
            sum += sale.amount();
            count++;
        }
        return count == 0 ? 0 : sum / count;
    }
}
