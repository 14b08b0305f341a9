/*
 * Tests the progress rules of AchievementState through reflection. Each case builds a fresh state
 * over four arrays the test owns, then reads back the levels, done flags and progress counters
 * that advance changes. Rewards are measured on the running game's itemCounts, so the emulator
 * starts once for the class.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** AchievementState.advance on a fresh state, with the running game's item counts. */
public class AchievementRulesTest {
	Object state;
	byte[] progress = new byte[12], levels = new byte[12];
	boolean[] done = new boolean[12], hitFlags = new boolean[3];

	@BeforeClass
	public static void startMidlet() throws Exception {
		start();
	}

	@Before
	public void freshState() throws Exception {
		// JUnit makes a new test instance per case, so these arrays start zeroed each time; the
		// first public constructor is assumed to take the four arrays in this order.
		state = type("unnamed.AchievementState").getConstructors()[0].newInstance(progress, levels, done, hitFlags);
	}

	boolean advance(int index, int param) throws Exception {
		// Returns true only when this step reaches a new level or completes the achievement.
		return (Boolean) call(state, "advance", (byte) index, (byte) param);
	}

	int items() throws Exception {
		int sum = 0;
		// Sums all item kinds, so a reward of any kind shows as a rise.
		for (int count : (int[]) get(game(), "itemCounts")) {
			sum += count;
		}
		return sum;
	}

	@Test
	public void winsGiveLevelsAndRewardsAtOneFiveAndTwentyThenCountNoFurther() throws Exception {
		int before = items();
		assertTrue(advance(0, 0));
		assertEquals(1, levels[0]);
		assertEquals(before + 1, items());
		// Wins two to four count without a new level.
		for (int win = 2; win < 5; win++) {
			assertFalse(advance(0, 0));
		}
		assertTrue(advance(0, 0));
		assertEquals(2, levels[0]);
		assertEquals(before + 1 + 3, items());
		for (int win = 6; win < 20; win++) {
			assertFalse(advance(0, 0));
		}
		assertTrue(advance(0, 0));
		assertTrue(done[0]);
		assertEquals(3, levels[0]);
		// Completing achievement 0 adds one to progress[9], the count of completed achievements.
		assertEquals(1, progress[9]);
		assertFalse(advance(0, 0));
		// Progress stops at 20 after completion.
		assertEquals(20, progress[0]);
	}

	@Test
	public void flawlessWinCountsOncePerDifficultyAndIsDoneAfterAllThree() throws Exception {
		assertTrue(advance(2, 1));
		// The param is the difficulty: a second flawless win on difficulty 1 adds nothing.
		assertFalse(advance(2, 1));
		assertEquals(1, levels[2]);
		assertTrue(advance(2, 0));
		assertFalse(done[2]);
		assertTrue(advance(2, 2));
		assertTrue(done[2]);
		assertEquals(3, levels[2]);
		assertEquals(1, progress[9]);
	}

	@Test
	public void allAchievementsCompletesOnlyWhenTheOtherElevenAreDone() throws Exception {
		// Presets the count as if ten others were done.
		progress[9] = 10;
		assertFalse(advance(9, 0));
		assertFalse(done[9]);
		assertTrue(advance(11, 0)); // the last other one: a six rolled
		assertEquals(11, progress[9]);
		assertTrue((Boolean) call(state, "isComplete"));
		assertTrue(advance(9, 0));
		assertTrue(done[9]);
		assertEquals(3, levels[9]);
	}
}
