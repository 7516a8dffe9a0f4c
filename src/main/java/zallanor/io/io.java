/*
 * The entry point shows a SplashCanvas; that canvas's thread then calls prepareTimer and
 * startGame, which builds a GameCanvas, makes it current and drives it through a RepaintTask every
 * 50 ms. The static instance and canvas fields expose the running MIDlet and canvas, and
 * destroyApp closes the canvas's sounds.
 */
package zallanor.io;

import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class io extends MIDlet
{
	public static io instance;
	public static GameCanvas canvas;
	private Timer timer;
	public byte[] splashData = new byte[]{
		115,-83,-82,-74,-17,-13,-30,-13,-4,-3,-4,-16,-77,-75,-72,-85,-4,
		-3,-4,-4,-4,-3,-4,-4,-12,-9,-4,-3,-4,-34,-25,57,115,-3,
		-4,-3,-15,-76,-72,-68,-88,-123,34,-102,-100,-3,-6,-3,-4,-8,-4,
		-4,19,3,32,37,-4,-3,-4,-3,-77,-72,-82,-71,78,-69,-100,123
	};
	
	public void startApp()
	{		
		SplashCanvas sc = new SplashCanvas(this);
		int i =9;
		if (sc.toDigit('9') == i) sc.show();
	}   
	public void pauseApp() {}
	public void destroyApp(boolean unconditional)
	{
		if (canvas != null) canvas.closeSounds();
	}
	public void prepareTimer()
	{
		// Cancelling the previous Timer keeps a repeated start from running two repaint loops.
		if (timer != null) timer.cancel();
		timer = new Timer();
		instance = this;
	}
	public void startGame()
	{
		
		// A resumed MIDlet makes a new canvas, whose sound clips replace the old canvas's.
		if (canvas != null) canvas.closeSounds();
		try 
		{
			canvas = new GameCanvas();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		Display.getDisplay(this).setCurrent(canvas);
		// The timer must already exist, so prepareTimer has to run before startGame.
		timer.schedule(new RepaintTask(this), 0, 50); 
	}
}
