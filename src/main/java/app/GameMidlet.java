/*
 * Runs the game's MIDlet. On the first start it shows a progress gauge while a worker thread opens
 * the record store, loads strings and pictures and builds the canvas; then the main menu appears.
 * Screens other than the canvas are rebuilt each time they are shown, and commandAction identifies
 * them by comparing the current Displayable and Command with the fields that hold the latest ones.
 * The canvas reports round ends through roundOver and asks for the backlight through light.
 * Changes to options, the language and the high scores are followed by writeHeader.
 */
package app;

import app.events.Reactor;
import app.records.ImageLoader;
import app.records.LocaleStrings;
import app.records.OptionStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class GameMidlet
	extends MIDlet
	implements Reactor, CommandListener, Runnable {

	// Indexes into each language's strings file
	public static final int NEW_GAME = 0;
	public static final int CONTINUE = 1;
	public static final int SAVE_GAME = 2;
	public static final int LOAD_GAME = 3;
	public static final int HIGH_SCORES = 4;
	public static final int OPTIONS = 5;
	public static final int LANGUAGE = 6;
	public static final int EXIT = 7;
	/**
	 * EASY starts a run of three difficulty names, indexes 8 to 10, which texts(EASY, 3) reads
	 * together.
	 */
	public static final int EASY = 8;
	public static final int MENU = 11;
	public static final int BACK = 12;
	public static final int OK = 13;
	public static final int SCORE = 14;
	public static final int LIVES = 15;
	public static final int BOMBS = 16;
	public static final int LIFE_LOST = 17;
	public static final int LEVEL_DONE = 18;
	public static final int GAME_OVER = 19;
	public static final int WON = 20;
	public static final int NAME = 21;
	public static final int EMPTY_NAME = 22;
	public static final int NO_SAVES = 23;
	public static final int DELETE = 24;
	public static final int DELETE_ALL = 25;
	public static final int CLEAR = 26;
	/**
	 * Starts the three option names, 27 to 29. Option i is stored as flag i; roundOver reads flag
	 * 0 for sound and flag 1 for vibration, and light reads flag 2 for the backlight.
	 */
	public static final int SOUND = 27;
	public static final int ERROR = 30;
	public static final int TITLE = 31;
	public static final int STRING_COUNT = 32;

	// Resources and store settings
	public static final String LANGUAGES = "/res/languages.bin";
	public static final String STORE_NAME = "Bomber";
	public static final int SAVE_SIZE = 13 + 299 + 20 * 8;
	public static final int NAME_LENGTH = 8;
	public static final int SAVE_COUNT = 5;
	public static final int SCORE_COUNT = 5;
	// Languages, strings and pictures read at start
	public static final int LOAD_STEPS = 2 + STRING_COUNT + 22;

	/**
	 * CONTINUE and SAVE_GAME come first so that menu() can hide both by skipping two entries when
	 * no game is running.
	 */
	private static final int[] MENU_ITEMS = {CONTINUE, SAVE_GAME, NEW_GAME, LOAD_GAME, HIGH_SCORES, OPTIONS, LANGUAGE, EXIT};

	public ImageLoader images;
	public String[] strings;
	private Display display;
	private Gauge progress;
	private OptionStore store;
	private LocaleStrings locale;
	private GameScreen screen;
	/**
	 * Set by showGame and cleared only when a round ends with GAME_OVER or WON, so pausing keeps
	 * CONTINUE in the menu.
	 */
	private boolean playing;
	private List menu;
	private List difficulties;
	private List games;
	private List options;
	private List languages;
	private TextBox saveBox;
	private Command back;
	private Command ok;
	private Command pause;
	private Command delete;
	private Command deleteAll;
	private Command clear;

	/**
	 * startApp is called again after each pause, so setup runs only on the first call; loading
	 * runs on its own thread so that this call returns at once.
	 */
	protected void startApp() {
		if (this.display == null) {
			this.display = Display.getDisplay(this);
			Form loading = new Form(this.getAppProperty("MIDlet-Name"));
			this.progress = new Gauge(null, false, LOAD_STEPS, 0);
			loading.append(this.progress);
			this.display.setCurrent(loading);
			new Thread(this).start();
		}
	}

	protected void pauseApp() {
		if (this.playing) {
			this.screen.stop();
			this.showMenu();
		}
	}

	protected void destroyApp(boolean unconditional) {
	}

	/**
	 * Each loader report moves the gauge on by state steps.
	 */
	public void react(int state) {
		this.progress.setValue(this.progress.getValue() + state);
	}

	/**
	 * useLanguage must run before showMenu, since menu() reads strings and the back command; an
	 * IOException leaves an error alert in place of the menu.
	 */
	public void run() {
		try {
			this.store = new OptionStore(STORE_NAME, SAVE_SIZE, NAME_LENGTH, SAVE_COUNT, SCORE_COUNT);
			this.locale = new LocaleStrings(LANGUAGES, this.store.getField(6), this);
			this.images = new ImageLoader(this);
			this.screen = new GameScreen(this);
			this.screen.setCommandListener(this);
			this.useLanguage();
			this.showMenu();
		}
		catch (IOException e) {
			this.display.setCurrent(new Alert(null, e.toString(), null, AlertType.ERROR));
		}
	}

	/**
	 * The canvas outlives a language change, so its old pause command is removed before the new
	 * one is added; on the first call pause is still null.
	 */
	private void useLanguage() {
		this.strings = this.locale.getStrings();
		this.back = new Command(this.strings[BACK], Command.BACK, 1);
		this.ok = new Command(this.strings[OK], Command.OK, 1);
		this.delete = new Command(this.strings[DELETE], Command.ITEM, 2);
		this.deleteAll = new Command(this.strings[DELETE_ALL], Command.ITEM, 3);
		this.clear = new Command(this.strings[CLEAR], Command.ITEM, 2);
		if (this.pause != null) {
			this.screen.removeCommand(this.pause);
		}
		this.pause = new Command(this.strings[MENU], Command.SCREEN, 1);
		this.screen.addCommand(this.pause);
	}

	private List list(int title, String[] items, int type) {
		List list = new List(this.strings[title], type, items, null);
		list.addCommand(this.back);
		list.setCommandListener(this);
		return list;
	}

	private void showMenu() {
		this.display.setCurrent(this.menu());
	}

	/**
	 * When not playing, first is 2 and the list shows the six entries NEW_GAME to EXIT, so list
	 * position 0 stands for MENU_ITEMS[2].
	 */
	private List menu() {
		int first = this.playing ? 0 : 2;
		String[] items = new String[MENU_ITEMS.length - first];
		for (int i = 0; i < items.length; i++) {
			items[i] = this.strings[MENU_ITEMS[first + i]];
		}
		this.menu = this.list(TITLE, items, List.IMPLICIT);
		this.menu.removeCommand(this.back);
		return this.menu;
	}

	private void tell(String text, Displayable next) {
		Alert alert = new Alert(null, text, null, null);
		alert.setTimeout(2000);
		this.display.setCurrent(alert, next);
	}

	private void showGame() {
		this.playing = true;
		this.display.setCurrent(this.screen);
	}

	/**
	 * Integer.MAX_VALUE keeps the light on as long as allowed and 0 turns it off, so turning it
	 * off works whatever flag 2 holds.
	 */
	public void light(boolean on) {
		this.display.flashBacklight(on && this.store.getFlag(2) ? Integer.MAX_VALUE : 0);
	}

	/**
	 * Runs on the canvas's timer thread after the timer has stopped. LIFE_LOST and LEVEL_DONE
	 * return to the canvas after the alert, where showNotify restarts play. Other messages end the
	 * game and go to the menu, or first to the name box when the score beats store.lastValue().
	 */
	public void roundOver(int message) {
		int score = this.screen.world().getScore();
		if (message == LIFE_LOST || message == LEVEL_DONE) {
			if (this.store.getFlag(0)) {
				(message == LIFE_LOST ? AlertType.ERROR : AlertType.CONFIRMATION).playSound(this.display);
			}
			if (message == LIFE_LOST && this.store.getFlag(1)) {
				this.display.vibrate(500);
			}
			this.tell(this.strings[message], this.screen);
			return;
		}
		this.playing = false;
		Displayable next = this.menu();
		if (score > this.store.lastValue()) {
			next = this.askName();
		}
		this.tell(this.strings[message] + "\n" + this.strings[SCORE] + ": " + score, next);
	}

	/**
	 * Shared by saving and high scores; enterName treats only the box held in saveBox as a save.
	 */
	private TextBox askName() {
		TextBox box = new TextBox(this.strings[NAME], "", this.store.nameLength, TextField.ANY);
		box.addCommand(this.ok);
		box.addCommand(this.back);
		box.setCommandListener(this);
		return box;
	}

	/**
	 * getNames has null for empty slots, so the names are packed into countEntries items and later
	 * looked up by name, not by position.
	 */
	private void showGames() {
		String[] names = this.store.getNames();
		int count = this.store.countEntries();
		if (count == 0) {
			this.tell(this.strings[NO_SAVES], this.menu());
			return;
		}
		String[] items = new String[count];
		for (int i = 0, j = 0; i < names.length; i++) {
			if (names[i] != null) {
				items[j++] = names[i];
			}
		}
		this.games = this.list(LOAD_GAME, items, List.IMPLICIT);
		this.games.addCommand(this.delete);
		this.games.addCommand(this.deleteAll);
		this.display.setCurrent(this.games);
	}

	private void showScores() {
		Form scores = new Form(this.strings[HIGH_SCORES]);
		for (int i = 0; i < this.store.slotCount; i++) {
			if (this.store.getKey(i) != null) {
				scores.append(this.store.getKey(i) + " " + this.store.getValue(i) + "\n");
			}
		}
		scores.addCommand(this.back);
		scores.addCommand(this.clear);
		scores.setCommandListener(this);
		this.display.setCurrent(scores);
	}

	private String[] texts(int first, int count) {
		String[] texts = new String[count];
		for (int i = 0; i < count; i++) {
			texts[i] = this.strings[first + i];
		}
		return texts;
	}

	private void showOptions() {
		this.options = this.list(OPTIONS, this.texts(SOUND, 3), List.MULTIPLE);
		for (int i = 0; i < 3; i++) {
			this.options.setSelectedIndex(i, this.store.getFlag(i));
		}
		this.display.setCurrent(this.options);
	}

	private void select(int item) throws IOException {
		switch (item) {
			case CONTINUE:
				this.showGame();
				break;
			case SAVE_GAME:
				this.display.setCurrent(this.saveBox = this.askName());
				break;
			case NEW_GAME:
				this.display.setCurrent(this.difficulties = this.list(NEW_GAME, this.texts(EASY, 3), List.IMPLICIT));
				break;
			case LOAD_GAME:
				this.showGames();
				break;
			case HIGH_SCORES:
				this.showScores();
				break;
			case OPTIONS:
				this.showOptions();
				break;
			case LANGUAGE:
				this.display.setCurrent(this.languages = this.list(LANGUAGE, this.locale.getNames(), List.IMPLICIT));
				break;
			case EXIT:
				// notifyDestroyed does not call destroyApp, so pending option changes are written
				// here first.
				if (this.store.isDirty()) {
					this.store.writeHeader();
				}
				this.notifyDestroyed();
				break;
		}
	}

	private void enterName(TextBox box) throws IOException {
		String name = box.getString();
		if (name.length() == 0) {
			this.tell(this.strings[EMPTY_NAME], box);
		}
		else if (box == this.saveBox) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			this.screen.logic.save(out);
			this.store.saveEntry(name, out.toByteArray());
			this.showMenu();
		}
		else {
			this.store.insertKey(name, this.screen.world().getScore());
			this.store.writeHeader();
			this.showScores();
		}
	}

	/**
	 * The options check comes first, so leaving that list with back stores its flags. Implicit
	 * lists report a selection with a command that matches no field, and that command falls
	 * through to the screen checks below.
	 */
	public void commandAction(Command c, Displayable d) {
		try {
			if (d == this.options) {
				for (int i = 0; i < 3; i++) {
					this.store.setFlag(i, this.options.isSelected(i));
				}
				if (this.store.isDirty()) {
					this.store.writeHeader();
				}
				this.showMenu();
			}
			else if (c == this.back || c == this.pause) {
				this.screen.stop();
				this.showMenu();
			}
			else if (c == this.ok) {
				this.enterName((TextBox) d);
			}
			else if (c == this.delete) {
				this.store.removeEntry(this.games.getString(this.games.getSelectedIndex()));
				this.showGames();
			}
			else if (c == this.deleteAll) {
				this.store.clearAll();
				this.showGames();
			}
			else if (c == this.clear) {
				this.store.clearKeys();
				this.store.writeHeader();
				this.showScores();
			}
			else if (d == this.menu) {
				this.select(MENU_ITEMS[this.menu.getSelectedIndex() + (this.playing ? 0 : 2)]);
			}
			else if (d == this.difficulties) {
				this.screen.logic.newWorld(this.difficulties.getSelectedIndex());
				this.screen.logic.startLevel(0);
				this.showGame();
			}
			else if (d == this.games) {
				this.screen.logic.load(this.store.openNamedEntry(this.games.getString(this.games.getSelectedIndex())));
				this.showGame();
			}
			else if (d == this.languages) {
				// The choice is stored as field 6, which run() passes to LocaleStrings on the next
				// start.
				this.locale.loadLanguage(this.languages.getSelectedIndex(), this);
				this.store.setField(6, this.languages.getSelectedIndex());
				this.store.writeHeader();
				this.useLanguage();
				this.showMenu();
			}
		}
		catch (IOException e) {
			// Every IOException above ends here: the error string, then the exception's message if
			// it has one, then the menu.
			String text = this.strings[ERROR];
			if (e.getMessage() != null) {
				text += "\n" + e.getMessage();
			}
			this.tell(text, this.menu());
		}
	}
}
