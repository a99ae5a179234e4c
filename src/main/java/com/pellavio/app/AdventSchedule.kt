package com.pellavio.app

import java.time.DayOfWeek
import java.time.LocalDate

object AdventSchedule {

    // Below the home server (MainViewModel.toAbsoluteUrl).
    private const val VIDEO_BASE_PATH = "/uploads/advent"

    /**
     * Liefert alle 4 Adventssonntage eines Jahres, sortiert nach Slot (1–4).
     * Slot 4 ist der letzte Sonntag am oder vor dem 24. Dezember, Slot 3 = -1 Woche,
     * Slot 2 = -2 Wochen, Slot 1 = -3 Wochen.
     */
    fun adventSundays(year: Int): List<LocalDate> {
        // Walks back at most six days. If the 24th is itself a Sunday, it is slot 4. If the 24th
        // is a Wednesday, slot 4 is the 21st and slot 1 is three weeks earlier.
        var adventSunday = LocalDate.of(year, 12, 24)
        while (adventSunday.dayOfWeek != DayOfWeek.SUNDAY) {
            adventSunday = adventSunday.minusDays(1)
        }
        return listOf(
            adventSunday.minusWeeks(3), // Slot 1
            adventSunday.minusWeeks(2), // Slot 2
            adventSunday.minusWeeks(1), // Slot 3
            adventSunday                 // Slot 4
        )
    }

    /**
     * Liefert die Slot-Nummer (1–4) des übergebenen Datums, falls es ein Adventssonntag ist,
     * sonst null.
     */
    fun slotForDate(date: LocalDate): Int? {
        // Only Sundays of the date's own year are checked. LocalDate equality compares the
        // calendar date alone.
        val index = adventSundays(date.year).indexOf(date)
        return if (index >= 0) index + 1 else null
    }

    /** Liefert den Server-Pfad des Videos eines gegebenen Adventssonntag-Slots (1–4). */
    fun videoUrlForSlot(slot: Int): String {
        // The slot is not range-checked, so any Int ends up in the file name.
        return "$VIDEO_BASE_PATH/advent_$slot.mp4"
    }
}
