/*
 * Starts one windowless MicroEmulator per test JVM with record stores in memory, and opens the
 * game's store with the parameters GameMidlet.run uses. The stores last until the JVM exits, so
 * reopening without fresh reads back what an earlier store object wrote.
 */
package app;

import app.records.OptionStore;

import java.io.InputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** MicroEmulator with no window and its record stores in memory, as the tests' phone. */
public class Phone {
	/**
	 * Guards the one-time emulator setup; because start is synchronized, two callers cannot both
	 * run it.
	 */
	private static boolean started = false;

	public static synchronized void start() {
		// Set before the started check, so each call restores en-US after a test has changed the
		// locale.
		System.setProperty("microedition.locale", "en-US");
		if (started) {
			return;
		}
		EmulatorContext context = new EmulatorContext() {
			private DeviceDisplay display = new J2SEDeviceDisplay(this);
			private InputMethod input = new J2SEInputMethod();
			private FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return null;
			}

			public InputMethod getDeviceInputMethod() {
				return this.input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return this.display;
			}

			public FontManager getDeviceFontManager() {
				return this.fonts;
			}

			public InputStream getResourceAsStream(String name) {
				// Resources resolve through the test classpath.
				return Phone.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		ArrayList params = new ArrayList();
		// --rms memory keeps record stores in memory rather than in files.
		params.add("--rms");
		params.add("memory");
		new Common(context).initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		started = true;
	}

	/** The MIDlet's store, new when fresh is set. */
	public static OptionStore store(boolean fresh) throws IOException {
		start();
		if (fresh) {
			try {
				// A missing store throws RecordStoreException, which only means there is nothing
				// to delete.
				RecordStore.deleteRecordStore(GameMidlet.STORE_NAME);
			}
			catch (RecordStoreException e) {
				// there was none
			}
		}
		return new OptionStore(GameMidlet.STORE_NAME, GameMidlet.SAVE_SIZE, GameMidlet.NAME_LENGTH, GameMidlet.SAVE_COUNT, GameMidlet.SCORE_COUNT);
	}
}
