package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class GameData
{
  int spriteCount;
  int segmentCount;
  int groupCount;
  short[] groupSizes;
  Rect[][] groups;
  FrameSequence[] sprites;
  Segment[] segments;
  
  public GameData() {}
  
  public GameData(byte[] data)
  {
    try
    {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(byteStream);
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
          this.groups[i][j].right = in.readByte();
          this.groups[i][j].bottom = in.readByte();
        }
      }
      this.spriteCount = in.readShort();
      this.sprites = new FrameSequence[this.spriteCount];
      for (int i = 0; i < this.spriteCount; i++)
      {
        int frameCount = in.readByte();
        this.sprites[i] = new FrameSequence(frameCount);
        FrameSequence sequence = this.sprites[i];
        for (int k = 0; k < sequence.frameCount; k++)
        {
          sequence.transforms[k] = in.readByte();
          sequence.offsetsX[k] = in.readShort();
          sequence.regionRows[k] = in.readByte();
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
        in.readShort();
        in.readShort();
        in.readShort();
        in.readShort();
      }
      in.readByte();
      in.readByte();
      this.segmentCount = in.readShort();
      this.segments = new Segment[this.segmentCount];
      for (int j = 0; j < this.segmentCount; j++)
      {
        int size = in.readByte();
        this.segments[j] = new Segment(size);
        Segment segment = this.segments[j];
        for (int m = 0; m < segment.count; m++) {
          segment.values[m] = ((short)in.readShort());
        }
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
