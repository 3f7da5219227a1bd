/*
 * Keeps the board as one byte per cell, a TileType ordinal indexed x + y·width. generate fills it
 * in six passes: clear, scatter land, smooth, carve openTile channels, place structures, then
 * resolve water edges. buildTrack, buildStation and demolish then edit the grid, return coin
 * amounts and reshape nearby track through refreshNeighbors. findPath floods step distances over
 * connected track from the goal into pathMap and walks back down them from the start. Reads off
 * the board give openTile, and writes there are ignored.
 */
package syvoNix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class MapGenerator {

    private GameController game;
    private byte[] cells;
    /**
     * Holds findPath distances, read with & 255 so that 255 (stored as -1) means unreached. It is
     * allocated on first use and dropped by save and discard.
     */
    private byte[] pathMap;
    private boolean generated;
    private int width, height;

    /**
     * Takes two direction indices (a negative index means no move), ORs their offsets and maps the
     * signs back to an index. Opposite moves do not cancel, since -1 | 1 is -1. Combining (1,0)
     * and (-1,0) therefore yields the index of (-1,0).
     */
    public static int combineDirections(int a, int b) {
        return directionIndex(dxOf(a) | dxOf(b), dyOf(a) | dyOf(b));
    }

    /**
     * Stops at the first matching cell by pushing both counters to their ends. An empty rectangle
     * returns false, and off-board cells read as openTile.
     */
    public boolean containsInArea(int flag, int startX, int startY, int width, int height) {
        boolean result = false;
        for (int dy = 0; dy < height; dy++) {
            for (int dx = 0; dx < width; dx++) {
                result = getTile(startX + dx, startY + dy).hasFlag(flag);
                if (result) {
                    dy = height;
                    dx = width;
                }
            }
        }
        return result;
    }

    private void smoothTiles() {
        // Cells are rewritten during the sweep, so each count already sees the smoothed values of
        // the cells passed before it.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Counts the cell and its four direct neighbours; 3 or more land cells of these 5
                // makes it one of the three ordinals from emptyTile, otherwise open.
                int count = (getTile(x, y).isLand() ? 1 : 0);
                for (int i = 0; i < 4; i++) {
                    count += getTile(x + Layer.NEIGHBOR_OFFSETS[i][0], y + Layer.NEIGHBOR_OFFSETS[i][1]).isLand() ? 1 : 0;
                }
                if (count >= 3) setTile(x, y, TileType.fromOrdinal(TileType.emptyTile.getOrdinal() + randomInt(3)));
                else setTile(x, y, TileType.openTile);
            }
        }
    }

    public void invalidate() {
        generated = false;
    }

    private void clearCells() {
        for (int i = 0; i < (height * width); i++) {
            cells[i] = 0;
        }
    }

    /**
     * Places 50 to 64 structures. Each is a horizontal gate, branch, fence run or a vertical
     * flower, stem, grass run of 3 or 4 cells. Only a placement that passes the checks decrements
     * remaining; a rejected spot is redrawn. randomInt(width - 6) needs width and height above 6.
     */
    private void placeStructures() {
        int remaining = 50 + randomInt(15);
        while (remaining > 0) {
            int x = randomInt(width - 6) + 1;
            int y = randomInt(height - 6) + 1;
            TileType tile = getTile(x, y);
            if (randomInt(2) == 0) {
                if (tile.isBlocking() && getTile(x + 1, y).isBlocking() && getTile(x + 2, y).isLand()
                        && !getTile(x - 1, y).masked(128) && !getTile(x, y + 1).masked(128) && !getTile(x, y - 1).masked(128)) {
                    setTile(x, y, TileType.gateTile);
                    x++;
                    int len = randomInt(2);
                    while ((len-- > 0) && !getTile(x + 2, y).masked(128)) {
                        setTile(x, y, TileType.branchTile);
                        x++;
                    }
                    setTile(x, y, TileType.branchTile);
                    setTile(x + 1, y, TileType.fenceTile);
                    remaining--;
                }
            } else {
                if (tile.isBlocking() && getTile(x, y + 1).isBlocking() && getTile(x, y + 2).isLand()
                        && !getTile(x, y - 1).masked(128) && !getTile(x + 1, y).masked(128) && !getTile(x - 1, y).masked(128)) {
                    setTile(x, y, TileType.flowerTile);
                    y++;
                    int len = randomInt(2);
                    while ((len-- > 0) && !getTile(x, y + 2).masked(128)) {
                        setTile(x, y, TileType.stemTile);
                        y++;
                    }
                    setTile(x, y, TileType.stemTile);
                    setTile(x, y + 1, TileType.grassTile);
                    remaining--;
                }
            }
        }
    }

    /**
     * Returns one [x, y] byte pair per step, with the goal at index 0 and the start last. It
     * returns null when the goal is not track or the start is not connected to it. A start that
     * equals a track goal gives one entry.
     */
    public byte[][] findPath(int startX, int startY, int goalX, int goalY) {
        resetDistances();
        byte[][] result = null;
        spreadDistance(goalX, goalY, 0);
        if (getDistance(startX, startY) == 255) return null;
        result = new byte[getDistance(startX, startY) + 1][2];
        fillPath(result, startX, startY);
        return result;
    }

    /**
     * A cell becomes emptyTile when rVal ≥ thresh, which is 50 of 100 in the two-cell border and
     * 69 of 100 inside. Other cells keep ordinal 0 from clearCells.
     */
    private void scatterRandom() {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rVal = randomInt(100);
                int thresh = (y < 2 || y >= height - 2 || x < 2 || x >= width - 2) ? 50 : 31;
                if (rVal >= thresh) setTile(x, y, TileType.emptyTile);
            }
        }
    }

    /**
     * Draws five random walks of openTile. drawCount is never reset, so the five walks together
     * draw at most 350 cells.
     */
    private void carveRivers() {
        int drawCount = 0;
        for (int r = 0; r < 5; r++) {
            int startX = -1, startY = -1;
            int col = randomInt(width);
            int row = randomInt(height);
            // Looks for a 4×4 block with more than 10 openTile cells and jumps 4 cells in a random
            // direction after each miss. If 500 attempts fail, startX stays -1 and no walk is
            // drawn.
            for (int attempts = 500; attempts > 0 && startX < 0; attempts--) {
                int openCount = 0;
                for (int dy = 0; dy < 4; dy++) {
                    for (int dx = 0; dx < 4; dx++) {
                        if (inBounds(col + dx, row + dy) && getTile(col + dx, row + dy) == TileType.openTile) {
                            openCount++;
                        }
                    }
                }
                if (openCount > 10) {
                    startX = col;
                    startY = row;
                } else {
                    int dir = randomInt(8);
                    col += Layer.NEIGHBOR_OFFSETS[dir][0] * 4;
                    row += Layer.NEIGHBOR_OFFSETS[dir][1] * 4;
                }
            }
            int travelDir;
            // Walks 0, 1 and 4 move along x and walks 2 and 3 along y. For example, a start left
            // of centre gives travelDir 2, which steps +x.
            int quad = r & 3;
            int halfW = width / 2;
            int halfH = height / 2;
            if (quad > 1) travelDir = (startY > halfH) ? 0 : 1;
            else travelDir = (startX < halfW) ? 2 : 3;

            for (int step = 0; step < width * height && inBounds(startX, startY) && drawCount < 350; step++) {
                drawCount++;
                setTile(startX, startY, TileType.openTile);
                // A zero x offset advances the walk along its axis; any other value shifts it
                // sideways. The walk ends when it leaves the board.
                int delta = Layer.NEIGHBOR_OFFSETS[randomInt(8)][0];
                switch (travelDir) {
                    case 0: if (delta == 0) startY++; else startX += delta; break;
                    case 1: if (delta == 0) startY--; else startX += delta; break;
                    case 2: if (delta == 0) startX++; else startY += delta; break;
                    case 3: if (delta == 0) startX--; else startY += delta; break;
                    default: break;
                }
            }
        }
    }

    /**
     * The grid is rewritten in place, so a cell turned to emptyTile here counts as walkable for
     * every cell visited after it.
     */
    private void resolveTiles() {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                TileType tile = getTile(x, y);
                if (!tile.isLand()) {
                    byte neighbors = 0;
                    // Bit i is set when neighbour i lacks flag 1. Off-board neighbours read as
                    // openTile, so they set their bit.
                    for (int i = 0; i < 8; i++) {
                        if (!getTile(x + Layer.NEIGHBOR_OFFSETS[i][0], y + Layer.NEIGHBOR_OFFSETS[i][1]).hasFlag(1)) {
                            neighbors += (1 << i);
                        }
                    }
                    // neighbors is a byte, so bit 7 makes it negative; & 0xFF restores the range
                    // 0–255. All eight bits set gives emptyTile. Otherwise the low four bits, the
                    // direct neighbours, pick ordinal 0–15.
                    if ((neighbors & 0xFF) == 255) tile = TileType.emptyTile;
                    else tile = TileType.fromOrdinal(neighbors & 0x0F);
                }
                // Ordinal 15 (no walkable direct neighbour) becomes land. It is tested before the
                // 1-in-75 roll, so a lockedTile made by that roll survives.
                if (tile == TileType.lockedTile) {
                    tile = TileType.emptyTile;
                } else if (tile == TileType.openTile && randomInt(75) == 0) {
                    tile = TileType.lockedTile;
                } else if (tile == TileType.markTile && randomInt(12) == 0) {
                    tile = TileType.markedTile;
                }
                setTile(x, y, tile);
            }
        }
    }

    public int buildStation(GameController game, int x, int y) {
        int cost = 0, dir = -1;
        TileType matchA = null, matchB = null;
        // Only checks that the 20 can be paid, before any match is found; MapScreen charges it.
        if (game.canAfford(-20)) {
            TileType current = getTile(x, y);
            if (current == TileType.verticalTrackTile) {
                // The neighbour check runs before the bound check, but getTile returns ordinal 0
                // off the board, so it never matches verticalTrackTile.
                if (getTile(x, y + 1) == TileType.verticalTrackTile && y < height - 1) {
                    dir = 2;
                    matchA = TileType.stationTopTile;
                    matchB = TileType.stationBottomTile;
                } else if (getTile(x, y - 1) == TileType.verticalTrackTile && y > 1) {
                    dir = 0;
                    matchA = TileType.stationBottomTile;
                    matchB = TileType.stationTopTile;
                }
            } else if (current == TileType.horizontalTrackTile) {
                if (getTile(x + 1, y) == TileType.horizontalTrackTile && x < width - 1) {
                    dir = 1;
                    matchA = TileType.stationLeftTile;
                    matchB = TileType.stationRightTile;
                } else if (getTile(x - 1, y) == TileType.horizontalTrackTile && x > 1) {
                    dir = 3;
                    matchA = TileType.stationRightTile;
                    matchB = TileType.stationLeftTile;
                }
            }
            // Example: vertical track at (5,5) and (5,6) gives dir 2. (5,5) becomes stationTopTile
            // and (5,6) becomes stationBottomTile, and -20 is returned; without a matching pair
            // the result is 0.
            if (dir >= 0) {
                setTile(x, y, matchA);
                setTile(x + Layer.NEIGHBOR_OFFSETS[dir][0], y + Layer.NEIGHBOR_OFFSETS[dir][1], matchB);
                cost = -20;
                // The half built from is recorded: its town is the one the cursor found, and load
                // looks it up there again.
                game.getLinks().addElement(new Cell(x, y, game.unitAt(x, y)));
            }
        }
        return cost;
    }

    /**
     * A cell with flag 1 becomes its front tile and is then reshaped by refreshNeighbors. The
     * negative cost is returned even when canAfford refuses, and 0 means the cell was not
     * walkable. For example, emptyTile costs -3.
     */
    public int buildTrack(int x, int y) {
        int cost = 0;
        TileType tile = getTile(x, y);
        if (tile.isWalkable()) {
            cost = tile.getBuildCost();
            if (game.canAfford(cost)) {
                setTile(x, y, tile.getFrontTile());
                refreshNeighbors(x, y);
            }
        }
        return cost;
    }

    /**
     * Reshapes each plain track piece (flag 0x100) in a 3×3 window. At an edge the window shifts
     * inward, so the board needs 3 cells each way. Mask m gives blankTile's ordinal plus max(m -
     * 1, 0): 5 (up and down) gives verticalTrackTile, 10 gives horizontalTrackTile, and 0 or 1
     * gives blankTile.
     */
    private void refreshNeighbors(int x, int y) {
        int sx = clamp(x - 1, 0, width - 3);
        int sy = clamp(y - 1, 0, height - 3);
        for (int cy = sy; cy < sy + 3; cy++) {
            for (int cx = sx; cx < sx + 3; cx++) {
                if (getTile(cx, cy).hasFlag(0x100)) {
                    setTile(cx, cy, TileType.fromOffset(Math.max(neighborMask(cx, cy) - 1, 0)));
                }
            }
        }
    }

    /**
     * Big tiles add 2 coins. Any other accepted tile passes its negative build cost, such as -3
     * for a station half. The tile then becomes its back tile.
     */
    public int demolish(GameController game, int x, int y) {
        int cost = 0;
        TileType tile = getTile(x, y);
        if ((tile.isBig() || tile.isWide() || tile.isWalkable()) && tile != TileType.branchTile && tile != TileType.stemTile) {
            if (tile.isBig()) {
                game.changeCoins(2);
                cost = 2;
            } else {
                cost = tile.getBuildCost();
                game.changeCoins(cost);
            }
            if (game.canAfford(cost)) {
                setTile(x, y, tile.getBackTile());
                refreshNeighbors(x, y);
                if (tile.getSize() == 256) {
                    int ax = x, ay = y;
                    // ax and ay keep this half and x and y step to the other, which is cleared too;
                    // the connection is recorded at either half, the one it was built from.
                    if (tile == TileType.stationTopTile) y++;
                    else if (tile == TileType.stationBottomTile) y--;
                    else if (tile == TileType.stationLeftTile) x++;
                    else if (tile == TileType.stationRightTile) x--;
                    setTile(x, y, TileType.emptyTile);
                    refreshNeighbors(x, y);
                    Vector cells = game.getLinks();
                    Enumeration e = cells.elements();
                    while (e.hasMoreElements()) {
                        Cell cell = (Cell) e.nextElement();
                        if (cell.getColumn() == ax && cell.getRow() == ay || cell.getColumn() == x && cell.getRow() == y) {
                            cells.removeElement(cell);
                            // Setting ay and y to -1 prevents a second match after removal while the
                            // enumeration continues.
                            ay = -1;
                            y = -1;
                        }
                    }
                }
            }
        }
        return cost;
    }

    /**
     * Reduces each component to its sign, so (3, -7) looks up (1, -1). Returns -1 when no entry
     * holds the pair.
     */
    public static final int directionIndex(int a, int b) {
        int result = -1;
        int sx = (a == 0) ? 0 : (a / Math.abs(a));
        int sy = (b == 0) ? 0 : (b / Math.abs(b));
        for (int i = 0; i < Layer.NEIGHBOR_OFFSETS.length; i++) {
            if (sx == Layer.NEIGHBOR_OFFSETS[i][0] && sy == Layer.NEIGHBOR_OFFSETS[i][1]) {
                result = i;
                break;
            }
        }
        return result;
    }

    public static int clamp(int v, int min, int max) {
        return Math.min(Math.max(v, min), max);
    }

    public static final int dxOf(int i) {
        return (i >= 0) ? Layer.NEIGHBOR_OFFSETS[i][0] : 0;
    }

    public static final int dyOf(int i) {
        return (i >= 0) ? Layer.NEIGHBOR_OFFSETS[i][1] : 0;
    }

    /**
     * Off-board cells give -1 & 255 = 255, the same as unreached, so fillPath never chooses them.
     */
    private int getDistance(int x, int y) {
        byte v = -1;
        if (inBounds(x, y)) v = pathMap[x + y * width];
        return v & 255;
    }

    public boolean isGenerated() {
        return generated;
    }

    public MapGenerator(GameController game, int width, int height) {
        this.game = game;
        this.generated = false;
        this.width = width;
        this.height = height;
        cells = new byte[width * height];
    }

    /**
     * resolveTiles runs last because it derives edge variants from the land and channels that the
     * earlier passes leave.
     */
    public void generate() {
        clearCells();
        scatterRandom();
        smoothTiles();
        carveRivers();
        placeStructures();
        resolveTiles();

        generated = true;
    }

    /**
     * Off-board cells read as ordinal 0 (openTile), which is neither land, walkable nor track; the
     * passes rely on this for bounds.
     */
    public TileType getTile(int x, int y) {
        return TileType.fromOrdinal(inBounds(x, y) ? cells[x + y * width] : 0);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The bits are 1 up, 2 right, 4 down and 8 left, and they come from the neighbours' flags:
     * 0x100 connects both ways, 0x400 only vertically and 0x200 only horizontally. For example,
     * blankTile above and stationLeftTile to the right give 3.
     */
    private int neighborMask(int x, int y) {
        int mask = 0;
        TileType up = getTile(x, y - 1);
        TileType down = getTile(x, y + 1);
        TileType left = getTile(x - 1, y);
        TileType right = getTile(x + 1, y);
        return (up.hasFlag(1280) ? 1 : 0) | (right.hasFlag(768) ? 2 : 0) |
                (down.hasFlag(1280) ? 4 : 0) | (left.hasFlag(768) ? 8 : 0);
    }

    private void resetDistances() {
        if (pathMap == null) pathMap = new byte[width * height];
        int total = width * height;
        for (int i = 0; i < total; i++) pathMap[i] = -1;
    }

    /**
     * Writes (x, y) at index dist, then recurses into the direct neighbour with the smallest
     * distance, keeping the first on ties, until it reaches distance 0, the goal.
     */
    private void fillPath(byte[][] path, int x, int y) {
        int minVal = 255, minIdx = 255;
        int dist = getDistance(x, y);
        int nx = -1, ny = -1;
        path[dist][0] = (byte) x;
        path[dist][1] = (byte) y;
        if (dist > 0) {
            for (int i = 0; i < 4; i++) {
                int d = getDistance(x + Layer.NEIGHBOR_OFFSETS[i][0], y + Layer.NEIGHBOR_OFFSETS[i][1]);
                if (d < minVal) {
                    minVal = d;
                    nx = x + Layer.NEIGHBOR_OFFSETS[i][0];
                    ny = y + Layer.NEIGHBOR_OFFSETS[i][1];
                }
            }
            fillPath(path, nx, ny);
        }
    }

    private boolean inBounds(int x, int y) {
        return x >= 0 && x < width && y >= 0 && y < height;
    }

    /**
     * Clearing the sign bit keeps the result in 0 to max - 1; max must be positive.
     */
    public int randomInt(int max) {
        return (game.getRandom().nextInt() & 0x7FFFFFFF) % max;
    }

    /**
     * Skips the stored width and height and reads only the cell bytes, so the board keeps its
     * constructed size.
     */
    public void load(DataInputStream in) throws IOException {
        in.readShort();
        in.readShort();
        in.read(cells);
        generated = true;
    }

    /**
     * Depth-first relaxation: a track cell is written again and spread again whenever a shorter
     * dist arrives, so the stored values end as shortest step counts. isTrack is tested first, so
     * pathMap is never indexed off the board.
     */
    private int spreadDistance(int x, int y, int dist) {
        int filled = 0;
        if (getTile(x, y).isTrack() && dist < (pathMap[x + y * width] & 255)) {
            pathMap[x + y * width] = (byte) dist;
            filled = 1;
            int mask = neighborMask(x, y);
            for (int i = 0; i < 4; i++) {
                if (((mask >> i) & 1) == 1) {
                    filled += spreadDistance(x + Layer.NEIGHBOR_OFFSETS[i][0],
                            y + Layer.NEIGHBOR_OFFSETS[i][1], (byte) (dist + 1));
                }
            }
        }
        return filled;
    }

    public void setGenerated(boolean generated) {
        this.generated = generated;
    }

    public void setTile(int x, int y, TileType tile) {
        if (inBounds(x, y)) cells[x + y * width] = tile.getOrdinal();
    }

    /**
     * The layout is two shorts followed by width·height bytes. pathMap is dropped, and the next
     * findPath rebuilds it.
     */
    public void save(DataOutputStream out) throws IOException {
        pathMap = null;
        out.writeShort(width);
        out.writeShort(height);
        out.write(cells);
    }

    public void discard() {
        pathMap = null;
        System.gc();
    }
}
