package de.dormefen.bidding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class BootTest {
	@Test
	void helpReachesChatThroughTheRegisteredCommandTree() {
		TestHost.boot();
		List<String> chat = TestHost.run("/bidding");
		assertEquals("[Bidding] Live Bidding commands:", chat.get(0));
		assertEquals(29, chat.size());
	}

	/** The launcher as the README starts it, in its own JVM, on the script. */
	@Test
	void launcherRunsAnAuctionFromAScript() throws Exception {
		Path gameDir = Files.createTempDirectory("bidding-host");
		String printed = TestHost.launch(gameDir, "/bidding", "hand diamond 3", "/bidding start 1000 100 60",
				"msg Steve has sent you $150", "screen", "esc", "key key.bidding.stop", "key key.bidding.stop", "wait 200");
		assertTrue(printed.contains("NEW LEAD!\n  Steve\n  $150"), printed);
		assertTrue(printed.contains("Steve wins with $150!"), printed);
		assertTrue(Files.exists(gameDir.resolve("config" + File.separator + "bidding" + File.separator + "slots.json")));
		TestHost.deleteTree(gameDir);
	}
}
