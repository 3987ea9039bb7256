/* Stand-in for the platform's color helper. */
package fr.belmerix.gind.commons.utils.color;

import java.awt.Color;
import java.util.concurrent.ThreadLocalRandom;

public class ColorHelper {

    /** A random color, brightened. */
    public static Color randomBrighterColor() {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        return new Color(r.nextInt(256), r.nextInt(256), r.nextInt(256)).brighter();
    }

    /** #rrggbb */
    public static String formatColorToHexaString(Color c) {
        return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }
}
