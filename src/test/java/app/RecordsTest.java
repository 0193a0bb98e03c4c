/*
 * Checks OptionStore with real game data: saves round-trip through GameLogic under their names, a
 * full store refuses new saves and frees slots by name, and high scores stay sorted. Each test
 * starts from a fresh store and reopens it to check what persisted.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import app.game.GameLogic;
import app.records.OptionStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class RecordsTest {

	/**
	 * Serialises a game the same way enterName does.
	 */
	private static byte[] save(GameLogic logic) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		logic.save(out);
		return out.toByteArray();
	}

	/**
	 * Builds a game at the given difficulty and map, then runs it for ticks updates with fire
	 * held.
	 */
	private static GameLogic play(int level, int map, int ticks) {
		GameLogic logic = new GameLogic();
		logic.newWorld(level);
		logic.startLevel(map);
		logic.mode = 3;
		for (int i = 0; i < ticks; i++) {
			logic.update();
		}
		return logic;
	}

	@Test
	public void savedGameLoadsBackAndSameNameOverwrites() throws Exception {
		OptionStore store = Phone.store(true);
		GameLogic first = play(0, 0, 20);
		GameLogic largest = play(2, 3, 40);
		store.saveEntry("one", save(first));
		store.saveEntry("two", save(largest));
		// A second save under "one" replaces that entry: two names remain, and "one" loads the
		// later bytes.
		store.saveEntry("one", save(largest));
		assertEquals(2, store.countEntries());

		GameLogic loaded = new GameLogic();
		loaded.load(Phone.store(false).openNamedEntry("one"));
		assertArrayEquals(save(largest), save(loaded));
	}

	@Test
	public void deletingFreesNamesAndFullStoreRefuses() throws Exception {
		OptionStore store = Phone.store(true);
		byte[] data = save(play(0, 0, 1));
		for (int i = 0; i < store.entryCount; i++) {
			store.saveEntry("game" + i, data);
		}
		try {
			store.saveEntry("more", data);
			fail("a full store takes no more");
		}
		catch (IOException expected) {
			assertNotNull(expected.getMessage());
		}
		// Removing game1 frees slot 1, which the next save takes.
		store.removeEntry("game1");
		store.saveEntry("more", data);
		assertEquals(1, Phone.store(false).indexOf("more"));

		store.clearAll();
		store = Phone.store(false);
		assertEquals(0, store.countEntries());
		assertNull(store.openNamedEntry("more"));
	}

	@Test
	public void highScoresStaySortedAndSurviveReopening() throws Exception {
		OptionStore store = Phone.store(true);
		int[] scores = {30, 50, 10, 40, 20, 60};
		for (int i = 0; i < scores.length; i++) {
			// A score is inserted only when it beats lastValue(), as roundOver decides; "low"
			// skips that check and must still not appear.
			if (scores[i] > store.lastValue()) {
				store.insertKey("p" + scores[i], scores[i]);
			}
		}
		store.insertKey("low", 5);
		store.writeHeader();

		store = Phone.store(false);
		for (int i = 0; i < store.slotCount; i++) {
			assertEquals(60 - 10 * i, store.getValue(i));
			assertEquals("p" + (60 - 10 * i), store.getKey(i));
		}
		store.clearKeys();
		store.writeHeader();
		assertNull(Phone.store(false).getKey(0));
	}
}
