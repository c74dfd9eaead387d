/*
 * Picks at most one stamp for a running auction and draws it as a small tilted, popping panel.
 * Both `active` and `draw` rebuild the stamp from `AuctionManager` with the caller's `now`, so
 * nothing is kept between frames. `stamp` turns the countdown stage into a call stamp, adds an
 * extension stamp while the last extension is under two seconds old, and keeps whichever started
 * later. `draw` derives pop, tilt and fade from the stamp's age. It then paints a panel centred on
 * (cx, cy) inside a pushed pose matrix.
 */
package de.dormefen.bidding.hud;

import de.dormefen.bidding.auction.AuctionManager;
import de.dormefen.bidding.auction.AuctionState;
import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.render.Anim;
import de.dormefen.bidding.render.UiDraw;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * The single active stamp shown over a running auction: either a countdown call or a bid
 * extension. When both are live, the more recent one is shown.
 */
public final class LiveStamps {
  private LiveStamps() {
  }

  /** How long an extension stamp stays on screen. */
  static final long EXTENSION_SHOW_MS = 2000L;

  /** True while a stamp is showing. */
  public static boolean active(long now) {
    return stamp(now) != null;
  }

  /** Countdown call or bid extension. */
  private record Stamp(Component text, int color, long startMs, long durationMs) {
  }

  /**
   * Returns null unless the auction is RUNNING. Stage 1 and stage 2 get their own colours, and
   * every higher stage uses the danger colour; each call stamp lasts 1800 ms from
   * `countdownCallAtMs`.
   */
  private static Stamp stamp(long now) {
    AuctionManager manager = AuctionManager.get();
    if (manager.state() != AuctionState.RUNNING) {
      return null;
    }
    ModConfig c = ModConfig.get();
    Stamp call = null;
    int stage = manager.countdownCall(now);
    if (stage > 0) {
      int color = switch (stage) {
        case 1 -> c.gold();
        case 2 -> 0xFFFF9F43;
        default -> c.danger();
      };
      call = new Stamp(Component.translatable("bidding.call." + stage),
          color, manager.countdownCallAtMs(), 1800L);
    }
    Stamp extension = null;
    // A `lastExtensionMs` of zero or less means no extension has happened. With an extension at
    // 5000, the stamp shows at now 6500 (age 1500) and is gone from now 7000.
    long age = now - manager.lastExtensionMs();
    if (manager.lastExtensionMs() > 0 && age < EXTENSION_SHOW_MS) {
      extension = new Stamp(Component.translatable("bidding.extension.stamp",
          manager.lastExtensionSeconds()), c.accentSecondary(), manager.lastExtensionMs(), EXTENSION_SHOW_MS);
    }
    if (call == null) {
      return extension;
    }
    if (extension == null) {
      return call;
    }
    // Equal start times go to the extension; a call and an extension both at 1000 show the
    // extension.
    return extension.startMs() >= call.startMs() ? extension : call;
  }

  public static void draw(GuiGraphicsExtractor g, Font font, float cx, float cy, int maxW,
      float size, long now) {
    Stamp stamp = stamp(now);
    if (stamp == null) {
      return;
    }
    // Clamped so a start time slightly ahead of `now` cannot give a negative age.
    long age = Math.max(0, now - stamp.startMs());
    float pop = Anim.enabled() ? Anim.easeOutBack(Math.min(1f, age / 280f)) : 1f;
    // Alpha ramps down over the last 350 ms; with a 2000 ms stamp at age 1825, fade is 175/350 =
    // 0.5.
    float fade = age > stamp.durationMs() - 350
        ? Math.max(0f, (stamp.durationMs() - age) / 350f) : 1f;
    if (fade <= 0f) {
      return;
    }
    Component text = stamp.text().copy().withStyle(ChatFormatting.BOLD);
    // Capped at 1.6 × size and shrunk when the text would exceed maxW minus 20 px of padding; the
    // `max(1, …)` keeps empty text from dividing by zero. Example: maxW 220 and text width 100
    // give min(1.6 × size, 2.0).
    float scale = Math.min(1.6f * size, (maxW - 20f) / Math.max(1, font.width(text)));
    int textW = Math.round(font.width(text) * scale);
    int w = textW + Math.round(20 * size);
    int h = Math.round(9 * scale) + Math.round(10 * size);
    int a = Math.round(255 * fade);
    g.pose().pushMatrix();
    g.pose().translate(cx, cy);
    // Grows the panel from 0.6 to full size as `pop` reaches 1.
    float s = 0.6f + 0.4f * pop;
    g.pose().scale(s, s);
    if (Anim.enabled()) {
      // Starts 3 degrees tilted and straightens linearly by age 400 ms.
      g.pose().rotate((float) Math.toRadians(-3.0 * (1f - Math.min(1f, age / 400f))));
    }
    // Coordinates are relative to the translated origin, so the panel is centred on (cx, cy).
    int x = -w / 2;
    int y = -h / 2;
    UiDraw.glow(g, x, y, w, h, stamp.color(), Math.round(112 * fade));
    UiDraw.roundRect(g, x, y, w, h, UiDraw.withAlpha(0x0B0714, Math.round(248 * fade)));
    g.fillGradient(x + 1, y + 1, x + w - 1, y + h / 2,
        UiDraw.withAlpha(stamp.color(), Math.round(64 * fade)), 0);
    UiDraw.roundOutline(g, x, y, w, h, UiDraw.withAlpha(stamp.color(), a));
    UiDraw.hGradient(g, x + 2, y, w - 4, 2, UiDraw.withAlpha(stamp.color(), a), UiDraw.withAlpha(0xFFFFFF, a));
    UiDraw.scaled(g, font, text, -textW / 2f, y + (h - 9 * scale) / 2f + 0.5f, scale,
        UiDraw.withAlpha(UiDraw.lerpColor(stamp.color(), 0xFFFFFFFF, 0.25f), a));
    // Must pair with the push above, or later HUD drawing inherits this transform.
    g.pose().popMatrix();
  }
}
