package unnamed;

public class Rect {
    public short left;
    public short top;
    public short right;
    public short bottom;
}
