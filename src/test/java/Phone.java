import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: runs the suite's MIDlet Main (and so cGame) in MicroEmulator, headless, in the test's JVM,
 * with the project's device file and a descriptor; presses the phone's keys and reads cGame's state.
 * One emulator per JVM: each test class runs in a fresh fork.
 */
final class Phone {
	static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22, CLEAR = -8, BACK = -11;
	static final int STAR = 42, POUND = 35;

	/** The URLs the game opened with platformRequest. */
	static final List<String> urls = Collections.synchronizedList(new ArrayList<String>());

	private Phone() {
	}

	/** Starts the game with the project's descriptor and the given extra application properties ("Key: value" lines). */
	static void start(String... extraProperties) throws IOException {
		File home = new File("target/phone-home");
		home.mkdirs();
		System.setProperty("user.home", home.getAbsolutePath());
		System.setProperty("java.awt.headless", "true");
		StringBuilder jad = new StringBuilder();
		for (String line : java.nio.file.Files.readAllLines(new File("game.jad").toPath())) {
			jad.append(line).append('\n');
		}
		for (String line : extraProperties) {
			jad.append(line).append('\n');
		}
		File jadFile = File.createTempFile("game", ".jad", new File("target"));
		jadFile.deleteOnExit();
		FileWriter writer = new FileWriter(jadFile);
		writer.write(jad.toString());
		writer.close();
		final NoUiDisplayComponent display = new NoUiDisplayComponent();
		final J2SEInputMethod input = new J2SEInputMethod();
		final J2SEFontManager fonts = new J2SEFontManager();
		final J2SEDeviceDisplay[] deviceDisplay = new J2SEDeviceDisplay[1];
		EmulatorContext context = new EmulatorContext() {
			public DisplayComponent getDisplayComponent() {
				return display;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay[0];
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				urls.add(url);
				return false;
			}
		};
		deviceDisplay[0] = new J2SEDeviceDisplay(context);
		Common emulator = new Common(context);
		emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--usesystemclassloader", "-d",
				"device/phone.xml", "--propertiesjad", jadFile.getPath(), "Main")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		emulator.initMIDlet(true);
		waitFrames(1);
	}

	/** The first run as a new user makes it: language (its place in the ring), sound on or off, title, main menu. */
	static void toMainMenu(int language, boolean sound) {
		waitState(1, 20);
		waitRing(11, 10);
		choose(language);
		waitRing(12, 10);
		choose(sound ? 0 : 1);
		waitState(2, 10);
		press(FIRE);
		waitState(3, 10);
		waitRing(0, 10);
	}

	/** Main menu > Story mode > New game > the difficulty (0 Easy, 1 Normal, 2 Hard), the intro text, then play. */
	static void newStory(int difficulty) {
		choose(0);
		long deadline = System.currentTimeMillis() + 10000;
		while (getInt("s_iMenuRingCurrent") != 6 && getInt("s_iMenuRingCurrent") != 13 || getInt("s_iMenuRingControl") != 0) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("no story ring");
			}
			sleep(10);
		}
		choose(getInt("s_iMenuRingCurrent") == 6 ? 1 : 0);
		waitRing(7, 10);
		choose(difficulty);
		waitState(10, 10);
		press(SOFT_LEFT);
		waitPlay();
	}

	/** Waits until a stage plays (the countdown is over). */
	static void waitPlay() {
		waitState(6, 20);
		long deadline = System.currentTimeMillis() + 20000;
		while (!((Boolean) get("s_bStateAllPurposeBoolean")).booleanValue() || state() != 6) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("the stage does not start, state " + state());
			}
			sleep(5);
		}
	}

	/** In play, when the frog stands on the row, presses the key on the next beat. */
	static void beatPress(int row, int keyCode) {
		long deadline = System.currentTimeMillis() + 20000;
		while (getInt("s_iFroggerPositionRow") != row) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("the frog does not reach row " + row);
			}
			sleep(2);
		}
		int frame = getInt("s_iGameFrameCount");
		while (getInt("s_iBeatCountUp") != 0 || getInt("s_iGameFrameCount") == frame) {
			sleep(2);
		}
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		waitFrames(2);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
	}

	/** Waits until the frog has landed on the row. */
	static void waitLanded(int row) {
		long deadline = System.currentTimeMillis() + 20000;
		while (getInt("s_iFroggerPositionRow") != row || getInt("s_iFroggerAnimationFrame") != 3) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("the frog does not land on row " + row);
			}
			sleep(2);
		}
		waitFrames(1);
	}

	/** In play: the right soft key opens the pause menu. */
	static void pause() {
		press(SOFT_RIGHT);
		waitState(7, 10);
		waitRing(8, 10);
	}

	/** In play: pause menu > Main menu > Yes, back on the main menu ring. */
	static void pauseToMainMenu() {
		pause();
		choose(3);
		waitRing(9, 10);
		choose(1);
		waitState(3, 10);
		waitRing(0, 10);
	}

	/** On the stage clear report: waits for the tally to end, then the left soft key goes on. */
	static void leaveReport() {
		waitState(8, 20);
		long deadline = System.currentTimeMillis() + 20000;
		while (getInt("s_iStateAllPurposeInteger") != 2) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("the stage clear tally does not end");
			}
			sleep(10);
		}
		press(SOFT_LEFT);
	}

	/** The game's record (record 1 of the store FBnB). */
	static byte[] record() throws Exception {
		javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("FBnB", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	/** True once the game has ended (notifyDestroyed): the phone no longer runs Main. */
	static boolean ended() {
		return !(MIDletBridge.getCurrentMIDlet() instanceof Main);
	}

	static void waitEnded(int seconds) {
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		while (!ended()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("the game does not end, state " + state());
			}
			sleep(10);
		}
	}

	/** The text of a string table entry or of a text analysis (line ends read as spaces), through the glyph codes: letters, digits, dots, spaces; other glyphs as '_'. */
	static String text(byte[] codes) {
		StringBuilder text = new StringBuilder();
		for (byte code : codes) {
			text.append(glyph(code & 0xff));
		}
		return text.toString();
	}

	static String text(short[] analysis) {
		StringBuilder text = new StringBuilder();
		for (int index = 3; index < analysis.length; index += 2) {
			int sprite = analysis[index];
			text.append(sprite >= 264 ? glyph(sprite - 264) : ' ');
		}
		return text.toString();
	}

	private static char glyph(int code) {
		if (code < 10) {
			return (char) ('0' + code);
		} else if (code < 36) {
			return (char) ('A' + code - 10);
		} else if (code < 62) {
			return (char) ('a' + code - 36);
		}
		return code == 113 ? '.' : code >= 252 ? ' ' : '_';
	}

	/** A static field of cGame. */
	static Object get(String name) {
		try {
			Field field = cGame.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static int getInt(String name) {
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) {
		try {
			Field field = cGame.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static int state() {
		return getInt("s_iStateCurrent");
	}

	/** Menu variable i (0 sound, 1 vibration, 2 language, 3 difficulty, 4 stage, 5 game type, 6 text). */
	static int variable(int index) {
		return ((byte[]) get("sf_a_i8MenuDataVariable"))[index];
	}

	static void waitFrames(int count) {
		int end = getInt("s_iGameFrameCount") + count;
		long deadline = System.currentTimeMillis() + 10000 + count * 200L;
		while (getInt("s_iGameFrameCount") < end) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("the game loop stopped in state " + state());
			}
			sleep(5);
		}
	}

	/** Waits until cGame is in the state and has entered it, failing after the seconds. */
	static void waitState(int state, int seconds) {
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		while (state() != state) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("expected state " + state + ", still in " + state());
			}
			sleep(10);
		}
		waitFrames(1);
	}

	/** Presses and releases a key, each held for a frame so that the game sees it. */
	static void press(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		waitFrames(2);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		waitFrames(2);
	}

	/** Turns the menu ring to the entry (its place in the ring) and selects it. */
	static void choose(int entry) {
		long deadline = System.currentTimeMillis() + 20000;
		turnTo(entry);
		byte[] before = ((byte[]) get("sf_a_i8MenuDataVariable")).clone();
		int ring = getInt("s_iMenuRingCurrent");
		int state = state();
		do {
			press(FIRE);
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("the menu entry is not taken");
			}
		} while (getInt("s_iMenuRingControl") == 0 && getInt("s_iMenuRingCurrent") == ring && state() == state
				&& Arrays.equals(before, (byte[]) get("sf_a_i8MenuDataVariable")));
	}

	/** Turns the menu ring to the entry (its place in the ring). */
	static void turnTo(int entry) {
		long deadline = System.currentTimeMillis() + 20000;
		while (getInt("s_iMenuRingEntry") != entry) {
			press(RIGHT);
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("the menu ring does not turn");
			}
		}
	}

	/** Waits until the menu ring shows the ring. */
	static void waitRing(int ring, int seconds) {
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		while (getInt("s_iMenuRingCurrent") != ring || getInt("s_iMenuRingControl") != 0) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("expected ring " + ring + ", still on " + getInt("s_iMenuRingCurrent"));
			}
			sleep(10);
		}
	}

	static void sleep(long milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
