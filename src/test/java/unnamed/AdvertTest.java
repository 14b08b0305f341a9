/*
 * Checks that the hand-over from the advert canvas to the game does not block when startOriginApp
 * runs on the display's event thread, inside callSerially. The case passes once that call returns
 * and the display shows the game canvas.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The advert canvas hands over to the game also when asked from the display's event thread. */
public class AdvertTest {
	@Test
	public void startOriginAppOnTheEventThreadWhileTheAdvertShowsStartsTheGame() throws Exception {
		launch();
		waitFor(5000, () -> current() != null);
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		assertEquals("unnamed.AdvertTorpedoLi", current().getClass().getName());
		// The game canvas does not exist before the hand-over.
		assertNull(get(midlet, "originCanvas"));
		AtomicBoolean returned = new AtomicBoolean();
		Display.getDisplay(midlet).callSerially(() -> {
			try {
				call(midlet, "startOriginApp");
				returned.set(true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		waitFor(3000, returned::get);
		waitFor(3000, () -> current() == game());
		// Waits for the game's first screen, as other classes expect after launch.
		start();
	}
}
