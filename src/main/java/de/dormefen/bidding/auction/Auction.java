package de.dormefen.bidding.auction;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A running auction.
 *
 * <p>The auction may carry several {@link SlotItem stacks}, described together.
 */
public record Auction(
		List<SlotItem> items,
		long worth,
		long minBid,
		int durationSeconds,
		int addedSeconds,
		AuctionMode mode,
		int slotIndex,
		long startedAtMs,
		long endsAtMs,
		String auctioneer,
		String server) {
	/** Defensive copy: later edits to the caller's list must not change an auction after it was built. */
	public Auction {
		// List.copyOf throws NullPointerException on a null list or null element and yields an
		// unmodifiable list; withItems goes through it too.
		items = List.copyOf(items);
	}

	/**
	 * Drops any overtime and starts a fresh full duration: 60 s at now=1000 ends at 61000.
	 */
	public Auction restartedAt(long now) {
		return new Auction(
				items,
				worth,
				minBid,
				durationSeconds,
				0,
				mode,
				slotIndex,
				now,
				now + durationSeconds * 1000L,
				auctioneer,
				server);
	}

	/**
	 * Multiplying by 1000L keeps the sum in long, so large second counts do not overflow int.
	 */
	public Auction extendedBy(int seconds) {
		return new Auction(
				items,
				worth,
				minBid,
				durationSeconds,
				addedSeconds + seconds,
				mode,
				slotIndex,
				startedAtMs,
				endsAtMs + seconds * 1000L,
				auctioneer,
				server);
	}

	/**
	 * Extends the auction to a later end time; the added time counts in whole seconds, rounded up.
	 * An end time that is not later leaves the auction unchanged.
	 */
	public Auction extendedTo(long newEndMs) {
		if (newEndMs <= endsAtMs) {
			return this;
		}
		// Rounds up: 1001 ms later counts as 2 s, and exactly 1000 ms as 1 s.
		int added = (int) ((newEndMs - endsAtMs + 999) / 1000);
		return new Auction(
				items,
				worth,
				minBid,
				durationSeconds,
				addedSeconds + added,
				mode,
				slotIndex,
				startedAtMs,
				newEndMs,
				auctioneer,
				server);
	}

	/** A copy ending {@code remainingMs} (never negative) after {@code now}. */
	public Auction resumedAt(long now, long remainingMs) {
		return new Auction(
				items,
				worth,
				minBid,
				durationSeconds,
				addedSeconds,
				mode,
				slotIndex,
				startedAtMs,
				now + Math.max(0L, remainingMs),
				auctioneer,
				server);
	}

	/** A copy with a different item list. */
	public Auction withItems(List<SlotItem> newItems) {
		return new Auction(
				newItems, worth, minBid, durationSeconds, addedSeconds, mode, slotIndex, startedAtMs, endsAtMs, auctioneer, server);
	}

	/** A copy whose end is pulled in to {@code end} at the latest. */
	public Auction endingAt(long end) {
		// Math.min means this can only shorten the auction, never lengthen it.
		return new Auction(
				items,
				worth,
				minBid,
				durationSeconds,
				addedSeconds,
				mode,
				slotIndex,
				startedAtMs,
				Math.min(endsAtMs, end),
				auctioneer,
				server);
	}

	public int totalSeconds() {
		return durationSeconds + addedSeconds;
	}

	public long entryThreshold() {
		// A minimum bid of zero or less still requires at least 1 cent.
		return Math.max(1L, minBid);
	}

	/** The first stack of the bundle, or an empty placeholder when there is none. */
	public SlotItem primaryItem() {
		// A new placeholder is built on each call when there are no stacks.
		return items.isEmpty() ? new SlotItem(null, 1) : items.getFirst();
	}

	/** All stacks described, joined with " + ". */
	public String describeItems() {
		// No stacks gives an empty string.
		return items.stream().map(SlotItem::describe).collect(Collectors.joining(" + "));
	}
}
