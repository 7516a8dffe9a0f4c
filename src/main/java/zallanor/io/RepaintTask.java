package zallanor.io;

import java.util.TimerTask;

final class RepaintTask extends TimerTask {
	/**
	 * Does nothing until io.canvas is set.
	 */
	public final void run() {
		if (io.canvas != null) io.canvas.repaint();
	}
	
	RepaintTask(io midlet) {
		
	}
}
