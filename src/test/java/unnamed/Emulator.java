package unnamed;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs unnamed.ExtendTorpedoMidlet headless in MicroEmulator, once per JVM (surefire forks one JVM a
 * test class), presses keys as a player would and reaches the game through the MIDlet's class loader.
 */
public class Emulator {
	/**
	 * Arrows and soft keys as negative key codes; a digit key sends its character, as KEY_0 = 48
	 * in GameTest.
	 */
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

	/**
	 * Null until launch; screen() and sceneState() give 0 meanwhile.
	 */
	static ClassLoader loader;

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Launches the MIDlet; returns once its class loader is known (the advert canvas shows). */
	public static void launch() throws Exception {
		// the MIDlet's loader also reads the test data beside the test classes
		String testData = new java.io.File(Emulator.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// The screen is 320 by 240 and resizable.
		Headless.main(new String[] { "--appclasspath", testData, "--resizableDevice", "320", "240", "unnamed.ExtendTorpedoMidlet" });
		waitFor(20000, () -> MIDletBridge.getCurrentMIDlet() != null);
		// The game's classes must come from this loader: the same class from the test's loader is
		// another class with its own statics.
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
	}

	/** Launches the MIDlet and waits for the game canvas and its first screen. */
	public static void start() throws Exception {
		if (loader == null) {
			launch();
		}
		// Either first screen counts; toMainMenu answers 91 first.
		waitFor(20000, () -> game() != null && (screen() == 90 || screen() == 91));
		settle();
	}

	/** Answers the first screens, music off, until the main menu shows. */
	public static void toMainMenu() throws Exception {
		start();
		if (screen() == 91) {
			press(SELECT);
			waitForScreen(90);
		}
		press(RIGHT_SOFT);
		waitForScreen(1, 15000);
	}

	/** Waits for a game to load and wait for the player's roll. */
	public static void waitForBoard() throws Exception {
		waitFor(10000, () -> screen() == 5 && scene() != null && !loading() && sceneState() == 3);
		settle();
	}

	public static void waitFor(long millis, Condition condition) throws Exception {
		if (!waitUntil(millis, condition)) {
			// The message names screen and scene state to show where play stopped.
			throw new AssertionError("timed out on screen " + screen() + ", scene state " + sceneState());
		}
	}

	/** Waits at most millis for the condition; tells whether it came. */
	static boolean waitUntil(long millis, Condition condition) throws Exception {
		long deadline = System.currentTimeMillis() + millis;
		// The condition is tested before the deadline, so one already true returns at once even
		// for 0 ms; it is polled every 10 ms.
		while (!condition.holds()) {
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			Thread.sleep(10);
		}
		return true;
	}

	public static void waitForScreen(int screen) throws Exception {
		waitForScreen(screen, 5000);
	}

	/** Waits for the screen, then lets it load its images and draw its first frames. */
	public static void waitForScreen(int screen, long millis) throws Exception {
		waitFor(millis, () -> screen() == screen);
		settle();
	}

	/** Lets a new screen draw its first frames and waits for a game being loaded. */
	public static void settle() throws Exception {
		// A fixed pause first, since loading may not have begun yet.
		Thread.sleep(700);
		waitFor(10000, () -> !loading());
	}

	/**
	 * Presses a key and holds it until the canvas has taken it (its pendingKey back to -1000), as a player holds a
	 * key until the game answers; a screen that keeps the key on purpose (free view) has it for 3 s. Then lets it go.
	 */
	public static void press(int keyCode) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		// the key event and this marker go through MicroEmulator's event queue in turn
		AtomicBoolean delivered = new AtomicBoolean();
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> delivered.set(true));
		// The result is ignored: a key the screen keeps is just held for 3 s and then released.
		waitUntil(3000, () -> delivered.get() && (Integer) get(game(), "pendingKey") == -1000);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		// A gap so the next press arrives as a new key.
		Thread.sleep(150);
	}

	public static void pressTimes(int keyCode, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(keyCode);
		}
	}

	/** Moves the main menu's cursor to an item and selects it. */
	public static void chooseMainItem(int item) throws Exception {
		// At most seven moves, then it selects wherever the cursor is.
		for (int i = 0; i < 7 && (Integer) get(game(), "menuSelection") != item; i++) {
			press(DOWN);
		}
		press(SELECT);
	}

	/** What the display shows. */
	public static Object current() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	public static Object game() throws Exception {
		return get("com.X", "game");
	}

	public static Object scene() throws Exception {
		// Null until a game is loaded.
		return game() == null ? null : get(game(), "gameScene");
	}

	/** A plane of the running game: row 0 is the player's side, then the computers' in turn. */
	public static Object piece(int row, int index) throws Exception {
		return ((Object[]) ((Object[]) get(scene(), "pieceGrid"))[row])[index];
	}

	public static int screen() throws Exception {
		return loader == null ? 0 : (Integer) get("unnamed.FlightChessCanvas", "screenState");
	}

	public static int sceneState() throws Exception {
		return loader == null ? 0 : (Integer) get("unnamed.FlightChessScene", "sceneState");
	}

	/** Whether the canvas is loading a game. */
	public static boolean loading() throws Exception {
		return (Boolean) get("unnamed.FlightChessCanvas", "loading");
	}

	public static byte option(int index) throws Exception {
		return ((byte[]) get("unnamed.FlightChessCanvas", "gameOptions"))[index];
	}

	/** Reads a record store through com.X.load, as the game does. */
	public static DataInputStream load(String name) throws Exception {
		return (DataInputStream) call("com.X", "load", name);
	}

	public static Class<?> type(String name) throws Exception {
		return Class.forName(name, true, loader);
	}

	/** A static field when target is a class name, else the object's field. */
	public static Object get(Object target, String name) throws Exception {
		// A String target always means a class name, so a String's own fields cannot be read here.
		return field(target, name).get(target instanceof String ? null : target);
	}

	public static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target instanceof String ? null : target, value);
	}

	static Field field(Object target, String name) throws Exception {
		// Searches up the superclasses; the first field of that name wins, so a subclass field
		// hides a superclass one.
		for (Class<?> c = target instanceof String ? type((String) target) : target.getClass(); c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
			}
		}
		throw new NoSuchFieldException(name);
	}

	static boolean accepts(Class<?>[] types, Object[] args) {
		boolean accepts = types.length == args.length;
		for (int i = 0; accepts && i < args.length; i++) {
			// A primitive parameter accepts any argument here; invoke unboxes and widens, and
			// fails on any other type.
			accepts = types[i].isPrimitive() || args[i] == null || types[i].isInstance(args[i]);
		}
		return accepts;
	}

	/** Calls the method of that name that takes these arguments; a class name calls a static one. */
	public static Object call(Object target, String name, Object... args) throws Exception {
		for (Class<?> c = target instanceof String ? type((String) target) : target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// The first declared method whose name and arguments fit is called, so overloads
				// that differ only in primitive types are not told apart.
				if (m.getName().equals(name) && accepts(m.getParameterTypes(), args)) {
					m.setAccessible(true);
					return m.invoke(target instanceof String ? null : target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}
}
