/*
 * Drives the running MIDlet through the emulator with key presses, then checks the screen number
 * and the game object's fields through the reflective helpers of Emulator. The tests share one
 * MIDlet and run in name order, so each job starts where the one before it stopped. Most jobs
 * return to main menu screen 1 before they end. job15 sorts last because it takes the MIDlet down.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** The screens outside a game, in the order a player meets them; the last one ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	/**
	 * Reads res.pak as UTF-8 and returns the line at a zero-based index. For example, index 1
	 * reads two lines and returns the second. If the file has fewer lines, the result is null.
	 */
	static String resPakLine(int index) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(MenuTest.class.getResourceAsStream("/gjia/res.pak"), "UTF-8"));
		String line = in.readLine();
		for (int i = 0; i < index; i++) {
			line = in.readLine();
		}
		return line;
	}

	@Test
	public void job01_advertThenSoundPrompt() throws Exception {
		launch();
		// No game object exists until start is called, so the first displayable can only be
		// checked for its class.
		waitFor(5000, () -> current() != null);
		assertEquals("unnamed.AdvertTorpedoLi", current().getClass().getName());
		assertNull(game());
		start();
		assertNotNull(game());
		// Either screen 91 or screen 90 may come first. A DOWN press on 91 leads to 90, so both
		// paths end on 90.
		if (screen() == 91) {
			press(DOWN);
			waitForScreen(90);
		}
		press(UP); // the sound prompt waits for a soft key
		assertEquals(90, screen());
	}

	@Test
	public void job02_soundPromptTurnsMusicOnThenSplashThenMainMenu() throws Exception {
		// LEFT_SOFT answers the prompt by setting option 0 to 1, and the splash screen 100
		// follows.
		press(LEFT_SOFT);
		assertEquals(1, option(0));
		waitFor(2000, () -> screen() == 100);
		press(DOWN); // the splash plays on
		// The splash screen can take long, hence the 15000 bound. The main menu opens with item 0
		// selected.
		waitForScreen(1, 15000);
		assertEquals(0, get(game(), "menuSelection"));
	}

	@Test
	public void job03_mainMenuWrapsAndSwitchesMusic() throws Exception {
		// The selection runs from 0 to 6. DOWN from 6 wraps to 0, and UP from 0 wraps back to 6.
		pressTimes(DOWN, 6);
		assertEquals(6, get(game(), "menuSelection"));
		press(DOWN);
		assertEquals(0, get(game(), "menuSelection"));
		press(UP);
		assertEquals(6, get(game(), "menuSelection"));
		press(RIGHT_SOFT); // ignored here
		assertEquals(1, screen());
		assertEquals(6, get(game(), "menuSelection"));
		// Item 1 flips option 0. Choosing it turns the 1 set in job02 into 0, and a SELECT on the
		// same item turns it back to 1.
		chooseMainItem(1);
		assertEquals(0, option(0));
		press(SELECT);
		assertEquals(1, option(0));
	}

	@Test
	public void job04_helpShowsFirstLineOfResPakInPages() throws Exception {
		chooseMainItem(2);
		waitForScreen(4);
		Object dialog = get(game(), "helpDialog");
		assertEquals(resPakLine(0), get(dialog, "hint"));
		assertTrue((Byte) get(dialog, "pageCount") > 1);
		press(LEFT); // already on the first page
		assertEquals((byte) 0, get(dialog, "currentPage"));
		press(RIGHT);
		assertEquals((byte) 1, get(dialog, "currentPage"));
		press(LEFT);
		assertEquals((byte) 0, get(dialog, "currentPage"));
		press(RIGHT_SOFT);
		waitForScreen(1);
	}

	@Test
	public void job05_aboutShowsDialogMessage() throws Exception {
		chooseMainItem(4);
		waitForScreen(3);
		assertEquals(resPakLine(1), get("unnamed.Assets", "aboutText"));
		assertEquals(resPakLine(1), get(get(game(), "aboutDialog"), "hint"));
		press(SELECT); // ignored here
		assertEquals(3, screen());
		press(RIGHT_SOFT);
		waitForScreen(1);
	}

	@Test
	public void job11_achievementsScreenBrowsesAndShowsProgress() throws Exception {
		// Item 3 opens screen 9. UP from entry 0 wraps to 11 and DOWN wraps back, so the list
		// holds twelve entries.
		chooseMainItem(3);
		waitForScreen(9);
		Object achievements = get(game(), "achievements");
		press(UP);
		assertEquals((byte) 11, get(achievements, "selected"));
		press(DOWN);
		assertEquals((byte) 0, get(achievements, "selected"));
		press(SELECT);
		assertTrue((Boolean) get(achievements, "showingDetail"));
		press(DOWN); // closes the progress, does not move
		assertFalse((Boolean) get(achievements, "showingDetail"));
		assertEquals((byte) 0, get(achievements, "selected"));
		press(RIGHT_SOFT);
		waitForScreen(1);
	}

	@Test
	public void job15_exitAndMoreGamesConfirmThenOpenTheSiteAndEnd() throws Exception {
		// Gathers every emulator message as "title text", so the last wait can find the site the
		// MIDlet asked the host to open.
		Vector<String> messages = new Vector<String>();
		Message.addListener((level, title, text, throwable) -> messages.add(title + " " + text));
		// Item 6 opens screen 78 and item 5 opens screen 89. RIGHT_SOFT backs out of each one.
		// SELECT on the still-selected item 5 reopens 89, and LEFT_SOFT goes on from there to 72.
		chooseMainItem(6);
		waitForScreen(78);
		press(RIGHT_SOFT);
		waitForScreen(1);
		chooseMainItem(5);
		waitForScreen(89);
		press(RIGHT_SOFT);
		waitForScreen(1);
		press(SELECT);
		waitForScreen(89);
		press(LEFT_SOFT);
		waitForScreen(72);
		// Keeps the current MIDlet so the test can notice when the host replaces it.
		Object midlet = MIDletBridge.getCurrentMIDlet();
		press(LEFT_SOFT);
		assertTrue((Boolean) get(game(), "stopped"));
		waitFor(5000, () -> MIDletBridge.getCurrentMIDlet() != midlet); // the host took the MIDlet down
		waitFor(3000, () -> messages.toString().contains("http://wap.gamechannel.example"));
	}
}
