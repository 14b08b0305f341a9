package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** One game from the settings to its end, as a player plays it; the last test ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	/**
	 * The character code of '0'.
	 */
	static final int KEY_0 = 48;

	static boolean tipShown() throws Exception {
		return (Boolean) get("unnamed.FlightChessScene", "dialogActive");
	}

	static int row() throws Exception {
		return (Integer) get("unnamed.FlightChessScene", "currentRow");
	}

	static int dice() throws Exception {
		return (Integer) get("unnamed.FlightChessScene", "diceValue");
	}

	static int items(int item) throws Exception {
		return ((int[]) get(game(), "itemCounts"))[item];
	}

	static int rounds() throws Exception {
		return (Integer) get("unnamed.FlightChessScene", "roundsRemaining");
	}

	/** Closes the tips and achievement popups that show, with the right soft key. */
	static void dismiss() throws Exception {
		// At most ten presses; state 10 is the achievement popup.
		for (int i = 0; i < 10 && (tipShown() || sceneState() == 10); i++) {
			press(RIGHT_SOFT);
		}
	}

	/** Waits, closing what pops up meanwhile (a gift picked up on the way shows a message). */
	static void waitDismissing(Condition condition) throws Exception {
		waitFor(10000, () -> {
			dismiss();
			return condition.holds();
		});
	}

	/** Uses the remote dice: the face is cursor + 1, reached with the right arrow from the first face. */
	static void remoteDice(int face) throws Exception {
		press(UP);
		dismiss();
		assertEquals(8, sceneState());
		// The cursor starts on face 1, so face 3 needs two presses.
		pressTimes(RIGHT, face - 1);
		press(SELECT);
	}

	/** Plays on, rolling and moving the first plane that can move, until the computers have played. */
	static void playRound() throws Exception {
		long deadline = System.currentTimeMillis() + 90000;
		boolean othersPlayed = false;
		// Ninety seconds at most; state 7 means the game is over.
		while (System.currentTimeMillis() < deadline && sceneState() != 7) {
			dismiss();
			// Once the turn has left row 0, its return to a roll on row 0 ends the round.
			othersPlayed |= row() != 0;
			if (row() == 0 && sceneState() == 3) {
				if (othersPlayed) {
					return;
				}
				press(SELECT);
			} else if (row() == 0 && sceneState() == 5) {
				Object selected = piece(0, (Byte) get(scene(), "selectedRole"));
				// Goes to the next plane when this one is finished, or is in its airport with a
				// roll under 5.
				if ((Boolean) get(selected, "finishedMove") || (Byte) get(selected, "state") == 0 && dice() < 5) {
					press(UP);
				} else {
					press(LEFT_SOFT);
				}
			} else {
				Thread.sleep(50);
			}
		}
		assertTrue("the turn did not come back", othersPlayed);
	}

	/** The count after using an item once: one less, plus the reward of an achievement that popped up. */
	static int usedOnce(int item, int before) throws Exception {
		Object achievements = get(game(), "achievements");
		// A popup for the same item adds its reward to the count.
		boolean rewarded = sceneState() == 10 && (Byte) get(achievements, "itemType") == item;
		return before - 1 + (rewarded ? (Byte) get(achievements, "amount") : 0);
	}

	@Test
	public void a_job06_settingsAreStoredAndLoadAGame() throws Exception {
		toMainMenu();
		press(SELECT);
		waitForScreen(2);
		press(UP);
		assertEquals(4, get("unnamed.FlightChessCanvas", "optionCursor"));
		press(DOWN);
		assertEquals(1, get("unnamed.FlightChessCanvas", "optionCursor"));
		press(LEFT); // plane 0 wraps to 3
		assertEquals((byte) 3, get(game(), "roleIndex"));
		press(RIGHT);
		press(RIGHT);
		assertEquals((byte) 1, get(game(), "roleIndex"));
		press(KEY_0); // ignored here
		press(DOWN);
		press(RIGHT); // three sides
		press(DOWN);
		press(LEFT); // difficulty 0 wraps to 2
		press(DOWN);
		press(RIGHT); // alliance switched
		assertArrayEquals(new Object[] { (byte) 1, (byte) 1, (byte) 2, true },
				new Object[] { get(game(), "roleIndex"), get(game(), "enemyIndex"), get(game(), "difficultyLevel"), get(game(), "allied") });
		press(RIGHT_SOFT);
		waitForScreen(1);
		press(SELECT);
		waitForScreen(2);
		press(LEFT_SOFT);
		waitForBoard();
		DataInputStream stored = load("gameOption");
		byte[] options = new byte[5];
		stored.readFully(options);
		// Music off, role 1, enemy 1, difficulty 2, allied.
		assertArrayEquals(new byte[] { 0, 1, 1, 2, 1 }, options);
		assertEquals(3, ((Object[]) get(scene(), "pieceGrid")).length);
		assertEquals((byte) 1, get(piece(0, 0), "player"));
		assertEquals(99, items(0));
	}

	@Test
	public void b_job10_tipShowsOnceClosesWithRightSoftAndIsSaved() throws Exception {
		assertTrue(tipShown()); // the welcome tip
		press(RIGHT_SOFT);
		assertFalse(tipShown());
		assertEquals(5, screen());
		press(UP);
		assertTrue(tipShown()); // the remote dice's tip
		press(RIGHT_SOFT);
		assertEquals(8, sceneState());
		press(RIGHT_SOFT); // put the remote dice away
		assertEquals(3, sceneState());
		press(UP);
		assertFalse(tipShown());
		assertEquals(8, sceneState());
		press(RIGHT_SOFT);
		assertEquals(3, sceneState());
		call(game(), "saveItems");
		// Two tips seen so far, so both low bits are set.
		assertEquals(3, load("gameItem").readInt() & 3);
	}

	@Test
	public void c_job11_sixCompletesAnAchievementWithPopupAndIsSaved() throws Exception {
		remoteDice(6);
		waitFor(5000, () -> sceneState() == 10);
		press(SELECT); // the tip and the popup wait for the right soft key
		assertEquals(10, sceneState());
		// "11" is the achievement for rolling a six.
		assertEquals("11", ((java.util.Vector<?>) get(scene(), "messageList")).elementAt(0));
		// 12 bytes of progress, 12 of levels, 12 done flags and 3 difficulty flags make 39; done
		// starts at 24.
		byte[] stored = new byte[39];
		load("gameACV").readFully(stored);
		assertEquals(1, stored[11]); // progress
		assertEquals(1, stored[24 + 11]); // done
		dismiss();
		assertEquals(5, sceneState());
	}

	@Test
	public void d_job07_planeTakesOffThenComputersPlayAndTheRoundEnds() throws Exception {
		int rounds = rounds();
		Object plane = piece(0, 0);
		press(LEFT_SOFT);
		waitDismissing(() -> sceneState() == 3);
		assertNotEquals((byte) 0, get(plane, "state"));
		// The player has role 1; cellIndex holds that role's take-off square minus one.
		assertEquals((byte) (LookupTables.takeOffCells[1] - 1), get(plane, "cellIndex"));
		dismiss();
		int remotes = items(0);
		remoteDice(3);
		waitDismissing(() -> sceneState() == 5);
		assertEquals(3, dice());
		assertEquals(remotes - 1, items(0));
		dismiss();
		press(UP); // the second plane, still in the airport
		// On a 3 this plane stays in the airport and the scene still waits for a move.
		press(LEFT_SOFT); // cannot take off on a 3
		assertEquals(5, sceneState());
		assertEquals((byte) 0, get(piece(0, 1), "state"));
		press(DOWN);
		press(LEFT_SOFT);
		playRound();
		// One round has been counted off.
		assertEquals(rounds - 1, rounds());
	}

	/** Opens the item's placing, then moves the target with the right arrow until it is free or taken. */
	static void placeItem(int arrow, int item, boolean free) throws Exception {
		press(arrow);
		dismiss();
		assertEquals(9, sceneState());
		assertEquals(item, get("unnamed.FlightChessScene", "placingItem"));
		// At most 60 squares are tried.
		for (int i = 0; i < 60 && (Boolean) get(scene(), "targetValid") != free; i++) {
			press(RIGHT);
		}
		assertEquals(free, get(scene(), "targetValid"));
		press(SELECT);
	}

	static boolean eventAt(int item, int square) throws Exception {
		for (Object event : (java.util.Vector<?>) get(scene(), "eventList")) {
			if ((Integer) get(event, "item") == item && (Integer) get(event, "cell") == square) {
				return true;
			}
		}
		return false;
	}

	static int[] storedItems() throws Exception {
		DataInputStream in = load("gameItem");
		in.readInt();
		in.readByte();
		return new int[] { in.readInt(), in.readInt(), in.readInt(), in.readInt() };
	}

	@Test
	public void e_job08_itemsArePlacedGivenAndSaved() throws Exception {
		int[] before = { items(0), items(1), items(2), items(3) };
		placeItem(LEFT, 1, false); // a cloud on a taken square stays in the hand
		// The cloud stays in the hand and placing goes on.
		assertEquals(9, sceneState());
		assertEquals(before[1], items(1));
		for (int i = 0; i < 60 && !(Boolean) get(scene(), "targetValid"); i++) {
			press(RIGHT);
		}
		// The event's cell is the target square minus one.
		int square = (Byte) get(scene(), "targetStep") - 1;
		press(SELECT);
		assertEquals(usedOnce(1, before[1]), items(1));
		// The save holds the count right after the use, without any reward that popped up.
		assertEquals(before[1] - 1, storedItems()[1]);
		assertTrue(eventAt(1, square));
		dismiss();
		assertEquals(3, sceneState());
		placeItem(RIGHT, 2, true);
		assertEquals(usedOnce(2, before[2]), items(2));
		assertEquals(before[2] - 1, storedItems()[2]);
		assertTrue(eventAt(2, (Byte) get(scene(), "targetStep") - 1));
		dismiss();
		before = new int[] { items(0), items(1), items(2), items(3) };
		// DOWN takes the star, which LEFT_SOFT gives to the selected plane.
		press(DOWN);
		dismiss();
		assertEquals(5, sceneState());
		Object plane = piece(0, (Byte) get(scene(), "selectedRole"));
		press(LEFT_SOFT);
		assertTrue((Boolean) get(plane, "hasStar"));
		assertEquals(usedOnce(3, before[3]), items(3));
		assertEquals(before[3] - 1, storedItems()[3]);
		dismiss();
		assertEquals(3, sceneState());
		before[0] = items(0);
		remoteDice(2);
		waitFor(3000, () -> dice() == 2);
		assertEquals(usedOnce(0, before[0]), items(0));
		playRound();
	}

	@Test
	public void f_job09_freeViewScrollsTheBoardUntilTheRightSoftKey() throws Exception {
		press(KEY_0);
		assertTrue((Boolean) get(scene(), "freeCamera"));
		int x = (Integer) get("unnamed.AchievementTable", "offsetX");
		press(x > 100 ? LEFT : RIGHT);
		assertNotEquals(x, get("unnamed.AchievementTable", "offsetX"));
		int y = (Integer) get("unnamed.AchievementTable", "offsetY");
		press(y > 40 ? UP : DOWN);
		assertNotEquals(y, get("unnamed.AchievementTable", "offsetY"));
		press(SELECT); // no roll while looking around
		assertEquals(3, sceneState());
		// -1 means no roll was made.
		assertEquals(-1, dice());
		press(RIGHT_SOFT);
		assertFalse((Boolean) get(scene(), "freeCamera"));
		assertEquals(5, screen());
	}

	/** Opens the in-game menu's item; the menu shows its first item each time it opens. */
	static void inGameMenuItem(int item, int screen) throws Exception {
		assertEquals(0, get(game(), "menuIndex"));
		pressTimes(DOWN, item);
		press(SELECT);
		waitForScreen(screen);
	}

	@Test
	public void h_job13_inGameMenu() throws Exception {
		press(RIGHT_SOFT);
		waitForScreen(19);
		press(LEFT); // ignored by the menu
		assertEquals(19, screen());
		byte music = option(0);
		// Item 1 switches the music and keeps the menu open.
		inGameMenuItem(1, 19);
		assertEquals(1 - music, option(0));
		press(UP);
		press(UP); // wraps to "exit"
		press(SELECT);
		waitForScreen(78);
		press(RIGHT_SOFT);
		waitForScreen(19);
		inGameMenuItem(2, 4);
		press(RIGHT_SOFT);
		waitForScreen(19);
		inGameMenuItem(3, 9);
		press(RIGHT_SOFT);
		waitForScreen(19);
		inGameMenuItem(0, 5);
		assertFalse((Boolean) get(scene(), "hideStarted"));
		assertEquals(3, sceneState());
		press(RIGHT_SOFT);
		waitForScreen(19);
		// The first time the right soft key backs out; the second time the left soft key leaves
		// the game.
		inGameMenuItem(4, 20);
		press(RIGHT_SOFT);
		waitForScreen(19);
		inGameMenuItem(4, 20);
		press(LEFT_SOFT);
		waitForScreen(1);
		assertNull(scene());
		// Leaving the game saves the item counts.
		assertArrayEquals((int[]) get(game(), "itemCounts"), storedItems());
	}

	/**
	 * Methods run in name order, so this pause test runs before h.
	 */
	@Test
	public void g_job14_pauseShowsThePauseScreenAndAKeyResumes() throws Exception {
		MIDletBridge.getMIDletAccess().pauseApp();
		waitForScreen(91);
		MIDletBridge.getMIDletAccess().pauseApp(); // hidden twice, one key still resumes
		assertEquals(91, screen());
		MIDletBridge.getMIDletAccess().startApp();
		// Any key leaves the pause screen for the in-game menu.
		press(LEFT);
		waitForScreen(19);
		press(RIGHT_SOFT);
		waitForScreen(5);
		assertNotNull(scene());
	}

	@Test
	public void i_job12_lastRoundEndsTheGameAndSaves() throws Exception {
		// Item 0 starts a new game.
		chooseMainItem(0);
		waitForScreen(2);
		press(LEFT_SOFT);
		waitForBoard();
		set("unnamed.FlightChessScene", "roundsRemaining", 1);
		playRound();
		assertEquals(7, sceneState());
		waitFor(5000, () -> (Boolean) get(scene(), "resultShown"));
		press(SELECT);
		waitForScreen(1);
		assertNull(scene());
		assertArrayEquals((int[]) get(game(), "itemCounts"), storedItems());
		byte[] stored = new byte[12];
		load("gameACV").readFully(stored);
		// The first 12 bytes of the record are the progress.
		assertArrayEquals((byte[]) get(get(game(), "achievements"), "progress"), stored);
	}

	@Test
	public void j_job15_exitConfirmedThenRightSoftKeyEnds() throws Exception {
		chooseMainItem(6);
		waitForScreen(78);
		press(LEFT_SOFT);
		waitForScreen(72);
		Object midlet = MIDletBridge.getCurrentMIDlet();
		press(SELECT); // only the soft keys answer here
		assertEquals(72, screen());
		press(RIGHT_SOFT);
		// The MIDlet has ended once a different one, or none, is current.
		waitFor(5000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
