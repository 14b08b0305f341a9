package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs unnamed.ExtendTorpedoMidlet headless in MicroEmulator, once per JVM (surefire forks one JVM a
 * test class), and reaches the game through the MIDlet's own class loader.
 */
public class Emulator {
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

	static ClassLoader loader;

	public static void start() throws Exception {
		if (loader != null) {
			return;
		}
		Headless.main(new String[] { "--resizableDevice", "320", "240", "unnamed.ExtendTorpedoMidlet" });
		waitFor(20000, new Condition() {
			public boolean holds() throws Exception {
				return MIDletBridge.getCurrentMIDlet() != null;
			}
		});
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		waitFor(20000, new Condition() {
			public boolean holds() throws Exception {
				return game() != null && screen() != 0;
			}
		});
	}

	/** Starts the MIDlet and answers its first screens until the main menu shows, music off. */
	public static void toMainMenu() throws Exception {
		start();
		waitFor(5000, new Condition() {
			public boolean holds() throws Exception {
				return screen() == 90 || screen() == 91;
			}
		});
		settle();
		if (screen() == 91) {
			press(SELECT);
			waitForScreen(90);
		}
		press(RIGHT_SOFT);
		waitForScreen(1, 15000);
		settle();
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(long millis, Condition condition) throws Exception {
		long deadline = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out; screen " + screen());
			}
			Thread.sleep(50);
		}
	}

	public static void waitForScreen(int screen) throws Exception {
		waitForScreen(screen, 5000);
	}

	public static void waitForScreen(final int screen, long millis) throws Exception {
		waitFor(millis, new Condition() {
			public boolean holds() throws Exception {
				return screen() == screen;
			}
		});
	}

	/** A screen loads its images in the frame that shows it; a key pressed meanwhile is lost. */
	public static void settle() throws InterruptedException {
		Thread.sleep(700);
	}

	/** Presses a key, holds it 250 ms as a player would, and lets it go. */
	public static void press(int keyCode) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		Thread.sleep(250);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		Thread.sleep(150);
	}

	public static Object game() throws Exception {
		return get("com.X", "game");
	}

	public static Object scene() throws Exception {
		return get(game(), "gameScene");
	}

	public static int screen() throws Exception {
		return ((Integer) get("unnamed.FlightChessCanvas", "screenState")).intValue();
	}

	public static Class type(String name) throws Exception {
		return Class.forName(name, true, loader);
	}

	/** A static field when target is a class name, else the field of the object. */
	public static Object get(Object target, String name) throws Exception {
		return field(target, name).get(target instanceof String ? null : target);
	}

	public static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target instanceof String ? null : target, value);
	}

	static Field field(Object target, String name) throws Exception {
		for (Class c = target instanceof String ? type((String) target) : target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Calls a method by name (the first one with that name and number of arguments). */
	public static Object call(Object target, String name, Object... args) throws Exception {
		for (Class c = target instanceof String ? type((String) target) : target.getClass(); c != null; c = c.getSuperclass()) {
			Method[] methods = c.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
					methods[i].setAccessible(true);
					return methods[i].invoke(target instanceof String ? null : target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}
}
