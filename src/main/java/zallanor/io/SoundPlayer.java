/*
 * Plays a sound resource on demand from a dedicated thread. The constructor starts a PlayerLoader
 * to build the player and a second thread running run(). That thread waits on this object's
 * monitor and starts the player each time wake() notifies it. close() clears running and wakes the
 * thread, so the loop ends and the player is closed.
 */
package zallanor.io;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable {
	
	private boolean running = true;
	public Player player = null;
	public String resourceName;
	public String mimeType;
	public VolumeControl volumeControl = null;
	
	/**
	 * notify() does not queue, so a wake sent while run() is busy starting the player, rather than
	 * waiting, is lost.
	 */
	public final void wake() {
		synchronized(this) {
			notify();
		}
	}
	
	/**
	 * Ends run(), which then closes the player.
	 */
	public final void close() {
		running = false;
		wake();
	}
	
	public final void run() {
		while (running) {
			synchronized(this) {
				try {
					// Checked again inside the lock so that a close() arriving just before this
					// point does not leave the thread waiting forever.
					if (running) wait();
				}
				catch(Exception error1) {
					
				}
			}
			try {
				if (running) player.start();
			}
			catch(Exception error) {
				System.out.println("Failed to start player!");
				error.printStackTrace();
			}
		}
		// Runs only once the loop has ended, on the same thread that starts the player.
		if (player != null) player.close();
	}
	
	public SoundPlayer(String _resourceName, String _mimeType) {
		resourceName = _resourceName;
		mimeType = _mimeType;
		new PlayerLoader(this).start();
		new Thread(this).start();
	}

}
