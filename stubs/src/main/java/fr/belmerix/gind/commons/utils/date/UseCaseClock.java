/* Stand-in for the platform's per-use-case clock: server time unless a state shifts it (playback). */
package fr.belmerix.gind.commons.utils.date;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UseCaseClock {

    // The clock of a use case: its offset from the server time, in milliseconds.
    public record State(long offsetMillis) {

        public static final State SERVER_TIME = new State(0L);

        public boolean isServerTime() {
            return offsetMillis == 0L;
        }
    }

    private static final Map<String, State> STATES = new ConcurrentHashMap<>();

    private UseCaseClock() {
    }

    private static String key(String collaborationName, String knowledgeSpaceName) {
        return collaborationName + "/" + knowledgeSpaceName;
    }

    public static State state(String collaborationName, String knowledgeSpaceName) {
        return STATES.getOrDefault(key(collaborationName, knowledgeSpaceName), State.SERVER_TIME);
    }

    // A null state puts the use case back on the server time.
    public static void put(String collaborationName, String knowledgeSpaceName, State state) {
        if (state == null || state.isServerTime()) {
            STATES.remove(key(collaborationName, knowledgeSpaceName));
        } else {
            STATES.put(key(collaborationName, knowledgeSpaceName), state);
        }
    }

    public static long millis(String collaborationName, String knowledgeSpaceName) {
        return System.currentTimeMillis() + state(collaborationName, knowledgeSpaceName).offsetMillis();
    }

    public static Date date(String collaborationName, String knowledgeSpaceName) {
        return new Date(millis(collaborationName, knowledgeSpaceName));
    }

    public static LocalDateTime localDateTime(String collaborationName, String knowledgeSpaceName) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis(collaborationName, knowledgeSpaceName)), ZoneId.systemDefault());
    }
}
