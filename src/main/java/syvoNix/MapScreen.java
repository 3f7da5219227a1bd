/*
 * Draws and drives the scrolling map view: a cached image of 16-pixel tiles, animated trains and
 * smoke along trade routes, bridge overlays, a blinking placement cursor, floating cost numbers,
 * faction markers and a HUD strip. Key presses set a mode and a direction. handleMoveKey and
 * updateMovement move the cursor, and scrollToCursor keeps it in view. The '5' key builds, places
 * or demolishes at the cursor through the map and game objects. paintContent runs once per frame
 * and also advances timers, so the frame rate sets the animation speed. init must run after
 * construction and before the first onShow, which loads the sprites and allocates the map image
 * that onHide frees.
 */
package syvoNix;

import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapScreen extends Layer
{
  /**
   * Ten slots of {amount, column, row, rise}; amount 0 marks a free slot, and rise grows by 2 on
   * each paint until the slot is cleared.
   */
  private int[][] effects;
  /**
   * Next slot that addEffect writes, wrapping modulo effects.length.
   */
  private byte effectIndex;
  private MapGenerator map = null;
  private GameController game = null;
  private long startTime;
  private int cursorX, cursorY;
  private boolean moving;
  /**
   * 0 builds track, 1 places a station and 2 demolishes; the star key cycles these. 3 shows the
   * tile name and is toggled by '0'.
   */
  private int mode;
  /**
   * Set by paintContent in station mode when a faction sits at the cursor; '5' in mode 1 only acts
   * while it is true, and moveCursor clears it.
   */
  private boolean hasTarget;
  /**
   * Index into Layer.NEIGHBOR_OFFSETS; a negative value stops moveCursor from moving.
   */
  private int direction;
  /**
   * Time of the last auto-repeat step; updateMovement advances it in 100 ms steps.
   */
  private long lastStepTime;
  private int blinkTimer;
  /**
   * Recent digit keys, checked for two key sequences and cleared at 40 characters.
   */
  private String inputBuffer;
  private String[] dayNames;
  private String[] errorMessages;
  private Image mapImage;
  /**
   * Ordinal last drawn into each view cell of mapImage, indexed mx + viewCols * my.
   */
  private byte[] tileCache;
  private Label messageLabel, hintLabel;
  private int messageTimer;
  private PixelImage tileSheet, overlaySprite, hudBar, routeSprite, minimap, miniOverlay, cursorSprite;
  /**
   * Set by requestReset so the map is regenerated on the next onShow, after the sprites are
   * loaded.
   */
  private boolean reloadPending = false;
  /**
   * viewX and viewY are the map cell at the top-left of the view; viewRows and viewCols give its
   * size in cells.
   */
  private int viewX, viewY, viewRows, viewCols;

  /**
   * Only fields and labels are set here; the map, strings, sprites and effects arrive in init, and
   * the drawing surfaces in onShow.
   */
  public MapScreen(GameController game, int w, int h, int vw, int vh) throws IOException
  {
    super(w, h);

    this.startTime = System.currentTimeMillis();
    this.messageTimer = 0;
    this.effectIndex = 0;

    this.game = game;
    this.viewCols = vw;
    this.viewRows = vh;

    // Red message line in the top-left corner, cleared by paintContent once messageTimer runs out.
    messageLabel = new Label("", GameController.TINY_FONT, 0xFFFF0000);
    messageLabel.setPosition(2, 2);
    addChild(messageLabel);

    // White tile-name hint, positioned each frame in mode 3.
    hintLabel = new Label("", GameController.SMALL_FONT, 0xFFFFFFFF);
    addChild(hintLabel);
  }

  /**
   * Records a floating cost label in a ring of 10 slots, overwriting the oldest when full.
   * An amount of 0 means "no effect" and is ignored, because slot value 0 also marks a free slot.
   */
  public void addEffect(int amount, int col, int row)
  {
    if (amount != 0)
    {
      effects[effectIndex][0] = amount;
      effects[effectIndex][1] = col;
      effects[effectIndex][2] = row;
      // Resets the rise so the label starts at the tile.
      effects[effectIndex][3] = 0;

      effectIndex++;
      effectIndex %= effects.length;
    }
  }

  /**
   * Puts the cursor at the map centre and the view origin four cells up and left of it, without
   * clamping; init follows this with centerView.
   */
  public void resetCursor()
  {
    cursorX = map.getWidth() / 2;
    cursorY = map.getHeight() / 2;

    viewX = map.getWidth() / 2 - 4;
    viewY = map.getHeight() / 2 - 4;
  }

  /**
   * Places the cursor four cells in from the view's top-left, clamped so the view stays within the
   * map; e.g. cursorX 30 on a 32-wide map with 8 columns gives min(26, 24) = 24.
   */
  public void centerView()
  {
    viewX = Math.min(Math.max(0, cursorX - 4), map.getWidth() - viewCols);
    viewY = Math.min(Math.max(0, cursorY - 4), map.getHeight() - viewRows);
  }

  /**
   * Draws the bottom status strip: money on the right, a name from dayNames with a number on the
   * left, and a frame around the active mode icon.
   */
  private void paintHud(Graphics g)
  {
    int hudHeight = hudBar.getHeight();
    int boxY = getHeight() - hudHeight;

    // Fills the area beside the strip with black when the screen is wider than the strip image.
    if (getWidth() > hudBar.getWidth())
    {
      g.setColor(0x000000);
      g.fillRect(0, boxY, getWidth(), hudHeight);
    }

    int hudX = offsetToCenter(hudBar.getWidth());

    hudBar.drawAt(hudX, boxY, 0, g);

    // 500 shows as "$500", 1500 as "1500" and anything above 9999 as "9999"; negative amounts turn
    // red.
    String moneyString = "" + game.getCoins();

    if (game.getCoins() <  1000) moneyString = "$" + moneyString;
    if (game.getCoins() >  9999) moneyString = "9999";

    int moneyColor = 0xf7d047;

    if (game.getCoins() <  0) moneyColor = 0xFF0000;

    g.setFont(GameController.TINY_FONT);
    g.setColor(moneyColor);
    g.drawString(moneyString, hudX + hudBar.getWidth() - 3, getHeight() - 3, Graphics.BOTTOM | Graphics.RIGHT);

    int day = game.getYear();
    // The name index moves on every 12 ticks and wraps after 12 names; ticks 30 give index 2.
    int month = (game.getTicks() / 12) % 12;

    g.setFont(GameController.TINY_FONT);
    g.setColor(0xf7d047);
    g.drawString(dayNames[month] + " " + day, hudX + 3, getHeight() - 3, Graphics.BOTTOM | Graphics.LEFT);

    // Icons

    if (blinkTimer > 0)
    {
      // Icon x offsets within the strip are 14 pixels apart, one per mode 0..2; mode 3 gets no
      // frame.
      int ix = 0;

      switch (mode)
      {
	case 0: ix = 54; break;
	case 1: ix = 54 + 14; break;
	case 2: ix = 54 + 28; break;
      }

      if (ix > 0)
      {
	g.setColor(0xFFFFFF);
	g.drawRect(hudX + ix, getHeight() - 15, 13, 14);
      }
    }
  }

  /**
   * Auto-repeat: after a key starts movement, no step comes for the first 600 ms, then one step
   * per 100 ms. E.g. 850 ms after the press the loop runs three times and leaves lastStepTime 300
   * ms past the press.
   */
  public void updateMovement()
  {
    if (moving)
    {
      long toTime = System.currentTimeMillis() - 500;

      while (toTime - lastStepTime > 100)
      {
	moveCursor(1);
	lastStepTime += 100;
      }

      scrollToCursor();
    }
  }

  /**
   * Draws each live cost label 8 px right of the tile's left edge, rising 2 px per paint. After
   * the label is drawn at rises 0 through 14 its amount is zeroed, so it shows for eight frames.
   */
  private void paintEffects(Graphics g)
  {
    g.setFont(GameController.TINY_FONT);

    for (int i = 0; i < effects.length; i++)
    {
      int[] effect = effects[i];

      if (effect[0] != 0 && isInView(effect[1], effect[2], 1))
      {
	int color = 0xFFFF0000;
	String s = "" + effect[0];

	// Gains are green with a plus sign, costs red.
	if (effect[0] > 0)
	{
	  color = 0xFF00FF00;
	  s = "" + "+" + s;
	}

	Layer.drawOutlinedText(g, s, toScreenX(effect[1]) + 8, toScreenY(effect[2]) - (5 + effects[i][3]), Graphics.TOP | Graphics.LEFT, color);
      }

      // Free and off-screen slots age too; addEffect resets the age.
      effect[3] += 2;
      if (effect[3] > 15) effect[0] = 0;
    }
  }

  /**
   * Draws a 15-pixel pin from the tile centre up and to the right, with a black shadow line, then
   * the name and three stock values above its end.
   */
  private void paintMarker(Faction marker, Graphics g)
  {
    if (isInView(marker.getColumn(), marker.getRow(), 2))
    {
      int fontHeight = g.getFont().getHeight();

      int innerPadding = 4;
      int pinLen = 15;
      int lx = toScreenX(marker.getColumn()) + 8;
      int ly = toScreenY(marker.getRow()) + 8;
      int rx = lx + pinLen + 22;
      int ry = ly - pinLen - 14;

      g.setColor(0x000000);
      g.drawLine(lx, ly + 1, lx + pinLen + 1, ly - pinLen);

      g.setColor(0xffffff);
      g.drawLine(lx, ly, lx + pinLen, ly - pinLen);
      g.drawLine(lx, ly - 1, lx + pinLen, ly - pinLen - 1);

      Layer.drawOutlinedText(g, marker.getName(), rx, ry, Graphics.TOP | Graphics.HCENTER, 0xFFFFFFFF);

      // The three values sit on the line under the name: one right-aligned 8 px left of centre,
      // one centred, one left-aligned 8 px right.
      Layer.drawOutlinedText(g, "" + marker.getStockOne(), rx - innerPadding * 2, ry + fontHeight, Graphics.TOP | Graphics.RIGHT, 0xFF00CCFF);
      Layer.drawOutlinedText(g, "" + marker.getStockTwo(), rx, ry + fontHeight, Graphics.TOP | Graphics.HCENTER, 0xFFFFCC33);
      Layer.drawOutlinedText(g, "" + marker.getStockThree(), rx + innerPadding * 2, ry + fontHeight, Graphics.TOP | Graphics.LEFT, 0xFFFF3300);
    }
  }

  /**
   * Two passes over game.getRoutes(): the first draws every car of every vehicle, the second the
   * smoke puffs, so smoke lies over all cars.
   */
  private void paintVehicles(Graphics g)
  {
    Faction targetMarker = null;

    // Draw trains

    Enumeration vehEnum = game.getRoutes().elements();

    while (vehEnum.hasMoreElements())
    {
      // The first car drawn uses sprite row pair 0; each later car uses the car type, which is set
      // at the end of each pass.
      int lastColor = 0;
      Trade vehicle = (Trade) vehEnum.nextElement();
      byte[][] route = vehicle.getRoute();

      // Draws getCargo()+1 cars, walking backwards along the route from the current position.
      // Cars whose index would fall before the route start are not drawn.
      for (int fx = 0; fx < vehicle.getCargo() + 1; fx++)
      {
	int vi = vehicle.getPosition();
	// Clamps the position into the route so indexing stays in range while a vehicle is before or
	// past it.
	if (vi < 0) vi = 0;
	if (vi >= route.length - 1) vi = route.length - 1;

	int i = vi - fx;

	if (i >= 0)
	{
	  byte x = route[i][0];
	  byte y = route[i][1];

	  // One car per route cell

	  if (isInView(x, y, 1))
	  {
	    byte px = x;
	    byte py = y;

	    // Direction arriving into this cell; with no previous cell it starts as a zero offset and
	    // is replaced with nextDir below.
	    if (i > 0)
	    {
	      px = route[i - 1][0];
	      py = route[i - 1][1];
	    }

	    int lastDir = MapGenerator.directionIndex(x - px, y - py);
	    int nx, ny;

	    // At the route end the next cells are extrapolated by continuing in the last direction.
	    if (i < route.length - 1)
	    {
	      nx = route[i + 1][0];
	      ny = route[i + 1][1];
	    }
	    else
	    {
	      nx = x + MapGenerator.dxOf(lastDir);
	      ny = y + MapGenerator.dyOf(lastDir);
	    }

	    int nextDir = MapGenerator.directionIndex(nx - x, ny - y);
	    int nnx, nny;

	    if (i < route.length - 2)
	    {
	      nnx = route[i + 2][0];
	      nny = route[i + 2][1];
	    }
	    else
	    {
	      nnx = nx + MapGenerator.dxOf(nextDir);
	      nny = ny + MapGenerator.dyOf(nextDir);
	    }

	    int nextDirNext = MapGenerator.directionIndex(nnx - nx, nny - ny);

	    if (i == 0) lastDir = nextDir;

	    int turnStartX = 0, turnStartY = 0;
	    // Progress is in eighths of a tile. Values below 4 move through the entering half of the
	    // cell; 4 and above restart from the half-tile point toward the next cell and use the next
	    // turn.
	    int procF = vehicle.getProgress();

	    int turnDir = MapGenerator.combineDirections(lastDir, nextDir);
	    // Combined directions of 4 and up take a half-length 8-pixel segment, others a full
	    // 16-pixel one.
	    int segLen = turnDir >= 4 ? 8 : 16;

	    if (procF >= 4)
	    {
	      turnStartX = MapGenerator.dxOf(nextDir) * 8;
	      turnStartY = MapGenerator.dyOf(nextDir) * 8;

	      procF -= 4;

	      turnDir = MapGenerator.combineDirections(nextDir, nextDirNext);
	      segLen = turnDir >= 4 ? 8 : 16;
	    }
	    else if (segLen == 8)
	    {
	      // "Smooth" turn
	      int turnEndX = MapGenerator.dxOf(turnDir) * 4;
	      int turnEndY = MapGenerator.dyOf(turnDir) * 4;

	      turnStartX = turnEndX - MapGenerator.dxOf(lastDir) * 8;
	      turnStartY = turnEndY - MapGenerator.dyOf(lastDir) * 8;
	    }

	    // Offset along the segment; e.g. a combined direction below 4 with segLen 16 and progress
	    // 2 moves 16 * 2 / 8 = 4 pixels.
	    int turnDrawX = turnStartX + MapGenerator.dxOf(turnDir) * segLen * procF / 8;
	    int turnDrawY = turnStartY + MapGenerator.dyOf(turnDir) * segLen * procF / 8;
	    // Sprite rows come in pairs per car colour; the second row is for combined directions of 4
	    // and up.
	    int diagRow = turnDir >= 4 ? 1 : 0;
	    int len;

	    // The low two bits of the direction pick the sprite rotation in degrees.
	    switch (turnDir & 3)
	    {
	      case 1: len = 270; break;
	      case 2: len = 180; break;
	      case 3: len = 90; break;
	      default: len = 0; break;
	    }

	    turnDrawX += toScreenX(x);
	    turnDrawY += toScreenY(y);

	    // The source row is (colour * 2 + diagRow) * 16 in the route sprite sheet.
	    routeSprite.drawPixels(0, (lastColor * 2 + diagRow) << 4, 16, 16, turnDrawX, turnDrawY, len, g);
	  }
	}
	lastColor = vehicle.getCarType();
      }
    }

    // Draw smoke trails
    vehEnum = game.getRoutes().elements();
    while (vehEnum.hasMoreElements())
    {
      Trade vehicle = (Trade) vehEnum.nextElement();
      byte[][] route = vehicle.getRoute();
      // Same clamp as for the cars.
      int vi = vehicle.getPosition();
      if (vi < 0) vi = 0;
      if (vi >= vehicle.getRoute().length - 1) vi = vehicle.getRoute().length - 1;

      // Skip out-of-view vehicles

      int x, y;
      byte px, py;

      x = route[vi][0];
      y = route[vi][1];

      if (isInView(x, y, 1))
      {
	int procF = vehicle.getProgress();
	int jitterX = 0;
	int jitterY = 0;
	int ex = 0, ey = 0;

	int drawX = 0, drawY = 0;

	// Up to three trails, one per segment behind the vehicle; j = 0 is the nearest.
	for (int j = 0; j < 3; j++)
	{
	  ex = 0; ey = 0;

	  // ex and ey become the interpolated point on the segment from cell vi-j-1 to vi-j, using the
	  // same eighths as the cars.
	  if (vi - j - 2 >= 0 && vi - j + 1 - 1 < route.length - 1)
	  {
	    px = route[vi - j - 1][0];
	    py = route[vi - j - 1][1];

	    ex = toScreenX(px) + (route[vi - j + 1 - 1][0] - px) * 16 * procF / 8;
	    ey = toScreenY(py) + (route[vi - j + 1 - 1][1] - py) * 16 * procF / 8;
	  }

	  // An unset point, or one that lands on the screen's top or left edge, skips this trail.
	  if (ex == 0 || ey == 0) continue;

	  // Next segment

	  if (vi - j >= 0 && vi - j + 1 < route.length - 1)
	  {
	    px = route[vi - j][0];
	    py = route[vi - j][1];

	    drawX = toScreenX(px) + (route[vi - j + 1][0] - px) * 16 * procF / 8;
	    drawY = toScreenY(py) + (route[vi - j + 1][1] - py) * 16 * procF / 8;
	  }
	  else
	  {
	    drawX = ex;
	    drawY = ey;
	  }

	  // Trails further back have fewer parts: 4, 3 and 2 for j = 0, 1, 2. Each trail draws one
	  // puff fewer than its part count.
	  int numParts = 3 + 1 - j;

	  // The step is kept in 16.16 fixed point; the minus binds before the shift, so this is (ex -
	  // drawX) shifted left 16, then divided.
	  int unitX = (ex - drawX << 16) / numParts;
	  int unitY = (ey - drawY << 16) / numParts;

	  // Puffs start at drawX and step toward the older point ex; for j = 0 they sit at 0, 1/4 and
	  // 2/4 of the way.
	  ex = drawX << 16;
	  ey = drawY << 16;

	  int len = 0;

	  for (int k = 0; k < numParts - 1; k++)
	  {
	    // Rotation varies with position, puff index and ticks; a remainder of 0 keeps the previous
	    // angle.
	    switch ((ex + ey + jitterX + k + game.getTicks()) % 4)
	    {
	      case 1: len = 90; break;
	      case 2: len = 180; break;
	      case 3: len = 270; break;
	    }

	    // Rows 2 and 3 of the route sheet alternate per puff and per tick.
	    routeSprite.drawPixels(0, ((k + jitterX + jitterY + game.getTicks()) % 2 + 2) << 4, 16, 16, (ex >> 16) + jitterX, (ey >> 16) + jitterY, len, g);

	    ex += unitX;
	    ey += unitY;
	    // Each further puff drifts 2 px right and 1 px down.
	    jitterX += 2;
	    jitterY++;
	  }
	}
      }
    }
  }

  /**
   * Bridges are drawn over the vehicles here because updateMapImage paints them as plain track
   * underneath; the horizontal bridge reuses the sprite rotated 90 degrees.
   */
  private void paintOverlays(Graphics g)
  {
    // Overlays

    for (int my = 0; my < viewRows; my++)
    for (int mx = 0; mx < viewCols; mx++)
    {
      TileType tile = map.getTile(mx + viewX, my + viewY);

      if (tile == TileType.horizontalBridgeTile) overlaySprite.drawAt(mx << 4, my << 4, 90, g);
      else if (tile == TileType.verticalBridgeTile) overlaySprite.drawAt(mx << 4, my << 4, 0, g);
    }
  }

  public int getViewRows()
  {
    return viewRows;
  }

  public int getViewCols()
  {
    return viewCols;
  }

  public int getViewX()
  {
    return viewX;
  }

  public int getViewY()
  {
    return viewY;
  }

  /**
   * Must run after the map exists in game and before the first onShow, because onShow loads the
   * sprite objects created here.
   */
  public void init()
  {
    this.map = game.getMap();

    // String tables: group 7 feeds the HUD names and group 13 the messages indexed by showError.
    dayNames = game.getStrings(7);
    errorMessages = game.getStrings(13);

    tileSheet = new PixelImage("/res/5.tmi", false);
    overlaySprite = new PixelImage("/res/7.tmi", true);
    hudBar = new PixelImage("/res/1.tmi", false);
    routeSprite = new PixelImage("/res/6.tmi", true);
    minimap = new PixelImage("/res/2.tmi", true);
    miniOverlay = new PixelImage("/res/8.tmi", true);
    cursorSprite = new PixelImage("/res/3.tmi", true);

    // Ten effect slots, all free because Java zeroes new arrays.
    effects = new int[10][4];
    inputBuffer = "";

    resetCursor();
    centerView();
  }

  /**
   * True if the cell lies within the view widened by m cells on each side; e.g. viewX 10, viewCols
   * 8 and m 1 accept columns 9 to 18.
   */
  public boolean isInView(int x, int y, int m)
  {
    return (x >= viewX - m && x < viewX + viewCols + m) && (y >= viewY - m && y < viewY + viewRows + m);
  }

  /**
   * Ignored while hidden; handled keys act at once, and any other key is passed to handleMoveKey.
   */
  public void keyPressed(int keyCode)
  {
    if (isVisible())
    {
      switch (keyCode)
      {
	case Canvas.KEY_STAR:

	  // Star cycles modes 0, 1 and 2, flashes the mode frame and clears the key sequence.
	  mode++;
	  mode %= 3;
	  blinkTimer = 15;
	  inputBuffer = "";

	  break;

	case '0':

	  if (mode != 3) mode = 3;
	  else mode = 0;

	  break;

	case '5':

	  inputBuffer = inputBuffer + "5";

	  switch (mode)
	  {
	    case 0:

	      // The map returns the cost, which becomes the floating label whether or not trySpend
	      // succeeds.
	      int buildCost = map.buildTrack(cursorX, cursorY);

	      if (!game.trySpend(buildCost)) showError(2);

	      addEffect(buildCost, cursorX, cursorY);

	      break;

	    case 1:

	      // Acts only after paintContent has found a faction at the current cursor cell; the mode
	      // then falls back to track building.
	      if (hasTarget)
	      {
		int stationCost = map.buildStation(game, cursorX, cursorY);

	        if (!game.trySpend(-20)) showError(2);

		addEffect(stationCost, cursorX, cursorY);

		mode = 0;
	      }

	      break;

	    case 2:

	      int demolishCost = map.demolish(game, cursorX, cursorY);

	      // Zero means nothing was removed, so there is no label and no funds check.
	      if (demolishCost != 0)
	      {
		if (game.getCoins() + demolishCost < 0) showError(2);

		addEffect(demolishCost, cursorX, cursorY);
	      }

	      break;
	  }

	  break;

	case -7: // left soft key

	  // Hides the map and reopens the menu at its first item.
	  setVisible(false);
	  game.getMenu().setSelectedIndex(0);
	  game.getMenu().requestVisible(true);

	  break;

	case Canvas.KEY_POUND:

	  // Hides the map and shows the side panel with the game running.
	  setVisible(false);
	  game.getSidePanel().requestVisible(true);
	  game.setPaused(false);

	  break;

	default:

	  handleMoveKey(keyCode);
      }
    }
  }

  /**
   * Any release ends auto-repeat and clears the direction, so moveCursor does nothing until the
   * next direction key.
   */
  public void keyReleased(int keyCode)
  {
    moving = false;
    direction = -1;
  } 

  /**
   * Digits and the arrow codes -1 to -4 set a direction index, and the digits are appended to
   * inputBuffer. The cursor then takes one immediate step and auto-repeat starts.
   */
  public void handleMoveKey(int keyCode)
  {
    int mapDir = 0;

    switch (keyCode)
    {
      case '1': direction = 7; inputBuffer = inputBuffer + "1"; break;
      case '3': direction = 4; inputBuffer = inputBuffer + "3"; break;
      case '7': direction = 6; inputBuffer = inputBuffer + "7"; break;
      case '9': direction = 5; inputBuffer = inputBuffer + "9"; break;

      case '0':

	if (mode != 3) mode = 3;
	else mode = 0;

	break;

      case -1:
      case '2': direction = 0; inputBuffer = inputBuffer + "2"; break;
      case -4:
      case '6': direction = 1; inputBuffer = inputBuffer + "6"; break;
      case -3:
      case '4': direction = 3; inputBuffer = inputBuffer + "4"; break;
      case -2:
      case '8': direction = 2; inputBuffer = inputBuffer + "8"; break;
    }

    // Other keys leave direction as it was, which is -1 after a release, so they do not start
    // movement.
    if (direction >= 0) startMoving();

    moveCursor(1);
    scrollToCursor();

    // Entering either digit sequence triggers its action and clears the buffer: one adds 1000
    // coins, the other ends the game.
    if (inputBuffer.indexOf("66639669") >= 0)
    {
      game.changeCoins(1000);
      inputBuffer = "";
    }

    if (inputBuffer.indexOf("42636837669") >= 0)
    {
      game.setEnded(true);
      inputBuffer = "";
    }
    
    // Caps the buffer so it cannot grow without bound.
    if (inputBuffer.length() >= 40) inputBuffer = "";
  }

  /**
   * Pauses the game and drops the map image, cache and sprite pixels while the screen is hidden;
   * onShow recreates them.
   */
  protected void onHide()
  {
    game.setPaused(true);

    mapImage = null;
    tileCache = null;

    tileSheet.release();
    hudBar.release();
    minimap.release();
    cursorSprite.release();
    routeSprite.release();
    overlaySprite.release();
    miniOverlay.release();

    System.gc();
  }

  /**
   * Reloads the sprites, builds the map image and an empty cache, runs any pending reset, then
   * unpauses. The mode returns to track building and the mode frame flashes.
   */
  protected void onShow()
  {
    try
    {
      System.gc();

      tileSheet.load();
      hudBar.load();
      minimap.load();
      cursorSprite.load();
      routeSprite.load();
      overlaySprite.load();
      miniOverlay.load();

      // One pixel wider than the view, filled opaque black.
      mapImage = DirectUtils.createImage(viewCols * 16 + 1, viewRows * 16, 0xFF000000);
      tileCache = new byte[viewCols * viewRows];

      // -1 is the value each tile ordinal is compared against in updateMapImage to find cells not
      // yet drawn.
      for (int i = 0; i < tileCache.length; i++) tileCache[i] = -1;

      // A reset requested while hidden runs now that the sprites are loaded.
      if (reloadPending)
      {
	reloadPending = false;
	reset();
      }

      game.setPaused(false);
    }
    catch (IOException e)
    {
      game.showError(e);
    }

    blinkTimer = 15;
    mode = 0;
  }

  /**
   * Regenerates the map and restarts the game state with zero coins and difficulty applied, then
   * recentres the cursor. The game stays paused, and any failure is reported rather than thrown.
   */
  public void reset()
  {
    game.setPaused(true);

    try
    {
      game.getMap().generate();
      game.reset();
      game.placeUnits();
      game.setCoins(0);
      game.applyDifficulty();

      resetCursor();
    }
    catch (Throwable t)
    {
      game.showError(t);
    }
  }

  /**
   * Per frame: advance movement, refresh changed tiles and blit them. Then layer vehicles,
   * bridges, the cursor, the minimap markers, the cost labels, the hint or faction markers, and
   * finally the HUD.
   */
  protected void paintContent(Graphics g)
  {
    updateMovement();

    updateMapImage();

    int tx, ty;

    g.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);

    paintVehicles(g);
    paintOverlays(g);

    // The cursor is visible in the second half of each second.
    if ((int) (System.currentTimeMillis() - startTime) % 1000 > 500)
    {
      tx = toScreenX(cursorX);
      ty = toScreenY(cursorY);
      int bx = tx;
      int by = ty;
      boolean canPlace = false;
      int px = 1;

      // Station coverage margin: game.range cells converted to pixels.
      int poff = (game.range << 4);

      TileType tile = map.getTile(cursorX, cursorY);

      if (mode == 1)
      {
	// A station needs two adjacent track cells of the same orientation; the second cell extends
	// the footprint right or down (bx, by) or left or up (tx, ty).
	if (tile == TileType.horizontalTrackTile)
	{
	  if (map.getTile(cursorX + 1, cursorY) == tile) bx += 16;
	  else if (map.getTile(cursorX - 1, cursorY) == tile) tx -= 16;
	}
	else if (tile == TileType.verticalTrackTile)
	{
	  if (map.getTile(cursorX, cursorY + 1) == tile) by += 16;
	  else if (map.getTile(cursorX, cursorY - 1) == tile) ty -= 16;
	}

	// Placement is possible only when the footprint spans two cells.
	canPlace = !((tx == bx) && (ty == by));

	int px2 = tx - poff;
	int py2 = ty - poff;
	int mx2 = bx + 16 + poff;
	int my2 = by + 16 + poff;

	if (canPlace)
	{
	  Faction marker = game.unitAt(cursorX, cursorY);

	  // With no faction at the cursor, a red cross is drawn over the coverage box and error 1
	  // shows.
	  if (marker == null)
	  {
	    g.setColor(0xff0000);
	    g.drawLine(px2, py2, mx2, my2);
	    g.drawLine(mx2, py2, px2, my2);

	    hasTarget = false;
	    showError(1);
	  }
	  else
	  {
	    g.setColor(0x00ff00);
	    g.drawRect(toScreenX(marker.getColumn()), toScreenY(marker.getRow()), 15, 15);

	    hasTarget = true;
	  }

	  // Double-line frame around the coverage box, drawn in the colour just chosen.
	  g.drawRect(px2, py2, mx2 - px2, my2 - py2);
	  g.drawRect(px2 + px, py2 + px, mx2 - px2 - px * 2, my2 - py2 - px * 2);
	}
	else
	{
	  hasTarget = false;
	  // Cursor not on a track pair: error 0.
	  if (mode == 1) showError(0);
	}
      }

      // Draw icon

      g.setFont(GameController.TINY_FONT);

      if (mode == 3)
      {
	Layer.drawOutlinedText(g, "?", tx + 8, ty + 4, Graphics.TOP | Graphics.HCENTER, 0xFFFFFFFF);
      }

      // X marks cells that cannot be built on in track mode or cannot take a station in station
      // mode.
      if (mode == 0 && !tile.isWalkable() || mode == 1 && !canPlace)
      {
	Layer.drawOutlinedText(g, "X", tx + 8, ty + 4, Graphics.TOP | Graphics.HCENTER, 0xFFFF0000);
      }
      cursorSprite.drawAt(tx, ty, 0, g);

      if (canPlace) cursorSprite.drawAt(bx, by, 0, g);
    }


    // Two position markers: one slides down the right edge with cursorY, the other along the
    // bottom with cursorX. E.g. 8 rows (128 px), a 28 px sprite and a cursor halfway down put the
    // first at y = 50.
    minimap.drawAt(getWidth() - minimap.getWidth(), ((viewRows * 16) - minimap.getHeight()) * cursorY / map.getHeight(), 0, g);

    miniOverlay.drawAt(((viewCols << 4) - miniOverlay.getWidth()) * cursorX / map.getWidth(), (viewRows << 4) - miniOverlay.getHeight(), 0, g);

    paintEffects(g);

    if (mode == 3)
    {
      // Tile name placed under the cursor, centred on it and kept inside this layer.
      hintLabel.setText(map.getTile(cursorX, cursorY).getName());
      hintLabel.setPosition(toScreenX(cursorX), toScreenY(cursorY + 1));
      hintLabel.centerX(toScreenX(cursorX) + 7);
      hintLabel.clampTo(this);
    }
    else
    {
      hintLabel.setText("");
      paintMarkers(g);
    }

    paintHud(g);

    // The message shows for 15 frames after showError or showMessage, then clears.
    if (messageTimer > 0)
    {
      messageTimer--;
    }
    else
    {
      messageLabel.setText("");
    }
  }

  /**
   * Starts the auto-repeat clock from now.
   */
  public void startMoving()
  {
    moving = true;
    lastStepTime = System.currentTimeMillis();
  }

  private void showError(int error)
  {
    messageLabel.setText(errorMessages[error]);
    messageLabel.setColor(0xFFFF0000);
    messageTimer = 15;
  }

  public void showMessage(String message)
  {
    messageLabel.setText(message);
    messageLabel.setColor(0xFF00FF00);
    messageTimer = 15;
  }

  /**
   * Defers regeneration to the next onShow.
   */
  public void requestReset()
  {
    reloadPending = true;
  }

  private void paintMarkers(Graphics g)
  {
    g.setFont(GameController.TINY_FONT);

    Faction[] markers = game.getUnits();

    for (int i = 0; i < markers.length; i++)
    {
      paintMarker(markers[i], g);
    }

  }

  /**
   * Map column to view pixel; e.g. column 12 with viewX 10 gives 32.
   */
  public int toScreenX(int x)
  {
    return (x - viewX) << 4;
  }

  public int toScreenY(int y)
  {
    return (y - viewY) << 4;
  }

  /**
   * Steps the cursor size cells in the current direction and clamps it to the map.
   */
  public void moveCursor(int size)
  {
    if (direction >= 0)
    {
      cursorX += Layer.NEIGHBOR_OFFSETS[direction][0] * size;
      cursorY += Layer.NEIGHBOR_OFFSETS[direction][1] * size;

      cursorX = MapGenerator.clamp(cursorX, 0, map.getWidth() - 1);
      cursorY = MapGenerator.clamp(cursorY, 0, map.getHeight() - 1);
      // The new cell takes a station only once the blinking cursor has been drawn on it.
      hasTarget = false;
    }
  }

  /**
   * Redraws only cells whose tile ordinal differs from the cache. The cache is per view cell, so
   * after scrolling, a cell showing the same tile type keeps its pixels.
   */
  public void updateMapImage()
  {
    Graphics g = mapImage.getGraphics();

    for (int my = 0; my < viewRows; my++)
    {
      for (int mx = 0; mx < viewCols; mx++)
      {
	TileType tile = map.getTile(viewX + mx, viewY + my);

	if (tileCache[mx + viewCols * my] != tile.getOrdinal())
	{
	  tileCache[mx + viewCols * my] = tile.getOrdinal();

	  // Bridges are drawn as plain track here; paintOverlays adds the bridge over the vehicles.
	  if (tile == TileType.horizontalBridgeTile) tile = TileType.horizontalTrackTile;
	  else if (tile == TileType.verticalBridgeTile) tile = TileType.verticalTrackTile;

	  // Each tile type is a 16-pixel row of the sheet, at ordinal * 16.
	  tileSheet.drawPixels(0, tile.getOrdinal() << 4, 16, 16, mx << 4, my << 4, 0, g);
	}
      }
    }
  }


  /**
   * Minimal scroll: a cursor left of or above the view becomes its first column or row. One past
   * the right or bottom edge becomes the last, unless the view already reaches the map edge. E.g.
   * 8 columns, viewX 10 and cursorX 18 give viewX 11.
   */
  public void scrollToCursor()
  {
    viewX = Math.min(cursorX, viewX);
    if (cursorX >= viewX + viewCols && viewX < map.getWidth() - viewCols) viewX = cursorX - (viewCols - 1);

    viewY = Math.min(cursorY, viewY);
    if (cursorY >= viewY + viewRows && viewY < map.getHeight() - viewRows) viewY = cursorY - (viewRows - 1);
  }
}
