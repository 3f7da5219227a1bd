package syvoNix;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet class.
 */

public class MsStart extends MIDlet {	
	private Display display;//Display object	
	private  GameController game;//A GameController object
	private Displayable previousDisplayable;
	private boolean started = false;
	
	
	/**
	 * Lets the application know that it is about to be paused	 
	 */
	public void pauseApp() {
		
	}

	/**
	 * Shuts the game down, restores the previous screen and closes the application	 
	 */
	public void destroyApp(boolean unconditionally) {
		try {
			// game is null if startApp failed before constructing it; then there is nothing to
			// save.
			if(game!=null) game.save();
		}
		catch(Exception exc) {
			game.showError(exc);
		}	
		display.setCurrent(previousDisplayable);
		notifyDestroyed();
	}
	
	/**
	 * Creates and starts the game on the first start	 
	 */
	public void startApp() {
		try {
			if(!started)	{
				display=Display.getDisplay(this);
				// The screen shown before launch is kept so destroyApp can put it back when the
				// game exits.
				previousDisplayable=display.getCurrent();
				game=new GameController(this,display);
				game.init();
				// Set only after init() returns, so a failed start leaves it false and a later
				// startApp retries the whole setup.
				started = true;
			}			
		}
		catch(Exception ex) {
			ex.printStackTrace();
			destroyApp(true);
		}
		catch(Error ex1) {
			ex1.printStackTrace();
			destroyApp(true);
		}
	}
	
	public Display getDisplay() {
		return display;
	}
}
