/*
 * Pairs a grid position with the faction occupying it, and can write that position to a stream.
 */
package syvoNix;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Bir hücreyi temsil eder. Bir satır,sütun ve taraf nesnesini barındırır.
 */
public class Cell {

	private Faction faction;

	private int column, row;

	public Cell(int column, int row, Faction faction) {
		this.column = column;
		this.row = row;
		this.faction = faction;
	}

	public Faction getFaction() {
		return faction;
	}

	public int getColumn() {
		return column;
	}

	public int getRow() {
		return row;
	}

	/**
	 * Each coordinate goes out as a single byte, so only its low eight bits are kept.
	 */
	public void save(DataOutputStream stream) throws IOException {
		stream.writeByte(column);
		stream.writeByte(row);
	}

}
