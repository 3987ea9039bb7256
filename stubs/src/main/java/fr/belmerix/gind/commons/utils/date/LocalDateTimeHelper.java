/* Stand-in for the platform's date helper: ISO local date-times to the second. */
package fr.belmerix.gind.commons.utils.date;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public final class LocalDateTimeHelper {

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private LocalDateTimeHelper() {
    }

    // "yyyy-MM-ddTHH:mm:ss", without fraction nor zone.
    public static String isoString(LocalDateTime date) {
        return date == null ? null : date.format(ISO);
    }

    // Reads a date, a local date-time (to the minute or beyond) or a date-time with a zone, taken in the local zone.
    public static LocalDateTime parse(String text) {
        String t = text.trim().replace(' ', 'T');
        if (t.length() == 10) {
            return LocalDate.parse(t).atStartOfDay();
        }
        if (t.endsWith("Z") || t.matches(".*[+-]\\d\\d:\\d\\d$")) {
            return OffsetDateTime.parse(t.endsWith("Z") ? t.substring(0, t.length() - 1) + "+00:00" : t)
                    .atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
        }
        return LocalDateTime.parse(t);
    }
}
