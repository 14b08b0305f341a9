/*
 * Builds two 96-entry static tables from hard-coded index ranges and lists, giving each tile index
 * a type of 0 to 3 and a facing of 0 to 3. Bounds-checked getters read them. Until initTiles runs,
 * every lookup returns 0 because the arrays start zeroed.
 */
package unnamed;

public class AchievementTable extends LookupTables {
    /**
     * Both tables are indexed by tile number 0 to 95 and written only by initTiles.
     */
    public static byte[] tileTypes = new byte[96];
    public static byte[] tileFacings = new byte[96];
    public static int offsetX, offsetY;
    public static int designWidth = 612, designHeight = 324;

    public static void initTiles() {
        for (int i = 0; i < tileTypes.length; i++) {
            // Branches are tested in order, and the first match wins; an index matching none keeps
            // 0.
            if ((i > 12 && i < 17) || (i > 84 && i < 90)) {
                tileTypes[i] = 0;
            } else if (i == 21 || i == 25 || i == 29 || i == 33 || i == 38 
                    || i == 42 || i == 46 || i == 51 || i == 55 || i == 59 
                    || i == 62 || i == 64 || i == 68 || i == 72) {
                tileTypes[i] = 0;
            } else if ((i > 4 && i < 9) || (i > 72 && i < 79)) {
                tileTypes[i] = 1;
            } else if (i == 18 || i == 23 || i == 27 || i == 31 || i == 34 
                    || i == 36 || i == 40 || i == 44 || i == 49 || i == 53 
                    || i == 57 || i == 61 || i == 66 || i == 70) {
                tileTypes[i] = 1;
            } else if ((i > 8 && i < 13) || (i > 78 && i < 85)) {
                tileTypes[i] = 2;
            } else if (i == 19 || i == 24 || i == 28 || i == 32 || i == 37 
                    || i == 41 || i == 45 || i == 48 || i == 50 || i == 54 
                    || i == 58 || i == 63 || i == 67 || i == 71) {
                tileTypes[i] = 2;
            } else if (i < 5 || (i > 90 && i < 97)) {
                tileTypes[i] = 3;
            } else if (i == 17 || i == 20 || i == 22 || i == 26 || i == 30 
                    || i == 35 || i == 39 || i == 43 || i == 47 || i == 52 
                    || i == 56 || i == 60 || i == 65 || i == 69) {
                tileTypes[i] = 3;
            }
            // Ranges overlap, so order decides: i = 8 sits in both the 5–8 and 8–12 facing ranges,
            // but the first one wins and gives facing 2, and its type is 1.
            if ((i > 12 && i < 20) || (i > 90 && i < 97) || i == 72 
                    || (i > 23 && i < 30) || (i > 33 && i < 38)) {
                tileFacings[i] = 0;
            } else if (i < 5 || (i > 72 && i < 79) || (i > 29 && i < 34) 
                    || (i > 37 && i < 44) || (i > 47 && i < 52)) {
                tileFacings[i] = 1;
            } else if ((i > 4 && i < 9) || (i > 43 && i < 48) 
                    || (i > 78 && i < 85) || (i > 51 && i < 58) 
                    || (i > 61 && i < 66)) {
                tileFacings[i] = 2;
            } else if ((i > 7 && i < 13) || (i > 84 && i < 91) 
                    || (i > 57 && i < 62) || (i > 65 && i < 72) 
                    || (i > 19 && i < 24)) {
                tileFacings[i] = 3;
            }
        }
    }

    /**
     * Returns -1 for any index outside 0 to 95, including negative bytes.
     */
    public static byte getTileType(byte tileIndex) {
        if (tileIndex >= 0 && tileIndex < 96) {
            return tileTypes[tileIndex];
        }
        return -1;
    }

    /**
     * Same bounds rule as getTileType, applied to the facing table.
     */
    public static byte getTileFacing(byte tileIndex) {
        if (tileIndex >= 0 && tileIndex < 96) {
            return tileFacings[tileIndex];
        }
        return -1;
    }
}
