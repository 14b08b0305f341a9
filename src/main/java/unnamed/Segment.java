/*
 * Holds one animation's frame-index list with its type and flag, sized at construction.
 */
package unnamed;

public class Segment {
	int count;
	short[] frames;
	int type;
	boolean flag;
	
	public Segment(int size) {
		this.count = size;
		this.frames = new short[size];
		this.type = 0;
		this.flag = false;
	}
}
