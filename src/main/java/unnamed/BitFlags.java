/*
 * Holds up to 32 global on/off flags in one static int, indexed by bit number.
 */
package unnamed;

public class BitFlags {
  public static int bits = 0;
  
  public static boolean isClear(int bit)
  {
    if ((bits >> bit & 0x1) == 0) {
      return true;
    }
    return false;
  }
  
  public static void setBit(int bit)
  {
    bits |= 1 << bit;
  }
}
