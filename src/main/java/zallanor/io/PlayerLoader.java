/*
 * Runs on its own thread to create a media Player for a SoundPlayer from a class resource, realize
 * and prefetch it, and store the player and its volume control back into that SoundPlayer.
 */
package zallanor.io;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

final class PlayerLoader extends Thread {
	
	PlayerLoader(SoundPlayer clip) {
		this.clip = clip;
	}
	
	public final void run() {
		try {
			// The resource name is resolved relative to this class.
			InputStream inputStream = getClass().getResourceAsStream(clip.resourceName);
			clip.player = Manager.createPlayer(inputStream, clip.mimeType);
			clip.player.realize();
			clip.player.prefetch();
			clip.volumeControl = (VolumeControl) clip.player.getControl("VolumeControl");
			// Without a VolumeControl the player is still kept; only the level is left unchanged.
			if (clip.volumeControl == null) return;
			clip.volumeControl.setLevel(100);
		}
		catch(Exception error) {
			error.printStackTrace();
			return;
		}
	}

	private SoundPlayer clip;
}
