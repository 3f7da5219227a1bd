package syvoNix;

/**
 * Oyun içindeki ticari işlemleri temsil eden sınıftır.
 */
public class Trade {

	private int lastMoveTick;

	private byte[][] route;

	private Cell target, source;

	private int size, cargo;

	private short position;

	/**
	 * 
	 * @param route
	 *            Yapının grid dizisi.
	 * @param source
	 *            Kaynak hücre.
	 * @param target
	 *            Hedef hücre.
	 * @param cargo
	 *            miktar.
	 */
	public Trade(byte[][] route, Cell source, Cell target, int cargo) {
		this.route = route;
		this.source = source;
		this.target = target;
		// Stored through a byte, so values above 127 come back negative.
		this.cargo = (byte) cargo;
		this.size = route.length;
	}

	/**
	 * Ticari işlemin ilgili tarafların stoklarında uygulanması.
	 */
	public void apply() {
		// Adds cargo units to the target stock of the source faction's type.
		target.getFaction().addStock(source.getFaction().getType(),
				cargo);
	}

	public int getLastMoveTick() {
		return lastMoveTick;
	}

	public byte[][] getRoute() {
		return route;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * Hedef hücrenin tarafı için varsayılan maliyeti döndürür.
	 * 
	 * @return maliyet
	 */
	public int getCarType() {
		// Returns -1 when the target type is outside 1..3.
		int carType = -1;
		switch (target.getFaction().getType()) {
		case 1:
			carType = 2;
			break;
		case 2:
			carType = 4;
			break;
		case 3:
			carType = 3;
			break;
		}
		return carType;
	}

	public int getProgress() {
		return progress;
	}

	public Cell getTarget() {
		return target;
	}

	public int getSize() {
		return size;
	}

	public int getCargo() {
		return cargo;
	}

	public void setLastMoveTick(int lastMoveTick) {
		this.lastMoveTick = lastMoveTick;
	}

	public void setPosition(int position) {
		// Stored through a byte, so only -128..127 survives unchanged.
		this.position = (byte) position;
	}

	/**
	 * Stays -1 until setProgress is called. It passes through a byte the same way as position.
	 */
	private short progress = -1;

	public void setProgress(int progress) {
		this.progress = (byte) progress;
	}

}
