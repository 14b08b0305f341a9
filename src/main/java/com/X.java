/*
 * Serves as the MIDlet entry point and keeps static references to the running instance, its
 * display and the game canvas, which other code reaches through the class. It also supplies
 * persistence helpers. store clears a named record store and writes one XTEA-encrypted record, and
 * load decrypts the first record back into a DataInputStream. Strings travel as a two-byte
 * big-endian length followed by UTF-8 bytes, written by saveString and read by readString. gotoURL
 * depends on instance, which startApp sets and destroyApp clears.
 */
package com;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.Assets;
import unnamed.FlightChessCanvas;

public class X
  extends MIDlet
{
  public static X instance;
  public static FlightChessCanvas game;
  public static String midStr;
  public static Display display;
  public static boolean stop = false;
  public static String term;
  public static boolean showPauseScreen = true;
  
  public X()
  {
    // Read once at construction from the descriptor's MIDlet-1 attribute.
    midStr = getAppProperty("MIDlet-1");
  }
  
  public void startApp()
  {
    // Set on every start, including resumes, so that gotoURL can reach platformRequest.
    instance = this;
    Assets.init();
    
    String termText = "123123";
    
    // The literal has no colon, so indexOf gives -1, the substring starts at 0 and term holds the
    // whole text; with a colon, only the part after it would be kept.
    int colon = termText.indexOf(":");
    
    term = termText.substring(colon + 1, termText.length());
    // The first start builds the canvas and puts it on screen; later starts after pauseApp only
    // tell the existing canvas it is visible again.
    if (game == null)
    {
      game = new FlightChessCanvas();
      
      display = Display.getDisplay(this);
      Display.getDisplay(this).setCurrent(game);
    }
    else
    {
      game.showNotify();
    }
  }
  
  public void pauseApp()
  {
    if (game != null) {
      // Nothing is forwarded before the first startApp has created the canvas.
      game.hideNotify();
    }
  }
  
  public void destroyApp(boolean unconditional)
  {
    // With instance cleared, a later gotoURL fails inside its try, and the error is only printed.
    instance = null;
  }
  
  public static void gotoURL(String url)
  {
    try
    {
      System.out.println(url);
      // Any failure, including a null instance, is caught and printed, so callers get no signal
      // that the request did not go through.
      instance.platformRequest(url);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public static void debug(String message)
  {
    System.out.println(message);
  }
  
  public void saveIntToArray(byte[] buffer, int offset, int value)
  {
    // Big-endian, most significant byte first: 258 is written as 0, 0, 1, 2.
    buffer[offset] = ((byte)(value >> 24));
    buffer[(offset + 1)] = ((byte)(value >> 16));
    buffer[(offset + 2)] = ((byte)(value >> 8));
    buffer[(offset + 3)] = ((byte)value);
  }
  
  public int getIntFromArray(byte[] buffer, int offset)
  {
    // Masking with 0xFF stops negative bytes from sign-extending; this turns 0, 0, 1, 2 back into
    // 258.
    return (buffer[offset] & 0xFF) << 24 | (buffer[(offset + 1)] & 0xFF) << 16 | (buffer[(offset + 2)] & 0xFF) << 8 | buffer[(offset + 3)] & 0xFF;
  }
  
  public static void deleteRecordStore(String name)
  {
    try
    {
      // Opening with create true means a missing store is created here and then deleted, so the
      // call works whether or not the store existed; errors only reach debug.
      RecordStore recordStore = RecordStore.openRecordStore(name, true);
      RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
      while (records.hasNextElement()) {
        recordStore.deleteRecord(records.nextRecordId());
      }
      recordStore.closeRecordStore();
      // A record store must be closed before RecordStore.deleteRecordStore can remove it.
      RecordStore.deleteRecordStore(name);
    }
    catch (Exception e)
    {
      debug(e.toString());
    }
  }
  
  public static void store(String name, ByteArrayOutputStream stream)
  {
    // The bytes are taken before the stream is closed; a failed close is only printed.
    store(name, stream.toByteArray());
    try
    {
      stream.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
  
  public static boolean check(String name)
  {
    try
    {
      // With create false a missing store throws, which lands in the catch and reports false; a
      // found store is closed again before returning true.
      RecordStore recordStore = RecordStore.openRecordStore(name, false);
      if (recordStore == null)
      {
        debug(name + " not found ");
        return false;
      }
      debug(name + " found ");
      recordStore.closeRecordStore();
    }
    catch (Exception e)
    {
      debug(name + " not found ");
      return false;
    }
    return true;
  }
  
  public static void store(String name, byte[] data)
  {
    RecordStore recordStore = null;
    try
    {
      recordStore = RecordStore.openRecordStore(name, true);
      // All existing records are removed first, so the store holds only the record added below,
      // which is the one load reads.
      RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
      while (records.hasNextElement()) {
        recordStore.deleteRecord(records.nextRecordId());
      }
      // Empty data encrypts to an empty array and is stored as a zero-length record.
      byte[] encrypted = xteaEncrypt(data);
      recordStore.addRecord(encrypted, 0, encrypted.length);
      recordStore.closeRecordStore();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // The store may still be open after a failure, so close releases it without letting a second
      // exception escape.
      close(recordStore);
    }
  }
  
  // closes a store left open by a failed read or write
  static void close(RecordStore recordStore)
  {
    try
    {
      if (recordStore != null) {
        recordStore.closeRecordStore();
      }
    }
    catch (Exception e) {}
  }
  
  public static DataInputStream load(String name)
  {
    RecordStore recordStore = null;
    try
    {
      recordStore = RecordStore.openRecordStore(name, false);
      RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
      // Only the first record is read; a missing or empty store throws and the method returns
      // null.
      ByteArrayInputStream byteStream = new ByteArrayInputStream(xteaDecrypt(records.nextRecord()));
      DataInputStream dataStream = new DataInputStream(byteStream);
      // Closing here is fine because the decrypted bytes already sit in memory behind the returned
      // stream.
      recordStore.closeRecordStore();
      return dataStream;
    }
    catch (Exception e)
    {
      close(recordStore);
    }
    return null;
  }
  
  public static String readString(ByteArrayInputStream stream)
  {
    String result = null;
    try
    {
      DataInputStream dataStream = new DataInputStream(stream);
      // The DataInputStream overload already turns read failures into an empty string.
      result = readString(dataStream);
      dataStream.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return result;
  }
  
  public static String readString(DataInputStream stream)
  {
    try
    {
      // Reads the two-byte length that saveString writes; a zero length, a short stream or a
      // decoding error all give an empty string.
      int length = stream.readUnsignedShort();
      if (length <= 0) {
        return "";
      }
      byte[] bytes = new byte[length];
      for (int i = 0; i < length; i++) {
        bytes[i] = stream.readByte();
      }
      return new String(bytes, "UTF-8");
    }
    catch (Exception e) {}
    return "";
  }
  
  public static byte[] saveString(String text)
  {
    if (text == null) {
      text = "";
    }
    byte[] encoded;
    try
    {
      // UTF-8 is tried first to match readString; the platform default encoding is used only if
      // UTF-8 is unavailable.
      encoded = text.getBytes("UTF-8");
    }
    catch (Exception e)
    {
      encoded = text.getBytes();
    }
    // two length bytes followed by the encoded text
    byte[] result = new byte[encoded.length + 2];
    // Only the low 16 bits of the length are kept; for "ab" the result is 0, 2 followed by the two
    // letter bytes.
    result[0] = ((byte)(encoded.length >> 8));
    result[1] = ((byte)encoded.length);
    for (int i = 0; i < encoded.length; i++) {
      result[(i + 2)] = encoded[i];
    }
    return result;
  }
  
  /**
   * XTEA round constant, added to sum once per round.
   */
  static final int XTEA_DELTA = -1640531527;
  
  /**
   * Both directions use this key, so stored data can be read back only under the same key.
   */
  static int[] xteaKey = { 0, 0, 0, 0 };
  
  static final byte[] xteaEncrypt(byte[] data)
  {
    // Rounds up to whole 8-byte blocks: 13 bytes give 2 blocks and a 16-byte output whose last 3
    // input bytes are zero.
    int blocks = data.length / 8;
    if (data.length % 8 > 0) {
      blocks++;
    }
    byte[] padded = new byte[blocks * 8];
    byte[] result = new byte[padded.length];
    System.arraycopy(data, 0, padded, 0, data.length);
    for (int block = 0; block < blocks; block++)
    {
      byte[] encrypted = engineCrypt(padded, block * 8, false);
      System.arraycopy(encrypted, 0, result, block * 8, 8);
    }
    return result;
  }
  
  // XTEA on one 8-byte block, 32 rounds, little-endian words
  static final byte[] engineCrypt(byte[] data, int offset, boolean decrypt)
  {
    // Each block is read as two 32-bit words, low byte first; the top byte needs no mask because
    // shifting by 24 drops its sign bits.
    int v0 = data[(offset++)] & 0xFF | (data[(offset++)] & 0xFF) << 8 | (data[(offset++)] & 0xFF) << 16 | data[(offset++)] << 24;
    int v1 = data[(offset++)] & 0xFF | (data[(offset++)] & 0xFF) << 8 | (data[(offset++)] & 0xFF) << 16 | data[(offset++)] << 24;
    int rounds = 32;
    if (!decrypt)
    {
      int sum = 0;
      // Encryption adds to v0 and then v1 while sum climbs by XTEA_DELTA; the key word comes from
      // sum's low two bits for v0 and from bits 11 and 12 for v1.
      while (rounds-- > 0)
      {
        v0 += (v1 << 4 ^ v1 >> 5) + v1 ^ sum + xteaKey[(sum & 0x3)];
        sum += XTEA_DELTA;
        v1 += (v0 << 4 ^ v0 >> 5) + v0 ^ sum + xteaKey[(sum >> 11 & 0x3)];
      }
    }
    else
    {
      int sum = -957401312;
      // Decryption runs the 32 rounds backwards, subtracting in reverse order and stepping sum
      // down, which undoes the encrypt path.
      while (rounds-- > 0)
      {
        v1 -= (v0 << 4 ^ v0 >> 5) + v0 ^ sum + xteaKey[(sum >> 11 & 0x3)];
        sum -= XTEA_DELTA;
        v0 -= (v1 << 4 ^ v1 >> 5) + v1 ^ sum + xteaKey[(sum & 0x3)];
      }
    }
    byte[] block = new byte[8];
    int i = 0;
    // Written back low byte first, matching how the words were read.
    block[(i++)] = ((byte)v0);
    block[(i++)] = ((byte)(v0 >>> 8));
    block[(i++)] = ((byte)(v0 >>> 16));
    block[(i++)] = ((byte)(v0 >>> 24));
    block[(i++)] = ((byte)v1);
    block[(i++)] = ((byte)(v1 >>> 8));
    block[(i++)] = ((byte)(v1 >>> 16));
    block[(i++)] = ((byte)(v1 >>> 24));
    return block;
  }
  
  public static byte[] xteaDecrypt(byte[] data)
  {
    byte[] result = new byte[data.length];
    // Bytes past the last whole block stay zero, and the padding added by xteaEncrypt comes back
    // as trailing zeros, so readers rely on their own length fields.
    int blocks = data.length / 8;
    for (int block = 0; block < blocks; block++)
    {
      byte[] decrypted = engineCrypt(data, block * 8, true);
      System.arraycopy(decrypted, 0, result, block * 8, 8);
    }
    return result;
  }
  
  static final String byteArrayToHexString(byte[] bytes, boolean spaced)
  {
    StringBuffer buffer = new StringBuffer(bytes.length * 2);
    for (int i = 0; i < bytes.length; i++)
    {
      int value = bytes[i] & 0xFF;
      // Single hex digits are padded so each byte takes two characters: bytes 10 and -1 give 0AFF,
      // or "0A FF " when spaced.
      if (value < 16) {
        buffer.append('0');
      }
      buffer.append(Integer.toHexString(value));
      if (spaced) {
        buffer.append(' ');
      }
    }
    return buffer.toString().toUpperCase();
  }
}
