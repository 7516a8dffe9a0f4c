package zallanor.io;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

final class RepaintTask extends TimerTask {
	/**
	 * Does nothing until io.canvas is set.
	 */
	public final void run() {
		if (io.canvas != null) ((Canvas) io.canvas).repaint();
	}
	
	RepaintTask(io foo) {
		
	}
}
