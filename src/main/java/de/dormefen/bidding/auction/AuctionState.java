/*
 * Lifecycle of an auction: idle, running, then finished.
 */
package de.dormefen.bidding.auction;

public enum AuctionState { IDLE, RUNNING, FINISHED }
