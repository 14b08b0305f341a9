package unnamed;

public class Segment {
	int count;
	short[] values;
	int type;
	boolean flag;
	
	public Segment(int size) {
		this.count = size;
		this.values = new short[size];
		this.type = 0;
		this.flag = false;
	}
}
