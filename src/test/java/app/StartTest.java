/*
 * Checks start-up on the emulated phone: the shipped languages and pictures load and report
 * exactly LOAD_STEPS, a new store has its defaults, and option and language choices survive
 * reopening. The reactor adds up the reported steps in the same way GameMidlet.react moves its
 * gauge.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.events.Reactor;
import app.records.ImageLoader;
import app.records.LocaleStrings;
import app.records.OptionStore;

import org.junit.Before;
import org.junit.Test;

public class StartTest {
	private int reacted;
	private Reactor reactor = new Reactor() {
		public void react(int state) {
			StartTest.this.reacted += state;
		}
	};

	@Before
	public void setUp() {
		Phone.start();
	}

	@Test
	public void shippedResourcesLoadAsTheMidletReadsThem() throws Exception {
		// Field -1, as on a new store, leaves the choice of language to the locale.
		LocaleStrings locale = new LocaleStrings(GameMidlet.LANGUAGES, -1, this.reactor);
		ImageLoader images = new ImageLoader(this.reactor);
		assertEquals(GameMidlet.LOAD_STEPS, this.reacted);
		String[] languages = locale.getNames();
		assertTrue(languages.length >= 2);
		for (int i = languages.length - 1; i >= 0; i--) {
			locale.loadLanguage(i, this.reactor);
			String[] strings = locale.getStrings();
			// Every language must supply STRING_COUNT strings, none of them null.
			assertEquals(languages[i], GameMidlet.STRING_COUNT, strings.length);
			for (int j = 0; j < strings.length; j++) {
				assertNotNull(languages[i] + " string " + j, strings[j]);
			}
		}

		// Pictures 3 to 21 plus the last one, which paint draws above kind-6 cells, 23 in all.
		for (int id = GameScreen.CELL_IMAGES; id <= GameScreen.ENEMY_IMAGE; id++) {
			assertNotNull("picture " + id, images.images[id]);
		}
		assertNotNull(images.images[images.images.length - 1]);
		assertEquals(GameScreen.ENEMY_IMAGE + 2, images.images.length);
	}

	@Test
	public void newStoreHasItsDefaultsAfterReopening() throws Exception {
		Phone.store(true);
		OptionStore store = Phone.store(false);
		// A new store has flags 0 to 2 on, flag 3 off, no chosen language and SAVE_COUNT entry
		// slots.
		for (int i = 0; i < 3; i++) {
			assertTrue(store.getFlag(i));
		}
		assertFalse(store.getFlag(3));
		assertEquals(-1, store.getField(6));
		assertEquals(GameMidlet.SAVE_COUNT, store.entryCount);
	}

	@Test
	public void optionTurnedOffStaysOff() throws Exception {
		OptionStore store = Phone.store(true);
		// Clearing one flag marks the header dirty and leaves the other two flags on.
		store.setFlag(1, false);
		assertTrue(store.isDirty());
		store.writeHeader();
		store = Phone.store(false);
		assertTrue(store.getFlag(0));
		assertFalse(store.getFlag(1));
		assertTrue(store.getFlag(2));
	}

	@Test
	public void chosenLanguageIsKeptAndLocaleFallsBack() throws Exception {
		OptionStore store = Phone.store(true);
		// Phone.start set en-US, so this picks the en-US language.
		LocaleStrings locale = new LocaleStrings(GameMidlet.LANGUAGES, store.getField(6), this.reactor);
		String english = locale.getStrings()[GameMidlet.NEW_GAME];
		locale.loadLanguage(1, this.reactor);
		String german = locale.getStrings()[GameMidlet.NEW_GAME];
		assertFalse(english.equals(german));
		store.setField(6, 1);
		store.writeHeader();

		store = Phone.store(false);
		assertEquals(1, store.getField(6));
		// A null reactor is accepted, and the stored field 1 wins over the locale.
		assertEquals(german, new LocaleStrings(GameMidlet.LANGUAGES, store.getField(6), null).getStrings()[GameMidlet.NEW_GAME]);

		// With field -1, de-AT gives language 1 and fi-FI falls back to the en-US strings.
		System.setProperty("microedition.locale", "de-AT");
		assertEquals(german, new LocaleStrings(GameMidlet.LANGUAGES, -1, null).getStrings()[GameMidlet.NEW_GAME]);
		System.setProperty("microedition.locale", "fi-FI");
		assertEquals(english, new LocaleStrings(GameMidlet.LANGUAGES, -1, null).getStrings()[GameMidlet.NEW_GAME]);
	}
}
