package syvoNix;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The real MIDlet started on MicroEmulator's device without a window. The game thread is stopped,
 * so a test ticks the game itself; painting goes into an off-screen image.
 */
class Phone {

	/**
	 * Soft and arrow keys use negative codes; digit keys are passed as their characters, such as
	 * '5'.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static {
		EmulatorContext ctx = new EmulatorContext() {
			final DisplayComponent dc = new NoUiDisplayComponent();
			final InputMethod im = new J2SEInputMethod();
			final DeviceDisplay dd = new J2SEDeviceDisplay(this);
			final FontManager fm = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return dc; }
			public InputMethod getDeviceInputMethod() { return im; }
			public DeviceDisplay getDeviceDisplay() { return dd; }
			public FontManager getDeviceFontManager() { return fm; }
			// Resources such as /rgb332.tmi are read from the test classpath.
			public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		Common common = new Common(ctx);
		// The record store lives in memory, so a save outlives a new Phone within one test run but
		// not the run itself.
		common.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory" })),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
				J2SEDevice.class);
	}

	/** The phone started last; its canvas still repaints itself through callSerially. */
	private static Phone last;

	final MsStart midlet;
	final GameController game;
	final GameCanvas canvas;
	/**
	 * Matches the 176 by 220 screen the tests read back.
	 */
	final Image screen = Image.createImage(176, 220);

	/** Starts the MIDlet on an empty record store and shows the main menu. */
	static Phone fresh() throws Exception {
		try {
			RecordStore.deleteRecordStore("SyvoNix");
		} catch (Exception none) {
		}
		return new Phone();
	}

	/** Starts the MIDlet again on the record store as the last run left it. */
	Phone() throws Exception {
		// All MIDlets made on one thread share one MIDletContext, so the last canvas's callSerially
		// would land on the display of the MIDlet made next, and could even create it first.
		if (last != null) {
			last.canvas.stop();
			final boolean[] drained = new boolean[1];
			// Waits until everything queued before this runnable has run, for at most 500 x 10 ms,
			// 5 seconds.
			last.midlet.getDisplay().callSerially(new Runnable() {
				public void run() {
					drained[0] = true;
				}
			});
			for (int i = 0; i < 500 && !drained[0]; i++) Thread.sleep(10);
		}
		last = this;
		midlet = new MsStart();
		midlet.startApp();
		game = (GameController) get(midlet, "game");
		// The game thread is stopped, so ticks happen only when a test calls tick().
		game.interrupt();
		game.join();
		// A fixed seed gives every test the same map; on a rare other map placeUnits' 300 tries
		// can still run out.
		set(game, "random", new Random(5));
		canvas = (GameCanvas) get(game, "screen");
		// Waits up to 10 seconds for startApp's screen to become current.
		for (int i = 0; i < 500 && Display.getDisplay(midlet).getCurrent() == null; i++) Thread.sleep(20);
		paint(3);
	}

	void paint(int frames) {
		for (int i = 0; i < frames; i++)
			canvas.paint(screen.getGraphics());
	}

	/** Paints for a while, so the map view's blinking cursor is drawn at least once. */
	void paintFor(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			paint(1);
			Thread.sleep(40);
		}
	}

	/** Presses and releases keys, painting three frames after each so requested layers show. */
	void press(int... keys) {
		for (int i = 0; i < keys.length; i++) {
			canvas.keyPressed(keys[i]);
			canvas.keyReleased(keys[i]);
			paint(3);
		}
	}

	void type(String digits) {
		for (int i = 0; i < digits.length(); i++)
			press(digits.charAt(i));
	}

	void ticks(int count) {
		for (int i = 0; i < count; i++)
			game.tick();
	}

	/** From the main menu with nothing saved: New game, after which the map view runs. */
	MapScreen newGame() {
		press('5');
		return game.getView();
	}

	int rgb(int x, int y) {
		int[] p = new int[1];
		screen.getRGB(p, 0, 1, x, y, 1, 1);
		// Drops the alpha byte, so results compare with plain 0xRRGGBB values.
		return p[0] & 0xFFFFFF;
	}

	static Object get(Object o, String name) throws Exception {
		return field(o, name).get(o);
	}

	static void set(Object o, String name, Object value) throws Exception {
		field(o, name).set(o, value);
	}

	private static Field field(Object o, String name) throws Exception {
		// Walks up the superclasses, so private fields declared in a parent are found too.
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}
