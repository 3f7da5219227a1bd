/*
 * Shows a looping list of text lines on a black screen that drifts upward over time. The up and
 * down keys nudge the scroll by three lines, and the back key returns to the menu.
 */
package syvoNix;

import javax.microedition.lcdui.Graphics;

public class CreditsLayer extends Layer {
	private GameController app;

	private static String[] creditLines;

	private int scrollOffset;

	private long startTime;

	public CreditsLayer(GameController app, int width, int height) {
		super(width, height);
		this.app = app;
		creditLines = app.getStrings(12);
	}

	public void onKeyPressed(int key) {
		switch (key) {
		case -7:
			setVisible(false);
			app.getMenu().requestVisible(true);
			break;
		case -1:
			// Up moves back three lines but never goes before the first line.
			scrollOffset -= 3;
			if (scrollOffset < 0)
				scrollOffset = 0;
			break;
		case -2: // down
			scrollOffset += 3;
			break;
		}
	}

	public void onShow() {
		startTime = System.currentTimeMillis();
		scrollOffset = 0;
	}

	public void paintContent(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setFont(GameController.TINY_FONT);
		{
			int lh = g.getFont().getHeight() + 1;
			int yPos = (int) (System.currentTimeMillis() - startTime) / 150
					+ scrollOffset * lh;
			yPos = yPos % (creditLines.length * lh);
			int yPosReal = 4 - yPos % lh;
			for (int i = yPos / lh; i < creditLines.length + yPos / lh; i++) {
				if (yPosReal < getHeight() + lh && yPosReal > -lh) {
					String line = creditLines[i % creditLines.length];
					if (line.length() > 0) {
						int anchor = Graphics.TOP | Graphics.LEFT;
						int px = 1;
						int color = 0xffffffff;
						// A leading % centers the line. A following @, £ or $ then picks a colour
						// and is removed from the text.
						if (line.charAt(0) == '%') {
							line = line.substring(1);
							anchor = Graphics.TOP | Graphics.HCENTER;
							px = g.getClipWidth() / 2;
						}
						switch (line.charAt(0)) {
						case '@':
							color = 0xff00ccff;
							line = line.substring(1);
							break;
						case '£':
							color = 0xffffbb00;
							line = line.substring(1);
							break;
						case '$':
							color = 0xffff0000;
							line = line.substring(1);
							break;
						}
						g.setColor(color);
						g.drawString(line, px, yPosReal, anchor);
					}
					yPosReal += lh;
				}
			}
		}

		app.drawArrow(g, false);
	}

}
