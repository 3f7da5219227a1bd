/*
 * Shows five high-score rows, each with its place number and, for positive scores, a rank name and
 * the amount. Showing happens in stages: a show request raises the splash, onShow loads the images
 * and hides the splash, and onHide frees them. The screen content is drawn only once per show.
 */
package syvoNix;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class HighScoreLayer extends Layer {

	private String[] rankNames;

	private PixelImage background;

	private PixelImage rowImage;

	private GameController app;

	private boolean painted = false;

	public HighScoreLayer(GameController app, int width, int height) {
		super(width, height);
		this.app = app;
		rankNames = app.getStrings(1);
		background = new PixelImage("/res/4.tmi", true);
		rowImage = new PixelImage(getWidth() - 16, (getHeight() / 5) + 1, true);
	}

	/**
	 * Higher amounts give lower indices, one step per 500, clamped to the name list. With six
	 * names, 1200 gives 6 - 2 = 4 and 5000 gives 0.
	 */
	public int rankIndex(int money) {
		return Math.min(rankNames.length - 1, Math.max(0, rankNames.length
				- (money / 500)));
	}

	public void onKeyPressed(int key) {
		switch (key) {
		case -7:
			setVisible(false);
			app.getMenu().requestVisible(true);
			break;
		}
	}

	protected void onShowRequested() {
		app.getSplash().setVisible(true);
	}

	protected void onHide() {
		background.release();
		rowImage.release();
	}

	protected void onShow() {
		try {
			painted = false;
			background.load();
			rowImage.load();
			rowImage.drawFrame();
			app.getSplash().setVisible(false);
		} catch (IOException ioe) {
			app.showError(ioe);
		}
	}

	protected void paintContent(Graphics g) {

		if (!painted) {
			painted = true;
			app.drawBackground(g, this, background);

			for (int i = 0; i < 5; i++) {
				// Each row starts one pixel before the previous row image ends, so neighbouring
				// rows overlap by one pixel.
				int yPos = (i * (rowImage.getHeight() - 1)) + 1;
				rowImage.drawAt((getWidth() - rowImage.getWidth()) / 2, yPos,
						0, g);

				g.setFont(GameController.BIG_FONT);
				drawText(g, "" + (i + 1) + ".", 13, yPos + 1, 0xfff7d047);

				String rankName = "-";

				if (app.getHighScores()[i] > 0) {
					rankName = rankNames[rankIndex(app.getHighScores()[i])];
				}

				if (app.getHighScores()[i] > 0) {
					g.setFont(GameController.TINY_FONT);
					drawText(g, rankName, 33, yPos + 4, 0xfff7d047);

					drawText(g, "$" + app.getHighScores()[i], 33, yPos + 14,
							0xfff7d047);
				}
			}
			app.drawArrow(g, false);
		}
	}

}
