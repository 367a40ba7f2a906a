package app.database;

import java.time.format.DateTimeFormatter;

public final class TimeFormats {
    public static DateTimeFormatter minuteSecondFormatter() {
        // Pattern "mmss" is minute-of-hour then second, each zero-padded, so 12:05:09 gives
        // "0509".
        return DateTimeFormatter.ofPattern("mmss");
    }
}
