/*
 * Runs the game loop on its own thread and owns the game state: the coin balance with running
 * totals of gains and losses, a tick counter read as a year, 26 factions placed on a generated
 * map, the station cells and the trade routes between them. init builds the canvas and layers,
 * loads scores and any saved game, then starts run, which calls tick every 500 ms while not
 * paused. Active ticks grow factions over the map, move routes and pay for finished ones, charge
 * upkeep once a year, link stations into new routes every 24 ticks and end the game at 1900 or on
 * low funds. Scores and the running game are records 1 and 2 of one record store, and load must
 * read fields in the order saveGame writes them.
 */
package syvoNix;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameController extends Thread {
	public static final Font TINY_FONT = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	private LevelSelectLayer levelSelect;
	private int level;
	private int difficulty;
	public Faction[] units;
	private boolean ended;
	private MapScreen view;
	private ResultLayer scorePanel;
	private GameCanvas screen;
	private CreditsLayer infoPanel;
	private HighScoreLayer logPanel;
	private int[] highScores;
	private String[] infixes;
	private  Random random = new Random();
	/**
	 * Label arrays read from /res/labels.tml, keyed by the Integer of their one-byte type.
	 */
	private Hashtable resources = null;
	public static final Font BIG_FONT = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_LARGE);
	private RandomSource splash;
	private Layer scene;
	private BoardView sidePanel;
	private MainMenuLayer menu;
	private MsStart midlet;
	private String[] postfixes;
	private boolean paused;
	public static final Font SMALL_FONT = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	private int coins;
	private boolean running;
	/**
	 * Coins charged per station each game year; negative, set by applyDifficulty to -1, -3 or -5.
	 */
	public byte upkeep = -5;
	/**
	 * Half-width of the box unitAt searches around a cell; 3, 2 or 1 by difficulty.
	 */
	public byte range = 2;
	/**
	 * Cells of the built stations, each tied to the faction unitAt finds; linkStations pairs them
	 * into routes.
	 */
	public Vector stations;
	/**
	 * Game clock: 144 ticks make one year from 1850, so 7200 ticks reach 1900.
	 */
	private int ticks;
	/**
	 * gains and losses only grow, as positive totals of coins earned and spent; calcScore reads
	 * both.
	 */
	private int gains;
	private int losses;
	private String[] prefixes;
	private String[] suffixes;
	/**
	 * Active Trade objects; tick moves each along its path and removes it when it arrives or is
	 * blocked.
	 */
	public Vector routes = new Vector();
	private MapGenerator map;
	
	public GameController(MsStart midlet,Display display) throws IOException{
		resources = null;
		ended = false;
		running = true;
		// Starts paused, so run does not tick until setPaused(false) is called.
		paused = true;
		coins = 0;
		gains = 0;
		losses = 0;
		units = null;
		stations = new Vector();
		this.midlet = midlet;
		// Labels must load first, as the name tables below are read from them.
		resources = loadLabels("/res/labels.tml");
		TileType.names = getStrings(11);
		prefixes = getStrings(9);
		suffixes = getStrings(8);
		infixes = getStrings(10);
		postfixes = getStrings(14);
		reset();
		// All five scores start at zero until loadSave reads record 1.
		highScores =  new int[5];
		for(int i = 0; i < highScores.length; i++){
			highScores[i] = 0;
		}
	}
	/**
	 * Positive amounts grow gains and negative ones grow losses by their size, e.g. -30 adds 30 to
	 * losses; zero changes neither total.
	 */
	public void changeCoins(int amount){
		
		coins += amount;
		if(amount > 0){
			gains += amount;
		}
		else{
			losses -= amount;
		}
	}
	
	/**
	 * Costs are negative amounts: with 100 coins, -150 gives false and -100 gives true. Nothing is
	 * charged; trySpend does the same test and pays.
	 */
	public boolean canAfford(int amount){
		return coins + amount >= 0;
	}
	
	/**
	 * For each station whose faction has stock, looks for another station whose faction holds none
	 * of that type and joins them with a Trade along a found path. No route is made if either
	 * station is already the target of a route, and up to 3 units of stock are spent as the
	 * route's cargo size.
	 */
	public void linkStations(){
		Enumeration actors = null;
		Cell origin = null;
		Cell actor = null;
		boolean foundNeighbor;
		Enumeration members = stations.elements();
		Faction fact;
		while(members.hasMoreElements()){
			actor = (Cell)members.nextElement();
			fact = actor.getFaction();
			if(fact.hasStock()){
				foundNeighbor = false;
				actors = stations.elements();
				boolean foundRoute = false;
				// Caps the attempts for one station at the number of stations.
				byte limit = (byte)stations.size();
				while(limit>0 && foundRoute==false){
					limit--;
					foundNeighbor = false;
					while(actors.hasMoreElements() && foundNeighbor==false){
						origin = (Cell)actors.nextElement();
						if(origin!=actor){
							if(origin.getFaction().isEmptyStock(fact.getType())){	
								foundNeighbor = true;
							}
						}
					}
					if(foundNeighbor){
						boolean goodRoute = true;
						Enumeration trades = routes.elements();
						while(trades.hasMoreElements() && goodRoute==true){
							Trade route = (Trade)trades.nextElement();
							if((route.getTarget()==actor) || (route.getTarget()==origin)){
								goodRoute = false;
							}
						}
						if(goodRoute){
							byte [][] path = map.findPath(origin.getColumn(), origin.getRow(), actor.getColumn(), actor.getRow());
							if(path!=null){
								byte size = 0;
								// Cargo is the stock that is left, at most 3; a faction with 1
								// unit gives a route of size 1.
								while(fact.hasStock() && size < 3){
									fact.spend();
									size++;
								}
								routes.addElement(new Trade(path,actor,origin,size));
								foundRoute = true;
							}
						}
					}
				}
			}
		}
		map.discard();
	}
	/**
	 * Stops the canvas, then writes the running game and the scores; a failure is shown on screen
	 * rather than thrown.
	 */
	public  void save(){
		screen.stop();
		try {
			saveGame();
			saveScores();
		} catch (Exception e) {
			
			showError(e);
		}
	}
	/**
	 * Puts calcScore into the five-entry table and returns the 0-based place, or -1 if it beats no
	 * entry. Example: table 50, 40, 30, 20, 10 and score 35 give place 2 and 50, 40, 35, 30, 20;
	 * the lowest entry falls off.
	 */
	public int recordScore(){
		int score = calcScore();
		int place = -1;
		
		menu.setSelectedIndex(1);
		for(int i = 0; i < 5; i++){
			if(score>highScores[i]){
				place = i;
				break;
			}
		}
		if(place>=0){
			// Shifts entries from place to index 3 down by one, overwriting index 4.
			for(int i=3; i >= place; i--){
				highScores[i+1] = highScores[i];
			}
			highScores[place] = score;
		}
		// Clearing the generated flag makes tick return at once, so the finished game stops
		// advancing.
		map.setGenerated(false);
		
		try {
			saveScores();
		} catch (Exception e) {
			e.printStackTrace();
			
			showError(e);
		}
		return place;
	}
	/**
	 * Record 1 holds the scores, so more than one record means a saved game is in record 2. Throws
	 * if the store does not exist.
	 */
	public boolean hasSave() throws Exception{
		

		RecordStore store = RecordStore.openRecordStore("SyvoNix",false);
		boolean hasSave = store.getNumRecords()>1;
		store.closeRecordStore();
		return hasSave;
	}
	/**
	 * Each faction's convert result says how many growth steps it takes this tick.
	 */
	public void feedUnits(){
		int times = 0;
		for(int i = 0;i < units.length;i++){
			times = units[i].convert();
			for(int repeat=0;repeat<times;repeat++){
				advanceUnit(units[i]);
			}
		}
	}
	/**
	 * Compares squared distances, so no square root is needed; on a tie the lower index wins, and
	 * an empty units array gives null.
	 */
	public Faction nearestUnit(int column,int row){
		int distance = Integer.MAX_VALUE;
		Faction nearest = null;
		for(int i = 0;i < units.length;i++){
			Faction test = units[i];
			int dx = test.getColumn() - column;
			int dy = test.getRow() - row;
			int d = dx*dx + dy*dy;
			if(d<distance){
				distance = d;
				nearest = test;
			}
		}
		return nearest;
	}
	/**
	 * Example: gains 300, losses 200, difficulty 2 give (600-200)*3 = 1200. The result is never
	 * below 1, even when losses exceed twice the gains.
	 */
	public int calcScore(){
		int score = gains*2 - losses;
		score *= (difficulty+1);
		return Math.max(score,1);
	}
	
	public LevelSelectLayer getLevelSelect() {
		return levelSelect;
	}
	public int getCoins(){
		return coins;
	}
	public int getLevel(){
		return level;
	}
	public int getTicks(){
		return ticks;
	}
	public Random getRandom(){
		return random;
	}
	public Vector getLinks(){
		return stations;
	}
	/**
	 * Integer division: ticks 0 to 143 read 1850, and 144 reads 1851.
	 */
	public int getYear(){
		return 1850 + ticks/144;
	}

	/**
	 * The parameter hides the ticks field; it is a step count per unit, and the game clock is not
	 * changed.
	 */
	public void simulate(int ticks){

		for(int i = 0;i < units.length;i++){
			for(int step=0;step<ticks;step++){
				advanceUnit(units[i]);
			}
		}
	}
	/**
	 * A call ends after its first conversion of a small tile, and only that adds one power. Type 1
	 * can also raise open solid tiles without ending the walk.
	 */
	public void advanceUnit(Faction unit){
		int col = unit.getColumn();
		int row = unit.getRow();
		boolean used = false;
		byte limit = 100;

		
		// A random walk of at most 100 steps. It returns to the unit whenever it stands on a
		// tile that is not land and on every 15th step, so it only spreads across land.
		while(!used && limit > 0){
			limit--;
			TileType tile;
			if(limit%15==0 || !map.getTile(col, row).isLand())
			{
				col = unit.getColumn();
				row = unit.getRow();
			}
			
			
			tile = map.getTile(col, row);
			switch(unit.getType()){
			case 1:
				if(tile.isSmall()){
					map.setTile(col, row, TileType.ironTile);
					used = true;
				}
				else if(tile.isOpenSolid()){
					// Moves this tile to the next ordinal and keeps walking, so one call can
					// change several tiles.
					map.setTile(col, row, TileType.fromOrdinal(tile.getOrdinal()+1));
				}
				break;

				
			case 2:
				if(tile.isSmall()){
					used = true;
					// Picks one of three tiles starting at brickTile by ordinal.
					map.setTile(col, row, TileType.fromOrdinal(TileType.brickTile.getOrdinal()+map.randomInt(3)));
				}
				break;
			case 3:
				if(tile.isSmall()){
					// Picks sandTile or the tile after it.
					map.setTile(col, row, TileType.fromOrdinal(TileType.sandTile.getOrdinal()+map.randomInt(2)));
					used = true;
				}
				break;
			default:
				System.out.println("what??");
			}
			int direction = map.randomInt(8);
			// Steps to one of the eight neighbours, clamped to the map edge so col and row stay in
			// range.
			col = map.clamp(col+Layer.NEIGHBOR_OFFSETS[direction][0],0,map.getWidth()-1);
			row = map.clamp(row+Layer.NEIGHBOR_OFFSETS[direction][1],0,map.getHeight()-1);
		}
		

		if(used){
			unit.addPower(1);	
		}
	}
	
	/**
	 * The message reaches the player through the canvas's errorMessage field.
	 */
	public void showError(Throwable t){
		
		t.printStackTrace();
		screen.errorMessage = "error: " + t.getMessage();
	}
	/**
	 * The canvas is built first, as the layer sizes come from it and showError writes to it; start
	 * comes last, so run only ticks once all layers and stored data are in place. Any exception
	 * goes to showError.
	 */
	public void init(){
		
		try {
			screen = new GameCanvas(midlet);
			map = new MapGenerator(this,54,54);
			// Sets light 0, the display backlight, to level 100.
			DeviceControl.setLights(0, 100);

			
			
			int width = screen.getWidth();
			int height = screen.getHeight();
			// The last two arguments are width/16 and height/16-1, e.g. 15 and 19 on a 240x320
			// screen.
			view = new MapScreen(this,width,height,width/16, height/16-1);
			menu = new MainMenuLayer(this, width,height);
			scene = new Layer(width,height);
			scorePanel = new ResultLayer(this, width,height);
			logPanel = new HighScoreLayer(this, width, height);
			infoPanel = new CreditsLayer(this, width,height);
			splash = new RandomSource(this, width,height);
			sidePanel = new BoardView(this,width, height);
			levelSelect = new LevelSelectLayer(this, width, height);
			// Uses the difficulty reset copied from level while level was still 0; a loaded game
			// replaces it.
			applyDifficulty();
			loadSave();
			if(hasSave()){
				load();
			}
			scene.setVisible(true);
			scene.addChild(splash);
			scene.addChild(view);
			scene.addChild(menu);
			scene.addChild(scorePanel);
			scene.addChild(logPanel);
			scene.addChild(infoPanel);
			scene.addChild(sidePanel);
			scene.addChild(levelSelect);
			menu.requestVisible(true);
			screen.setLayer(scene);
			view.init();
			midlet.getDisplay().setCurrent(screen);
			// Queues the canvas to run on the display's event thread, then start launches run on
			// this thread.
			midlet.getDisplay().callSerially(screen);
			start();
		}catch (Exception e) {
			showError(e);
		}
	}
	/**
	 * Gives each faction a start tile in its own region: up to 300 random region picks per unit,
	 * each drawing core tiles until one has flag 8, then accepting it by the unit's type. An Error
	 * is thrown when a unit cannot be placed.
	 */
	public void placeUnits(){
		int freeCount = 0;
		int[] freeRegions = new int[64];
		for(int regionRow = 0; regionRow < 8; regionRow++){
			for(int regionCol = 0; regionCol < 8; regionCol++){
				// The map is split into 8x8 regions of 8 tiles each. A region counts as free when
				// its 4x4 core, starting 2 tiles in, has land (containsInArea with flag 8).
				if(map.containsInArea(8, regionCol*8+2, regionRow*8+2, 4, 4)){
					// region origin packed as x << 8 | y
					freeRegions[freeCount++] = regionCol*8 << 8 | regionRow*8;
				}
			}
		}
		for(int i = 0; i < units.length; i++){
			boolean placed = false;
			Faction unit = units[i];
			int tries = 0;
			while(tries < 300){
				int pick = map.randomInt(freeCount);
				int region = freeRegions[pick];
				// Unpacks the origin: region column 3, row 5 was packed as 24 << 8 | 40 = 6184 and
				// gives baseX 24, baseY 40.
				int baseX = region >> 8 & 0xff;
				int baseY = region & 0xff;
				int col;
				int row;
				TileType tile;
				do{
					// Draws from the 4x4 core at offsets 2 to 5, e.g. columns 26 to 29 for baseX
					// 24.
					col = baseX + map.randomInt(4) + 2;
					row = baseY + map.randomInt(4) + 2;
					tile = map.getTile(col, row);
				}while(!tile.hasFlag(8));
				switch(unit.getType()){
				case 1:
					if(tile.isSmall()){
						placed = true;
						map.setTile(col, row, TileType.rockTile);
					}
					break;
				case 2:
					if(tile.isSmall()){
						placed = true;
						map.setTile(col, row, TileType.brickTile);
					}
					break;
				case 3:
					// Type 3 keeps the tile as it is and only needs flag 128.
					if(tile.masked(128)){
						placed = true;
					}
					break;
				default:
					break;
				}
				if(!placed){
					tries++;
					continue;
				}
				// the used region is replaced by the last free one
				freeCount--;
				freeRegions[pick] = freeRegions[freeCount];
				unit.setPosition(col, row);
				unit.setPower(0);
				labelUnit(unit);
				break;
			}
			if(!placed){
				throw new Error("Exception");
			}
		}
	}
	/**
	 * Clears the score totals, clock, routes and stations and builds 26 new factions: indices 0-7
	 * type 3, 8-17 type 2, 18-25 type 1. Coins are left alone, so applyDifficulty grants starting
	 * coins only once the balance is zero.
	 */
	public void reset(){
		gains = 0;
		losses = 0;
		ticks = 0;
		routes.removeAllElements();
		stations.removeAllElements();
		// The chosen level becomes the difficulty that applyDifficulty reads.
		difficulty = level;
		units = new Faction[26];
		for(int i =0; i < units.length; i++){
			if(i<8){
				units[i] = new Faction(3);
			}else if (i<8+10){
				units[i] = new Faction(2);
			}
			else{
				units[i] = new Faction(1);			
			}
		}
	}
	/**
	 * A difficulty other than 0, 1 or 2 keeps the current upkeep, range and coins.
	 */
	public void applyDifficulty(){
		ended = false;
		switch(difficulty){
		case 0:
			upkeep = -1;
			range = 3;
			// Starting coins are granted only on a zero balance; load puts its balance back after
			// its repeat call.
			if(coins==0){
				coins = 1000;
			}
			break;
		case 1:
			upkeep = -3;
			range = 2;
			if(coins==0){
				coins = 500;
			}
			break;
		case 2:
			upkeep = -5;
			range = 1;
			if(coins==0){
				coins = 250;
			}
			break;
		}
	}
	/**
	 * Runs once a year from tick, before upkeep is charged.
	 */
	public void updateUnits(){
		for(int i = 0; i < units.length; i++){
			units[i].refillStock();
		}
	}
	/**
	 * Reads record 1 of the SyvoNix store, five high scores then the level, as saveScores writes
	 * them. If the store does not exist yet, saveScores creates it with the current scores, which
	 * become record 1.
	 */
	public void loadSave() throws Exception{
		String[] stores = RecordStore.listRecordStores();
		boolean found = false;
		RecordStore store = null;
		if(stores != null){
			for (int i = 0; i < stores.length; i++) {
				if (stores[i].equals("SyvoNix")) {
					found = true;
					break;
				}
			}
		}
		if(found){
			store = RecordStore.openRecordStore("SyvoNix",false);
		}
		if(store ==  null){

			saveScores();
		}
		else{
			if(store.getNumRecords()>0){
				

				byte[] data = store.getRecord(1);
				ByteArrayInputStream buffer = new ByteArrayInputStream(data);

				DataInputStream in = new DataInputStream(buffer);
				for(int i=0;i<5;i++){
					highScores[i] = in.readInt();
				}
				level = in.readInt();
				in.close();
				buffer.close();	
				
			}
			store.closeRecordStore();
		}

	}
	/**
	 * Reads a count byte, then per entry a type byte, a line-count byte and that many UTF strings.
	 * The bytes are signed, so at most 127 entries of 127 lines; a repeated type replaces the
	 * earlier entry.
	 */
	private Hashtable loadLabels(String res) throws IOException{
		Hashtable table = new Hashtable();
		InputStream source = getClass().getResourceAsStream(res);
		DataInputStream stream = new DataInputStream(source);
		byte count = stream.readByte();
		for(int i = 0; i < count; i++){
			byte flag = stream.readByte();
			byte lines = stream.readByte();
			String[] values = new String[lines];
			for(int j = 0; j < lines; j++){

				values[j] = stream.readUTF();
			}
			table.put(new Integer(flag), values);
		}
		stream.close();
		return table;
	}
	/**
	 * Does nothing until a map is generated or while paused. Otherwise it advances the clock by
	 * one: growth every 600 ticks; stock refill, upkeep and the end check every 144; route steps
	 * and faction feeding each tick; new routes every 24.
	 */
	public void tick(){
		if(!map.isGenerated() || paused){
			return;
		}
		else{
			ticks++;
			if(ticks%(12*50)==0){
				simulate(1);
			}
			if(ticks%(12*12)==0){
				updateUnits();
				Cell actor = null;
				Enumeration actors = stations.elements();
				while(actors.hasMoreElements()){
					actor = (Cell)actors.nextElement();
					// Each cell costs upkeep coins once a year; the value is negative, so this
					// is a charge.
					changeCoins(upkeep);
					view.addEffect(upkeep, actor.getColumn(), actor.getRow());
				}
				// The game ends at 1900, after setEnded, or when coins fall to two years of upkeep
				// or less. upkeep is negative, so with -3 and 10 cells the bound is -60.
				if(getYear()>=1900 || ended|| coins <= upkeep*stations.size()*2){
					view.setVisible(false);
							view.onHide();
							// Sets the clock to 1900, so getYear and a later load read the game as
							// over.
							ticks = 7200;
							scorePanel.refresh();
							scorePanel.requestVisible(true);
								recordScore();
				}
			}
			// A copy is walked, so a route dropped below does not make the next one skip this tick.
			Vector current = new Vector();
			for(int i = 0; i < routes.size(); i++) current.addElement(routes.elementAt(i));
			Enumeration actors = current.elements();
			Trade trade = null;
			int len;
			int time;
			int dist;
			byte col;
			byte row;
			short value;
			while(actors.hasMoreElements()){
				trade = (Trade)actors.nextElement();
				trade.setProgress(trade.getProgress()+1);

				if(getSidePanel().isVisible()){

					dist = trade.getPosition();
					time = trade.getCargo();
					len = time+2;
					// Draws a trail of cargo+2 cells ending at the current step, clamped to the
					// path. Cells past the cargo count, or on a finished path, get the real tile
					// value; the rest get -1.
					for(int j = 0; j < len; j++){
						// Example: position 5 and cargo 2 give len 4 and segments 5, 4, 3, 2; the
						// first three get -1 and segment 2 gets its tile value back.
						int segment = dist-j;
						if(segment>trade.getRoute().length-1){
							segment = trade.getRoute().length-1;
						}
						if(segment<0){
							segment=0;
						}
						col = trade.getRoute()[segment][0];
						row = trade.getRoute()[segment][1];
						value = -1;
						if(j>time || dist>=trade.getRoute().length-1){
							value = map.getTile(col, row).getShortValue();
						}
						getSidePanel().fillCell(col, row, value);
					}
				}
					// lastMoveTick holds the tick of the last advance. A route moves one path step every
					// 6 ticks, and only while the tile two steps ahead has flag 128; otherwise the
					// route is dropped.
					if(ticks>=trade.getLastMoveTick()+6){
						// Looks two steps ahead, clamped to the last path index, so a route near
						// its end checks its final tile.
						dist = trade.getPosition()+2;
						if(dist>=trade.getRoute().length){
							dist = trade.getRoute().length-1;
						}
						if(map.getTile(trade.getRoute()[dist][0], trade.getRoute()[dist][1]).isTrack()){
							dist = trade.getPosition()+1;
							trade.setPosition(dist);
							trade.setProgress(0);
							trade.setLastMoveTick(ticks);
							// A position past the last index means the cargo has arrived: apply
							// runs, the payout is credited and shown at the target, and the route
							// is removed.
							if(dist>trade.getRoute().length-1){
								trade.apply();
								// Payout example: cargo 3 with size 16 pays 3*10 + 16/8 = 32 coins.
								len = trade.getCargo()*10 + trade.getSize()/8;
								changeCoins(len);
								view.addEffect(len, trade.getTarget().getColumn(),  trade.getTarget().getRow());
								view.showMessage(trade.getTarget().getFaction().getName() +" $"+len);
								routes.removeElement(trade);
							}
						}
						else {
							routes.removeElement(trade);
						}
					}
			}
			feedUnits();
			if(ticks%24==0){
				// Every 24 ticks, one sixth of a year.
				linkStations();
			}
		}
		// Only reached on active ticks; the early return skips it.
		System.gc();
	}
	/**
	 * Draws a down-pointing triangle 8 pixels wide at the bottom-left or bottom-right of the clip,
	 * first in black, then in yellow one pixel higher so a black edge shows below.
	 */
	public void drawArrow(Graphics g,boolean left){
		int sx = 0;
		if(!left){
			sx = g.getClipWidth()-8;
		}
		int sy = g.getClipHeight()-4;
		DirectGraphics r = DirectUtils.getDirectGraphics(g);
		r.fillTriangle(sx, sy, sx+4, sy+4, sx+7, sy, 0xff000000);
		sy--;
		r.fillTriangle(sx, sy, sx+4, sy+4, sx+7, sy, 0xfef7d047);
	}
	/**
	 * Fills the clip with one colour and draws the image centred across and resting on the bottom
	 * edge.
	 */
	public void drawBackground(Graphics g,Layer p,PixelImage i){
		g.setColor(0xff6699ee);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
		i.drawAt(p.offsetToCenter(i.getWidth()), g.getClipHeight()-i.getHeight(), 0, g);
	}
	
	
	/**
	 * Reads record 2 in the order saveGame writes it and accepts only version 7. A save whose year
	 * has reached 1900 is not restored past the clock and returns false; otherwise units, stations
	 * and the map are rebuilt and true is returned. Throws if the store or record 2 is missing.
	 */
	public boolean load() throws Exception{
		boolean success;
		success = false;
		int fresh = 0;
		RecordStore store = RecordStore.openRecordStore("SyvoNix",false);
		if(null!=store){
			
			byte[] data = store.getRecord(2);
			ByteArrayInputStream buffer = new ByteArrayInputStream(data);

			DataInputStream in = new DataInputStream(buffer);
			int ver =in.readInt();
			if(ver==7){
				difficulty = in.readInt();
				// Sets upkeep and range from the saved difficulty before the stations are rebuilt,
				// as unitAt below uses range.
				applyDifficulty();
				coins = in.readInt();
				gains = in.readInt();
				losses = in.readInt();
				ticks = in.readInt();
				if(getYear()<1900){
					for(int i = 0; i < units.length; i++){
						units[i].load(in);
						labelUnit(this.units[i]);
					}
					short opened = in.readShort();
					stations = new Vector();
					for(int i = 0; i < opened;i++){
						byte column = in.readByte();
						byte row = in.readByte();
						// Each station is tied to the faction unitAt finds near it, which may be
						// null.
						Cell sub = new Cell(column,row,unitAt(column, row));
						stations.addElement(sub);
					}
					map.load(in);
					int balance = coins;
					applyDifficulty();
					coins = balance;
					success = true;
					

				}
			}
			store.closeRecordStore();
			in.close();
			buffer.close();
		}
		return success;
	}
	/**
	 * Ticks every 500 ms while not paused; the lock on the canvas keeps a tick from running
	 * alongside other code holding that lock. An Exception ends the loop with its message shown;
	 * an Error is shown and the game saved before the loop ends.
	 */
	public void run(){
		try{
			while (running){
				if(!paused){
					synchronized (screen) { 
						tick();
					}
				}
				Thread.sleep(500);
			}
		}catch(Exception e){
			showError(e);
		}
		catch(Error e){
			showError(e);
			save();
		}
	}
	
	
	public void setLevel(int level) {
		this.level = level;
	}
	/**
	 * Names depend only on position: val is column*(row+1), e.g. 40 for column 5, row 7, taken
	 * modulo each table's length, so the same tile always gives the same name.
	 */
	public void labelUnit(Faction unit){
		int val = unit.getColumn() + unit.getColumn()*unit.getRow();
		String name = prefixes[val%prefixes.length];
		switch(unit.getType()){
		case 1:
			name += suffixes[val%suffixes.length];
			break;
		case 2:
			name += " " + infixes[val%infixes.length];
			break;
		case 3:
			name += postfixes[val%postfixes.length];
			break;
		}
		unit.setName(name);
	}
	
	
	public void setEnded(boolean ended) {
		this.ended = ended;
	}
	
	public void setPaused(boolean paused) {
		this.paused = paused;
	}
	public void setCoins(int coins){
		this.coins = coins;
	}
	/**
	 * Pays only when the balance stays at or above zero; costs are negative amounts. Returns
	 * whether it paid.
	 */
	public boolean trySpend(int coins){
		boolean canAfford = false;
		if (this.coins + coins >= 0) {
			changeCoins(coins);
			canAfford = true;
		}
		return canAfford;
	}
	/**
	 * Writes version 7, difficulty, coins, gains, losses, ticks, every unit, the station count and
	 * cells, then the map. The buffer starts at one byte per map tile and grows as needed.
	 */
	public void saveGame() throws Exception{

		RecordStore store = RecordStore.openRecordStore("SyvoNix",true);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(map.getWidth()*map.getHeight());

		DataOutputStream out = new DataOutputStream(buffer);
		try{


			out.writeInt(7);
			out.writeInt(difficulty);
			out.writeInt(coins);
			out.writeInt(gains);
			out.writeInt(losses);
			out.writeInt(ticks);
			for(int i = 0; i < units.length; i++){
				units[i].save(out);
			}
			Cell sub;
			Enumeration subs = stations.elements();
			out.writeShort(stations.size());
			while(subs.hasMoreElements()){
				sub = (Cell)subs.nextElement();
				sub.save(out);
			}
			map.save(out);
			out.close();
			buffer.close();
			byte[] data = buffer.toByteArray();
			// Record 2 is replaced when it exists; otherwise the new record is added after the
			// scores record that loadSave creates.
			if(store.getNumRecords()>1){
				store.setRecord(2, data, 0, data.length);
			}
			else{
				store.addRecord(data,0,data.length);
			}
			store.closeRecordStore();


		}
		catch(Error e){

			showError(e);
		}
	}
	/**
	 * Writes five scores and the level as record 1, adding it when the store is empty.
	 */
	private void saveScores() throws Exception{
		RecordStore store = RecordStore.openRecordStore("SyvoNix",true);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		try{
			for(int i = 0; i < 5; i++){
				out.writeInt(highScores[i]);
			}
			out.writeInt(level);
			out.close();
			buffer.close();
			byte[] data = buffer.toByteArray();
			if(store.getNumRecords()==0){
				store.addRecord(data,0,data.length);
			}
			else{
				store.setRecord(1,data,0,data.length);
			}
			
			store.closeRecordStore();


		}
		catch(Error e){

			showError(e);
		}
	}
	/**
	 * getStrings gives null for a type not in the labels file, and this method and getLabelText
	 * then throw.
	 */
	public String getLabel(int type,int ordinal){
		return getStrings(type)[ordinal];
	}
	public String getLabelText(int type){
		return getStrings(type)[0];
	}
	public String[] getStrings(int type){
		return (String[])resources.get(new Integer(type));
	}
	
	public RandomSource getSplash() {
		return splash;
	}
	
	public MsStart getMidlet() {
		return midlet;
	}
	public BoardView getSidePanel() {
		return sidePanel;
	}
	public MainMenuLayer getMenu() {
		return menu;
	}
	
	public int[] getHighScores() {
		return highScores;
	}
	
	public MapGenerator getMap() {
		return map;
	}
	
	public CreditsLayer getInfoPanel() {
		return infoPanel;
	}
	public HighScoreLayer getLogPanel() {
		return logPanel;
	}
	
	public Faction[] getUnits() {
		return units;
	}
	
	public Vector getRoutes() {
		return routes;
	}
	
	public MapScreen getView() {
		return view;
	}
	/**
	 * Keeps the nearest faction only inside a box around the cell: with range 2 at (10, 10),
	 * columns 8 to 13 and rows 8 to 12 match. Returns null otherwise.
	 */
	public Faction unitAt(int column,int row){
		Faction found = null;
		Faction unit = nearestUnit(column, row);
		if(unit.getColumn() >= column-range && unit.getColumn()<=column+range+1){
			if(unit.getRow() >= row-range && unit.getRow()<row+range+1){
				found = unit;
			}
		}
		return found;
	}
}
