package zallanor.io;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

final class PlayerLoader extends Thread {
	
	PlayerLoader(SoundPlayer musicPlayer) {
		this.musicPlayer = musicPlayer;
	}
	
	/**
	 * Prepares the player ahead of playback. Any failure is printed and leaves player unset or
	 * only partly prepared.
	 */
	public final void run() {
		try {
			InputStream inputStream = getClass().getResourceAsStream(musicPlayer.resourceName);
			musicPlayer.player = Manager.createPlayer(inputStream, musicPlayer.mimeType);
			musicPlayer.player.realize();
			musicPlayer.player.prefetch();
			musicPlayer.volumeControl = (VolumeControl)((Controllable)musicPlayer.player).getControl("VolumeControl");
			// Without a volume control, the player keeps its default level.
			if (musicPlayer.volumeControl == null) return;
			musicPlayer.volumeControl.setLevel(100);
		}
		catch(Exception error) {
			error.printStackTrace();
			return;
		}
	}

	private SoundPlayer musicPlayer;
}
