package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void advertThenSoundPromptThenSplashThenMainMenu() throws Exception {
		start();
		assertNotNull(game());
		waitFor(5000, new Condition() {
			public boolean holds() throws Exception {
				return screen() == 90 || screen() == 91;
			}
		});
		settle();
		if (screen() == 91) {
			press(SELECT);
			waitForScreen(90);
			settle();
		}
		press(LEFT_SOFT);
		assertEquals(1, ((byte[]) get("unnamed.FlightChessCanvas", "gameOptions"))[0]);
		waitForScreen(100, 2000);
		waitForScreen(1, 15000);
	}
}
