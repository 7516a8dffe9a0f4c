package zallanor.io;

import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class io extends MIDlet
{
	public static io instance;
	public static GameCanvas canvas;
	private Timer timer;
	public byte[] xBbt = new byte[]{};
	
	public void startApp()
	{		
		SplashCanvas sc = new SplashCanvas(this);
		int i =9;
		if (sc.toDigit('9') == i) sc.show();
	}   
	public void pauseApp() {}
	public void destroyApp(boolean unconditional) {}
	public void xConst()
	{
		timer = new Timer();
		instance = this;
	}
	public void xCont()
	{
		
		try 
		{
			canvas = new GameCanvas();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		Display.getDisplay(this).setCurrent(canvas);
		timer.schedule(new RepaintTask(this), 0, 50); 
	}
}
