/*
 * Lists the level names and moves a highlight with up/down or 2/8, wrapping at both ends. Select
 * or 5 confirms the highlight, and the back key also keeps the highlighted level. In both cases
 * the choice goes to the controller and the menu is requested. The background, logo and hint are
 * drawn once per show, but the names are redrawn on every paint so the highlight follows the
 * selection.
 */
package syvoNix;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LevelSelectLayer extends Layer {

	private String[] levelNames = null;

	private boolean painted = false;

	private int selectedIndex;

	private PixelImage logo;

	private PixelImage background;

	private GameController app;

	public LevelSelectLayer(GameController app, int width, int height) {
		super(width, height);
		this.app = app;
		levelNames = app.getStrings(16);
		selectedIndex = 1;
		background = new PixelImage("/res/4.tmi", false);
		logo = new PixelImage(getWidth() - 60, 58, true);
	}

	public void onKeyPressed(int key) {
		if (isVisible())
			switch (key) {
			case -7:
				setVisible(false);
				app.getMenu().requestVisible(true);
				app.setLevel(selectedIndex);
				break;
			case -6:
			case Canvas.KEY_NUM5:
				app.setLevel(selectedIndex);
				setVisible(false);
				app.getMenu().requestVisible(true);
				break;
			case -1:
			case Canvas.KEY_NUM2:
				// Moving up from the first entry wraps to the last one.
				selectedIndex--;
				if (selectedIndex < 0)
					selectedIndex = levelNames.length - 1;
				break;
			case -2:
			case Canvas.KEY_NUM8:
				selectedIndex++;
				selectedIndex %= levelNames.length;
				break;
			}
	}

	protected void onShowRequested() {
		app.getSplash().setVisible(true);
		// Each time the screen is requested, the highlight starts on the controller's current
		// level.
		selectedIndex = app.getLevel();
	}

	protected void onHide() {
		background.release();
		logo.release();
	}

	protected void onShow() {
		try {
			painted = false;
			background.load();
			logo.load();
			logo.drawFrame();
			app.getSplash().setVisible(false);
		} catch (Throwable t) {
			app.showError(t);
		}
	}

	public void paintContent(Graphics g) {

		if (!painted) {
			painted = true;
			app.drawBackground(g, this, background);
			logo.drawAt((getWidth() - logo.getWidth()) / 2, 24, 0, g);
			g.setFont(GameController.TINY_FONT);
			drawOutlinedText(g, app.getLabelText(15), getWidth() / 2,
					getHeight() - 2, Graphics.HCENTER | Graphics.BOTTOM,
					0xfff7d047);
		}

		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM));
		for (int i = 0; i < levelNames.length; i++) {
			int c = 0xff999999;
			if (i == selectedIndex)
				c = 0xfff7d047;
			// Names are spaced 16 pixels apart starting at y 29, so the third name (i = 2) is
			// drawn at y 61.
			drawOutlinedText(g, levelNames[i], getWidth() / 2,
					29 + (i << 4), Graphics.HCENTER | Graphics.TOP, c);
		}

		app.drawArrow(g, false);
	}

}
