package unnamed;

public class FrameSequence {
    int frameCount;
    byte[] transforms;
    byte[] regionRows;
    byte[] regionCols;
    short[] offsetsX;
    short[] offsetsY;

    public FrameSequence(int frameCount) {
       this.frameCount = frameCount;
       this.transforms = new byte[frameCount];
       this.regionRows = new byte[frameCount];
       this.regionCols = new byte[frameCount];
       this.offsetsX = new short[frameCount];
       this.offsetsY = new short[frameCount];
    }
}
