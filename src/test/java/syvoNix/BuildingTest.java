/*
 * Tests building on the map: track, bridges and tunnels, stations and demolition. Some tests press
 * keys on the map view and others call MapGenerator directly. Most start from grassGame, which
 * lays grass in a 26-cell square around the cursor and leaves only the first town near it.
 * Key-driven checks read the tile, the coins, the message label and the view's private mode field.
 * Direct calls check the returned cost and the game's links vector of station records; these calls
 * charge nothing themselves.
 */
package syvoNix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BuildingTest {

	/**
	 * Key code the tests press to step the map view's mode: one press gives mode 1 (station), two
	 * give mode 2 (demolish).
	 */
	static final int STAR = '*';

	/** A new game on Easy with grass around the cursor (27,27) and one town, at (27,25). */
	static Phone grassGame() throws Exception {
		// fresh deletes the record store, so the game runs on Easy and starts with 1000 coins, the
		// base for every coin count asserted below.
		Phone phone = Phone.fresh();
		phone.newGame();
		MapGenerator map = phone.game.getMap();
		// Columns and rows 14 to 39 turn to grass, so any build near the cursor lands on grass
		// unless a test sets another tile first.
		for (int y = 14; y < 40; y++)
			for (int x = 14; x < 40; x++)
				map.setTile(x, y, TileType.emptyTile);
		Faction[] towns = phone.game.getUnits();
		// Parking every other town at (0,0) leaves towns[0] at (27,25) as the only town a station
		// near the cursor can serve.
		for (int i = 1; i < towns.length; i++)
			towns[i].setPosition(0, 0);
		towns[0].setPosition(27, 25);
		return phone;
	}

	static String message(Phone phone) throws Exception {
		// The message is private to the view, so it is read as the messageLabel's text field by
		// reflection.
		return (String) Phone.get(Phone.get(phone.game.getView(), "messageLabel"), "text");
	}

	static String error(Phone phone, int i) {
		// String table 13 holds the build errors. In these tests index 2 shows when money is
		// short, 0 on a cell with no straight track pair and 1 where no town is in range.
		return phone.game.getStrings(13)[i];
	}

	@Test
	void trackBridgeAndTunnelCostByTerrainAndNeedTheMoney() throws Exception {
		Phone phone = grassGame();
		MapGenerator map = phone.game.getMap();
		// On these two cells the track becomes a bridge and a tunnel, and they cost more than
		// grass.
		map.setTile(28, 27, TileType.crestTile);
		map.setTile(29, 27, TileType.branchTile);
		phone.press('5');
		// Laying track on the grass under the cursor sets flag 0x100 on that tile and costs 3:
		// 1000 - 3 = 997.
		assertTrue(map.getTile(27, 27).hasFlag(0x100));
		assertEquals(997, phone.game.getCoins());
		// The view records the charge as a floating effect: the amount -3 and column 27.
		int[] effect = ((int[][]) Phone.get(phone.game.getView(), "effects"))[0];
		assertEquals(-3, effect[0]);
		assertEquals(27, effect[1]);

		phone.press(Phone.RIGHT, '5');
		assertSame(TileType.horizontalBridgeTile, map.getTile(28, 27));
		// A bridge on crest costs 12: 997 - 12 = 985. The tunnel on branch then costs 17: 985 - 17
		// = 968.
		assertEquals(985, phone.game.getCoins());
		phone.press(Phone.RIGHT, '5');
		assertSame(TileType.verticalTunnelTile, map.getTile(29, 27));
		assertEquals(968, phone.game.getCoins());

		// With 2 coins the 3-coin track on (29,28) is refused: the tile stays grass, the coins
		// stay 2 and error 2 is shown.
		phone.game.setCoins(2);
		phone.press(Phone.DOWN, '5');
		assertSame(TileType.emptyTile, map.getTile(29, 28));
		assertEquals(2, phone.game.getCoins());
		assertEquals(error(phone, 2), message(phone));
	}

	@Test
	void trackJoinsItsNeighboursAndCostsByTerrain() throws Exception {
		Phone phone = grassGame();
		MapGenerator map = phone.game.getMap();
		// A cross: the centre links all four ways, the arms each link back to it.
		int[][] cells = { { 20, 20 }, { 20, 19 }, { 21, 20 }, { 20, 21 }, { 19, 20 } };
		// Each cell is grass, so every call returns the grass cost of -3.
		for (int i = 0; i < cells.length; i++)
			assertEquals(-3, map.buildTrack(cells[i][0], cells[i][1]));
		// Each cell's tile is picked from which of its neighbours carry track, so the four arms
		// get four different tiles.
		assertSame(TileType.fromOffset(14), map.getTile(20, 20));
		assertSame(TileType.fromOffset(3), map.getTile(20, 19));
		assertSame(TileType.fromOffset(7), map.getTile(21, 20));
		assertSame(TileType.fromOffset(0), map.getTile(20, 21));
		assertSame(TileType.fromOffset(1), map.getTile(19, 20));
		// A straight line between two cells is the plain horizontal or vertical track.
		map.buildTrack(22, 20);
		// Building (22,20) also re-joins (21,20), which now has track on both sides and becomes
		// straight.
		assertSame(TileType.horizontalTrackTile, map.getTile(21, 20));
		map.buildTrack(20, 22);
		assertSame(TileType.verticalTrackTile, map.getTile(20, 21));
		// At the map's edge the neighbours are joined too.
		map.setTile(0, 0, TileType.emptyTile);
		map.setTile(1, 0, TileType.emptyTile);
		// (0,0) gets the same tile as the west arm (19,20), whose only track neighbour lies east.
		// (1,0) matches the east arm (21,20), whose neighbour lies west.
		map.buildTrack(0, 0);
		map.buildTrack(1, 0);
		assertSame(TileType.fromOffset(1), map.getTile(0, 0));
		assertSame(TileType.fromOffset(7), map.getTile(1, 0));

		TileType[] terrain = { TileType.emptyTile, TileType.ironTile, TileType.cobbleTile, TileType.rockTile,
				TileType.crestTile, TileType.branchTile, TileType.openTile };
		// The cost per terrain, index for index with the terrain array above. On openTile the call
		// returns 0 and leaves the tile as it was.
		int[] cost = { -3, -7, -12, -17, -12, -17, 0 };
		for (int i = 0; i < terrain.length; i++) {
			map.setTile(30, 30, terrain[i]);
			assertEquals(cost[i], map.buildTrack(30, 30));
		}
		assertSame(TileType.openTile, map.getTile(30, 30));
		// The map only checks the money; the map view charges it.
		assertEquals(1000, phone.game.getCoins());
	}

	/**
	 * Lays track on each cell from fromX to toX inclusive on row y and ignores the returned cost,
	 * so the game's coins do not change.
	 */
	static void track(MapGenerator map, int fromX, int toX, int y) {
		for (int x = fromX; x <= toX; x++)
			map.buildTrack(x, y);
	}

	@Test
	void stationNeedsTwoStraightTrackCellsATownAndTwenty() throws Exception {
		Phone phone = grassGame();
		MapGenerator map = phone.game.getMap();
		MapScreen view = phone.game.getView();
		// Columns 26 to 29 give the cursor cell (27,27) and (28,27) straight horizontal track for
		// a station pair.
		track(map, 26, 29, 27);
		phone.press(STAR);
		assertEquals(1, Phone.get(view, "mode"));
		// The town in range is framed in green while the cursor blinks.
		assertTrue(paintUntil(phone, 64, 32, 0x00FF00));
		phone.press('5');
		assertSame(TileType.stationLeftTile, map.getTile(27, 27));
		assertSame(TileType.stationRightTile, map.getTile(28, 27));
		// The station costs 20: 1000 - 20 = 980. The view returns to mode 0 and adds one record to
		// links.
		assertEquals(980, phone.game.getCoins());
		assertEquals(0, Phone.get(view, "mode"));
		assertEquals(1, phone.game.getLinks().size());
		// The record is a Cell at the pair's left column, 27, tied to the only town in range.
		Cell station = (Cell) phone.game.getLinks().elementAt(0);
		assertEquals(27, station.getColumn());
		assertSame(phone.game.getUnits()[0], station.getFaction());

		// At (26,27) the right neighbour is now a station and the left one is grass, so station
		// mode shows error 0. paintFor lets the message get drawn.
		phone.press(Phone.LEFT, STAR);
		phone.paintFor(1100);
		assertEquals(error(phone, 0), message(phone));
		// Coming from the spot just built on, 5 on a cell that cannot take a station costs nothing.
		phone.press('5');
		assertEquals(980, phone.game.getCoins());

		track(map, 26, 29, 35);
		// Eight presses of 8 move the cursor from row 27 to row 35, and RIGHT moves it from 26 to
		// 27. The town at (27,25) is out of range there, so error 1 shows.
		phone.press('8', '8', '8', '8', '8', '8', '8', '8', Phone.RIGHT);
		phone.paintFor(1100);
		assertEquals(error(phone, 1), message(phone));

		// The town is moved within range and the coins are set below the 20 a station costs, so 5
		// leaves the track in place and shows error 2.
		phone.game.getUnits()[0].setPosition(27, 33);
		phone.game.setCoins(10);
		phone.paintFor(1100);
		phone.press('5');
		assertSame(TileType.horizontalTrackTile, map.getTile(27, 35));
		assertEquals(10, phone.game.getCoins());
		assertEquals(error(phone, 2), message(phone));
	}

	@Test
	void aStationBuiltFromItsRightHalfServesTheTownTheCursorFound() throws Exception {
		Phone phone = grassGame();
		GameController game = phone.game;
		// On Easy the town at (27,25) serves this station's right half, (23,27), but not its left.
		track(game.getMap(), 21, 24, 27);
		// Four LEFTs take the cursor to (23,27), the right end of the track, so the station is
		// built as (22,27)-(23,27) from its right half.
		phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, STAR);
		assertTrue(paintUntil(phone, 64, 32, 0x00FF00));
		phone.press('5');
		assertSame(TileType.stationRightTile, game.getMap().getTile(23, 27));
		assertSame(game.getUnits()[0], ((Cell) game.getLinks().elementAt(0)).getFaction());
		// After linkStations, a save and a load, the record must point to the same Faction object
		// in getUnits.
		game.linkStations();
		game.saveGame();
		assertTrue(game.load());
		assertSame(game.getUnits()[0], ((Cell) game.getLinks().elementAt(0)).getFaction());
	}

	/**
	 * Paints one frame up to 40 times, 40 ms apart, and returns true as soon as pixel (x,y) equals
	 * rgb exactly. This copes with the cursor blinking on and off.
	 */
	static boolean paintUntil(Phone phone, int x, int y, int rgb) throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			phone.paint(1);
			if (phone.rgb(x, y) == rgb)
				return true;
			Thread.sleep(40);
		}
		return false;
	}

	@Test
	void stationPairRunsAlongTheTrackFromEitherEnd() throws Exception {
		Phone phone = grassGame();
		GameController game = phone.game;
		MapGenerator map = game.getMap();
		// Each row is x, y, dx, dy: the first cell and the step to its partner. dx = 1 makes a
		// horizontal pair, dy = 1 a vertical one.
		int[][] pairs = { { 20, 20, 0, 1 }, { 22, 21, 0, 1 }, { 24, 20, 1, 0 }, { 24, 23, 1, 0 } };
		for (int i = 0; i < pairs.length; i++) {
			int[] p = pairs[i];
			TileType straight = p[2] == 1 ? TileType.horizontalTrackTile : TileType.verticalTrackTile;
			map.setTile(p[0], p[1], straight);
			map.setTile(p[0] + p[2], p[1] + p[3], straight);
		}
		// Built from the top, the bottom, the left and the right half.
		assertEquals(-20, map.buildStation(game, 20, 20));
		// (22,22) is the bottom half of the vertical pair (22,21)-(22,22), and (25,23) below is
		// the right half of (24,23)-(25,23).
		assertEquals(-20, map.buildStation(game, 22, 22));
		assertEquals(-20, map.buildStation(game, 24, 20));
		assertEquals(-20, map.buildStation(game, 25, 23));
		for (int i = 0; i < pairs.length; i++) {
			int[] p = pairs[i];
			boolean across = p[2] == 1;
			assertSame(across ? TileType.stationLeftTile : TileType.stationTopTile, map.getTile(p[0], p[1]));
			assertSame(across ? TileType.stationRightTile : TileType.stationBottomTile,
					map.getTile(p[0] + p[2], p[1] + p[3]));
		}
		// The grass at (30,30) has no track, so the call returns 0 and adds no record: four
		// stations give four links.
		assertEquals(0, map.buildStation(game, 30, 30));
		assertEquals(4, game.getLinks().size());
		// Each comes down from either half, and its record goes with it.
		map.demolish(game, 20, 21);
		map.demolish(game, 22, 21);
		map.demolish(game, 25, 20);
		map.demolish(game, 24, 23);
		assertEquals(0, game.getLinks().size());
		// Demolishing a right half, such as (25,20) or (24,23), clears its left half too.
		assertSame(TileType.emptyTile, map.getTile(24, 20));
		assertSame(TileType.emptyTile, map.getTile(25, 23));
	}

	@Test
	void demolishRefundsTrackAndChargesForOtherLand() throws Exception {
		Phone phone = grassGame();
		MapGenerator map = phone.game.getMap();
		// The station's pair (28,27)-(29,27) lies on this track. It is built by a direct call, so
		// the coins stay at 1000.
		track(map, 26, 30, 27);
		map.setTile(27, 28, TileType.horizontalBridgeTile);
		map.setTile(27, 29, TileType.ironTile);
		map.buildStation(phone.game, 28, 27);
		// Two stars put the view in mode 2, demolish.
		phone.press(STAR, STAR);
		assertEquals(2, Phone.get(phone.game.getView(), "mode"));

		phone.press('5');
		assertSame(TileType.emptyTile, map.getTile(27, 27));
		// Removing track refunds 2: 1000 + 2 = 1002.
		assertEquals(1002, phone.game.getCoins());
		phone.press(Phone.DOWN, '5');
		// Removing a bridge restores the crest beneath it and also refunds 2: 1004.
		assertSame(TileType.crestTile, map.getTile(27, 28));
		assertEquals(1004, phone.game.getCoins());
		phone.press(Phone.DOWN, '5');
		assertSame(TileType.emptyTile, map.getTile(27, 29));
		// Clearing iron costs 7: 1004 - 7 = 997.
		assertEquals(997, phone.game.getCoins());

		// The station's right half takes the left half and its record with it.
		phone.press('3', '3');
		// Two presses of 3 moved the cursor up and right, from (27,29) to (29,27). The station's
		// record is still listed until 5 is pressed.
		assertEquals(1, phone.game.getLinks().size());
		phone.press('5');
		assertSame(TileType.emptyTile, map.getTile(28, 27));
		assertSame(TileType.emptyTile, map.getTile(29, 27));
		assertEquals(0, phone.game.getLinks().size());
	}
}
