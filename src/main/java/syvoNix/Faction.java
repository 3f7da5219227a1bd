package syvoNix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Oyun alanı içindeki her bir tarafı temsil eder.
 */
public class Faction {

	/**
	 * Stock kinds are 1..3. type selects which kind is this faction's own.
	 */
	private int stockOne, stockTwo, stockThree;

	private int type, power;

	private int column = 5, row = 5;

	private String name = "";

	public Faction(int type) {
		this.type = type;
	}

	/**
	 * 
	 * @param kind
	 *            Stok türünü gerektirir. Sadece bağlı grup dışındaki stokları
	 *            değerlendirir.
	 * @see Cell
	 * @see Faction
	 * @return Stok varsa false,yoksa true döndürür. Kendi türü için false
	 *         döndürür.
	 */
	public boolean isEmptyStock(int kind) {
		// The faction's own kind, and any kind outside 1..3, is never reported as empty.
		boolean result = false;
		if (kind != type) {

			switch (kind) {
			case 1:
				result = stockOne == 0;
				break;
			case 2:
				result = stockTwo == 0;
				break;
			case 3:
				result = stockThree == 0;
				break;
			}
		}
		return result;
	}

	/**
	 * Stokları varsayılan gruba göre değerlendirir.
	 * 
	 * @see Cell
	 * @see Faction
	 * @return Stok varsa true,yoksa false döndürür.
	 */
	public boolean hasStock() {
		boolean result = false;
		// Returns false for a type outside 1..3.
		switch (type) {
		case 1:
			result = stockOne > 0;
			break;
		case 2:
			result = stockTwo > 0;
			break;
		case 3:
			result = stockThree > 0;
			break;
		}
		return result;
	}

	/**
	 * Stokları artırmak için kullanılır.
	 * 
	 * @see Cell
	 * @see Faction
	 * @param kind
	 *            Tür
	 * @param amount
	 *            Miktar
	 */
	public void addStock(int kind, int amount) {
		// Kinds outside 1..3 are ignored. A negative amount is added as is, with no floor at zero.
		switch (kind) {
		case 1:
			stockOne += amount;
			break;
		case 2:
			stockTwo += amount;
			break;
		case 3:
			stockThree += amount;
			break;
		}
	}

	/**
	 * Stokları saklamak için akışa yazar.
	 * 
	 * @see Cell
	 * @see Faction
	 */
	public void save(DataOutputStream dos) throws IOException {
		// The field order here must match load(). Values are stored as shorts, so anything outside
		// -32768..32767 wraps. The name is not saved.
		dos.writeShort(column);
		dos.writeShort(row);
		dos.writeShort(type);
		dos.writeShort(power);
		dos.writeShort(stockOne);
		dos.writeShort(stockTwo);
		dos.writeShort(stockThree);
	}

	/**
	 * Akıştan tarafı yükler.
	 */
	public void load(DataInputStream dis) throws IOException {
		column = dis.readShort();
		row = dis.readShort();
		type = dis.readShort();
		power = dis.readShort();
		stockOne = dis.readShort();
		stockTwo = dis.readShort();
		stockThree = dis.readShort();
	}

	/**
	 * Gücü kullanarak stokları doldurur. Bağlı grubu boşaltır.
	 */
	public void refillStock() {
		// Clears every stock, then refills only the own kind from power. With power 7, type 1 gets
		// 3 and types 2 and 3 get 5.
		stockOne = 0;
		stockTwo = 0;
		stockThree = 0;
		switch (type) {
		case 1:
			stockOne = (power / 3) + 1;
			break;
		case 2:
			stockTwo = (power / 2) + 2;
			break;
		case 3:
			stockThree = (power / 2) + 2;
			break;
		}
	}

	/**
	 * Varsayılan grubun stoklarından birer tane azaltır.
	 */
	public void spend() {
		// The own stock never goes below zero. Other kinds are untouched.
		switch (type) {
		case 1:
			if (stockOne > 0)
				stockOne--;
			break;
		case 2:
			if (stockTwo > 0)
				stockTwo--;
			break;
		case 3:
			if (stockThree > 0)
				stockThree--;
			break;
		}
	}

	/**
	 * Bağlı grubun stoklarından alınan stokları kullanarak üretilebilir
	 * ürünleri üretir.
	 * 
	 * @return Kaç tane ürün üretildiğini döndürür.
	 */
	public int convert() {
		// Each pass takes one of each other kind and adds two of the own kind. Type 1 with
		// stockTwo 3 and stockThree 1 runs once: stockOne rises by 2 and the method returns 1.
		int count = 0;
		switch (type) {
		case 1:
			while (stockThree > 0 && stockTwo > 0) {
				stockOne += 2;
				stockThree--;
				stockTwo--;
				count++;
			}
			break;
		case 2:
			while (stockThree > 0 && stockOne > 0) {
				stockOne--;
				stockThree--;
				stockTwo += 2;
				count++;
			}
			break;
		case 3:
			while (stockOne > 0 && stockTwo > 0) {
				stockOne--;
				stockThree += 2;
				stockTwo--;
				count++;
			}
			break;
		}
		return count;
	}

	public int getStockThree() {
		return stockThree;
	}

	public void addPower(int power) {
		this.power += power;
	}

	public int getStockOne() {
		return stockOne;
	}

	public int getRow() {
		return row;
	}

	public int getType() {
		return type;
	}

	public int getColumn() {
		return column;
	}

	public String getName() {
		return name;
	}

	public void setPosition(int column, int row) {
		this.column = column;
		this.row = row;
	}

	public void setPower(int power) {
		this.power = power;
	}

	public int getStockTwo() {
		return stockTwo;
	}

	/**
	 * @param name
	 *            set tarafın ismi.
	 */
	public void setName(String name) {
		this.name = name;
	}

}
