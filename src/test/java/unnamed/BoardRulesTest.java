/*
 * Rules cases on one shared three-sided game, reached through the menus once for the class. Scene
 * updates are stopped, so each case resets every plane and the scene's static turn fields, places
 * planes with putOn, and calls the scene's rule methods directly. The mover is always the current
 * row's selected plane.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The board's rules on a loaded three-sided game (yellow player, then green and red), its loop
 * stopped, so that each case sets its pieces and calls the scene directly.
 */
public class BoardRulesTest {
	static Object scene;

	@BeforeClass
	public static void loadThreeSidedGame() throws Exception {
		toMainMenu();
		press(SELECT);
		waitForScreen(2);
		press(DOWN);
		press(RIGHT);
		press(LEFT_SOFT);
		waitForBoard();
		set(game(), "transitionCountdown", 0); // the canvas no longer ticks the scene
		set("unnamed.FlightChessCanvas", "repaintEnabled", false);
		// Lets a tick already under way finish before the cases touch the scene.
		Thread.sleep(300);
		scene = scene();
		assertEquals(3, ((Object[]) get(scene, "pieceGrid")).length);
	}

	static byte cell(Object piece) throws Exception {
		return (Byte) get(piece, "cellIndex");
	}

	/** State 3 flies a plane home; a face may show first (state 5), then it goes on to 3. */
	static boolean sentHome(Object piece) throws Exception {
		byte state = (Byte) get(piece, "state");
		// && binds tighter than ||: state 3, or state 5 with prevState 3.
		return state == 3 || state == 5 && (Byte) get(piece, "prevState") == 3;
	}

	static void putOn(Object piece, int square) throws Exception {
		// State 2 is the on-board state that the rules read.
		call(piece, "setCell", (byte) square);
		set(piece, "state", (byte) 2);
	}

	/** The mover is the yellow player's first plane; every plane back in its airport. */
	@Before
	public void resetBoard() throws Exception {
		// The scene is shared, so positions and flags from one case must not leak into the next.
		for (int row = 0; row < 3; row++) {
			for (int index = 0; index < 4; index++) {
				Object piece = piece(row, index);
				call(piece, "resetPosition");
				for (String flag : new String[] { "hasStar", "bouncing", "inHomeLane", "finishedMove", "takingOff" }) {
					set(piece, flag, false);
				}
				set(piece, "capturedBy", (byte) -1);
			}
		}
		((Vector<?>) get(scene, "eventList")).removeAllElements();
		for (String flag : new String[] { "allied", "pendingArrival", "eventPending", "placingStar" }) {
			set(scene, flag, false);
		}
		set(scene, "shownFace", -1);
		set("unnamed.FlightChessScene", "currentRow", 0);
		set("unnamed.FlightChessScene", "remainingSteps", 0);
		set("unnamed.FlightChessScene", "sceneState", 3);
		((byte[]) get(scene, "currentPieceIndex"))[0] = 0;
		set(scene, "selectedRole", (byte) 0);
	}

	byte next(int square) throws Exception {
		// Asks which square the mover steps to from the given one.
		return (Byte) call(scene, "nextStepFor", (byte) square, (byte) 0);
	}

	@Test
	public void stepsFromTheAirportRoundTheLoopIntoTheHomeLaneAndBack() throws Exception {
		assertEquals(LookupTables.takeOffCells[0], next(14)); // the airport leads to the take-off square
		assertEquals(31, next(30));
		assertEquals(17, next(72)); // the outer loop closes
		assertEquals(LookupTables.laneStartCells[0], next(LookupTables.laneTurnCells[0])); // turns into the home lane
		assertEquals(87, next(86));
		set("unnamed.FlightChessScene", "remainingSteps", 2);
		assertEquals(LookupTables.goalCells[0] - 1, next(LookupTables.goalCells[0])); // past the end it bounces
		assertTrue((Boolean) get(piece(0, 0), "bouncing"));
		// The bouncing flag stays set, so the plane walks down from 89.
		assertEquals(88, next(89)); // and walks back
	}

	@Test
	public void planeReachingTheGoalIsFinished() throws Exception {
		Object plane = piece(0, 0);
		putOn(plane, LookupTables.goalCells[0]);
		call(scene, "handleArrival");
		// The test plays the face itself: state 4 and the plane at its home point, so update sees
		// the trip as over.
		assertEquals((byte) 4, get(plane, "prevState")); // the face shows, then the plane is finished
		set(plane, "state", (byte) 4);
		set(plane, "posX", get(plane, "homeX"));
		set(plane, "posY", get(plane, "homeY"));
		call(plane, "update");
		assertTrue((Boolean) get(plane, "finishedMove"));
		// Counts yellow's finished planes.
		assertEquals((byte) 1, ((byte[]) get(scene, "piecesFinished"))[0]);
	}

	@Test
	public void squareOfThePlanesColourJumpsToTheNextOne() throws Exception {
		putOn(piece(0, 0), 25); // yellow; the next yellow square is 29
		call(scene, "handleArrival");
		assertTrue((Boolean) get(scene, "pendingArrival"));
		// From 25 to the next yellow square, 29, is four steps.
		assertEquals(4, get("unnamed.FlightChessScene", "remainingSteps"));
		putOn(piece(0, 0), 26); // a blue square: no jump
		set(scene, "pendingArrival", false);
		set("unnamed.FlightChessScene", "remainingSteps", 0);
		call(scene, "handleArrival");
		assertFalse((Boolean) get(scene, "pendingArrival"));
		// With no jump there are no steps left: -1.
		assertEquals(-1, get("unnamed.FlightChessScene", "remainingSteps"));
	}

	@Test
	public void dashedSquareFliesAcrossTheBoard() throws Exception {
		putOn(piece(0, 0), LookupTables.flightCells[0][0]);
		call(scene, "handleArrival");
		assertTrue((Boolean) get(scene, "eventPending"));
		// The flight takes two steps, across the board through the flight cells.
		assertEquals(2, get("unnamed.FlightChessScene", "remainingSteps"));
		assertEquals(LookupTables.flightCells[0][2], next(LookupTables.flightCells[0][0]));
		assertEquals(LookupTables.flightCells[0][1], next(LookupTables.flightCells[0][2]));
	}

	@Test
	public void captureSendsOneOtherPlaneHomeButTwoSendTheMoverHomeUnlessStarred() throws Exception {
		Object mover = piece(0, 0);
		putOn(mover, 40);
		putOn(piece(1, 0), 40);
		// A lone opponent is sent home and marked as taken by row 0, and the call returns false.
		assertFalse((Boolean) call(scene, "isStackedOnSameSquare"));
		assertTrue(sentHome(piece(1, 0)));
		assertEquals((byte) 0, get(piece(1, 0), "capturedBy"));
		assertFalse(sentHome(mover));

		putOn(piece(1, 0), 40);
		putOn(piece(2, 0), 40);
		// Two opponents on the square return true, and the mover is sent home.
		assertTrue((Boolean) call(scene, "isStackedOnSameSquare"));
		assertTrue(sentHome(mover));

		putOn(mover, 40);
		putOn(piece(1, 0), 40);
		putOn(piece(2, 0), 40);
		set(mover, "hasStar", true);
		assertFalse((Boolean) call(scene, "isStackedOnSameSquare"));
		assertFalse(sentHome(mover));
		assertTrue(sentHome(piece(2, 0)));
	}

	@Test
	public void alliedComputerSidesSpareEachOther() throws Exception {
		set(scene, "allied", true);
		set("unnamed.FlightChessScene", "currentRow", 1);
		((byte[]) get(scene, "currentPieceIndex"))[1] = 0;
		putOn(piece(1, 0), 50);
		putOn(piece(2, 0), 50);
		putOn(piece(0, 1), 50);
		assertFalse((Boolean) call(scene, "isStackedOnSameSquare"));
		// Green, moving, spares red, its ally, but still sends the player's plane home.
		assertFalse(sentHome(piece(2, 0)));
		assertTrue(sentHome(piece(0, 1)));
	}

	@Test
	public void itemGoesOnlyOnASquareWithoutPlaneOrItem() throws Exception {
		putOn(piece(1, 2), 30);
		assertFalse((Boolean) call(scene, "isSquareFree", (byte) 30));
		assertTrue((Boolean) call(scene, "isSquareFree", (byte) 31));
		// An event with cell 30 blocks square 31: event cells are one below the square they take.
		call(get(scene, "eventList"), "addElement", type("unnamed.Countdown").getConstructor(int.class, int.class).newInstance(1, 30));
		assertFalse((Boolean) call(scene, "isSquareFree", (byte) 31));
	}

	@Test
	public void planeTakesOffOnlyOnAFiveOrSix() throws Exception {
		set("unnamed.FlightChessScene", "diceValue", 4);
		call(scene, "confirmMove");
		// A 4 leaves the plane in the airport and the state unchanged.
		assertEquals(3, sceneState());
		set("unnamed.FlightChessScene", "diceValue", 5);
		call(scene, "confirmMove");
		assertEquals(6, sceneState());
		assertTrue((Boolean) get(piece(0, 0), "takingOff"));
		// Taking off moves one step, onto the take-off square.
		assertEquals(1, get("unnamed.FlightChessScene", "remainingSteps"));
	}

	@Test
	public void roundEndsWhenPlayComesBackAndTheLastRoundEndsTheGame() throws Exception {
		Object cloud = type("unnamed.Countdown").getConstructor(int.class, int.class).newInstance(1, 30);
		set(cloud, "ttl", (byte) 1);
		call(get(scene, "eventList"), "addElement", cloud);
		set("unnamed.FlightChessScene", "roundsRemaining", 2);
		// Within a round, the turn passes to the next row and the round count stays.
		call(scene, "nextTurn");
		assertEquals(1, get("unnamed.FlightChessScene", "currentRow"));
		assertEquals(2, get("unnamed.FlightChessScene", "roundsRemaining"));
		set("unnamed.FlightChessScene", "currentRow", 2);
		// Wrapping from the last row back to row 0 ends the round: one round fewer, and expired
		// events are removed.
		call(scene, "nextTurn");
		assertEquals(0, get("unnamed.FlightChessScene", "currentRow"));
		assertEquals(1, get("unnamed.FlightChessScene", "roundsRemaining"));
		assertEquals(3, sceneState());
		assertTrue(((Vector<?>) get(scene, "eventList")).isEmpty()); // the cloud has blown away
		set("unnamed.FlightChessScene", "currentRow", 2);
		// Ending the last round moves the scene to state 7, the game's end.
		call(scene, "nextTurn");
		assertEquals(7, sceneState());
		// With no planes home, the game is not won.
		call(scene, "updateState");
		assertFalse((Boolean) get(scene, "won"));
	}
}
