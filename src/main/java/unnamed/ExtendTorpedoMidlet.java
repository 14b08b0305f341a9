/*
 * Extends the game MIDlet so that the splash canvas appears before the game and hands over to it
 * when its timer ends. originCanvas records the game's screen once it is known. startApp shows the
 * splash while it is still pending, and startOriginApp, called from the splash thread, builds or
 * restores the game screen.
 */
package unnamed;

import com.X;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ExtendTorpedoMidlet extends X{
	AdvertTorpedoLi advSlip;
	Displayable originCanvas;
	
	public ExtendTorpedoMidlet()
	{
		advSlip = AdvertTorpedoLi.Instance(this);
		originCanvas = Display.getDisplay(this).getCurrent();
	}
	
	public void destroyApp(boolean unconditional) {
		super.destroyApp(unconditional);
	}

	public void pauseApp() {
		super.pauseApp();
	}

	public void startApp() {
		
		Display display = Display.getDisplay(this);
		Displayable cur = display.getCurrent();
		
		if(originCanvas == advSlip)
		{
			super.startApp();
			
			return;
		}
		
		if(cur != null && originCanvas == null)
		{
			originCanvas = cur;
		}

		if(advSlip.isStartScreen())
		{
			display.setCurrent(advSlip);
		}
		else
		{
			super.startApp();
		}
	}
	
	public void startOriginApp()
	{
		if(originCanvas == null)
		{
			super.startApp();
			originCanvas = Display.getDisplay(this).getCurrent();
			if(originCanvas == advSlip)
			{
				// the switch to the game is still queued for the display's thread
				originCanvas = game;
			}
		}
		
		Display.getDisplay(this).setCurrent(originCanvas);
		
		// If the switch did not take effect, starting again makes X either build the canvas or
		// notify the existing one.
		if(!originCanvas.isShown())
		{
			super.startApp();
		}
	}
	
	public void destroyOriginApp()
	{
		destroyApp(true);
	}
}
