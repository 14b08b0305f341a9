/*
 * Loads a packed image archive from a resource: a 12-byte header, an index of length-and-name
 * entries, then the bytes of every image back to back. Offsets into the data are built by summing
 * entry lengths in index order. getImage finds an entry by name and decodes that slice with
 * Image.createImage. parsed and ready report whether the stream and the resource were read. The
 * static UTF-8 decoder and LZSS decompressor work on any bytes and use none of this state.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ImageBank{
  public static final byte[] MARKER_BANG = { 10, 11, 12, 33 };
  public static final byte[] MARKER_DOT = { 10, 11, 12, 46 };
  private byte[][] names;
  private int[] lengths;
  public int[] offsets;
  public byte[] data;
  private int indexSize;
  private int entryCount;
  private int totalSize;
  public boolean parsed;
  public boolean ready;
  
  public ImageBank(String file)
  {
    try
    {
      // A missing resource yields null, readStream returns at once and the close call then throws,
      // so ready ends false.
      InputStream stream = "o".getClass().getResourceAsStream(file);
      readStream(stream);
      stream.close();
      this.ready = true;
    }
    catch (Exception e)
    {
      this.ready = false;
    }
  }
  
  // layout: total size, index size, entry count (4 bytes each), index, image data
  public void readStream(InputStream stream)
  {
    if (stream == null) {
      return;
    }
    try
    {
      DataInputStream in = new DataInputStream(stream);
      byte[] header = new byte[4];
      in.readFully(header);
      this.totalSize = readInt(header);
      in.readFully(header);
      this.indexSize = readInt(header);
      in.readFully(header);
      this.entryCount = readInt(header);
      byte[] index = new byte[this.indexSize];
      in.readFully(index);
      parseIndex(index);
      // The total size includes the 12 header bytes: a total of 1000 with an 88-byte index leaves
      // 900 data bytes.
      this.data = new byte[this.totalSize - this.indexSize - 12];
      in.readFully(this.data);
      this.parsed = true;
    }
    catch (IOException e)
    {
      this.parsed = false;
    }
  }
  
  public Image getImage(String name)
  {
    Image image = null;
    int i = indexOf(name);
    if (i == -1) {
      return null;
    }
    try
    {
      // A createImage failure is printed and gives null, the same result as an unknown name.
      image = Image.createImage(this.data, this.offsets[i], this.lengths[i]);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return image;
  }
  
  public int indexOf(String name)
  {
    // Names are trimmed and encoded with the platform default charset before a linear search; the
    // first match wins.
    byte[] nameBytes = name.trim().getBytes();
    for (int i = 0; i < this.offsets.length; i++) {
      if (nameMatches(i, nameBytes)) {
        return i;
      }
    }
    return -1;
  }
  
  // the first byte of the given name is skipped in the comparison
  private boolean nameMatches(int entry, byte[] nameBytes)
  {
    // So a lookup for "/a.png" matches the stored name "a.png": the lengths are 6 and 5, then
    // bytes 1 to 5 are compared with bytes 0 to 4.
    if (nameBytes.length - 1 != this.names[entry].length) {
      return false;
    }
    for (int i = 1; i < nameBytes.length; i++) {
      if (nameBytes[i] != this.names[entry][(i - 1)]) {
        return false;
      }
    }
    return true;
  }
  
  // each entry: 4-byte length followed by the name, entries separated by CR
  private void parseIndex(byte[] index)
  {
    this.names = new byte[this.entryCount][];
    this.offsets = new int[this.entryCount];
    this.lengths = new int[this.entryCount];
    int start = 0;
    int entry = 0;
    int offset = 0;
    for (int pos = 0; pos < index.length; pos++) {
      // An entry ends at a CR byte or at the index's last byte, and its name spans from start+4 up
      // to, but not including, pos.
      if ((index[pos] == 13) || (pos == index.length - 1))
      {
        // Example: the bytes 0, 0, 1, 0, 'a', 'b', 13 from start 0 end at pos 6, giving a 256-byte
        // image named "ab".
        int nameLength = pos - start - 4;
        if (nameLength > 0)
        {
          this.lengths[entry] = ((index[start] & 0xFF) << 24 | (index[(start + 1)] & 0xFF) << 16 | (index[(start + 2)] & 0xFF) << 8 | index[(start + 3)] & 0xFF);
          // Offsets are a running sum, so entries of 300 and 200 bytes start at 0 and 300.
          this.offsets[entry] = offset;
          offset += this.lengths[entry];
          this.names[entry] = new byte[nameLength];
          for (int k = 0; k < nameLength; k++) {
            this.names[entry][k] = index[(start + 4 + k)];
          }
          start = pos + 1;
          entry++;
        }
      }
    }
  }
  
  /**
   * Big-endian, with each byte masked so values above 127 do not sign-extend.
   */
  public static int readInt(byte[] bytes)
  {
    return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | bytes[3] & 0xFF;
  }
  
  // decodes UTF-8 bytes; the first decoded char is left out of the result
  public static String decodeString(byte[] bytes, int offset, int length)
  {
    // Two chars per byte is more room than needed, since each byte yields at most one char.
    char[] chars = new char[length * 2];
    int pos = 0;
    int count = 0;
    while (pos < length)
    {
      try
      {
        char ch;
        // Bit 7 marks a multi-byte sequence and bit 5 chooses three bytes over two: 0xC3 0xA9
        // becomes (3<<6)+0x29, which is é.
        if ((bytes[(pos + offset)] & 0x80) != 0) {
          if ((bytes[(pos + offset)] & 0x20) != 0)
          {
            ch = (char)(((bytes[(pos + offset)] & 0xF) << 12) + ((bytes[(pos + 1 + offset)] & 0x3F) << 6) + (bytes[(pos + 2 + offset)] & 0x3F));
            pos += 3;
          }
          else
          {
            ch = (char)(((bytes[(pos + offset)] & 0x1F) << 6) + (bytes[(pos + 1 + offset)] & 0x3F));
            pos += 2;
          }
        } else {
          ch = (char)bytes[(pos + offset)];
          pos++;
        }
        chars[(count++)] = ch;
      }
      catch (Exception e) {}
    }
    return count == 0 ? "" : new String(chars, 1, count - 1);
  }
  
  // LZSS with a 4096-byte ring buffer; returns the number of bytes written, or -1 if none
  public static final int decompressLzss(ByteArrayInputStream in, ByteArrayOutputStream out, int written, int limit)
  {
    int ringSize = 4096;
    int maxMatch = 18;
    int threshold = 2;
    int state = 0;
    int flags = 0;
    int ringPos = 0;
    int copyIndex = 0;
    int matchLength = 0;
    int matchPos = 0;
    byte[] ring = new byte[ringSize + maxMatch - 1];
    int count = 0;
    if (state == 0)
    {
      // The ring write position starts 18 bytes before the end, at 4078, and early back-references
      // copy from the ring's initial zero bytes.
      ringPos = ringSize - maxMatch;
      flags = 0;
    }
    while (true) {
      if ((state == 2) && (copyIndex <= matchLength))
      {
        // Copied bytes are also written back into the ring, so a match can overlap the bytes it is
        // producing.
        byte value = ring[(matchPos + copyIndex & ringSize - 1)];
        ring[(ringPos++)] = value;
        out.write(value);
        written++;
        ringPos &= ringSize - 1;
        copyIndex++;
        count++;
        continue;
      }
      // Each flag byte is stored with 0xFF00 above it; after eight shifts bit 8 turns zero and the
      // next flag byte is read.
      if (((flags >>>= 1) & 0x100) == 0)
      {
        int read;
        if ((read = in.read()) == -1) {
          break;
        }
        flags = read | 0xFF00;
      }
      // A set flag bit means one literal byte; a clear bit means a two-byte back-reference.
      if ((flags & 0x1) == 1)
      {
        int read;
        if ((read = in.read()) != -1)
        {
          ring[(ringPos++)] = ((byte)read);
          ringPos &= ringSize - 1;
          out.write((byte)read);
          written++;
          count++;
          state = 1;
          continue;
        }
      }
      else
      {
        int low;
        int high;
        if (((low = in.read()) != -1) && ((high = in.read()) != -1))
        {
          // This gives a 12-bit ring position and a length nibble: low 0x10 and high 0x35 give
          // position 0x310 and matchLength 7, and the copy loop runs copyIndex from 0 to 7,
          // emitting 8 bytes.
          matchPos = low | (high & 0xF0) << 4;
          matchLength = (high & 0xF) + threshold;
          copyIndex = 0;
          state = 2;
          continue;
        }
      }
      break;
    }
    if (count == 0) {
      return -1;
    }
    return count;
  }
}
