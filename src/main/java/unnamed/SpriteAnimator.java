/*
 * Loads a sprite sheet image plus its frame and animation data, then plays and draws the frames.
 * readResource checks a four-byte header and inflates compressed data with the LZSS decoder.
 * GameData is built from the resulting bytes, and applyData copies its groups, frames and
 * animations into fields. update picks the animation set by setAnimation, stores the frame at
 * frameIndex and advances the index every ticksPerFrame calls, handling loops at the end. draw
 * then copies each part of that frame from the image, so update or restart must run first, because
 * frame is null until one of them does.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimator {
    Image image;
    GameData data;
    /**
     * The frame that draw renders; only update and restart set it.
     */
    FrameSequence frame;
    Segment animation;
    Segment[] animations;
    /**
     * Source rectangles in the image, indexed [regionRow][regionCol] by a frame's parts.
     */
    Rect[][] regions;
    FrameSequence[] frames;
    /**
     * Position within animation.frames. After the final loop it is parked at animation.count.
     */
    int frameIndex;
    int currentFrame;
   int frameCount;
   /**
    * update advances frameIndex whenever tickCounter is a multiple of ticksPerFrame; with the
    * default of 1, every call advances it.
    */
   byte tickCounter = 0;
   byte ticksPerFrame = 1;
    /**
     * -1 with looping true repeats forever. Otherwise each end of the animation uses up one
     * repeat, and the end after it reaches 0 stops playback.
     */
    byte loopsLeft = -1;
    byte animIndex;
    /**
     * Index that resetFrame restarts from; resetFrame clamps it to animation.count.
     */
    byte startFrame;
    /**
     * readResource compares a resource's first four bytes with these; a full match selects
     * decompression.
     */
    public static final byte[] compressedHeader = {10, 11, 12, 33};
   /**
    * Shares its first three bytes with compressedHeader; a match on the fourth byte instead marks
    * data stored without compression.
    */
   public static final byte[] storedHeader = {10, 11, 12, 46};
   public static final byte[] headerMagicC = {80, 76, 84, 69};
   private boolean looping = true;
   public String resourceName;

   /**
    * Loads both files. A failed image load leaves image null, and draw then draws nothing.
    */
   public SpriteAnimator(String imagePath, String dataPath) {
      this.image = loadImage(imagePath, "");
      this.data = this.loadData(dataPath);
      this.applyData(this.data);
   }

   /**
    * Shares the source's image and GameData objects instead of loading them again.
    */
   public SpriteAnimator(SpriteAnimator source) {
      this.image = source.image;
      this.data = source.data;
      this.applyData(this.data);
   }

   /**
    * Shares the source's image but loads its own data from dataPath.
    */
   public SpriteAnimator(SpriteAnimator source, String dataPath) {
      this.image = source.image;
      this.data = this.loadData(dataPath);
      this.applyData(this.data);
   }

   /**
    * A null prefix uses the path as is. Any exception from Image.createImage yields null instead
    * of propagating.
    */
   public static Image loadImage(String path, String prefix) {
      Image result;
      try {
         if (prefix == null) {
            result = Image.createImage(path);
         } else {
            result = Image.createImage(prefix + path);
         }
      } catch (Exception e) {
         result = null;
      }

      return result;
   }

   /**
    * Records the path, then wraps the bytes in a GameData; the bytes are null if reading failed.
    */
   public GameData loadData(String path) {
      this.resourceName = path;
      byte[] bytes = readResource(path, "");
      return new GameData(bytes);
   }

   /**
    * Returns the resource's bytes, inflated when the header marks them as compressed. Formats 1
    * and 2 return the bytes as read, header included. Any failure, including a missing resource,
    * prints the name and returns null.
    */
   public static byte[] readResource(String name, String prefix) {
      InputStream in = null;
      ByteArrayInputStream source = null;
      byte[] data;

      try {
         if (prefix != null) {
            name = prefix + name;
         }

         in = "o".getClass().getResourceAsStream(name);
         // Reads the whole stream in one call, with the buffer sized by available().
         data = new byte[in.available()];
         in.read(data);
         int format = 0;
         source = new ByteArrayInputStream(data);
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] header = new byte[4];
         source.read(header);
         int index = 2;

         // Checks header bytes 2, 1 and 0 against compressedHeader; any mismatch sets format 1
         // before byte 3 is examined.
         while (true) {
            if (index < 0) {
               // format 0: compressed, 2: stored as is, 1: unknown header
               if (format == 0 && header[3] != compressedHeader[3]) {
                  if (header[3] == storedHeader[3]) {
                     format = 2;
                  } else {
                     format = 1;
                  }
               }

               if (format == 0) {
                   // source has already been read past the 4-byte header, so only the payload is
                   // decoded.
                   decompress(source, out, 0, 1);
                  data = out.toByteArray();
               }
               break;
            }

            if (header[index] != compressedHeader[index]) {
               format = 1;
            }

            --index;
         }

         out.close();
         source.close();
         in.close();
      } catch (Exception e) {
         System.out.println(name + "!" + e);
         data = null;
      }

      return data;
   }

    // LZSS decoder with a 4096-byte ring buffer; returns the number of bytes written or -1 if none
    public static int decompress(ByteArrayInputStream in, ByteArrayOutputStream out, int position, int mode) {
        // Ring writes are masked to windowSize - 1. Decoding starts at writePos 4078 (4096 - 18)
        // over a zero-filled buffer, so early matches can copy zeros.
        int windowSize = 4096;
        int maxMatch = 18;
        int minMatch = 2;
        int state = 0;
        int flags = 0;
        int writePos = 0;
        int copyIndex = 0;
        int copyLength = 0;
        int copyOffset = 0;
        byte[] ring = new byte[windowSize + maxMatch - 1];
        int count = 0;
        if (state == 0) {
            writePos = windowSize - maxMatch;
            flags = 0;
        }

        while (true) {
            // Emits one byte of the pending match per pass, with the source position wrapping
            // through the mask. Because it reads the ring while writing it, a match can repeat
            // bytes it has just produced.
            if (state == 2 && copyIndex <= copyLength) {
                byte value = ring[copyOffset + copyIndex & windowSize - 1];
                ring[writePos++] = value;
                out.write(value);
                ++position;
                writePos &= windowSize - 1;
                ++copyIndex;
                ++count;
                continue;
            }

            // flags holds the current flag byte ORed with 0xFF00. Each shift exposes the next bit,
            // and bit 8 stays set for eight shifts, so a new flag byte is read after every eight
            // tokens, lowest bit first.
            if (((flags >>>= 1) & 256) == 0) {
                int read;
                if ((read = in.read()) == -1) {
                    break;
                }

                flags = read | 65280;
            }

            // Flag bit 1 means one literal byte, copied to both the output and the ring.
            if ((flags & 1) == 1) {
                int read;
                if ((read = in.read()) != -1) {
                    ring[writePos++] = (byte) read;
                    writePos &= windowSize - 1;
                    out.write((byte) read);
                    ++position;
                    ++count;
                    state = 1;
                    continue;
                }
            } else {
                int low;
                int high;
                if ((low = in.read()) != -1 && (high = in.read()) != -1) {
                    // A match packs a 12-bit ring offset and a 4-bit length. Example: low 0x34 and
                    // high 0x5A give offset 0x534 = 1332 and copyLength 10 + 2 = 12; copyIndex
                    // runs from 0 to copyLength inclusive, so 13 bytes are copied.
                    copyOffset = low | (high & 240) << 4;
                    copyLength = (high & 15) + minMatch;
                    copyIndex = 0;
                    state = 2;
                    continue;
                }
            }

            // Reached at end of input, including a stream that ends partway through a literal or a
            // match.
            break;
        }

         // No output at all is reported as -1 rather than 0.
         if (count == 0) {
            count = -1;
         }

         return count;
   }

   /**
    * Null data leaves regions, frames and animations as they were.
    */
   public void applyData(GameData data) {
      if (data != null) {
         this.regions = data.groups;
         this.frames = data.frames;
         this.animations = data.animations;
      }
   }

   /**
    * For each part, takes the source rectangle at the part's row and column and draws it at (x, y)
    * plus the part's offset, with the part's transform. Any exception, such as an index out of
    * range, is printed and stops the loop.
    */
   public void draw(Graphics g, int x, int y) {
      try {
         if (this.frame != null && this.image != null) {
            for (int part = 0; part < this.frame.partCount; ++part) {
               byte row = this.frame.regionRows[part];
               byte col = this.frame.regionCols[part];
               Rect region = this.regions[row][col];
               g.setClip(x + this.frame.offsetsX[part], y + this.frame.offsetsY[part], region.width, region.height);
               drawFrame(g, this.image, region.left, region.top, region.width, region.height, this.frame.transforms[part], x + this.frame.offsetsX[part], y + this.frame.offsetsY[part]);
            }

         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Clips to the target rectangle, draws, then restores the full-screen clip.
    */
   public static void drawFrame(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
      // transforms 4 and above rotate by 90 degrees, swapping width and height
      if (transform < 4) {
         g.setClip(x, y, width, height);
         g.clipRect(x, y, width, height);
      } else {
         g.setClip(x, y, height, width);
         g.clipRect(x, y, height, width);
      }

      drawRegion(g, image, srcX, srcY, width, height, transform, x, y, 0);
      g.setClip(0, 0, FlightChessCanvas.screenWidth, FlightChessCanvas.screenHeight);
   }

   /**
    * Skips drawing when image is null or when width - x or height - y exceeds the image's size.
    */
   public static void drawRegion(Graphics g, Image image, int x, int y, int width, int height, int transform, int screenX, int screenY, int anchor) {
      if (image != null && width - x <= image.getWidth() && height - y <= image.getHeight()) {
         g.drawRegion(image, x, y, width, height, transform, screenX, screenY, 0);
      }
   }

   /**
    * Stores the frame at the current index before advancing, so the frame stored here is the one
    * drawn until the next call.
    */
   public void update() {
      this.selectAnimation(this.animIndex);
      if (this.animation != null) {
         if (this.frameIndex < this.animation.frames.length) {
            this.currentFrame = this.animation.frames[this.frameIndex];
            this.frame = this.frames[this.currentFrame];
            this.frameCount = this.animation.count;
         }

         // Example: with ticksPerFrame 3, frameIndex advances on every third call.
         ++this.tickCounter;
         if (this.tickCounter % this.ticksPerFrame == 0) {
            ++this.frameIndex;
            this.tickCounter = 0;
         }

         // Example: loopsLeft 2 restarts twice (2 to 1, then 1 to 0). The third end takes it to
         // -1, which is clamped to 0 and keeps frameIndex at count on every later call.
         if (this.frameIndex >= this.animation.count) {
            if (this.loopsLeft == -1 && this.looping) {
               this.resetFrame();
            } else {
               --this.loopsLeft;
               if (this.loopsLeft < 0) {
                  this.loopsLeft = 0;
                  this.frameIndex = (byte)this.animation.count;
               } else {
                  this.resetFrame();
               }
            }
         }

      }
   }

   /**
    * Stores the index for the next update, falling back to 0 when it is out of range. It does not
    * reset frameIndex, and animations must already be loaded.
    */
   public void setAnimation(int index) {
      if (index >= 0 && index < this.animations.length) {
         this.animIndex = (byte)index;
      } else {
         this.animIndex = 0;
      }

   }

   /**
    * Out-of-range indexes fall back to 0; null animations leave animation unchanged.
    */
   public void selectAnimation(int index) {
      if (this.animations != null) {
         if (index < 0 || index >= this.animations.length) {
            index = 0;
         }

         this.animation = this.animations[index];
      }
   }

   /**
    * A startFrame at or past count is clamped to count, which makes the next update treat the
    * animation as finished again.
    */
   public void resetFrame() {
      if (this.startFrame >= this.animation.count) {
         this.startFrame = (byte)this.animation.count;
      }

      this.frameIndex = this.startFrame;
   }

   public void setLooping(boolean looping) {
      this.looping = looping;
   }

   /**
    * Stores the frame at the current frameIndex, then rewinds to 0, so that stored frame stays
    * until the next update.
    */
   public void restart() {
      this.selectAnimation(this.animIndex);
      if (this.frameIndex < this.animation.frames.length) {
         this.currentFrame = this.animation.frames[this.frameIndex];
         this.frame = this.frames[this.currentFrame];
         this.frameCount = this.animation.count;
      }

      this.frameIndex = 0;
   }

   public void rewind() {
      this.frameIndex = 0;
   }

   /**
    * True only while frameIndex is count - 1; once parked at count after the final loop, it
    * returns false.
    */
   public boolean isLastFrame() {
      return frameIndex == animation.count - 1;
   }
}
