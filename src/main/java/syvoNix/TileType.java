/*
 * Defines the fixed set of tile kinds, each holding a byte ordinal, one size bit, flag bits and a
 * names index. The constructor registers every instance in valueTable, so fromOrdinal maps grid
 * bytes back to instances; slots 58 to 63 stay null. Flag 1 is walkable, 8 land, 16/32/64 cost
 * tiers, 128 track, 0x100 plain track, and 0x200 and 0x400 mark horizontal and vertical
 * connection.
 */
package syvoNix;

public class TileType {

    public static final TileType openTile, markTile, seedTile, pebbleTile, thornTile, crestAltTile, bloomTile, ivyTile;
    public static final TileType cliffTile, mudTile, crestTile, reefTile, mulchTile, gravelTile, shrubTile, lockedTile;

    public static final TileType emptyTile, stoneTile, boulderTile, ironTile, cobbleTile, cobbleAltTile, rockTile;
    public static final TileType sandTile, wallTile, brickTile, sproutTile, mossTile;

    public static final TileType branchTile, stemTile, gateTile, fenceTile, flowerTile, grassTile;

    public static final TileType markedTile, blankTile;
    public static final TileType pineTile, birchTile, aspenTile, verticalTrackTile, elmTile, ashTile, fernTile, mapleTile;
    public static final TileType horizontalTrackTile, pondTile, reedTile, sapTile, willowTile, oakTile;
    public static final TileType stationTopTile, stationBottomTile, stationLeftTile, stationRightTile;
    public static final TileType verticalBridgeTile, horizontalBridgeTile, verticalTunnelTile, horizontalTunnelTile;

    public static String[] names = null;
    /**
     * Indexed by the position of a tile's highest size bit (0 to 9). Entries above 32767 keep
     * their bit pattern when cast to short.
     */
    public static int[] shiftTable = new int[]{62523, 62625, 62353, 62625, 61647, 65472, 65280, 62805, 64170, 61440};
    private static TileType[] valueTable = new TileType[64];

    private final int sizeMask, flagBits, nameIndex;
    private byte ordinal;

    private TileType(int ordinal, int size, int flags, int nameIndex) {
        this.ordinal = (byte) ordinal;
        this.sizeMask = size;
        this.flagBits = flags;
        this.nameIndex = nameIndex;
        valueTable[ordinal] = this;
    }

    /**
     * 830 covers every size bit except 0x01, 0x40 and 0x80, so water variants, sand and wall
     * tiles, and structure pieces are not blocking.
     */
    public boolean isBlocking() {
        return masked(830);
    }

    /**
     * Shifting finds the highest set bit. For example, 0x200 shifts nine times to select entry 9,
     * and 0x01 selects entry 0.
     */
    public short getShortValue() {
        int i = 0, n = sizeMask;
        while ((n >>= 1) > 0) i++;
        return (short) shiftTable[i];
    }

    /**
     * Tiers are tested in the order 16, 32, 64. emptyTile (flags 0x09) has no tier and costs -3,
     * while rockTile (0x49) costs -17.
     */
    public int getBuildCost() {
        int d = -3;
        if (hasFlag(16)) d = -7;
        else if (hasFlag(32)) d = -12;
        else if (hasFlag(64)) d = -17;
        return d;
    }

    /**
     * Used by demolish. Bridges return to their crest water cell, tunnels to stemTile, and
     * everything else to emptyTile.
     */
    public TileType getBackTile() {
        TileType t = emptyTile;
        if (this == horizontalBridgeTile) t = crestTile;
        else if (this == verticalBridgeTile) t = crestAltTile;
        else if (this == horizontalTunnelTile) t = stemTile;
        else if (this == verticalTunnelTile) t = stemTile;
        return t;
    }

    public String getName() {
        return names[nameIndex];
    }

    public static TileType fromOrdinal(int ordinal) {
        return valueTable[ordinal];
    }

    /**
     * Offset 0 is blankTile (35). Offsets up to 14 reach the plain track pieces 35 to 49.
     */
    public static TileType fromOffset(int o) {
        return fromOrdinal(blankTile.getOrdinal() + o);
    }

    /**
     * Used by buildTrack. Crest cells become bridges, branchTile and stemTile become tunnels, and
     * anything else becomes blankTile for refreshNeighbors to reshape.
     */
    public TileType getFrontTile() {
        TileType t = blankTile;
        if (this == crestTile) t = horizontalBridgeTile;
        else if (this == crestAltTile) t = verticalBridgeTile;
        else if (this == branchTile) t = verticalTunnelTile;
        else if (this == stemTile) t = horizontalTunnelTile;
        return t;
    }

    public int getSize() {
        return sizeMask;
    }

    public byte getOrdinal() {
        return ordinal;
    }

    public boolean hasFlag(int f) {
        return (flagBits & f) > 0;
    }

    public boolean isTrack() {
        return hasFlag(128);
    }

    /**
     * isSmall (14) covers sizes 2, 4 and 8: emptyTile, stoneTile and boulderTile.
     */
    public boolean masked(int m) {
        return (m & sizeMask) > 0;
    }

    public boolean isSmall() {
        return masked(14);
    }

    public boolean isWalkable() {
        return hasFlag(1);
    }

    public boolean isOpenSolid() {
        return masked(16) && this != rockTile;
    }

    public boolean isLand() {
        return hasFlag(8);
    }

    public boolean isWide() {
        return sizeMask == 256;
    }

    /**
     * Size 512 covers plain track, bridges and tunnels; size 256 (isWide) covers the four station
     * halves.
     */
    public boolean isBig() {
        return sizeMask == 512;
    }

    static {
        // Edge variants, indexed by the neighbour mask (0-15)
        openTile = new TileType(0, 0x01, 0x04, 4);
        markTile = new TileType(1, 0x01, 0x04, 4);
        seedTile = new TileType(2, 0x01, 0x04, 4);
        pebbleTile = new TileType(3, 0x01, 0x04, 4);
        thornTile = new TileType(4, 0x01, 0x04, 4);
        // Ordinals 5 and 10 are the only edge variants with flag 1, which makes them the water
        // cells that buildTrack accepts.
        crestAltTile = new TileType(5, 0x01, 0x25, 5);
        bloomTile = new TileType(6, 0x01, 0x04, 4);
        ivyTile = new TileType(7, 0x01, 0x04, 4);
        cliffTile = new TileType(8, 0x01, 0x04, 4);
        mudTile = new TileType(9, 0x01, 0x04, 4);
        crestTile = new TileType(10, 0x01, 0x25, 5);
        reefTile = new TileType(11, 0x01, 0x04, 4);
        mulchTile = new TileType(12, 0x01, 0x04, 4);
        gravelTile = new TileType(13, 0x01, 0x04, 4);
        shrubTile = new TileType(14, 0x01, 0x04, 4);
        lockedTile = new TileType(15, 0x01, 0x04, 4);

        // Ground and obstacle tiles
        emptyTile = new TileType(16, 0x02, 0x09, 0);
        stoneTile = new TileType(17, 0x04, 0x09, 1);
        boulderTile = new TileType(18, 0x08, 0x09, 2);
        ironTile = new TileType(19, 0x10, 0x19, 6);
        cobbleTile = new TileType(20, 0x10, 0x29, 7);
        cobbleAltTile = new TileType(21, 0x10, 0x29, 7);
        rockTile = new TileType(22, 0x10, 0x49, 8);
        sandTile = new TileType(23, 0x40, 0x19, 11);
        wallTile = new TileType(24, 0x40, 0x19, 3);
        brickTile = new TileType(25, 0x20, 0x49, 11);
        sproutTile = new TileType(26, 0x20, 0x29, 12);
        mossTile = new TileType(27, 0x20, 0x29, 10);

        // Horizontal and vertical structure pieces
        branchTile = new TileType(28, 0x80, 0x49, 3);
        stemTile = new TileType(29, 0x80, 0x49, 3);
        gateTile = new TileType(30, 0x80, 0x08, 3);
        fenceTile = new TileType(31, 0x80, 0x08, 3);
        flowerTile = new TileType(32, 0x80, 0x08, 3);
        grassTile = new TileType(33, 0x80, 0x08, 3);

        // Others
        markedTile = new TileType(34, 0x01, 0x04, 4);
        blankTile = new TileType(35, 0x200, 0x188, 14);
        pineTile = new TileType(36, 0x200, 0x188, 14);
        birchTile = new TileType(37, 0x200, 0x188, 14);
        aspenTile = new TileType(38, 0x200, 0x188, 14);
        elmTile = new TileType(40, 0x200, 0x188, 14);
        ashTile = new TileType(41, 0x200, 0x188, 14);
        fernTile = new TileType(42, 0x200, 0x188, 14);
        mapleTile = new TileType(43, 0x200, 0x188, 14);
        pondTile = new TileType(45, 0x200, 0x188, 14);
        reedTile = new TileType(46, 0x200, 0x188, 14);
        sapTile = new TileType(47, 0x200, 0x188, 14);
        willowTile = new TileType(48, 0x200, 0x188, 14);
        oakTile = new TileType(49, 0x200, 0x188, 14);
        // This piece is constructed late but takes ordinal 39 (mask 5), just as
        // horizontalTrackTile takes 44 (mask 10), so ordinals 35 to 49 stay contiguous.
        verticalTrackTile = new TileType(39, 0x200, 0x188, 14);
        horizontalTrackTile = new TileType(44, 0x200, 0x188, 14);
        // Station halves connect only along their axis and lack 0x100, so refreshNeighbors never
        // reshapes them.
        stationTopTile = new TileType(50, 0x100, 0x488, 13);
        stationBottomTile = new TileType(51, 0x100, 0x488, 13);
        stationLeftTile = new TileType(52, 0x100, 0x288, 13);
        stationRightTile = new TileType(53, 0x100, 0x288, 13);
        verticalBridgeTile = new TileType(54, 0x200, 0x484, 15);
        horizontalBridgeTile = new TileType(55, 0x200, 0x284, 15);
        verticalTunnelTile = new TileType(56, 0x200, 0x488, 16);
        horizontalTunnelTile = new TileType(57, 0x200, 0x288, 16);
    }
}
