/*
 * Tests trains and the yearly economy: route finding and delivery pay, routes dropped on cut
 * track, and year-end upkeep, refill and town growth. It also covers the three ways a game ends,
 * the digit codes, the score and high-score table, and town conversion. line builds two stations
 * on one track through grassGame. town finds a town by type, and firstRoute ticks until the game
 * has a route.
 */
package syvoNix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TrainTest {

	/**
	 * Track along row 27 from 19 to 34 with a station at 20-21 beside a town of type 1 at (20,25)
	 * and one at 31-32 beside a town of type 2 at (32,25).
	 */
	static Phone line() throws Exception {
		Phone phone = BuildingTest.grassGame();
		GameController game = phone.game;
		MapGenerator map = game.getMap();
		// The first town is moved off to (0,0) so only the two chosen towns sit beside the
		// stations.
		game.getUnits()[0].setPosition(0, 0);
		town(game, 1).setPosition(20, 25);
		town(game, 2).setPosition(32, 25);
		Faction[] towns = game.getUnits();
		for (int i = 0; i < towns.length; i++)
			game.labelUnit(towns[i]);
		// Track runs from 19 to 34 along row 27, and both stations are built by direct calls, so
		// the coins stay at 1000.
		BuildingTest.track(map, 19, 34, 27);
		map.buildStation(game, 20, 27);
		map.buildStation(game, 31, 27);
		return phone;
	}

	static Faction town(GameController game, int type) {
		Faction[] towns = game.getUnits();
		// Searches from the end, so it returns the last town of that type, or null if there is
		// none.
		for (int i = towns.length - 1; i >= 0; i--)
			if (towns[i].getType() == type)
				return towns[i];
		return null;
	}

	static Trade firstRoute(Phone phone) {
		// Ticks at most 30 times until a route appears; elementAt(0) throws if none did.
		for (int i = 0; i < 30 && phone.game.getRoutes().isEmpty(); i++)
			phone.game.tick();
		return (Trade) phone.game.getRoutes().elementAt(0);
	}

	@Test
	void aTrainCarriesStockToATownLackingItAndPays() throws Exception {
		Phone phone = line();
		GameController game = phone.game;
		Faction from = town(game, 1), to = town(game, 2);
		// The type 1 town gets 3 units of kind 1. The type 2 town, which lacks them, becomes the
		// target.
		from.addStock(1, 3);
		Trade train = firstRoute(phone);
		assertSame(to, train.getTarget().getFaction());
		assertEquals(20, train.getRoute()[0][0]);
		assertEquals(31, train.getRoute()[train.getRoute().length - 1][0]);
		// All 3 units are loaded, leaving the source town with none.
		assertEquals(3, train.getCargo());
		assertEquals(0, from.getStockOne());

		// Six more ticks move the train exactly one cell further.
		phone.ticks(7);
		int at = train.getPosition();
		phone.ticks(6);
		assertEquals(at + 1, train.getPosition());
		phone.paint(1);
		// The engine, a red square, is drawn on its cell; smoke may cover its middle.
		assertTrue(BuildingTest.paintUntil(phone, 11 + 16 * (20 + at + 1 - 23), 4 + 16 * 4, 0xCC0000));
		// The tick that ends the route moves it past its last cell before dropping it.
		train.setPosition(train.getRoute().length);
		// With the position one past the last route cell, a paint must not set errorMessage; the
		// position is restored afterwards.
		phone.canvas.errorMessage = null;
		phone.paint(1);
		assertNull(phone.canvas.errorMessage);
		train.setPosition(at + 1);

		// Ticks at most 100 times until the train has delivered and its route is gone.
		for (int i = 0; i < 100 && !game.getRoutes().isEmpty(); i++)
			game.tick();
		// 3 units at 10 each plus 12 / 8, which integer division makes 1: 31 in all. 12 is the
		// count of columns 20 to 31.
		int pay = 3 * 10 + 12 / 8;
		assertEquals(1000 + pay, game.getCoins());
		assertEquals(3, to.getStockOne());
		assertEquals(to.getName() + " $" + pay, BuildingTest.message(phone));
	}

	@Test
	void aTownWhoseFirstPartnerHasNoTrackTriesTheNext() throws Exception {
		Phone phone = line();
		GameController game = phone.game;
		// A station of the type 3 town on track of its own, checked before the other one.
		town(game, 3).setPosition(20, 33);
		BuildingTest.track(game.getMap(), 19, 24, 35);
		game.getMap().buildStation(game, 20, 35);
		// Links is first [row 27 col 20, col 31, row 35]. Moving the col 31 record to the end
		// makes the unreachable row 35 station come first among the candidates.
		Object second = game.getLinks().elementAt(1);
		game.getLinks().removeElement(second);
		game.getLinks().addElement(second);
		town(game, 1).addStock(1, 3);
		assertSame(town(game, 2), firstRoute(phone).getTarget().getFaction());
	}

	@Test
	void aRouteIsDroppedWhenItsTrackIsCut() throws Exception {
		Phone phone = line();
		town(phone.game, 1).addStock(1, 2);
		firstRoute(phone);
		// Cutting (26,27) between the stations means the train is dropped within 100 ticks: no
		// pay, and nothing reaches the type 2 town.
		phone.game.getMap().setTile(26, 27, TileType.emptyTile);
		phone.ticks(100);
		assertTrue(phone.game.getRoutes().isEmpty());
		assertEquals(1000, phone.game.getCoins());
		assertEquals(0, town(phone.game, 2).getStockOne());
	}

	@Test
	void eachYearStationsCostUpkeepTownsRefillAndGoodsGrowTowns() throws Exception {
		Phone phone = line();
		GameController game = phone.game;
		Faction town = town(game, 1);
		// The type 1 town gets one unit each of kinds 2 and 3, and one tick later the tile at
		// (20,25) has become iron.
		town.addStock(2, 1);
		town.addStock(3, 1);
		game.tick();
		assertSame(TileType.ironTile, game.getMap().getTile(20, 25));

		Phone.set(game, "ticks", new Integer(143));
		game.tick();
		// The year end charges Easy's upkeep of 1 per station, 2 stations in all: 1000 - 2 = 998.
		assertEquals(998, game.getCoins());
		int[] effect = ((int[][]) Phone.get(game.getView(), "effects"))[0];
		assertEquals(-1, effect[0]);
		assertEquals(20, effect[1]);
		// Each town refilled its own stock from its power.
		assertEquals(2, town(game, 2).getStockTwo());
		assertEquals(2, town(game, 3).getStockThree());
	}

	@Test
	void theGameEndsOnTheCodeOnBankruptcyAndIn1900() throws Exception {
		for (int end = 0; end < 3; end++) {
			Phone phone = line();
			GameController game = phone.game;
			game.changeCoins(100);
			// Cases: 0 ends on the typed code, 1 on bankruptcy (-20 coins), and 2 on year 1900,
			// with 7199 becoming 7200 on the tick.
			Phone.set(game, "ticks", new Integer(end == 2 ? 7199 : 143));
			if (end == 0)
				phone.type("42636837669");
			if (end == 1)
				game.setCoins(-20);
			game.tick();
			int score = game.calcScore();
			phone.paint(3);
			assertFalse(game.getView().isVisible());
			ResultLayer result = (ResultLayer) Phone.get(game, "scorePanel");
			assertTrue(result.isVisible());
			// Label 3 heads a bankruptcy and label 4 the other two endings.
			assertEquals(game.getLabelText(end == 1 ? 3 : 4), Phone.get(Phone.get(result, "headerLabel"), "text"));
			assertEquals("" + score, Phone.get(Phone.get(result, "scoreLabel"), "text"));
			assertEquals(game.getLabel(1, game.getLogPanel().rankIndex(score)),
					Phone.get(Phone.get(result, "rankLabel"), "text"));
			// The new score takes the top slot because the table started empty.
			assertEquals(score, game.getHighScores()[0]);

			phone.press(Phone.RIGHT_SOFT);
			assertTrue(game.getMenu().isVisible());
			assertEquals(1, MenuTest.selected(phone));
			assertFalse(game.getMap().isGenerated());
			if (end == 1) {
				// The next game on this phone ends on the code, with money left.
				phone.newGame();
				Phone.set(game, "ticks", new Integer(143));
				phone.type("42636837669");
				game.tick();
				assertEquals(game.getLabelText(4), Phone.get(Phone.get(result, "headerLabel"), "text"));
			}
		}
	}

	@Test
	void highScoresListTheFiveBest() throws Exception {
		Phone phone = Phone.fresh();
		int[] scores = phone.game.getHighScores();
		// The table array is changed directly, and DOWN, DOWN, 5 opens it from the menu. The
		// yellow checks look in fixed boxes on the screen.
		scores[0] = 3000;
		scores[1] = 1200;
		phone.press(Phone.DOWN, Phone.DOWN, '5');
		assertTrue(phone.game.getLogPanel().isVisible());
		assertTrue(MenuTest.yellowIn(phone, 33, 5, 160, 25));
		assertTrue(MenuTest.yellowIn(phone, 33, 49, 160, 69));
		assertFalse(MenuTest.yellowIn(phone, 33, 93, 160, 113));
		assertTrue(MenuTest.yellowIn(phone, 10, 89, 30, 113));
		phone.press(Phone.RIGHT_SOFT);
		assertTrue(phone.game.getMenu().isVisible());
	}

	@Test
	void moneyCodeAddsAThousand() throws Exception {
		Phone phone = Phone.fresh();
		phone.newGame();
		// The code is typed as digits on the map view and adds 1000: 1000 + 1000 = 2000.
		phone.type("66639669");
		assertEquals(2000, phone.game.getCoins());
	}

	@Test
	void scoreRankAndTheHighScoreTable() throws Exception {
		GameController game = Phone.fresh().game;
		// Hard starts at 250 coins; the coins are changed here, and calcScore is checked, before
		// any table is involved.
		game.setLevel(2);
		game.reset();
		game.changeCoins(300);
		game.changeCoins(-100);
		assertEquals(1500, game.calcScore());
		game.changeCoins(-1000);
		assertEquals(1, game.calcScore());

		int[] scores = game.getHighScores();
		int[] before = { 2000, 1600, 1400, 1000, 100 };
		System.arraycopy(before, 0, scores, 0, 5);
		game.reset();
		// recordScore returns the slot it filled, or -1 if the score does not reach the table.
		assertEquals(-1, game.recordScore());
		assertArrayEquals(before, scores);
		game.changeCoins(250);
		assertEquals(2, game.recordScore());
		// The new 1500 enters at slot 2, pushing 1400 and 1000 down and dropping 100.
		assertArrayEquals(new int[] { 2000, 1600, 1500, 1400, 1000 }, scores);
		game.changeCoins(500);
		assertEquals(0, game.recordScore());
		assertArrayEquals(new int[] { 4500, 2000, 1600, 1500, 1400 }, scores);

		HighScoreLayer table = game.getLogPanel();
		// Against the table 4500, 2000, 1600, 1500, 1400: 0 ranks 5, 1200 ranks 4, and 3000 or
		// more ranks 0.
		assertEquals(5, table.rankIndex(0));
		assertEquals(4, table.rankIndex(1200));
		assertEquals(0, table.rankIndex(3000));
		assertEquals(0, table.rankIndex(90000));
	}

	@Test
	void townsConvertOtherGoodsAndRefillTheirOwn() {
		for (int type = 1; type <= 3; type++) {
			Faction town = new Faction(type);
			for (int kind = 1; kind <= 3; kind++)
				town.addStock(kind, kind == type ? 0 : kind == 1 ? 3 : 2);
			// Two of each other kind are there, so two passes run.
			assertEquals(2, town.convert());
			assertEquals(4, type == 1 ? town.getStockOne() : type == 2 ? town.getStockTwo() : town.getStockThree());
			// After refill the town's own stock is 3 for type 1 and 5 otherwise, and the total
			// equals it, so no other kind is left.
			town.addPower(7);
			town.refillStock();
			int own = type == 1 ? 3 : 5;
			assertEquals(own, type == 1 ? town.getStockOne() : type == 2 ? town.getStockTwo() : town.getStockThree());
			assertEquals(own, town.getStockOne() + town.getStockTwo() + town.getStockThree());
		}
	}
}
