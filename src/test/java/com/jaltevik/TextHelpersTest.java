/*
 * Checks the shared text and time helpers and the holiday calendar against fixed inputs and
 * expected strings; the assertions share no state.
 */
package com.jaltevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaltevik.trcommon.UtilsCommon;
import com.jaltevik.trcommonj.ConstJ;

import org.junit.Test;

import java.util.Calendar;

public class TextHelpersTest {

    @Test
    public void polishLettersAreTransliterated() {
        assertEquals("Zrodlo Lodz ZOLC zaba", UtilsCommon.transliterate("Źródło Łódź ŻÓŁĆ żaba"));
    }

    @Test
    public void sharedTextAndTimesAreFormatted() {
        assertEquals("A -> B >>x<<", UtilsCommon.replaceArrows("A → B »x«"));
        // 545 minutes is 9 hours and 5, so the text shows 9:05. Saturday keeps its day name, while
        // Tuesday is shown as a working day.
        assertEquals("sobota, godzina 9:05", UtilsCommon.formatDayTime(545, ConstJ.DNI.SOB));
        assertEquals("dzień roboczy, godzina 14:30", UtilsCommon.formatDayTime(870, ConstJ.DNI.WTO));
        // Minus 30 wraps back past midnight to 23:30. From 1380 (23:00) to 60 (1:00) counts 120
        // minutes across midnight.
        assertEquals("23:30", ConstJ.formatTime(-30));
        assertEquals(120, UtilsCommon.minutesBetween(1380, 60));
    }

    @Test
    public void movableHolidaysAreListedPerYear() {
        // April 22, 2019 is the day after Easter Sunday, and June 16, 2022 is 60 days after that
        // year's Easter, so both dates move with the year.
        assertTrue(HolidayCalendar.isHolidayDate(2019, Calendar.APRIL, 22));
        assertTrue(HolidayCalendar.isHolidayDate(2022, Calendar.JUNE, 16));
        assertFalse(HolidayCalendar.isHolidayDate(2019, Calendar.APRIL, 23));
    }
}
