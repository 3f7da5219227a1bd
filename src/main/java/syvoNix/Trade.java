package syvoNix;

/**
 * Oyun içindeki ticari işlemleri temsil eden sınıftır.
 */
public class Trade {

	private int amount;

	private byte[][] grid;

	private Cell target, source;

	private int size, kind;

	private short cost;

	/**
	 * 
	 * @param grid
	 *            Yapının grid dizisi.
	 * @param source
	 *            Kaynak hücre.
	 * @param target
	 *            Hedef hücre.
	 * @param kind
	 *            miktar.
	 */
	public Trade(byte[][] grid, Cell source, Cell target, int kind) {
		this.grid = grid;
		this.source = source;
		this.target = target;
		// Stored through a byte, so values above 127 come back negative.
		this.kind = (byte) kind;
		this.size = grid.length;
	}

	/**
	 * Ticari işlemin ilgili tarafların stoklarında uygulanması.
	 */
	public void apply() {
		// Adds kind units, not amount, to the target stock of the source faction's type.
		target.getFaction().addStock(source.getFaction().getType(),
				(byte) kind);
	}

	public int getAmount() {
		return amount;
	}

	public byte[][] getGrid() {
		return grid;
	}

	public int getCost() {
		return cost;
	}

	/**
	 * Hedef hücrenin tarafı için varsayılan maliyeti döndürür.
	 * 
	 * @return maliyet
	 */
	public int costForTarget() {
		// Returns -1 when the target type is outside 1..3.
		int cost = -1;
		switch (target.getFaction().getType()) {
		case 1:
			cost = 2;
			break;
		case 2:
			cost = 4;
			break;
		case 3:
			cost = 3;
			break;
		}
		return cost;
	}

	public int getPending() {
		return pending;
	}

	public Cell getTarget() {
		return target;
	}

	public int getSize() {
		return size;
	}

	public int getKind() {
		return kind;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public void setCost(int cost) {
		// Stored through a byte, so only -128..127 survives unchanged.
		this.cost = (byte) cost;
	}

	/**
	 * Stays -1 until setPending is called. It passes through a byte the same way as cost.
	 */
	private short pending = -1;

	public void setPending(int pending) {
		this.pending = (byte) pending;
	}

}
