/*
 * Tracks an item on a path cell with its screen position and a lifetime of 20 ticks.
 */
package unnamed;

public class Countdown {
	int item;
	int cell;
	public int x;
	public int y;
	byte ttl;

	public Countdown(int item, int cell) {
		this.item = item;
		this.cell = cell;
		this.ttl = 20;
		// pathCoords stores each cell as an x,y pair, so cell 3 reads indexes 6 and 7.
		this.x = LookupTables.pathCoords[cell * 2];
		this.y = LookupTables.pathCoords[cell * 2 + 1];
	}

	public boolean tick() {
		this.ttl -= 1;
		if (this.ttl == 0) {
			return true;
		}
		return false;
	}
}
