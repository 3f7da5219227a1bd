/*
 * Draws the start screen layer: a white page with a logo from /res/logo.tmi centred on it, or,
 * once the logo is hidden, label 17 as outlined text. The logo loads when turned on and is dropped
 * when turned off.
 */
package syvoNix;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class RandomSource extends Layer{

	private GameController game;
	private int screenHeight = 0;
	private int screenWidth = 0;
	private PixelImage logo = null;
	private boolean logoShown;
	public RandomSource(GameController control,int w, int h){
		super(w,h);
		screenWidth = w;
		screenHeight = h;
		game = control;
		setLogoShown(true);
	}
	/**
	 * Blocks the calling thread for 1.5 s when the logo was showing, so it stays on screen before
	 * the layer goes.
	 */
	public void onHide(){
		if(logoShown)
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
			}
		logoShown = false;
	}
	public void onShow(){
	}
	protected void paintContent(Graphics g){
		g.setColor(0xffffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		if(logoShown){
			int x = (g.getClipWidth()-logo.getWidth())/2;
			int y = (g.getClipHeight()-logo.getHeight())/2;
			logo.drawAt(x, y, 0, g);
		}
		else{
			g.setFont(GameController.SMALL_FONT);
			drawOutlinedText(g, (game.getLabelText(17)), getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.TOP, 0xfff7d047);
			
		}
	}
	public void setLogoShown(boolean logoShown) {
		this.logoShown = logoShown;
		if(logoShown)
		{
			logo = new PixelImage("/res/logo.tmi", false);
			try {
				logo.load();
			} catch (IOException e) {
				
				game.showError(e);
			}
		}
		else{
			logo = null;
		}
	}
}
