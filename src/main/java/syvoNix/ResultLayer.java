/*
 * End-of-game screen that shows a header, the score, a caption and a rank name as child labels,
 * stacked and centered above a background and icon. The background and icon are drawn once per
 * show. refresh fills the label texts from the controller's coins, score and rank. Because the
 * labels are children, they repaint on every frame over the content.
 */
package syvoNix;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ResultLayer extends Layer {

	private PixelImage background;

	private PixelImage icon;

	private Label headerLabel, captionLabel, rankLabel, scoreLabel;

	private GameController app;

	private boolean painted = false;

	public ResultLayer(GameController app, int width, int height) {
		super(width, height);
		this.app = app;
		headerLabel = new Label(app.getLabelText(4), GameController.TINY_FONT,
				0xfff7d047);
		headerLabel.centerIn(this);

		scoreLabel = new Label("1. 2005", 0, 0);
		scoreLabel.setFont(GameController.BIG_FONT);
		// Each label is placed below the one before it (direction 2) and then centered
		// horizontally, so the vertical order is fixed at construction.
		scoreLabel.placeRelativeTo(headerLabel, 2);
		scoreLabel.centerIn(this);

		captionLabel = new Label(app.getLabelText(5), GameController.TINY_FONT,
				0xfff7d047);
		captionLabel.placeRelativeTo(scoreLabel, 2);
		captionLabel.centerIn(this);

		rankLabel = new Label("", GameController.TINY_FONT, 0xfff7d047);
		rankLabel.placeRelativeTo(captionLabel, 2);
		rankLabel.centerIn(this);

		addChild(headerLabel);
		addChild(scoreLabel);
		addChild(captionLabel);
		addChild(rankLabel);
		background = new PixelImage("/res/4.tmi", true);
		icon = new PixelImage(112, 66, true);
	}

	public void onKeyPressed(int key) {
		switch (key) {
		case -7:
			setVisible(false);
			app.getMenu().requestVisible(true);
			break;
		}
	}

	public void refresh() {
		// Below -10 coins, the header switches to label 3; otherwise it shows label 4.
		headerLabel.setText(app.getLabelText(app.getCoins() < -10 ? 3 : 4));
		headerLabel.centerIn(this);

		// Only the texts change here. Each label is re-centered because its width follows the new
		// text.
		int score = app.calcScore();

		scoreLabel.setText("" + score);
		scoreLabel.centerIn(this);

		// The rank index comes from the log panel's rankIndex and selects the name shown from
		// string group 1.
		int rankIndex = app.getLogPanel().rankIndex(score);

		rankLabel.setText(app.getLabel(1, rankIndex));
		rankLabel.centerIn(this);
		app.getMap().invalidate();
	}

	protected void onShowRequested() {
		app.getSplash().setVisible(true);
	}

	protected void onHide() {
		background.release();
		icon.release();
	}

	protected void onShow() {
		try {
			painted = false;
			background.load();
			icon.load();
			icon.drawFrame();
			app.getSplash().setVisible(false);
		} catch (IOException e) {
			app.showError(e);
		}
	}

	protected void paintContent(Graphics g) {

		if (!painted) {
			painted = true;
			app.drawBackground(g, this, background);
			int yPos = 2;
			int xPos = (getWidth() - icon.getWidth()) / 2;
			icon.drawAt(xPos, yPos, 0, g);
		}

		app.drawArrow(g, false);
	}

}
