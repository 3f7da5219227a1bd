/*
 * Tests level choice and the start of play: the level screen and its saved value, and the map,
 * towns and money of a new game. It also covers the money, upkeep and range of each level, cursor
 * moves with view scrolling, info mode, and pausing. The tests drive the MIDlet through Phone's
 * key presses and read private fields by reflection. assertTowns checks town placement, both on a
 * generated map and on a hand-built one.
 */
package syvoNix;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class NewGameTest {

	@Test
	void levelScreenChoosesTheLevelAndTheRecordStoreKeepsIt() throws Exception {
		Phone phone = Phone.fresh();
		LevelSelectLayer levels = phone.game.getLevelSelect();
		// DOWN moves from New game to the level item, index 2, and 5 opens the level screen on the
		// current level.
		phone.press(Phone.DOWN, '5');
		assertTrue(levels.isVisible());
		assertArrayEquals(new String[] { "Easy", "Normal", "Hard" }, phone.game.getStrings(16));
		assertEquals(0, Phone.get(levels, "selectedIndex"));
		// From Easy, three DOWNs wrap back to 0 and UP wraps to 2, so 5 picks Hard.
		phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.UP, '5');
		assertEquals(2, phone.game.getLevel());
		assertTrue(phone.game.getMenu().isVisible());

		phone.press(Phone.LEFT_SOFT);
		assertEquals(2, Phone.get(levels, "selectedIndex"));
		// Both soft keys confirm here: 8 wraps Hard to Easy and RIGHT_SOFT keeps it. Later UP
		// wraps Easy to Hard and LEFT_SOFT keeps that.
		phone.press('8', Phone.RIGHT_SOFT);
		assertEquals(0, phone.game.getLevel());
		phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.LEFT_SOFT);
		assertEquals(2, phone.game.getLevel());

		// Exit writes the level with the scores; the next start reads it back.
		phone.press('8', '8', '8', '5');
		// The constructor does not delete the store, so it reads what the exit wrote.
		Phone again = new Phone();
		assertEquals(2, again.game.getLevel());
	}

	@Test
	void newGameGivesAFreshMapTownsAndTheLevelsMoney() throws Exception {
		Phone phone = Phone.fresh();
		phone.game.setLevel(1);
		// Level 1 is Normal, which starts with 500 coins.
		MapScreen view = phone.newGame();
		assertTrue(view.isVisible());
		assertFalse(phone.game.getMenu().isVisible());
		MapGenerator map = phone.game.getMap();
		assertTrue(map.isGenerated());
		assertEquals(54, map.getWidth());
		assertTowns(phone.game);
		assertEquals(500, phone.game.getCoins());
		assertEquals(1850, phone.game.getYear());
		// The HUD text is yellow on the dark bar at the bottom.
		assertTrue(MenuTest.yellowIn(phone, 196, 220));

		// A second new game starts from the level's money again.
		phone.game.setCoins(37);
		// RIGHT_SOFT returns to the menu on Continue, and DOWN then 5 starts a new game, which
		// resets the coins to 500.
		phone.press(Phone.RIGHT_SOFT, Phone.DOWN, '5');
		assertTrue(view.isVisible());
		assertEquals(500, phone.game.getCoins());
	}

	static void assertTowns(GameController game) {
		Faction[] towns = game.getUnits();
		// Counts towns by type 0 to 3. The expected totals are none of type 0, 8 of type 1, 10 of
		// type 2 and 8 of type 3.
		int[] perType = new int[4];
		for (int i = 0; i < towns.length; i++) {
			Faction town = towns[i];
			TileType tile = game.getMap().getTile(town.getColumn(), town.getRow());
			perType[town.getType()]++;
			if (town.getType() == 1)
				assertSame(TileType.rockTile, tile);
			else if (town.getType() == 2)
				assertSame(TileType.brickTile, tile);
			else
				assertTrue(tile.masked(128), "mountain town on " + tile.getOrdinal());
			assertTrue(town.getName().length() > 0);
		}
		assertArrayEquals(new int[] { 0, 8, 10, 8 }, perType);
	}

	@Test
	void placeUnitsPutsEachTownOnItsKindOfCell() throws Exception {
		Phone phone = Phone.fresh();
		final GameController game = phone.game;
		MapGenerator map = game.getMap();
		for (int y = 0; y < 54; y++)
			for (int x = 0; x < 54; x++)
				map.setTile(x, y, TileType.emptyTile);
		// Twelve regions get a mountain core, every other one of ridge ends only; the rest is grass.
		for (int r = 0; r < 12; r++)
			for (int y = 2; y < 6; y++)
				for (int x = 2; x < 6; x++)
					map.setTile(r % 8 * 8 + x, r / 8 * 8 + y, r % 2 == 0 ? TileType.branchTile : TileType.gateTile);
		// reset runs first so that placeUnits works on cleared state.
		game.reset();
		// placeUnits runs on another thread and the test fails if it takes more than ten seconds.
		assertTimeoutPreemptively(Duration.ofSeconds(10), new org.junit.jupiter.api.function.Executable() {
			public void execute() {
				game.placeUnits();
			}
		});
		assertTowns(game);
	}

	@Test
	void applyDifficultySetsMoneyUpkeepAndRangePerLevel() throws Exception {
		GameController game = Phone.fresh().game;
		// Coins, upkeep and range for Easy, Normal and Hard, in that order.
		int[][] expected = { { 1000, -1, 3 }, { 500, -3, 2 }, { 250, -5, 1 } };
		for (int level = 0; level < 3; level++) {
			game.setLevel(level);
			game.reset();
			// The coins are zeroed so that applyDifficulty hands out the level's starting money.
			game.setCoins(0);
			game.applyDifficulty();
			assertEquals(expected[level][0], game.getCoins());
			assertEquals(expected[level][1], game.upkeep);
			assertEquals(expected[level][2], game.range);
		}
		// Money already held is kept.
		game.setCoins(42);
		game.applyDifficulty();
		assertEquals(42, game.getCoins());
	}

	@Test
	void cursorMovesOneCellRepeatsWhenHeldAndTheViewFollowsToTheEdge() throws Exception {
		Phone phone = Phone.fresh();
		MapScreen view = phone.newGame();
		assertCursor(view, 27, 27);
		// Each pair cancels out: RIGHT and 4, 2 and 8, LEFT and 6, UP and DOWN.
		phone.press(Phone.RIGHT, '4', '2', '8', Phone.LEFT, '6', Phone.UP, Phone.DOWN);
		assertCursor(view, 27, 27);
		phone.press('1');
		assertCursor(view, 26, 26);
		// 9 moves down-right to (27,27) and 3 moves up-right to (28,26). Then 7 moves down-left
		// back to (27,27).
		phone.press('9', '3');
		assertCursor(view, 28, 26);
		phone.press('7');
		assertCursor(view, 27, 27);

		// Holding RIGHT for 850 ms before one paint must repeat the move, carrying the cursor at
		// least three cells to the right.
		phone.canvas.keyPressed(Phone.RIGHT);
		Thread.sleep(850);
		phone.paint(1);
		phone.canvas.keyReleased(Phone.RIGHT);
		int x = ((Integer) Phone.get(view, "cursorX")).intValue();
		assertTrue(x >= 30, "held key moved to " + x);

		// Sixty rounds of one step down and one step right push the cursor against the edge at
		// (53,53), and it must stay inside the view at every step.
		for (int i = 0; i < 60; i++) {
			phone.canvas.keyPressed(Phone.DOWN);
			phone.canvas.keyReleased(Phone.DOWN);
			phone.canvas.keyPressed('6');
			phone.canvas.keyReleased('6');
			assertTrue(view.isInView(((Integer) Phone.get(view, "cursorX")).intValue(),
					((Integer) Phone.get(view, "cursorY")).intValue(), 0));
		}
		assertCursor(view, 53, 53);
		// The view stops at the last full window: 54 minus the visible columns and rows.
		assertEquals(54 - view.getViewCols(), view.getViewX());
		assertEquals(54 - view.getViewRows(), view.getViewY());
		phone.paint(1);
	}

	static void assertCursor(MapScreen view, int x, int y) throws Exception {
		assertEquals(x, Phone.get(view, "cursorX"));
		assertEquals(y, Phone.get(view, "cursorY"));
	}

	@Test
	void infoModeNamesTheCellUnderTheCursor() throws Exception {
		Phone phone = Phone.fresh();
		MapScreen view = phone.newGame();
		Label hint = (Label) Phone.get(view, "hintLabel");
		// 0 turns on info mode, which shows the name of the tile under the cursor; a second 0
		// clears the hint and returns to mode 0.
		phone.press('0');
		String name = phone.game.getMap().getTile(27, 27).getName();
		assertEquals(name, Phone.get(hint, "text"));
		phone.press('0');
		assertEquals("", Phone.get(hint, "text"));
		assertEquals(0, Phone.get(view, "mode"));
	}

	@Test
	void backPausesTheGameAndContinueRunsItOn() throws Exception {
		Phone phone = Phone.fresh();
		MapScreen view = phone.newGame();
		phone.ticks(2);
		assertEquals(2, phone.game.getTicks());
		// RIGHT_SOFT pauses: the view hides and the menu shows with Continue selected.
		phone.press(Phone.RIGHT_SOFT);
		assertFalse(view.isVisible());
		assertTrue(phone.game.getMenu().isVisible());
		assertEquals(0, MenuTest.selected(phone));
		// The tick count stays at 2 while paused, then counts on to 4 after Continue.
		phone.ticks(2);
		assertEquals(2, phone.game.getTicks());
		phone.press('5');
		assertTrue(view.isVisible());
		phone.ticks(2);
		assertEquals(4, phone.game.getTicks());
	}
}
