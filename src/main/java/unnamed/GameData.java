/*
 * Parses one packed binary blob, read big-endian through DataInputStream, into rectangle groups,
 * multi-part frames and animations that list frame indices. Fields must be read in exactly the
 * file's order. Any read error is printed and leaves the object only partly filled.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class GameData
{
  int frameCount;
  int animationCount;
  int groupCount;
  short[] groupSizes;
  Rect[][] groups;
  FrameSequence[] frames;
  Segment[] animations;
  
  public GameData() {}
  
  public GameData(byte[] data)
  {
    try
    {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(byteStream);
      // Counts read with readByte are signed, so stored values of 128 or more come out negative.
      this.groupCount = in.readByte();
      this.groupSizes = new short[this.groupCount];
      this.groups = new Rect[this.groupCount][];
      for (int i = 0; i < this.groupCount; i++)
      {
        this.groupSizes[i] = in.readShort();
        this.groups[i] = new Rect[this.groupSizes[i]];
        for (int j = 0; j < this.groupSizes[i]; j++)
        {
          this.groups[i][j] = new Rect();
          this.groups[i][j].left = in.readShort();
          this.groups[i][j].top = in.readShort();
          this.groups[i][j].width = in.readByte();
          this.groups[i][j].height = in.readByte();
        }
      }
      this.frameCount = in.readShort();
      this.frames = new FrameSequence[this.frameCount];
      for (int i = 0; i < this.frameCount; i++)
      {
        int partCount = in.readByte();
        this.frames[i] = new FrameSequence(partCount);
        FrameSequence sequence = this.frames[i];
        for (int k = 0; k < sequence.partCount; k++)
        {
          // Each part is read as a transform byte, an x offset short, a row byte, a column short
          // and a y offset short, in that order.
          sequence.transforms[k] = in.readByte();
          sequence.offsetsX[k] = in.readShort();
          sequence.regionRows[k] = in.readByte();
          // The column is stored as a short, but only its low 8 bits are kept.
          sequence.regionCols[k] = (byte) in.readShort();
          sequence.offsetsY[k] = in.readShort();
        }
        // optional block and trailing values are skipped
        if (in.readBoolean())
        {
          in.readShort();
          in.readShort();
          in.readShort();
          in.readShort();
        }
        // These four shorts follow every frame, whether or not the flag was set.
        in.readShort();
        in.readShort();
        in.readShort();
        in.readShort();
      }
      // Two bytes between the frame section and the animation section are skipped.
      in.readByte();
      in.readByte();
      this.animationCount = in.readShort();
      this.animations = new Segment[this.animationCount];
      for (int j = 0; j < this.animationCount; j++)
      {
        int size = in.readByte();
        this.animations[j] = new Segment(size);
        Segment segment = this.animations[j];
        for (int m = 0; m < segment.count; m++) {
          segment.frames[m] = in.readShort();
        }
        // Each animation's frame list is followed by a type byte and a boolean flag.
        segment.type = in.readByte();
        segment.flag = in.readBoolean();
      }
      in.close();
      byteStream.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
