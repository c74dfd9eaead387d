/*
 * Checks the HUD and the world board by running launcher commands and reading what they print. It
 * also checks that drawing gradients in many colours keeps the texture count bounded. show() swaps
 * Minecraft.out for a collector for one input line and puts the previous consumer back in finally.
 * This means output from later lines is never captured by mistake. The tests change the HUD style,
 * animations, board flags, scroll, scale and the player's position, and restore them at the end.
 */
package de.dormefen.bidding.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dormefen.bidding.TestHost;
import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.render.UiDraw;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.junit.jupiter.api.Test;

public class HudAndBoardTest {
	/** What the launcher prints for one input line ("hud", "board"). */
	public static String show(String line) {
		StringBuilder out = new StringBuilder();
		Consumer<String> previous = Minecraft.out;
		// Each printed piece becomes one line of the returned text.
		Minecraft.out = s -> out.append(s).append('\n');
		try {
			TestHost.run(line);
		} finally {
			Minecraft.out = previous;
		}
		return out.toString();
	}

	@Test
	void hudDrawsEveryStyleCallsAndTheWinnerButHidesUnderModScreens() {
		TestHost.idle();
		ModConfig cfg = ModConfig.get();
		String style = cfg.hudStyle;
		TestHost.run("hand diamond 3");
		TestHost.run("/bidding start 1000 100 8");
		TestHost.tick(1);
		// While the mod's live screen is open, the HUD draws nothing.
		assertTrue(show("hud").contains("nothing drawn"), "hidden under the Live screen");
		TestHost.run("esc");
		TestHost.run("msg Steve has sent you $150");
		TestHost.run("msg Alex has sent you $300");
		TestHost.tick(1);
		try {
			// Every style must show the leader, both bidders, the "+$150" popup and the auction
			// call.
			for (String s : ModConfig.HUD_STYLES) {
				cfg.hudStyle = s;
				String hud = show("hud");
				assertTrue(hud.contains("Alex") && hud.contains("$300") && hud.contains("Steve"), s + hud);
				assertTrue(hud.contains("+$150"), "bid popup in " + s);
				assertTrue(hud.contains("Going once!"), "call in " + s);
			}
			// Here the style is the last one in HUD_STYLES, left over from the loop, and its
			// compact line shows the next bid, $300 plus one.
			assertTrue(show("hud").contains("Next $301"), "compact line");
			cfg.animations = false;
			TestHost.run("/bidding stop");
			String winner = show("hud");
			// After the stop, the HUD shows the winner card with the prize.
			assertTrue(winner.contains("★ Auction over ★") && winner.contains("Alex")
					&& winner.contains("Prize: 3× Diamond"), winner);
		} finally {
			cfg.hudStyle = style;
			cfg.animations = true;
			TestHost.run("hand empty");
		}
	}

	/** A fading banner draws a gradient in new colours every frame; old ones are released, not kept. */
	@Test
	void gradientsInChangingColoursStayWithinTheTextureBudget() {
		var textures = TestHost.boot().getTextureManager();
		GuiGraphicsExtractor g = new GuiGraphicsExtractor(480, 270);
		int before = textures.size();
		// Each of the 5000 calls uses a different start colour; at most 4096 new textures may
		// remain, so old ones must be released.
		for (int i = 0; i < 5000; i++) UiDraw.hGradient(g, 2, 0, 200, 3, 0xFF000000 | i, 0xFFFFFFFF);
		assertTrue(textures.size() - before <= 4096, "textures kept: " + (textures.size() - before));
	}

	@Test
	void boardIsPlacedDrawnInRangeWithDemoScrollAndScale() {
		TestHost.idle();
		ModConfig cfg = ModConfig.get();
		var player = TestHost.boot().player;
		try {
			assertTrue(TestHost.run("/bidding board").getFirst().startsWith("[Bidding] World board placed at"));
			assertTrue(cfg.worldPanelEnabled);
			assertTrue(show("board").contains("Live Auction Board"));

			TestHost.run("/bidding board demo");
			String demo = show("board");
			assertTrue(demo.contains("LIVE AUCTION (SHOWCASE)") && demo.contains("⇅ Scroll"), demo);
			// Before scrolling, the first ledger row ($150,000) appears above the later $352,000
			// row.
			assertTrue(demo.indexOf("$150,000") < demo.indexOf("$352,000"), "first ledger row shown");
			TestHost.run("/bidding board scroll 50");
			assertFalse(show("board").contains("$150,000"), "scrolled past the first row");
			TestHost.run("/bidding board scale 2");
			assertEquals(2f, cfg.worldPanelScale);

			// Moving 200 blocks along x puts the player out of the board's drawing range; the
			// finally block moves the player back.
			player.moveTo(player.getX() + 200, player.getY(), player.getZ(), 0, 0);
			assertTrue(show("board").contains("nothing drawn"), "out of range");
		} finally {
			player.moveTo(player.getX() - 200, player.getY(), player.getZ(), 0, 0);
			cfg.worldPanelDemo = false;
			cfg.worldPanelScale = 1f;
			// Scrolling by -50 undoes the earlier +50 before the board is turned off.
			TestHost.run("/bidding board scroll -50");
			TestHost.run("/bidding board off");
		}
	}
}
