package unnamed;

public class Countdown {
	int slot;
	int kind;
	public int x;
	public int y;
	byte ttl;

	public Countdown(int s, int k) {
		this.slot = s;
		this.kind = k;
		this.ttl = 20;
		this.x = LookupTables.pathCoords[k * 2];
		this.y = LookupTables.pathCoords[k * 2 + 1];
	}

	public boolean tick() {
		this.ttl -= 1;
		if (this.ttl == 0) {
			return true;
		}
		return false;
	}
}
