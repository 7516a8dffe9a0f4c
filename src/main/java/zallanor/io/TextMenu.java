/*
 * Draws a vertical text menu centred on menuX and tracks the selected entry. items[0] is the title
 * and entries start at index 1; empty strings and "!Empty!" entries are not drawn. selectNext and
 * selectPrevious move selectedIndex with wrap-around, skipping "!Empty!" entries and never
 * settling on index 0. drawMenu chooses smaller fonts when menuY is under eleven item-font lines,
 * and that choice stays in titleFont and itemFont for later calls.
 */
package zallanor.io;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextMenu {
	
	public String[] items = { "", "", "", "", "", "", "", "", "", "" };
	public int menuX =100;
	public int menuY =200;
	/**
	 * Starts at 1 because index 0 holds the title.
	 */
	public byte selectedIndex = 1;
	private byte paintIndex = 0;
	private int scrollOffset = 0;
	private int cursorY = 0;
	private boolean useLargeFont = true;
	private int titleFont = Font.SIZE_LARGE;
	private int itemFont = Font.SIZE_MEDIUM;
	
	public final void selectPrevious() {
		outer:
		do
		{
			// When the index reaches 0 it wraps to the last slot and walks down past empty strings
			// to the last filled entry; continue outer then re-checks for "!Empty!". If every
			// entry is empty it settles on 1. For example, with entries 1..3 filled, moving back
			// from 1 lands on 3.
			selectedIndex--;
			if (selectedIndex == 0) {
				selectedIndex = (byte)(items.length-1);
				do
				{
					if (items[selectedIndex] != "") continue outer;
					else {
						selectedIndex--;
						if (selectedIndex == 0) {
							selectedIndex = 1;
							break;
						}
					}
				}
				while (true);
			}                
		}
		while (items[selectedIndex] == "!Empty!");				
	}
	
	public final void selectNext() {
	    // Wraps past the last slot to 1. A recursive call skips "!Empty!" entries, and reaching an
	    // empty string resets to 1. For example, with entries 1..3 filled, moving on from 3 hits
	    // empty slot 4 and returns to 1.
	    selectedIndex++;
	    if (selectedIndex > items.length-1) {
	    	selectedIndex = 1;
	    }
	    if (items[selectedIndex] == "!Empty!") selectNext();
	    if (items[selectedIndex] == "") selectedIndex = 1;
	}

	
	public final void drawMenu(Graphics g) {
		paintIndex = 0;
		cursorY = 0;
		useLargeFont = true;
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, itemFont));
		// Measures with itemFont, medium on the first call. For example, a 20-pixel font height
		// makes the limit 220, so menuY 200 switches to small fonts. Later calls measure the
		// already smaller font.
		if (menuY < g.getFont().getHeight()*11) {
			useLargeFont = false;
			titleFont = Font.SIZE_MEDIUM;
			itemFont = Font.SIZE_SMALL;
		}
		g.setColor(0x0);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, titleFont));
		// Drawing starts from y 0 plus a font line or 2 pixels; menuY only affects the font
		// choice.
		if (useLargeFont) cursorY = cursorY + g.getFont().getHeight(); else cursorY = cursorY + 2;
		// Two black copies offset by 1 and 2 pixels give the title a shadow beneath the orange
		// text.
		g.drawString(items[paintIndex], menuX+1, cursorY+1, Graphics.HCENTER | Graphics.TOP);
		g.drawString(items[paintIndex], menuX+2, cursorY+2, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xee8800);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, titleFont));
		g.drawString(items[paintIndex], menuX, cursorY, Graphics.HCENTER | Graphics.TOP);
		if (useLargeFont) {
			// In large mode the title is followed by one and a half lines of space.
			cursorY = cursorY + g.getFont().getHeight();
			cursorY = cursorY + g.getFont().getHeight() / 2;
		} else {
			cursorY = cursorY + g.getFont().getHeight();
		}
		paintIndex++;
		while (paintIndex < items.length)
		{
			// Skipped slots do not advance cursorY, so the drawn entries stay packed together.
			if (items[paintIndex] == "" || items[paintIndex] == "!Empty!") { paintIndex++; continue; }
			// The selected entry is drawn bold in yellow between angle brackets over two shadows;
			// the others are plain white over one shadow.
			if (paintIndex == selectedIndex) {
				g.setColor(0x0);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, itemFont));
				g.drawString("< "+items[paintIndex]+" >", menuX+1, cursorY+1, Graphics.HCENTER | Graphics.TOP);
				g.drawString("< "+items[paintIndex]+" >", menuX+2, cursorY+2, Graphics.HCENTER | Graphics.TOP);
				g.setColor(0xffff00);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, itemFont));
				g.drawString("< "+items[paintIndex]+" >", menuX, cursorY, Graphics.HCENTER | Graphics.TOP);
			} else {
				g.setColor(0x0);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, itemFont));
				g.drawString(items[paintIndex], menuX+1, cursorY+1, Graphics.HCENTER | Graphics.TOP);
				g.setColor(0xffffff);
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, itemFont));
				g.drawString(items[paintIndex], menuX, cursorY, Graphics.HCENTER | Graphics.TOP);
			}
			cursorY = cursorY + g.getFont().getHeight();
			paintIndex++;
		}
	}
	
	public TextMenu() {
		
	}
	
}
