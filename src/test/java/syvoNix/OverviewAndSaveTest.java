/*
 * Tests the '#' overview map, the credits screen and saving to the SyvoNix record store. For
 * saves, it checks that exit saves and Continue restores, the layout of save record 2, the year
 * limit on loading, and what a first start writes. overview and rgb turn an overview cell into the
 * expected screen colour. withSave rewrites record 2 with one int changed so that load can be
 * tried on altered data.
 */
package syvoNix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

class OverviewAndSaveTest {

	/**
	 * Key code that opens and closes the overview map.
	 */
	static final int POUND = '#';

	/** The overview draws cell (x,y) two pixels a side from (34,56). */
	static int overview(Phone phone, int x, int y) {
		return phone.rgb(34 + 2 * x, 56 + 2 * y);
	}

	static int rgb(short argb4444) {
		// Widens each 4-bit channel by multiplying by 0x11, so 0xF becomes 0xFF and 0x8 becomes
		// 0x88. Bits 12 to 15 are dropped.
		return (argb4444 >> 8 & 0xF) * 0x110000 | (argb4444 >> 4 & 0xF) * 0x1100 | (argb4444 & 0xF) * 0x11;
	}

	@Test
	void overviewShowsTheMapTheViewFrameAndTrains() throws Exception {
		Phone phone = TrainTest.line();
		GameController game = phone.game;
		MapGenerator map = game.getMap();
		TrainTest.town(game, 1).addStock(1, 1);
		Trade train = TrainTest.firstRoute(phone);
		phone.ticks(13);

		phone.press(POUND);
		assertFalse(game.getView().isVisible());
		assertTrue(game.getSidePanel().isVisible());
		// Two corners, one grass cell and the station cell (20,27) must each be drawn in their
		// tile's own colour.
		int[][] cells = { { 0, 0 }, { 30, 30 }, { 20, 27 }, { 53, 53 } };
		for (int i = 0; i < cells.length; i++)
			assertEquals(rgb(map.getTile(cells[i][0], cells[i][1]).getShortValue()),
					overview(phone, cells[i][0], cells[i][1]));
		assertEquals(0xFFFFFF, phone.rgb(34 + 46 - 1, 56 + 46 - 1));

		// Each RIGHT moves both the view and the cursor one cell: viewX goes from 23 to 26 and
		// cursorX from 27 to 30. The white frame edge moves 2 pixels per cell, from 79 to 85.
		phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
		assertEquals(26, game.getView().getViewX());
		assertEquals(0xFFFFFF, phone.rgb(34 + 52 - 1, 56 + 46 - 1));

		// The running train is drawn in white over its track.
		int at = train.getPosition();
		phone.ticks(1);
		phone.paint(1);
		// The route starts at column 20, so route index at is column 20 + at.
		assertEquals(0xFFFFFF, overview(phone, 20 + at, 27));

		phone.press(POUND);
		assertFalse(game.getSidePanel().isVisible());
		assertTrue(game.getView().isVisible());
		assertEquals(26, game.getView().getViewX());
		assertEquals(30, Phone.get(game.getView(), "cursorX"));

		// Pressing # and then RIGHT_SOFT goes from the overview straight to the menu.
		phone.press(POUND, Phone.RIGHT_SOFT);
		assertFalse(game.getSidePanel().isVisible());
		assertTrue(game.getMenu().isVisible());
	}

	@Test
	void creditsScrollByThemselvesAndWithTheKeys() throws Exception {
		Phone phone = Phone.fresh();
		CreditsLayer credits = phone.game.getInfoPanel();
		// Three DOWNs from New game reach index 4, which opens the credits.
		phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, '5');
		assertTrue(credits.isVisible());
		int[] before = pixels(phone);
		Thread.sleep(500);
		phone.paint(1);
		// The screen changes within 500 ms with no key pressed, so the credits scroll by
		// themselves.
		assertFalse(java.util.Arrays.equals(before, pixels(phone)));

		phone.press(Phone.DOWN);
		// Each key steps scrollOffset by 3, and UP stops at 0: 3, then 0, then 0.
		assertEquals(3, Phone.get(credits, "scrollOffset"));
		phone.press(Phone.UP, Phone.UP);
		assertEquals(0, Phone.get(credits, "scrollOffset"));
		phone.press(Phone.RIGHT_SOFT);
		assertFalse(credits.isVisible());
		assertTrue(phone.game.getMenu().isVisible());
	}

	static int[] pixels(Phone phone) {
		// The size matches the 176x220 off-screen image.
		int[] p = new int[176 * 220];
		phone.screen.getRGB(p, 0, 176, 0, 0, 176, 220);
		return p;
	}

	@Test
	void exitSavesAndContinueRestoresTheGame() throws Exception {
		Phone phone = TrainTest.line();
		GameController game = phone.game;
		// DOWN moves the cursor to (27,28) and 5 lays track there for 3 coins, giving the 997 and
		// the flag checked after the restore.
		phone.press(Phone.DOWN, '5');
		phone.ticks(5);
		Faction[] towns = game.getUnits();
		// From the paused menu on Continue, UP wraps to Exit, index 5, and 5 exits, which saves
		// the game.
		phone.press(Phone.RIGHT_SOFT, Phone.UP, '5');

		Phone again = new Phone();
		GameController restored = again.game;
		assertTrue(restored.getMap().isGenerated());
		assertEquals(0, MenuTest.selected(again));
		again.press('5');
		assertTrue(restored.getView().isVisible());
		MapGenerator map = restored.getMap();
		assertTrue(map.getTile(27, 28).hasFlag(0x100));
		assertSame(TileType.stationLeftTile, map.getTile(31, 27));
		assertEquals(997, restored.getCoins());
		assertEquals(5, restored.getTicks());
		for (int i = 0; i < towns.length; i++) {
			assertEquals(towns[i].getColumn(), restored.getUnits()[i].getColumn());
			assertEquals(towns[i].getName(), restored.getUnits()[i].getName());
		}
		assertEquals(2, restored.getLinks().size());
		// Record 1 is the second station, at column 31, tied to the type 2 town.
		Cell station = (Cell) restored.getLinks().elementAt(1);
		assertEquals(31, station.getColumn());
		assertSame(TrainTest.town(restored, 2), station.getFaction());

		// A finished game is not offered again.
		restored.setEnded(true);
		// ticks is set to 143, as other tests do to reach a year's end, before the tick. With
		// ended set, exiting afterwards leaves no game to continue.
		Phone.set(restored, "ticks", new Integer(143));
		restored.tick();
		again.press(Phone.RIGHT_SOFT, Phone.UP, '5');
		Phone third = new Phone();
		assertFalse(third.game.getMap().isGenerated());
		assertEquals(1, MenuTest.selected(third));
	}

	@Test
	void saveRecordHasVersionSevenAndOnlyGamesBefore1900Load() throws Exception {
		Phone phone = TrainTest.line();
		GameController game = phone.game;
		game.saveGame();
		RecordStore store = RecordStore.openRecordStore("SyvoNix", false);
		byte[] saved = store.getRecord(2);
		store.closeRecordStore();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
		// The record starts with 7, followed by two ints this Easy game writes as 0 and 1000.
		assertEquals(7, in.readInt());
		assertEquals(0, in.readInt());
		assertEquals(1000, in.readInt());

		assertTrue(game.load());
		assertSame(TileType.stationLeftTile, game.getMap().getTile(20, 27));
		// A version of 6 at offset 0 is refused.
		assertFalse(withSave(game, saved, 0, 6).load());
		// The int at byte 20 is refused at 7200 and accepted at 7199. This fits 144 ticks a year
		// from 1850: 7199 / 144 = 49 gives 1899, while 7200 would give 1900.
		assertFalse(withSave(game, saved, 20, 7200).load());
		assertTrue(withSave(game, saved, 20, 7199).load());
		assertEquals(1899, game.getYear());
	}

	/** Writes the saved record again with one int changed at the given byte offset. */
	static GameController withSave(GameController game, byte[] saved, int offset, int value) throws Exception {
		// DataOutputStream writes the int as 4 big-endian bytes. They go into a clone, so the
		// caller's saved array stays intact for the next call.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		new DataOutputStream(buffer).writeInt(value);
		byte[] data = (byte[]) saved.clone();
		System.arraycopy(buffer.toByteArray(), 0, data, offset, 4);
		RecordStore store = RecordStore.openRecordStore("SyvoNix", false);
		store.setRecord(2, data, 0, data.length);
		store.closeRecordStore();
		return game;
	}

	@Test
	void firstStartCreatesTheStoreWithTheScoresAndLevel() throws Exception {
		Phone.fresh();
		RecordStore store = RecordStore.openRecordStore("SyvoNix", false);
		// A first start writes a single record: six ints, all zero, with read returning -1 after
		// them to show nothing follows.
		assertEquals(1, store.getNumRecords());
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		for (int i = 0; i < 6; i++)
			assertEquals(0, in.readInt());
		assertEquals(-1, in.read());
	}
}
