/*
 * Returns a random int from 0 to bound - 1, using one shared Random.
 */
package unnamed;

import java.util.Random;

public class RandomUtil {
    private static Random random = new Random();

    public static int nextBounded(int bound) {
        return (random.nextInt() >>> 1) % bound;
    }
}
