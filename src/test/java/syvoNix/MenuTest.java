/*
 * Tests the main menu: what start shows, and how the selection wraps and skips Continue until a
 * game exists. One test covers an image loader that widens packed pixels to 16 bits. selected
 * reads the menu's private selectedIndex; yellowIn scans the off-screen image for a yellowish
 * pixel, which is how the tests find highlighted text.
 */
package syvoNix;

import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Display;

import org.junit.jupiter.api.Test;

class MenuTest {

	@Test
	void startShowsTheMainMenuOnTheGameCanvas() throws Exception {
		Phone phone = Phone.fresh();
		assertSame(phone.canvas, Display.getDisplay(phone.midlet).getCurrent());
		assertTrue(phone.game.getMenu().isVisible());
		assertFalse(phone.game.getView().isVisible());
		assertEquals(6, phone.game.getStrings(2).length);
		// With nothing saved, Continue at index 0 is skipped, so New game at index 1 starts out
		// selected.
		assertEquals(1, selected(phone));
		// The highlighted item is drawn in yellow on its row: New game, the second row.
		assertTrue(yellowIn(phone, 30, 46));
		assertFalse(yellowIn(phone, 62, 78));
	}

	@Test
	void menuWrapsBothWaysAndSkipsContinueWithoutASave() throws Exception {
		Phone phone = Phone.fresh();
		phone.press(Phone.UP);
		// UP from 1 wraps to the last item, 5, without stopping at 0.
		assertEquals(5, selected(phone));
		phone.press(Phone.DOWN);
		assertEquals(1, selected(phone));
		phone.press('8', '8', '8', '8');
		assertEquals(5, selected(phone));
		phone.press('2');
		assertEquals(4, selected(phone));

		// Once a game exists, Continue can be reached.
		phone.game.getMap().setGenerated(true);
		// From 4, DOWN reaches 5 and the next DOWN wraps to 0, which can now be selected.
		phone.press(Phone.DOWN, Phone.DOWN);
		assertEquals(0, selected(phone));
		phone.press(Phone.UP);
		assertEquals(5, selected(phone));
	}

	@Test
	void rgb332ImagesKeepThreeBitsOfGreenAndTwoOfBlue() throws Exception {
		PixelImage image = new PixelImage("/rgb332.tmi", false);
		image.load();
		assertEquals((short) 0xF0E0, image.getPixels()[0]);
		assertEquals((short) 0xF00C, image.getPixels()[1]);
	}

	static int selected(Phone phone) throws Exception {
		return ((Integer) Phone.get(phone.game.getMenu(), "selectedIndex")).intValue();
	}

	static boolean yellowIn(Phone phone, int fromY, int toY) {
		// Scans the full 176-pixel width of the screen between the two rows.
		return yellowIn(phone, 0, fromY, 176, toY);
	}

	static boolean yellowIn(Phone phone, int fromX, int fromY, int toX, int toY) {
		for (int y = fromY; y < toY; y++)
			for (int x = fromX; x < toX; x++) {
				int c = phone.rgb(x, y);
				// Counts as yellow when red is above 0xE0, green above 0xB0 and blue below 0x80.
				if ((c >> 16) > 0xE0 && (c >> 8 & 0xFF) > 0xB0 && (c & 0xFF) < 0x80)
					return true;
			}
		return false;
	}
}
