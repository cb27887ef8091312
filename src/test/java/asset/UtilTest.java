/*
 * Unit tests for the date and file-extension helpers. Each date test passes text through a
 * DateUtil parse method and then a format method, and compares the result with a fixed string.
 * This pins down the expected patterns, the slash-format fallbacks and the handling of null by
 * example. The tests keep no shared state of their own. The pool test calls DateUtil from four
 * threads at once.
 */
package asset;

import static org.junit.jupiter.api.Assertions.*;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class UtilTest {

    @Test
    void parsesAndFormatsEachFamily() {
        Date date = DateUtil.parseDateTime("05-Mar-2021 10:30");
        assertEquals("05-Mar-2021 10:30:00", DateUtil.formatDateTime(date));
        assertEquals("05-Mar-2021 10:30", DateUtil.formatDateOrTime(date, false));
        assertEquals("05-Mar-2021 10:30", DateUtil.formatDateWithFormat(date, false));
        // A date with no time part is expected to parse to midnight, which the full format shows
        // as 00:00:00.
        assertEquals("05-Mar-2021 00:00:00", DateUtil.formatDateTimeFull(DateUtil.parseDateTime("05-Mar-2021")));
        assertEquals("05-Mar-2021", DateUtil.formatDate(DateUtil.parseLenientDate("05-Mar-2021")));
        assertEquals("05-Mar-2021", DateUtil.formatDateOnly(DateUtil.parseDateChoosingFormat("05-Mar-2021 10:30:00", true)));
        // With flags (true, false), the minutes-only text is expected to give the same instant as
        // parseDateTime of the same text.
        assertEquals(date, DateUtil.parseDateFormatted("05-Mar-2021 10:30", true, false));
        // Not for display, input without a space is a date only.
        assertEquals(DateUtil.parseDateTime("05-Mar-2021"), DateUtil.parseDateFormatted("05-Mar-2021", false, true));
    }

    @Test
    void fallsBackToSlashFormats() {
        // Slash input is read day first, so 05/03/2021 is 5 March, not 3 May.
        assertEquals("05-Mar-2021", DateUtil.formatDate(DateUtil.parseLenientDate("05/03/2021")));
        assertEquals("05-Mar-2021 10:30:15", DateUtil.formatDateTime(DateUtil.parseDateAuto("05/03/2021 10:30:15")));
        assertEquals("05-Mar-2021 10:30:00", DateUtil.formatDateTime(DateUtil.parseDateFormatted("05/03/2021 10:30", true, false)));
        // Input with a space falls back to the with-seconds slash format even for the short format.
        assertEquals("05-Mar-2021 10:30:15", DateUtil.formatDateTime(DateUtil.parseDateFormatted("05/03/2021 10:30:15", false, false)));
    }

    @Test
    void rethrowsWhatCannotBeParsed() {
        Exception thrown = assertThrows(Exception.class, () -> DateUtil.parseDateTime("soon"));
        assertTrue(thrown.getMessage().contains("'soon'"));
        // With every fallback failing, the main format's failure is what is thrown.
        ParseException failed = assertThrows(ParseException.class, () -> DateUtil.parseLenientDate("05-Xyz-2021"));
        // Offset 3 is the index of "Xyz" in the input, just after "05-", which is where the
        // dash-and-month-name pattern stops matching.
        assertEquals(3, failed.getErrorOffset());
    }

    @Test
    void sharedFormatsServeThreadsAtOnce() throws Exception {
        // Four tasks each parse and format their own string 2000 times. A mismatch returns "wrong
        // at i" instead of the text, so any interference between concurrent calls fails the
        // assertion and reports the iteration.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<String>> results = new ArrayList<>();
        for (int t = 1; t <= 4; t++) {
            // For t = 1 the text is "01-Mar-2021 10:31:15". Each task uses a distinct day and
            // minute, so a value leaking in from another thread cannot pass as correct.
            String text = "0" + t + "-Mar-2021 10:3" + t + ":15";
            results.add(pool.submit(() -> {
                for (int i = 0; i < 2000; i++) {
                    if (!text.equals(DateUtil.formatDateTime(DateUtil.parseDateAuto(text)))) {
                        return "wrong at " + i;
                    }
                }
                return text;
            }));
        }
        pool.shutdown();
        // get() blocks until each task ends and rethrows, wrapped in ExecutionException, anything
        // the task threw.
        for (int t = 1; t <= 4; t++) {
            assertEquals("0" + t + "-Mar-2021 10:3" + t + ":15", results.get(t - 1).get());
        }
    }

    @Test
    void nullGivesNull() {
        assertNull(DateUtil.parseLenientDate(null));
        assertNull(DateUtil.formatDateOrTime(null, true));
        assertNull(DateUtil.formatDateWithFormat(null, true));
        assertNull(DateUtil.formatDateOnly(null));
        assertNull(DateUtil.toLocalDate(null));
        assertNull(DateUtil.toLocalTime(null));
        assertNull(DateUtil.toDateTime(null, null));
    }

    @Test
    void convertsToAndFromLocalValues() {
        // The slash form is read day first here as well, giving 5 March 2021.
        assertEquals(LocalDate.of(2021, 3, 5), DateUtil.toLocalDate("05/03/2021"));
        assertNull(DateUtil.toLocalDate("no date"));
        assertEquals(LocalTime.of(10, 30, 15), DateUtil.toLocalTime("05-Mar-2021 10:30:15"));
        // toLocalTime is called with both a string and a Date. The Date parsed without seconds
        // gives 10:30 with zero seconds.
        assertEquals(LocalTime.of(10, 30), DateUtil.toLocalTime(DateUtil.parseDateTime("05-Mar-2021 10:30")));
        // A time needs the with-seconds format.
        assertNull(DateUtil.toLocalTime("05-Mar-2021"));
        assertEquals(DateUtil.parseDateTime("05-Mar-2021 10:30"), DateUtil.toDateTime(LocalDate.of(2021, 3, 5), LocalTime.of(10, 30)));
        // A null time is expected to give midnight of the date, matching parseDateTime of a
        // date-only string.
        assertEquals(DateUtil.parseDateTime("05-Mar-2021"), DateUtil.toDateTime(LocalDate.of(2021, 3, 5), null));
    }

    @Test
    void extensionIsWhatFollowsTheLastDot() {
        // Only the part after the final dot counts, so "archive.tar.gz" gives "gz". A name with no
        // dot comes back whole.
        assertEquals("gz", ExtensionUtil.getExtension("archive.tar.gz"));
        assertEquals("README", ExtensionUtil.getExtension("README"));
    }
}
