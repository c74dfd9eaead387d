/*
 * Builds a snapshot of the auction's podium and prize and draws it as the end-of-auction card.
 * `fromManager` reads `AuctionManager` into a `Data`, and `draw` sets up the pose: an outer scale
 * from the top-left, then a pop scale about the card centre. `draw` then hands off to `drawCard`.
 * `drawCard` paints the background and title, then either the no-bids layout or the podium columns
 * (`drawStep`), the winner avatar, the prize row (`drawPrize`) and the bottom row (`drawHints`).
 * Every animation is keyed on elapsed time with its own delay, and `fade` scales every alpha.
 * `actionY`, `actionWidths` and `actionXs` expose the chip geometry so a caller's hit test matches
 * what `drawHints` paints.
 */
package de.dormefen.bidding.hud;

import de.dormefen.bidding.auction.Auction;
import de.dormefen.bidding.auction.AuctionManager;
import de.dormefen.bidding.auction.SlotItem;
import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.render.Anim;
import de.dormefen.bidding.render.Confetti;
import de.dormefen.bidding.render.ItemShowcase;
import de.dormefen.bidding.render.SkinHeads;
import de.dormefen.bidding.render.UiDraw;
import de.dormefen.bidding.render.UiTextures;
import de.dormefen.bidding.util.Branding;
import de.dormefen.bidding.util.Money;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector2f;
import org.jspecify.annotations.Nullable;

/**
 * The end-of-auction card: a three-step podium with the winner's crowned avatar, the prize row and
 * either the branding plaque or optional action chips and a close hint.
 */
public final class WinnerCard {

  /**
   * Card width in unscaled units; every x offset in this class is relative to it.
   */
  public static final int W = 300;

  /**
   * Card height with a podium; `HINT_H` is added when there are actions or a sub-hint, and the
   * `EMPTY_` pair is used for the no-bids layout.
   */
  private static final int BODY_H = 160;
  private static final int HINT_H = 26;
  private static final int EMPTY_H = 84;
  private static final int EMPTY_HINT_H = 14;
  // Floor line of the podium columns.
  private static final int BASELINE = 122;

  /**
   * The action-button row the hints can grow into: button Y, the gap between buttons, the button
   * height. Geometry is shared so draw and hit-test agree.
   */
  private static final int ACTION_Y = 153;
  private static final int ACTION_GAP = 6;
  /**
   * Chip height; `drawHints` places the sub-hint this far plus 4 px below the chips.
   */
  public static final int ACTION_H = 10;
  private static final int WINNER_YELLOW = 0xFFFFE14D;

  /**
   * A ranked bidder's name and bid amount.
   */
  public record Place(String name, long amount) {
  }

  /** Everything the card shows. */
  public record Data(@Nullable Place first, @Nullable Place second, @Nullable Place third,
      ItemStack item, int itemAmount, int extraItems, Component itemName) {
  }

  private WinnerCard() {
  }

  /** Current podium + prize, or null when there is no auction to show. */
  public static @Nullable Data fromManager() {
    // Returns null without an auction. First place comes from the current leader.
    AuctionManager manager = AuctionManager.get();
    Auction auction = manager.auction();
    if (auction == null) {
      return null;
    }
    Place first = manager.leaderName() != null
        ? new Place(manager.leaderName(), manager.leaderAmount()) : null;
    Place second = null;
    Place third = null;
    int found = 0;
    for (AuctionManager.RankEntry entry : manager.ranking()) {
      // Second and third place are the first two ranking entries that are valid and not the
      // leader, in ranking order. For example, [A (leader), B (invalid), C, D, E] gives second C
      // and third D.
      if (!entry.valid() || entry.leader()) {
        continue;
      }
      Place place = new Place(entry.name(), entry.amount());
      if (found == 0) {
        second = place;
      } else {
        third = place;
      }
      // Stops after two places; with fewer eligible entries the remaining places stay null.
      if (++found == 2) {
        break;
      }
    }
    SlotItem primary = auction.primaryItem();
    // `extraItems` counts the items beyond the primary one, floored at 0.
    return new Data(first, second, third, primary.displayStack(), primary.amount(),
        Math.max(0, auction.items().size() - 1), primary.stack().getHoverName());
  }

  public static int height(Data data, boolean hints) {
    // The no-bids layout is chosen only by a missing first place, whatever second or third hold.
    // Heights are 186 with hints and 160 without, or 98 and 84 when empty.
    if (data.first() == null) {
      return EMPTY_H + (hints ? EMPTY_HINT_H : 0);
    }
    return BODY_H + (hints ? HINT_H : 0);
  }

  /** Y of the action-button row inside the card (the card body is 160 px). */
  public static int actionY() {
    return ACTION_Y;
  }

  /**
   * X offsets centring a button row as one unit ({@code ACTION_GAP} between buttons), shared by
   * the draw and the hit test.
   */
  public static int[] actionXs(int[] widths) {
    // The total is the sum of the widths plus one gap between each neighbour, and the row starts
    // at (W − total) / 2. Widths {40, 50} give total 96, so xs = {102, 148}. An empty array gives
    // an empty result, and a row wider than the card starts at a negative x.
    int total = ACTION_GAP * Math.max(0, widths.length - 1);
    for (int w : widths) {
      total += w;
    }
    int[] xs = new int[widths.length];
    int x = (W - total) / 2;
    for (int i = 0; i < widths.length; i++) {
      xs[i] = x;
      x += widths[i] + ACTION_GAP;
    }
    return xs;
  }

  /** The widths at the chip padding of {@link UiDraw#chip}. */
  public static int[] actionWidths(Font font, List<Component> labels) {
    int[] widths = new int[labels.size()];
    for (int i = 0; i < widths.length; i++) {
      widths[i] = UiDraw.chipWidth(font, labels.get(i));
    }
    return widths;
  }

  public static void draw(GuiGraphicsExtractor g, Font font, Data data,
      float x, float y, float scale, long elapsedMs, float fade, boolean hover,
      List<Component> actions, int hoverAction, @Nullable Component subHint) {
    // Matches the check `drawHints` uses to choose between the plaque and the chips, so the height
    // and the content agree.
    boolean hints = !actions.isEmpty() || subHint != null;
    int h = height(data, hints);
    float pop = Anim.enabled() ? Anim.easeOutBack(Math.min(1f, elapsedMs / 450f)) : 1f;
    g.pose().pushMatrix();
    g.pose().translate(x, y);
    g.pose().scale(scale, scale);
    // The pop scale is applied about the card centre so the card grows outward from its middle.
    // The 0.01 floor avoids a zero scale while the easing starts at 0.
    g.pose().translate(W / 2f, h / 2f);
    g.pose().scale(Math.max(0.01f, pop), Math.max(0.01f, pop));
    g.pose().translate(-W / 2f, -h / 2f);
    // The `finally` guarantees the matrix is popped even if drawing throws.
    try {
      drawCard(g, font, data, h, elapsedMs, fade, hover, actions, hoverAction, subHint);
    } finally {
      g.pose().popMatrix();
    }
  }

  private static void drawCard(GuiGraphicsExtractor g, Font font, Data d, int h,
      long elapsed, float fade, boolean hover, List<Component> actions, int hoverAction,
      @Nullable Component subHint) {
    ModConfig c = ModConfig.get();
    int gold = c.gold();
    int cx = W / 2;
    float shine = UiDraw.pulse(1400L);

    // Soft gold light behind the card.
    UiTextures.spot(g, cx, Math.round(h * 0.42f), 196, h / 2 + 40, UiDraw.withAlpha(gold, Math.round(52 * fade)));
    UiDraw.glow(g, 0, 0, W, h, gold, Math.round((hover ? 112 : 72) * fade));
    // Uses the configured panel alpha (its top byte), but at least 0xD8, then applies fade. A
    // panel alpha of 0x80 at fade 0.5 gives 216 × 0.5 = 108.
    int panelAlpha = Math.round(Math.max(0xD8, c.panel() >>> 24) * fade);
    UiDraw.roundRect(g, 0, 0, W, h, UiDraw.withAlpha(c.panel(), panelAlpha));
    // Clips the top light to the inside of the card's 1 px border.
    g.enableScissor(1, 1, W - 1, h - 1);
    UiTextures.spot(g, cx, 4, 150, 70, UiDraw.withAlpha(gold, Math.round(58 * fade)));
    g.disableScissor();
    // Darken toward the bottom edge.
    g.fillGradient(1, h - 40, W - 1, h - 1, 0, UiDraw.withAlpha(0x000000, Math.round(64 * fade)));
    UiDraw.roundOutline(g, 0, 0, W, h, UiDraw.withAlpha(gold, Math.round((hover ? 0xFF : 0xC8) * fade)));
    UiDraw.hGradient(g, 2, 0, W - 4, 3, UiDraw.withAlpha(gold, Math.round(0xFF * fade)),
        UiDraw.withAlpha(c.accent(), Math.round(0xFF * fade)));
    // The sweep is skipped once fade drops to 0.6 or below rather than being faded with it.
    if (fade > 0.6f) {
      UiDraw.sweep(g, 1, 1, W - 2, h - 2, 3800L, 34);
    }

    Component title = Component.literal("★ ").append(Component.translatable("bidding.banner.title"))
        .append(" ★").withStyle(ChatFormatting.BOLD);
    // Capped at 1.45 and shrunk so the title fits 276 px, which is the card width minus 24.
    float titleScale = Math.min(1.45f, 276f / Math.max(1, font.width(title)));
    int titleColor = UiDraw.lerpColor(gold, 0xFFFFF4C2, shine * 0.6f);
    UiDraw.scaledCentered(g, font, title, cx, 9f, titleScale, UiDraw.withAlpha(titleColor, Math.round(255 * fade)));

    // In the no-bids layout, passed actions are ignored, so the bottom row shows only the sub-hint
    // or the branding plaque.
    if (d.first() == null) {
      UiDraw.centered(g, font, Component.translatable("bidding.banner.no_bids"), cx, 36,
          UiDraw.withAlpha(c.text(), Math.round(255 * fade)));
      drawPrize(g, font, d, 50, elapsed, fade, false);
      drawHints(g, font, cx, 76, List.of(), -1, subHint, fade);
      return;
    }

    // Podium columns: 2nd | 1st | 3rd, each rising after its own delay.
    int[][] steps = {{12, 78, 28, 2, 220}, {95, 110, 40, 1, 330}, {210, 78, 22, 3, 120}};
    UiTextures.spot(g, cx, BASELINE + 1, 140, 7, UiDraw.withAlpha(0x000000, Math.round(144 * fade)));
    for (int[] s : steps) {
      Place place = s[3] == 1 ? d.first() : s[3] == 2 ? d.second() : d.third();
      // Rises from the column's delay to 420 ms later, so the third place goes from 120 to 540 ms.
      // The height is capped at 1.05 × full height and never below 0.
      float rise = Anim.enabled()
          ? Anim.easeOutBack(Anim.clamp01((elapsed - s[4]) / 420f)) : 1f;
      int stepH = Math.max(0, Math.round(s[2] * Math.min(1.05f, rise)));
      drawStep(g, font, s[0], s[1], stepH, s[2], s[3], place, elapsed, s[4], fade);
    }

    // Winner avatar above the first-place column with rays, sparkles and a crown; it pops in
    // after the columns have started rising.
    int head = 38;
    int hx = cx - head / 2;
    // The first-place column is 40 tall, so the avatar sits 2 px above its top: hy = 82 − 38 − 2 =
    // 42.
    int stepTop = BASELINE - 40;
    int hy = stepTop - head - 2;
    // Pops in from 420 ms to 800 ms, after all three columns have started rising.
    float headIn = Anim.enabled() ? Anim.easeOutBack(Anim.clamp01((elapsed - 420L) / 380f)) : 1f;
    g.enableScissor(1, 1, W - 1, h - 1);
    UiDraw.rays(g, cx, hy + head / 2f, 78, gold, Math.round(34 * fade), Math.round(16 * fade), elapsed);
    g.disableScissor();
    UiTextures.spot(g, cx, hy + head / 2, 40, UiDraw.withAlpha(gold, Math.round((80 + 40 * shine) * fade)));
    Confetti.sparkles(g, cx, hy + head / 2f, 46, 30, 7, 0xFFFFF4C2, elapsed, fade);
    // Scaled about its bottom centre so it grows upward off the column. Here `d.first()` is
    // non-null because of the early return above.
    if (headIn > 0.02f && fade > 0.35f) {
      g.pose().pushMatrix();
      g.pose().translate(cx, hy + head);
      g.pose().scale(headIn, headIn);
      g.pose().translate(-cx, -(hy + head));
      UiDraw.glow(g, hx - 2, hy - 2, head + 4, head + 4, gold,
          Math.round((80 + 64 * shine) * fade));
      UiDraw.roundRect(g, hx - 2, hy - 2, head + 4, head + 4, UiDraw.withAlpha(gold, Math.round(192 * fade)));
      SkinHeads.draw(g, d.first().name(), hx, hy, head);
      UiDraw.crown(g, cx, hy - 3, 22, UiDraw.withAlpha(gold, Math.round(255 * fade)));
      g.pose().popMatrix();
    }

    // The prize row spans 128 to 150, just above the action row at 153.
    drawPrize(g, font, d, BASELINE + 6, elapsed, fade, true);
    drawHints(g, font, cx, ACTION_Y, actions, hoverAction, subHint, fade);
  }

  private static void drawStep(GuiGraphicsExtractor g, Font font, int x, int w, int stepH,
      int fullH, int rank, @Nullable Place place, long elapsed, long delay, float fade) {
    ModConfig c = ModConfig.get();
    int medal = UiDraw.medalColor(rank);
    // An empty place draws its column at 45% strength.
    boolean empty = place == null;
    float dim = empty ? 0.45f : 1f;
    // Column body at its current animated height; labels fade in afterwards.
    if (stepH > 0) {
      int top = BASELINE - stepH;
      UiDraw.roundRect(g, x, top, w, stepH, UiDraw.withAlpha(0x0A0712, Math.round(208 * fade)));
      g.fillGradient(x + 1, top + 1, x + w - 1, BASELINE - 1,
          UiDraw.withAlpha(medal, Math.round(64 * fade * dim)),
          UiDraw.withAlpha(medal, Math.round(8 * fade * dim)));
      UiDraw.roundOutline(g, x, top, w, stepH, UiDraw.withAlpha(medal, Math.round(128 * fade * dim)));
      g.fill(x + 2, top, x + w - 2, top + 2, UiDraw.withAlpha(medal, Math.round(232 * fade * dim)));
      g.fill(x + 2, top + 2, x + w - 2, top + 3, UiDraw.withAlpha(0xFFFFFF, Math.round(48 * fade * dim)));
    }
    // Labels fade in over 260 ms, starting 300 ms after the column's rise delay. Until then only
    // the column body is drawn.
    float in = Anim.enabled() ? Anim.clamp01((elapsed - delay - 300L) / 260f) : 1f;
    if (in <= 0f) {
      return;
    }
    // Labels use the column's full height, not the animated one, so they sit at its final top.
    int top = BASELINE - fullH;
    int alpha = Math.round(0xFF * fade * in);
    int cx = x + w / 2;

    // Only `drawCard`'s podium path reaches here, where first place is non-null.
    if (rank == 1) {
      Component name = Component.literal(place.name()).withStyle(ChatFormatting.BOLD);
      float ns = Math.min(1.2f, (w - 10f) / Math.max(1, font.width(name)));
      UiDraw.scaledCentered(g, font, name, cx, top + 6, ns, UiDraw.withAlpha(c.text(), alpha));
      // Count the amount up in steps of 100 until the animation has finished; the scale is
      // fixed by the full amount so the text does not grow while counting.
      long shown = place.amount();
      // Counts from 450 ms to 1850 ms. For 12345 with an eased value of 0.5, the units are
      // round(61.725) = 62, so 6200 is shown. Once the count finishes, the exact 12345 appears.
      float count = Anim.clamp01((elapsed - 450L) / 1400f);
      if (Anim.enabled() && count < 1f) {
        long units = Math.round(place.amount() / 100.0 * Anim.easeOutCubic(count));
        shown = Math.min(place.amount(), units * 100L);
      }
      Component amount = Component.literal(Money.format(shown)).withStyle(ChatFormatting.BOLD);
      Component full = Component.literal(Money.format(place.amount())).withStyle(ChatFormatting.BOLD);
      float as = Math.min(1.55f, (w - 10f) / Math.max(1, font.width(full)));
      UiDraw.scaledCentered(g, font, amount, cx, top + 8 + 10 * ns, as, UiDraw.withAlpha(WINNER_YELLOW, alpha));
      return;
    }

    // Smaller avatar above the column, or a "?" placeholder when the place is empty.
    int head = rank == 2 ? 22 : 20;
    int hy = top - head - 2;
    if (empty) {
      UiDraw.roundRect(g, cx - head / 2, hy, head, head,
          UiDraw.withAlpha(0xFFFFFF, Math.round(16 * fade * in)));
      UiDraw.roundOutline(g, cx - head / 2, hy, head, head,
          UiDraw.withAlpha(0xFFFFFF, Math.round(40 * fade * in)));
      UiDraw.scaledCentered(g, font, Component.literal("?"), cx, hy + head / 2f - 4f, 1f,
          UiDraw.withAlpha(0xFFFFFF, Math.round(64 * fade * in)));
      UiDraw.scaledCentered(g, font, Component.literal("—"), cx, top + 6, 0.8f,
          UiDraw.withAlpha(c.muted(), alpha));
    } else {
      if (fade > 0.35f) {
        UiDraw.roundRect(g, cx - head / 2 - 1, hy - 1, head + 2, head + 2,
            UiDraw.withAlpha(medal, Math.round(176 * fade * in)));
        SkinHeads.draw(g, place.name(), cx - head / 2, hy, head);
      }
      Component name = Component.literal(place.name());
      float ns = Math.min(0.8f, (w - 8f) / Math.max(1, font.width(name)));
      UiDraw.scaledCentered(g, font, name, cx, top + 5, ns, UiDraw.withAlpha(c.text(), alpha));
      Component amount = Component.literal(Money.compact(place.amount())).withStyle(ChatFormatting.BOLD);
      UiDraw.scaledCentered(g, font, amount, cx, top + 6 + 9 * ns, 0.8f,
          UiDraw.withAlpha(UiDraw.lerpColor(medal, 0xFFFFFFFF, 0.3f), alpha));
    }
    // The medal badge is drawn for empty and filled places alike.
    UiDraw.medal(g, font, cx - head / 2 - 8, hy + head - 5, rank, 5);
  }

  private static void drawPrize(GuiGraphicsExtractor g, Font font, Data d, int y,
      long elapsed, float fade, boolean won) {
    ModConfig c = ModConfig.get();
    // Draws nothing without a non-empty item.
    if (d.item() == null || d.item().isEmpty()) {
      return;
    }
    int x = 30;
    int w = W - 60;
    int bh = 22;
    // Fades in between 650 and 950 ms.
    float in = Anim.enabled() ? Anim.clamp01((elapsed - 650L) / 300f) : 1f;
    if (in <= 0f) {
      return;
    }
    int alpha = Math.round(0xFF * fade * in);
    UiDraw.roundRect(g, x, y, w, bh, UiDraw.withAlpha(0x07050C, Math.round(160 * fade * in)));
    UiDraw.roundOutline(g, x, y, w, bh, UiDraw.withAlpha(c.accent(), Math.round(144 * fade * in)));
    g.fill(x + 2, y + 1, x + w - 2, y + 2, UiDraw.withAlpha(0xFFFFFF, Math.round(34 * fade * in)));

    MutableComponent text = Component.translatable(won ? "bidding.banner.prize" : "bidding.banner.prize_unsold")
        .withColor(c.muted())
        .append(Component.literal(" " + d.itemAmount() + "× ").withStyle(ChatFormatting.BOLD)
            .withColor(c.gold()))
        .append(d.itemName().copy().withStyle(ChatFormatting.BOLD).withColor(c.text()));
    if (d.extraItems() > 0) {
      text.append(Component.literal(" +" + d.extraItems()).withColor(c.accent()));
    }
    int icon = 24;
    // Width left for text after the 24 px icon and padding. `textW` is clamped to it, so overlong
    // text is centred as if it were exactly this wide.
    int maxText = w - icon - 16;
    int textW = Math.min(font.width(text), maxText);
    // Centres the icon + 4 px + text group. With w 240 and text 100: gx = 30 + (240 − 24 − 4 −
    // 100) / 2 = 86.
    int gx = x + (w - icon - 4 - textW) / 2;
    if (fade > 0.35f) {
      UiTextures.spot(g, gx + icon / 2, y + bh / 2, 15,
          UiDraw.withAlpha(UiDraw.lerpColor(c.accent(), 0xFFFFFFFF, 0.45f), Math.round(120 * fade * in)));
      // Maps the local icon position to screen space and takes the x scale from the matrix. Under
      // an outer scale of 2, the icon is 48 px, never below 8.
      Vector2f abs = g.pose().transformPosition(gx, y - 1, new Vector2f());
      float s = g.pose().m00();
      // The showcase is drawn in absolute screen coordinates, sized by the current scale.
      ItemShowcase.draw(g, d.item(), Math.round(abs.x), Math.round(abs.y),
          Math.max(8, Math.round(icon * s)), System.currentTimeMillis());
    }
    UiDraw.marquee(g, font, text, gx + icon + 4, y + 7, maxText,
        UiDraw.withAlpha(0xFFFFFF, alpha), true);
  }

  /**
   * The bottom row: the branding plaque when there is nothing else, otherwise the action chips
   * (placed by {@link #actionWidths}/{@link #actionXs}) with the sub-hint below them.
   */
  private static void drawHints(GuiGraphicsExtractor g, Font font, int cx, int y,
      List<Component> actions, int hoverAction, @Nullable Component subHint, float fade) {
    ModConfig c = ModConfig.get();
    int alpha = Math.round(0xFF * fade);
    // Without actions or a hint, show the centred branding plaque.
    if (actions.isEmpty() && subHint == null) {
      UiDraw.scaledCentered(g, font, Branding.plaque(c.gold()), cx, y, 0.6f, UiDraw.withAlpha(0xFFFFFFFF, alpha));
      return;
    }
    int textY = y;
    // Chips are hidden at fade 0.5 or below, and the sub-hint then stays on the chip row.
    if (!actions.isEmpty() && fade > 0.5f) {
      int[] xs = actionXs(actionWidths(font, actions));
      for (int i = 0; i < actions.size(); i++) {
        UiDraw.chip(g, font, actions.get(i), xs[i], y, c.accentSecondary(), i == hoverAction);
      }
      textY = y + ACTION_H + 4;
    }
    if (subHint != null) {
      // Ellipsize so the hint, drawn at 0.7 scale, fits within the card.
      UiDraw.scaledCentered(g, font, UiDraw.ellipsize(font, subHint, Math.round((W - 16) / 0.7f)),
          cx, textY + 1, 0.7f, UiDraw.withAlpha(0xFF64748B, alpha));
    }
  }
}
