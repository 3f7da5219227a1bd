/*
 * Full-screen canvas that sends key presses and releases to one current layer and paints that
 * layer. If the clip is under 128 pixels on either side, it paints a warning instead. Painting is
 * driven by run, which requests a repaint, sleeps 20 ms and queues itself again on the display
 * thread until stop clears the flag. Key handling and repaint requests lock the canvas. Exceptions
 * and errors raised during paint or run are stored in errorMessage rather than passed on.
 */
package syvoNix;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Uygulamanın oluşturduğu katmanları çizen,kullanıcı olaylarını ilgili
 * katmanlara gönderen ana canvas sınıfıdır.
 */
public class GameCanvas extends FullCanvas implements Runnable {

	public String errorMessage;

	private Layer currentLayer = null;

	private String tooSmallMessage = "Screen too small";

	private long lastPaintTime;

	private MIDlet midlet;

	private long frameCount;

	private long fpsWindowStart;

	public GameCanvas(MIDlet midlet) {
		this.midlet = midlet;
	}

	/**
	 * Kullanıcı tuşlara bastığında,mevcut katmana bu olayı gönderir.
	 */
	protected void keyPressed(int keyCode) {
		if (currentLayer != null) {
			synchronized (this) {
				currentLayer.keyPressed(keyCode);
			}
		}
	}

	public void keyReleased(int keyCode) {
		if (currentLayer != null) {
			synchronized (this) {
				currentLayer.keyReleased(keyCode);
			}
		}
	}

	public void paint(Graphics g) {

		frameCount++;

		int frameRate = 0;

		long curTime = System.currentTimeMillis();

		// The frame count restarts every five seconds. Starting the new window one millisecond
		// back keeps the divisor at least 1 right after a reset.
		if (curTime - fpsWindowStart > 5000) {
			frameCount = 0;
			fpsWindowStart = curTime - 1;
		}

		frameRate = (int) (frameCount * 1000)
				/ (int) (curTime - fpsWindowStart);

		try {

			if ((g.getClipHeight() < 128) || (g.getClipWidth() < 128)) {
				Layer.drawText(g, tooSmallMessage, 2, 2, 0xffff0000);
			} else {
				if (currentLayer != null) {
					currentLayer.paint(g);
				}
			}

			lastPaintTime = System.currentTimeMillis();

		} catch (Exception e) {
			errorMessage = e.getMessage();
		} catch (Error er) {
			errorMessage = er.getMessage();
		}

	}

	private boolean running = true;

	public void run() {
		try {
			if (running) {
				synchronized (this) {
					repaint();
				}
				Thread.sleep(20);
				Display.getDisplay(midlet).callSerially(this);
			}
		} catch (Exception e) {
			errorMessage = e.getMessage();
		} catch (Error er) {
			errorMessage = er.getMessage();
		}
	}

	public void setLayer(Layer layer) {
		this.currentLayer = layer;
	}

	public void stop() {
		running = false;
	}

}
