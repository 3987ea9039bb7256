/* Stand-in for the platform's array helper. */
package fr.belmerix.gind.commons.utils.lang;

import java.util.Arrays;

public class ArrayHelper {

    public static <T> T[] mergeArrays(T[] first, T[] second) {
        T[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
