/*
 * Round-trips each DatabaseManager store: time schedules with update and removal, Wi-Fi schedules,
 * downloaded files by type, and used-time counts.
 */
package com.telnonix.downloadmanager.data

import com.telnonix.downloadmanager.TestSupport
import com.telnonix.downloadmanager.util.DateInfo
import com.telnonix.downloadmanager.util.FileInfo
import com.telnonix.downloadmanager.util.FileType
import com.telnonix.downloadmanager.util.TimeInfo
import com.telnonix.downloadmanager.util.TimeSchedules
import com.telnonix.downloadmanager.util.UsedTimes
import com.telnonix.downloadmanager.util.WifiSchedules
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseManagerTest {

    private val data = DatabaseManager(TestSupport.app)

    /**
     * Every field derives from the id, so two calls with the same id and type give equal FileInfo
     * objects.
     */
    private fun file(id: Long, type: FileType) = FileInfo("f$id", "/sdcard/d", id, type, "mime/$id", 100 + id, "http://127.0.0.1/f$id")

    @Test
    fun timeSchedulesRoundTripAndMove() {
        val first = TimeSchedules(TimeInfo(7, 5), DateInfo(31, 11, 2030), file(1, FileType.VIDEO))
        val second = TimeSchedules(TimeInfo(23, 59), DateInfo(1, 0, 2031), file(2, FileType.DOC))
        data.saveTimeSchedule(first)
        data.saveTimeSchedule(second)
        // Schedules come back in the order they were saved.
        assertEquals(listOf(first, second), data.getAllTimeSchedules())

        // Updates by file id: only the schedule of file 1 moves, to 9:00 on 2 February 2031 (month
        // 1).
        data.updateScheduleTimeAndDate(1, TimeInfo(9, 0), DateInfo(2, 1, 2031))
        assertEquals(first.copy(timeInfo = TimeInfo(9, 0), dateInfo = DateInfo(2, 1, 2031)), data.getTimeSchedule(1))
        assertEquals(second, data.getTimeSchedule(2))

        data.removeTimeSchedule(1)
        // A removed schedule reads as null, which AlarmReceiver's early return relies on.
        assertNull(data.getTimeSchedule(1))
        assertEquals(listOf(second), data.getAllTimeSchedules())
    }

    @Test
    fun wifiSchedulesRoundTrip() {
        data.saveScheduleWifi(file(3, FileType.ZIP))
        data.saveScheduleWifi(file(4, FileType.OTHER))
        // Removal goes by file id, leaving file 4.
        data.removeFromWifiSchedule(3)
        assertEquals(listOf(WifiSchedules(file(4, FileType.OTHER))), data.getAllWifiSchedules())
    }

    @Test
    fun filesAreListedByTheirType() {
        data.saveFileByType(file(5, FileType.MUSIC))
        data.saveFileByType(file(6, FileType.VIDEO))
        data.saveFileByType(file(7, FileType.MUSIC))
        assertEquals(listOf(file(5, FileType.MUSIC), file(7, FileType.MUSIC)), data.getFileByType(FileType.MUSIC))
        assertEquals(listOf(file(6, FileType.VIDEO)), data.getFileByType(FileType.VIDEO))
        // A type with no files gives an empty list.
        assertEquals(emptyList<FileInfo>(), data.getFileByType(FileType.ZIP))
    }

    @Test
    fun usedTimesKeepTheirCounts() {
        data.saveTimeUsed(UsedTimes(TimeInfo(8, 0), 1))
        data.saveTimeUsed(UsedTimes(TimeInfo(18, 5), 1))
        // updateUsedTime finds the row by its time and replaces the count 1 with 4 rather than
        // adding a row.
        data.updateUsedTime(UsedTimes(TimeInfo(18, 5), 4))
        assertEquals(listOf(UsedTimes(TimeInfo(8, 0), 1), UsedTimes(TimeInfo(18, 5), 4)), data.getListOfUsedTimes())
    }
}
