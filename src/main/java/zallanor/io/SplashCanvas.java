package zallanor.io;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable
{
	private io midlet;
	private String config=encodedStrings[1];
	private static final String[] encodedStrings = new String[]{xorToString(toXorChars("J\u0009*\u007f")),xorToString(toXorChars("J\012+~"))};
	public SplashCanvas(io midlet)
	{
		setFullScreenMode(true);
		this.midlet = midlet; 
	}

	public void show()
	{
		new Thread(this).start();
		Display.getDisplay(midlet).setCurrent(this);
	}
	protected void paint(Graphics g)
	{
		g.setColor(0x00);
		g.fillRect(0,0,getWidth(),getHeight());


		Image image = null;
		int x,y,anchor;
		if ((image = loadImage()) == null ||(x=shiftRight(getWidth())) <=toDigit(config.charAt(toDigit(config.charAt(0)))) ||(y=shiftRight(getHeight())) <=toDigit(config.charAt(toDigit(config.charAt(0)))) || (anchor=shiftRight(toDigit(config.charAt(0))*toDigit(config.charAt(1))))!=toDigit(config.charAt(toDigit(config.charAt(3)))))
		{
			exit();
			return;
		}

		g.drawImage(image,x,y,anchor);
	}
	private int shiftRight(int in)
	{
		return in>>toDigit(config.charAt(toDigit(config.charAt(toDigit(config.charAt(3))))));
	}
	private Image loadImage()
	{
		Image image = null;

		try
		{
			byte[] pic = midlet.splashData;
			byte[] decoded = new byte[pic.length];
			
			// Undo the byte obfuscation of the embedded image data
			for(int i=0;i<decoded.length;++i)
			{
				if(i%toDigit(config.charAt(0))==toDigit(config.charAt(2)))
					decoded[i]=(byte)((byte)(~pic[i]-toDigit(config.charAt(1)))+1);
				else
					decoded[i]=(byte)(~pic[i]-toDigit(config.charAt(1)));
			}
			
			image = Image.createImage(decoded,0, decoded.length);
		}
		catch (Exception e)
		{
			exit();
		}
		
		return image;
	}
	public int toDigit(char ch)
	{
		return Integer.parseInt(String.valueOf(ch));
	}
	private void exit()
	{
		midlet.notifyDestroyed();
	}
	public void run()
	{
		try
		{
			Thread.sleep(Long.parseLong(encodedStrings[0]));
			midlet.prepareTimer();
			midlet.startGame();
		}
		catch (Exception e)
		{
			exit();
		}
	}
	private static char[] toXorChars(String data)
	{
		char[] chars=data.toCharArray();
		if(chars.length<2)
			chars[0]^=71;
		return chars;
	}
	
	// XOR each char with a repeating five-value key
	private static String xorToString(char[] data)
	{
		for(int i=0;i<data.length;++i)
		{
			switch(i%5)
			{
				case 0:
					data[i]^=120;
					break;
				case 1:
					data[i]^=57;
					break;
				case 2:
					data[i]^=26;
					break;
				case 3:
					data[i]^=79;
					break;
				default:
					data[i]^=71;
			}
		}
		return new String(data);
	}
}
