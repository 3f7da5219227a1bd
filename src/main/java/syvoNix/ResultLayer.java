package syvoNix;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class ResultLayer extends Layer {

	private PixelImage background;

	private PixelImage icon;

	private Label headerLabel, captionLabel, valueLabel, versionLabel;

	private GameController app;

	private boolean painted = false;

	public ResultLayer(GameController app, int width, int height) {
		super(width, height);
		this.app = app;
		// The labels form a column. Each one uses direction 2 to sit just below the previous
		// label. centerIn then changes only x, so the vertical chain is kept. placeRelativeTo must
		// run before centerIn, because it also sets x.
		headerLabel = new Label(app.getLabelText(4), GameController.TINY_FONT,
				0xfff7d047);
		headerLabel.centerIn(this);

		// This constructor keeps the default color. setFont resizes the label for the big font.
		// refresh() replaces the text with the score.
		versionLabel = new Label("1. 2005", 0, 0);
		versionLabel.setFont(GameController.BIG_FONT);
		versionLabel.placeRelativeTo(headerLabel, 2);
		versionLabel.centerIn(this);

		captionLabel = new Label(app.getLabelText(5), GameController.TINY_FONT,
				0xfff7d047);
		captionLabel.placeRelativeTo(versionLabel, 2);
		captionLabel.centerIn(this);

		valueLabel = new Label("", GameController.TINY_FONT, 0xfff7d047);
		valueLabel.placeRelativeTo(captionLabel, 2);
		valueLabel.centerIn(this);

		addChild(headerLabel);
		addChild(versionLabel);
		addChild(captionLabel);
		addChild(valueLabel);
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

		int totalMoney = app.calcScore();

		// Re-centered after every text change, because setText changes the label width.
		versionLabel.setText("" + totalMoney);
		versionLabel.centerIn(this);

		int rankIndex = app.getLogPanel().rankIndex(totalMoney);

		valueLabel.setText(app.getLabel(1, rankIndex));
		valueLabel.centerIn(this);
		// Showing the result discards the saved game, so the menu's continue item becomes
		// disabled.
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
