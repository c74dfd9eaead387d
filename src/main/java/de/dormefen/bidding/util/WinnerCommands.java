/*
 * Builds chat commands aimed at an auction winner and opens them in the chat screen. A configured
 * command at the given index is joined with a filtered player name into "/command name". Nothing
 * opens for a bad index, a missing GUI or a name that filters to nothing. currentWinner gives the
 * leader only when the auction is finished.
 */
package de.dormefen.bidding.util;

import de.dormefen.bidding.auction.AuctionManager;
import de.dormefen.bidding.auction.AuctionState;
import de.dormefen.bidding.compat.McCompat;
import de.dormefen.bidding.config.ModConfig;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;

import org.jspecify.annotations.Nullable;

public final class WinnerCommands {
	private WinnerCommands() {
	}

	@Nullable
	public static String safeName(@Nullable String name) {
		if (name == null)
			return null;
		// Keeps letters, digits, underscore, dot and asterisk: "Bob Smith!" becomes "BobSmith",
		// and "§§" gives null.
		String clean = name.replaceAll("[^A-Za-z0-9_.*]", "");
		return clean.isEmpty() ? null : clean;
	}

	@Nullable
	public static String prefill(String command, @Nullable String player) {
		String name = safeName(player);
		return name == null ? null : "/" + command + " " + name;
	}

	public static List<String> commands() {
		return ModConfig.get().winnerCommandList();
	}

	@Nullable
	public static String currentWinner() {
		AuctionManager am = AuctionManager.get();
		return am.state() == AuctionState.FINISHED ? am.leaderName() : null;
	}

	/** Öffnet den Chat, vorbelegt mit dem Befehl und dem Spielernamen; gibt zurück, ob das gelang. */
	public static boolean open(Minecraft client, int index, @Nullable String player) {
		List<String> commands = commands();
		if (index < 0 || index >= commands.size() || client.gui == null)
			return false;
		String text = prefill(commands.get(index), player);
		if (text == null)
			return false;
		// The chat screen only prefills the text. The player still has to submit it.
		McCompat.setScreen(client, new ChatScreen(text, false));
		return true;
	}
}
