/*
 * Pins down the util rules through their results: how a MIME type and a file name pick a FileType,
 * where an extension starts, how byte counts and percentages are written, how an hour and minute
 * read on a twelve-hour clock, and when a time or an alarm counts as past or current. The two
 * clock tests read the real current time, so each runs its checks inside atOneMinute, which
 * repeats them whenever the clock's minute turned part way through.
 */
package com.telnonix.downloadmanager.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class UtilRulesTest {

    @Test
    fun fileTypeTestsVideoFirstThenAudioDocAndZip() {
        // The name's video extension wins even over an audio MIME type, while a generic
        // octet-stream type falls through to the extension to tell video from music.
        assertEquals(FileType.VIDEO, getFileTypeFromMimeType("audio/mpeg", "clip.mp4"))
        assertEquals(FileType.VIDEO, getFileTypeFromMimeType("application/octet-stream", "clip.3gp"))
        assertEquals(FileType.MUSIC, getFileTypeFromMimeType("application/octet-stream", "song.mp3"))
        // A name with no extension still gives DOC here, so the MIME type alone can decide the
        // type.
        assertEquals(FileType.DOC, getFileTypeFromMimeType("text/html", "page"))
        assertEquals(FileType.DOC, getFileTypeFromMimeType("application/pdf", "a.pdf"))
        assertEquals(FileType.ZIP, getFileTypeFromMimeType("application/x-7z-compressed", "a.7z"))
        // An unknown extension with a generic MIME type lands in OTHER.
        assertEquals(FileType.OTHER, getFileTypeFromMimeType("application/octet-stream", "a.bin"))
        // The stored name of a type reads back as the same type.
        FileType.values().forEach { assertEquals(it, getFileTypeFromString(it.toString())) }
    }

    @Test
    fun extensionIsTheLastDotOnward() {
        // Only the last dot counts, so archive.tar.gz gives .gz; a trailing dot gives just the
        // dot.
        assertEquals(".gz", giveFileExtension("archive.tar.gz"))
        assertEquals(".", giveFileExtension("name."))
        assertNull(giveFileExtension("README"))
    }

    @Test
    fun sizesAreShownInWholeUnitsWithThousandsSeparators() {
        assertEquals("", null.formatSize())
        assertEquals("512", 512L.formatSize())
        // 1536 bytes is 1.5 KB, shown as 1 KB because the fraction is dropped. 1000 stays in bytes
        // because it is below 1024, but it gets a separator. 1234567 is about 1.18 MB, shown as 1
        // MB. 5368709120 is 5120 MB, so no unit above MB is used.
        assertEquals("1 KB", 1536L.formatSize())
        assertEquals("1,000", 1000L.formatSize())
        assertEquals("1 MB", 1234567L.formatSize())
        assertEquals("5,120 MB", 5368709120L.formatSize())
        // The receiver is the whole and the argument the part: 250 of 1000 is 25.
        assertEquals(25f, 1000L.calculatePercentageOfLong(250))
    }

    @Test
    fun timesAreShownOnATwelveHourClock() {
        // Hour 0 reads as 12 AM and hour 12 as 12 PM. Minutes are not zero-padded.
        assertEquals("12:5 AM", getTimeWithAM_PM(TimeInfo(0, 5)))
        assertEquals("9:30 AM", getTimeWithAM_PM(TimeInfo(9, 30)))
        assertEquals("12:0 PM", getTimeWithAM_PM(TimeInfo(12, 0)))
        assertEquals("1:30 PM", getTimeWithAM_PM(TimeInfo(13, 30)))
        assertEquals("11:59 PM", getTimeWithAM_PM(TimeInfo(23, 59)))
    }

    @Test
    fun aTimeIsGoneOnlyOnceItsMinuteHasPassedToday() = atOneMinute { now ->
        val hour = now[Calendar.HOUR_OF_DAY]
        val minute = now[Calendar.MINUTE]
        // The current minute itself is not gone; only an earlier minute of today is.
        assertFalse(isTimeGone(TimeInfo(hour, minute)))
        assertFalse(isTimeGone(TimeInfo(hour, minute + 1)))
        assertFalse(isTimeGone(TimeInfo(hour + 1, 0)))
        assertTrue(isTimeGone(TimeInfo(hour, minute - 1)))
        assertTrue(isTimeGone(TimeInfo(hour - 1, 59)))
    }

    @Test
    fun anAlarmMatchesOnlyItsOwnDateAndMinute() = atOneMinute { now ->
        val time = TimeInfo(now[Calendar.HOUR_OF_DAY], now[Calendar.MINUTE])
        val date = DateInfo(now[Calendar.DATE], now[Calendar.MONTH], now[Calendar.YEAR])
        assertTrue(isAlarmTimeMatchWithCurrent(time, date))
        // A null date never matches, nor does another month, day or minute.
        assertFalse(isAlarmTimeMatchWithCurrent(time, null))
        assertFalse(isAlarmTimeMatchWithCurrent(time, date.copy(month = date.month + 1)))
        assertFalse(isAlarmTimeMatchWithCurrent(time, date.copy(date = date.date + 1)))
        assertFalse(isAlarmTimeMatchWithCurrent(time.copy(minute = time.minute + 1), date))
    }

    /** Runs [check] again if the clock's minute turned while it ran. */
    private fun atOneMinute(check: (Calendar) -> Unit) {
        // The check gets the same reading it is compared against afterwards. This way one fixed
        // minute stands for now in every assertion of a pass.
        do {
            val before = Calendar.getInstance()
            check(before)
        } while (Calendar.getInstance()[Calendar.MINUTE] != before[Calendar.MINUTE])
    }
}
