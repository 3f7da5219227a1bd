/*
 * Base for screen elements: a rectangle with position, size, visibility and an ordered list of
 * child layers. Painting clips to the layer rectangle and moves the origin to its corner, so
 * children are positioned relative to their parent. It then draws the layer's own content followed
 * by its children, and undoes the clip and translation. Key events reach each child first and then
 * the layer's own handler. Visibility changes at once through setVisible, or a few paints later
 * through requestVisible.
 */
package syvoNix;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * NEIGHBOR_OFFSETS holds x,y steps: 0 up, 1 right, 2 down, 3 left, then the diagonals. placeRelativeTo
 * indexes into it.
 */
public class Layer {

	// X,Y
	public static final int[][] NEIGHBOR_OFFSETS = new int[][] { { 0, -1 },
			{ 1, 0 }, { 0, 1 }, { -1, 0 }, { 1, -1 }, { 1, 1 }, { -1, 1 },
			{ -1, -1 } };

	private int transitionTicks;

	public int[] savedClip = null;

	private boolean pendingVisible;

	private boolean visible;

	private Vector children = new Vector();

	private int height;

	private int width;

	private int x = 0;

	private int y = 0;

	private int originX;

	private int originY;

	private int scrollX;

	private int scrollY;

	private boolean transitionPending;

	public Layer(int width, int height) {
		this.width = width;
		this.height = height;
		visible = false;
	}

	protected Layer() {
	}

	/**
	 * Adding the same layer twice throws an Error. The child's parent link is set here.
	 */
	public final void addChild(Layer layer) {
		if (children.contains(layer))
			throw new Error("Layer already exists");
		children.addElement(layer);
		layer.parent = this;
	}

	public void centerX(int centerX) {
		x = centerX - width / 2;
	}

	public static int centerOffset(int parentSize, int childSize) {
		return (parentSize - childSize) / 2;
	}

	public int offsetToCenter(int childWidth) {
		return centerOffset(width, childWidth);
	}

	public void centerIn(Layer parent) {
		setPosition(parent.offsetToCenter(getWidth()), getY());
	}

	public void placeRelativeTo(Layer parent, int direction, int xShift,
			int yShift) {
		// For direction 2 (down), this layer's top is placed at the parent's bottom edge. For
		// direction 3 (left), its right edge meets the parent's left edge.
		int xMod = NEIGHBOR_OFFSETS[direction][0];
		int yMod = NEIGHBOR_OFFSETS[direction][1];

		int parentX = parent.getX();
		int parentY = parent.getY();

		if (xMod > 0) {
			parentX += parent.getWidth();
		} else if (xMod < 0) {
			parentX -= getWidth();
		}

		if (yMod > 0) {
			parentY += parent.getHeight();
		} else if (yMod < 0) {
			parentY -= getHeight();
		}

		setPosition(parentX + xShift, parentY + yShift);
	}

	public void placeRelativeTo(Layer parent, int direction) {
		placeRelativeTo(parent, direction, 0, 0);
	}

	public static void drawText(Graphics g, String text, int x, int y,
			int textColor) {
		drawOutlinedText(g, text, x, y, Graphics.TOP | Graphics.LEFT, textColor);
	}

	public static void drawOutlinedText(Graphics g, String text, int x, int y,
			int justify, int textColor) {
		// The black copies at the point and one pixel down-right leave a shadow showing at the
		// bottom-right once the coloured pass is drawn.
		g.setColor(0xff000000);
		g.drawString(text, x, y, justify);
		g.drawString(text, x + 1, y + 1, justify);
		g.setColor(textColor);
		g.drawString(text, x, y, justify);
	}

	protected void restoreGraphics(Graphics g) {
		// Undoes the translation made in applyClip and restores the clip saved there, so it must
		// follow applyClip on the same Graphics.
		g.translate(-(originX - scrollX), -(originY - scrollY));
		g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
	}

	public void clampTo(Layer bounds) {
		// Keeps the layer within the width and height of the bounds layer, checking the low edge
		// first.
		if (x < 0) {
			x = 0;
		} else if (x + width > bounds.width) {
			x = bounds.width - width;
		}

		if (y < 0) {
			y = 0;
		} else if (y + height > bounds.height) {
			y = bounds.height - height;
		}
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public boolean isVisible() {
		return visible;
	}

	public void keyPressed(int keyCode) {
		dispatchKeyPressed(keyCode);
		onKeyPressed(keyCode);
	}

	protected void dispatchKeyPressed(int key) {
		Enumeration e = null;
		e = children.elements();
		while (e.hasMoreElements()) {
			Layer l = (Layer) e.nextElement();
			l.keyPressed(key);
		}
	}

	protected synchronized void onKeyPressed(int key) {
	}

	public void keyReleased(int keyCode) {
		dispatchKeyReleased(keyCode);
		onKeyReleased(keyCode);
	}

	protected void dispatchKeyReleased(int key) {
		Enumeration e = null;
		e = children.elements();
		while (e.hasMoreElements()) {
			Layer l = (Layer) e.nextElement();
			l.keyReleased(key);
		}
	}

	protected synchronized void onKeyReleased(int key) {
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	private Layer parent = null;

	protected synchronized void onShowRequested() {
	}

	protected synchronized void onHide() {
	}

	protected synchronized void onShow() {
	}

	public void paint(Graphics g) {

		// A pending request takes effect on the third paint after it was made, because the tick
		// count starts at 0 and must exceed 2. This check runs even while the layer is hidden.
		if (transitionPending) {
			transitionTicks++;
			if (transitionTicks > 2) {
				setVisible(pendingVisible);
				transitionPending = false;
			}
		}

		if (isVisible()) {
			applyClip(g);
			// The finally block restores the Graphics even if the content or a child throws, so
			// siblings and the caller are not drawn shifted.
			try {
				paintContent(g);
				paintChildren(g);
			} finally {
				restoreGraphics(g);
			}
		}
	}

	protected void paintChildren(Graphics g) {
		Enumeration e = null;
		e = children.elements();
		while (e.hasMoreElements()) {
			Layer l = (Layer) e.nextElement();
			l.paint(g);
		}
	}

	protected void applyClip(Graphics g) {
		savedClip = new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(),
				g.getClipHeight() };

		// The new clip is the intersection of the current clip and this layer's rectangle, in the
		// parent's coordinates.
		int minX = savedClip[0];
		int minY = savedClip[1];
		int maxX = minX + savedClip[2];
		int maxY = minY + savedClip[3];

		int actualMaxX = x + width;
		int actualMaxY = y + height;

		minX = Math.max(x, minX);
		minY = Math.max(y, minY);
		maxX = Math.min(actualMaxX, maxX);
		maxY = Math.min(actualMaxY, maxY);

		int[] clip = new int[] { minX, minY, maxX - minX, maxY - minY };
		g.setClip(clip[0], clip[1], clip[2], clip[3]);

		originX = x;
		originY = y;
		g.translate(originX - scrollX, originY - scrollY);
	}

	protected synchronized void paintContent(Graphics g) {
	}

	public final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public final void setVisible(boolean value) {
		// onShow and onHide fire only when visibility actually changes, so repeating the current
		// value triggers neither.
		if (value != visible) {
			if (value) {
				onShow();
			} else {
				onHide();
			}
		}
		visible = value;
	}

	public final void requestVisible(boolean value) {
		// onShowRequested runs at once, before the delayed change, so subclasses can prepare while
		// the switch is still pending.
		if (value && !visible) {
			onShowRequested();
		}
		transitionPending = true;
		transitionTicks = 0;
		pendingVisible = value;
	}

}
