/*
 * Draws the whole board as a small picture, with each tile a 2×2 block of its TileType short
 * value. The picture is centred on the screen, and a two-pixel white frame marks the part that the
 * MapScreen view shows. renderTiles fills the buffer in onShow and onHide releases it, so it holds
 * pixels only while the layer is shown. Each paint first advances and centres the view, so the
 * frame follows it.
 */
package syvoNix;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BoardView extends Layer {
    private GameController game;
    private PixelImage buffer;
    private MapGenerator board;

    public BoardView(GameController g, int width, int height) {
        super(width, height);
        game = g;
        board = game.getMap();
        super.setVisible(false);
        buffer = new PixelImage(board.getWidth() * 2, board.getHeight() * 2, false);
    }

    /**
     * The top-left pixel index is 2x + 2y·bufferWidth. With buffer width 8, cell (1,2) gives 2 +
     * 32, so pixels 34, 35, 42 and 43 are set.
     */
    public void fillCell(int x, int y, short color) {
        int i = x * 2, j = y * 2 * buffer.getWidth();
        buffer.getPixels()[i + j] = color;
        buffer.getPixels()[i + 1 + j] = color;
        buffer.getPixels()[i + j + buffer.getWidth()] = color;
        buffer.getPixels()[i + 1 + j + buffer.getWidth()] = color;
    }

    public void onKeyPressed(int key) {
        if (isVisible()) {
            switch (key) {
                case -7:
                    setVisible(false);
                    game.getView().requestVisible(false);
                    game.getMenu().requestVisible(true);
                    break;
                case Canvas.KEY_POUND:
                    game.setPaused(true);
                    setVisible(false);
                    game.getView().requestVisible(true);
                    break;
                default:
                    game.getView().handleMoveKey(key);
                    break;
            }
        }
    }

    public void onShowRequested() {
        game.getSplash().setVisible(true);
    }

    public void onHide() {
        buffer.release();
    }

    public void onShow() {
        try {
            buffer.load();
            renderTiles();
        } catch (IOException e) {
            game.showError(e);
        }
    }

    protected void paintContent(Graphics g) {
        MapScreen map = game.getView();
        map.updateMovement();
        map.centerView();
        int viewCols = map.getViewCols();
        int viewRows = map.getViewRows();
        int viewX = map.getViewX();
        int viewY = map.getViewY();
        // These are the margins that centre the buffer. A 240-pixel clip and a 200-pixel buffer
        // give ox 20, and the four bands painted next cover that margin.
        int ox = (g.getClipWidth() - buffer.getWidth()) / 2;
        int oy = (g.getClipHeight() - buffer.getHeight()) / 2;
        g.setColor(0xFF4433BB);
        g.fillRect(0, 0, g.getClipWidth(), oy);
        g.fillRect(0, oy + buffer.getHeight(), g.getClipWidth(), oy);
        g.fillRect(0, oy, ox, buffer.getHeight());
        g.fillRect(ox + buffer.getWidth(), oy, ox, buffer.getHeight());
        buffer.drawAt(ox, oy, 0, g);
        g.setColor(0xFFFFFFFF);
        // drawRect covers width + 1 pixels, so this outline runs from one pixel before the
        // viewport's first buffer pixel to one pixel past its last. The second outline lies one
        // pixel further out.
        g.drawRect(ox + viewX * 2 - 1, oy + viewY * 2 - 1, viewCols * 2 - 1 + 2, viewRows * 2 - 1 + 2);
        g.drawRect(ox + viewX * 2 - 2, oy + viewY * 2 - 2, viewCols * 2 + 1 + 2, viewRows * 2 + 1 + 2);
        drawText(g, "#", getWidth() - 8, getHeight() - 10, 0xFFF7D047);
    }

    public void renderTiles() {
        TileType type = null;
        TileType prevType = null;
        short shortValue = 0;
        short[] pixels = buffer.getPixels();
        int height = buffer.getHeight() / 2;
        int width = buffer.getWidth() / 2;
        int i = width * 2;
        int j = i;
        int l = 0;
        // l walks each even pixel row and i, which starts one buffer row ahead, walks the odd row
        // below it. After each tile row both skip a row, because that row is already written.
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                type = board.getTile(col, row);
                if (type != prevType) {
                    prevType = type;
                    shortValue = prevType.getShortValue();
                }
                pixels[i++] = shortValue;
                pixels[l++] = shortValue;
                pixels[i++] = shortValue;
                pixels[l++] = shortValue;
            }
            l += j;
            i += j;
        }
    }
}
