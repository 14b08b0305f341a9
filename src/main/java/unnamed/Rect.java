/*
 * Plain holder for a rectangle's left, top, width and height as 16-bit shorts.
 */
package unnamed;

public class Rect {
    public short left;
    public short top;
    public short width;
    public short height;
}
