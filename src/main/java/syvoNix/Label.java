/*
 * A text layer whose size follows its text and font. By default the text is drawn with a dark
 * offset copy behind it.
 */
package syvoNix;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * GUI'de metnin gösterilmesi için gerekli olan çekirdek işlemleri kapsayan
 * sınıf
 */
public class Label extends Layer {

	private String text = "";

	private int color = 0xffffff00;

	private Font font = Font.getDefaultFont();

	private boolean outlined = true;

	/**
	 * The font is set before the text so that the size computed in setText uses this font.
	 */
	public Label(String text, Font font, int color) {
		super(0, 0);
		this.font = font;
		setColor(color);
		setText(text);
		setVisible(true);
	}

	public Label(String text, int x, int y) {
		super(0, 0);
		setPosition(x, y);
		setVisible(true);
		setText(text);
	}

	protected void paintContent(Graphics g) {
		g.setFont(font);
		if (outlined)
			drawOutlinedText(g, text, 3, 1, Graphics.TOP | Graphics.LEFT, color);
		else {
			g.setColor(color);
			g.drawString(text, 3, 1, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void updateSize() {
		// Adds 4 pixels to the text width and 1 to the font height. This leaves room for the draw
		// offset of 3 and the one-pixel shadow copy.
		setSize(font.stringWidth(text) + 4, font.getHeight() + 1);
	}

	public void setFont(Font font) {
		this.font = font;
		updateSize();
	}

	public void setText(String text) {
		this.text = text;
		updateSize();
	}

	public void setColor(int color) {
		this.color = color;
	}

}
