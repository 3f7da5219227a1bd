/*
 * Main menu: a vertical list where up/down or 2/8 move a wrapping highlight and select or 5 acts
 * on it. Entry 0 works only after the map has been generated; until then it is dimmed and
 * navigation skips it. Most entries hide the menu and request another screen from the controller.
 * Entry 1 also asks the view to reset, and entry 5 destroys the MIDlet.
 */
package syvoNix;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MainMenuLayer extends Layer {

	private int selectedIndex = 1;

	private String[] menuItems = null;

	private PixelImage background;

	private PixelImage logo;

	private boolean painted = false;

	private GameController app;

	public MainMenuLayer(GameController app, int width, int height) {
		super(width, height);
		this.app = app;
		menuItems = app.getStrings(2);
		background = new PixelImage("/res/4.tmi", false);
		logo = new PixelImage(getWidth() - 50, 105, true);
	}

	public void onKeyPressed(int key) {
		if (isVisible())
			switch (key) {
			case Canvas.KEY_NUM2:
			case -1:
				selectedIndex--;
				if (selectedIndex < 0)
					selectedIndex = menuItems.length - 1;
				// For example, with six entries and no map, moving up from 1 reaches 0, which is
				// then pushed to the last entry, 5.
				if (selectedIndex == 0 && !app.getMap().isGenerated())
					selectedIndex = menuItems.length - 1;
				break;
			case Canvas.KEY_NUM8:
			case -2:
				selectedIndex++;
				selectedIndex %= menuItems.length;
				// In the same way, moving down from the last entry wraps to 0, which is then
				// pushed on to 1.
				if (selectedIndex == 0 && !app.getMap().isGenerated())
					selectedIndex = 1;
				break;
			case Canvas.KEY_NUM5:
			case -6:
				switch (selectedIndex) {
				case 5:
					app.getMidlet().destroyApp(true);
					break;
				case 0:
					if (app.getMap().isGenerated()) {
						setVisible(false);
						app.getView().requestVisible(true);
					}
					break;
				case 1:
					setVisible(false);
					app.getView().requestVisible(true);
					app.getView().requestReset();
					break;
				case 2:
					setVisible(false);
					app.getLevelSelect().requestVisible(true);
					break;
				case 3:
					setVisible(false);
					app.getLogPanel().requestVisible(true);
					break;
				case 4:
					setVisible(false);
					app.getInfoPanel().requestVisible(true);
					break;
				}
				break;
			}
	}

	protected void onShowRequested() {
		app.getSplash().setVisible(true);
	}

	protected void onHide() {
		background.release();
		logo.release();
	}

	protected void onShow() {
		try {
			// When a map exists, the highlight starts on entry 0.
			if (app.getMap().isGenerated())
				selectedIndex = 0;
			background.load();
			logo.load();
			logo.drawFrame();
			app.getSplash().setVisible(false);
			painted = false;
		} catch (Throwable t) {
			app.showError(t);
		}
	}

	public void paintContent(Graphics g) {

		if (!painted) {
			app.drawBackground(g, this, background);
			logo.drawAt((getWidth() - logo.getWidth()) / 2, 10, 0, g);

			painted = true;
		}

		// The hint and the entries are drawn on every paint. Only the background and logo are
		// limited to the first paint after show.
		g.setFont(GameController.TINY_FONT);
		drawOutlinedText(g, app.getLabelText(15), getWidth() / 2,
				getHeight() - 2, Graphics.HCENTER | Graphics.BOTTOM,
				0xfff7d047);

		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM));
		for (int i = 0; i < menuItems.length; i++) {

			int c = 0xff999999;
			if (selectedIndex == i)
				c = 0xfff7d047;
			if (i == 0) {
				if (!app.getMap().isGenerated())
					c = 0xff333333;
			}
			drawOutlinedText(g, menuItems[i], getWidth() / 2, 14 + (i << 4),
					Graphics.HCENTER | Graphics.TOP, c);
		}

		app.drawArrow(g, true);
	}

	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}

}
