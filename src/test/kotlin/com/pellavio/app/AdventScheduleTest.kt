package com.pellavio.app

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AdventScheduleTest {
    @Test
    fun fourthAdventIsLastSundayOnOrBeforeChristmasEve() {
        // 24 Dec 2026 is a Thursday; in 2028 it is itself a Sunday
        assertEquals(LocalDate.of(2026, 11, 29), AdventSchedule.adventSundays(2026)[0])
        assertEquals(4, AdventSchedule.slotForDate(LocalDate.of(2026, 12, 20)))
        assertEquals(4, AdventSchedule.slotForDate(LocalDate.of(2028, 12, 24)))
        assertNull(AdventSchedule.slotForDate(LocalDate.of(2026, 12, 16)))
        assertNull(AdventSchedule.slotForDate(LocalDate.of(2026, 11, 22)))
    }
}
