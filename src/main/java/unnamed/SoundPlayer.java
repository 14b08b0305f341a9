/*
 * Wraps one MMAPI Player for a bundled sound resource, realized and prefetched up front so that
 * play can start it without further loading. Each method that uses the player first returns
 * quietly if creation failed and player stayed null. Most errors are swallowed.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer implements PlayerListener {
	public Player player;
	public static int position = 0;
	public boolean enabled = true;
	private VolumeControl volumeControl;

	public SoundPlayer(String filename, String theType, boolean loop) {
		try {
			player = Manager.createPlayer(this.getClass().getResourceAsStream(filename), theType);
			player.realize();
			player.prefetch();
			// A loop count of -1 repeats until the player is stopped; 1 plays once.
			if (loop) {
				player.setLoopCount(-1);
			} else {
				player.setLoopCount(1);
			}
			volumeControl = (VolumeControl) player.getControl("VolumeControl");
			// Applies the canvas's current music volume; VolumeControl levels run from 0 to 100.
			setVolume(FlightChessCanvas.musicVolume);
		} catch (Exception e) {
		}
	}

	public final void setVolume(int level) {
		if (this.volumeControl != null) {
			this.volumeControl.setLevel(level);
		}
	}

	public void playerUpdate(Player source, String event, Object eventData) {
	}

	public void play() {
		// position is static, so each play resets it for every player.
		position = 0;
		if (this.player == null) {
			return;
		}
		try {
			this.player.start();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("声音Start错误");
		}
	}

	public void stop() {
		if (this.player == null) {
			return;
		}
		try {
			this.player.stop();
		} catch (Exception e) {
		}
	}

	public void release() {
		if (this.player == null) {
			return;
		}
		try {
			// The player is stopped first if running, then deallocated and closed; a closed player
			// cannot be started again.
			if (this.player.getState() == Player.STARTED) {
				this.player.stop();
			}
			this.player.deallocate();
			this.player.close();
		} catch (Exception e) {
		}
	}
}
