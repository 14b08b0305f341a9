/*
 * Holds one sprite frame as parallel per-part arrays of length partCount. SpriteAnimator.draw
 * looks up regions[row][col] for each part and draws it at its offset with its transform.
 */
package unnamed;

public class FrameSequence {
    int partCount;
    byte[] transforms;
    byte[] regionRows;
    byte[] regionCols;
    short[] offsetsX;
    short[] offsetsY;

    public FrameSequence(int partCount) {
       this.partCount = partCount;
       this.transforms = new byte[partCount];
       this.regionRows = new byte[partCount];
       this.regionCols = new byte[partCount];
       this.offsetsX = new short[partCount];
       this.offsetsY = new short[partCount];
    }
}
