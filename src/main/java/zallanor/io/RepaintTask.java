package zallanor.io;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

final class RepaintTask extends TimerTask {
	/**
	 * Does nothing until MainMidlet.canvas is set.
	 */
	public final void run() {
		if (MainMidlet.canvas != null) ((Canvas) MainMidlet.canvas).repaint();
	}
	
	RepaintTask(MainMidlet foo) {
		
	}
}
