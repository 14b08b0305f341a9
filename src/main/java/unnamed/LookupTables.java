/*
 * Constant tables for the board and its rules. Each byte table with four entries lines up by
 * position with the four colorNames. Their values lie between 1 and 96, except the two facing
 * tables, which each hold 0 to 3 in a different order.
 */
package unnamed;

public class LookupTables {
    /**
     * Three values, one per entry; nothing here ties them to the colour positions.
     */
    public static final int[] roundCounts = {60, 50, 40};
   public static final String[] colorNames = {"yellow", "blue", "red", "green"};
   public static final byte[] hangarCells = {13, 5, 9, 1};
   public static final byte[] takeOffCells = {58, 30, 44, 72};
   /**
    * Four rows of three values each, one row per colour position.
    */
   public static final byte[][] flightCells = {{21, 33, 75}, {49, 61, 87}, {63, 19, 93}, {35, 47, 81}};
   public static final byte[] laneTurnCells = {55, 27, 41, 69};
   /**
    * Holds 0, 1, 2 and 3 once each, as flightFacings does in another order.
    */
   public static final byte[] laneFacings = {3, 1, 2, 0};
   public static final byte[] flightFacings = {0, 2, 3, 1};
   public static final byte[] laneStartCells = {85, 73, 79, 91};
   public static final byte[] goalCells = {90, 78, 84, 96};
   /**
    * 192 integers, that is 96 pairs. Even positions range from 36 to 576 and odd positions from 16
    * to 296. 96 is also the largest value in goalCells.
    */
   public static final int[] pathCoords = {541, 139, 576, 156, 541, 174, 507, 156, 306, 261, 341, 278, 306, 296, 271, 278, 71, 139, 106, 156, 71, 174, 36, 156, 306, 16, 341, 33, 306, 51, 271, 33, 504, 124, 481, 135, 460, 146, 438, 157, 460, 168, 481, 179, 503, 190, 527, 201, 503, 212, 482, 223, 461, 234, 438, 245, 416, 256, 394, 267, 372, 256, 350, 245, 328, 234, 306, 223, 284, 234, 262, 244, 240, 256, 218, 267, 196, 256, 173, 245, 152, 234, 130, 223, 108, 212, 86, 201, 108, 190, 130, 179, 152, 168, 173, 157, 151, 146, 130, 135, 107, 124, 86, 113, 108, 102, 130, 91, 153, 78, 174, 69, 196, 58, 218, 47, 239, 58, 261, 69, 284, 80, 306, 91, 328, 80, 350, 69, 372, 58, 394, 47, 416, 58, 437, 69, 459, 80, 481, 91, 504, 102, 526, 113, 437, 223, 415, 212, 394, 201, 372, 191, 350, 179, 323, 165, 173, 223, 196, 212, 218, 201, 240, 190, 262, 179, 289, 165, 174, 91, 196, 102, 218, 113, 240, 124, 262, 135, 290, 147, 437, 92, 416, 102, 394, 113, 372, 124, 350, 135, 324, 147};
}
