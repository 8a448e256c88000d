/*
 * Decides whether today is a day off and maps today onto a ConstJ.DNI day type. getDayType calls
 * isHoliday, which first checks holidays that fall on the same day every year and then hands the
 * current year, month and day to isHolidayDate. isHolidayDate holds per-year movable dates for
 * 2012 through 2022 only. All results depend on the system clock at the moment of the call, read
 * through Calendar.
 */
package com.jaltevik;

import com.jaltevik.trcommonj.ConstJ;

import java.util.Calendar;

public class HolidayCalendar {

    // metoda sprawdzajaca czy dzisiejszy dzien jest wolny od pracy, w skali miesiaca
    public static boolean isHoliday(){
        // Each field comes from its own Calendar.getInstance call in the default time zone.
        // Calendar.MONTH is zero-based, so it is compared only against Calendar constants: a month
        // value of 7 equals Calendar.AUGUST, not July.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        int month = Calendar.getInstance().get(Calendar.MONTH);
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        //Nowy Rok
        if(Calendar.JANUARY ==month && (1 == day || 6 == day)) {
            return true;
        }
        if(Calendar.MAY==month && ( 1 == day || 3 == day))
        {
            return true;
        }
        if(Calendar.AUGUST==month && 15 == day)
        {
            return true;
        }
        // Wszystkich Swietych
        // Dzien Niepodleglasci
        if(Calendar.NOVEMBER==month && (1 == day || 11 == day))
        {
            return true;
        }
        // BOZE NARODZENIE
        if(Calendar.DECEMBER==month && (25 == day || 26 == day))
        {
            return true;
        }

        //swieta ruchome
        return isHolidayDate(year, month, day);
    }

    // metoda sprawdzajaca czy danego dnia byly wolne, w skali dla lat
    public static boolean isHolidayDate(int year, int month, int day){
        // Each year block returns true only for its listed days; any year outside 2012 to 2022
        // skips every block and reaches the final false, so for those years only the fixed dates
        // in isHoliday count. The month argument must be zero-based, as Calendar.MONTH gives it.
        if(2012==year){
            if(Calendar.APRIL == month && (8 == day || 9 == day))
            {
                return true;
            }
            if(Calendar.MAY==month && 27 == day)
            {
                return true;
            }
            if(Calendar.JUNE==month && 7 == day)
            {
                return true;
            }
        }
        if(2013==year){
            if (Calendar.MARCH == month && 31 == day ){
                return true;
            }
            if (Calendar.APRIL == month && 1 == day ){
                return true;
            }
            if(Calendar.MAY==month && ( 19 == day || 30 == day ) ){
                return true;
            }
        }
        if(2014==year){
            if (Calendar.APRIL == month && ( 20 == day || 21 == day )  ){
                return true;
            }
            if(Calendar.JUNE==month && ( 8 == day || 19 == day ) ){
                return true;
            }
        }
        if(2015==year){
            if (Calendar.APRIL == month && ( 5 == day || 6 == day )  ){
                return true;
            }
            if(Calendar.MAY ==month && 24 == day )
            {
                return true;
            }
            if(Calendar.JUNE==month && 4 == day )
            {
                return true;
            }
        }
        if(2016==year){
            if (Calendar.MARCH == month && ( 27 == day || 28 == day )  )
            {
                return true;
            }
            if(Calendar.MAY==month && ( 15 == day || 26 == day ) )
            {
                return true;
            }
        }
        if(2017==year){
            if (Calendar.APRIL == month && ( 16 == day || 17 == day )  )
            {
                return true;
            }
            if(Calendar.JUNE==month && ( 4 == day || 15 == day ) )
            {
                return true;
            }
        }
        if(2018==year){
            if (Calendar.APRIL == month && ( 1 == day || 2 == day )  )
            {
                return true;
            }
            if(Calendar.MAY==month && ( 20 == day || 31 == day ) )
            {
                return true;
            }
        }
        if(2019==year){
            if (Calendar.APRIL == month && ( 21 == day || 22 == day )  )
            {
                return true;
            }
            if(Calendar.JUNE==month && ( 9 == day || 20 == day ) )
            {
                return true;
            }
        }
        if(2020==year){
            if (Calendar.APRIL == month && ( 12 == day || 13 == day )  )
            {
                return true;
            }
            if(Calendar.MAY ==month && 31 == day )
            {
                return true;
            }
            if(Calendar.JUNE==month && 11 == day )
            {
                return true;
            }
        }
        if(2021==year){
            if (Calendar.APRIL == month && ( 4 == day || 5 == day )  )
            {
                return true;
            }
            if(Calendar.MAY ==month && 23 == day )
            {
                return true;
            }
            if(Calendar.JUNE==month && 3 == day )
            {
                return true;
            }
        }
        if(2022==year){
            if (Calendar.APRIL == month && ( 17 == day || 18 == day )  )
            {
                return true;
            }
            if(Calendar.JUNE==month && ( 5 == day || 16 == day ) )
            {
                return true;
            }
        }

        // Reached when no year block matched, including every call whose year has no entries.
        return false;
    }

    // metoda sprawdzajaca jaki to teraz dzien tygodnia
    public static ConstJ.DNI getDayType(){

        // The holiday check runs before the weekday checks, so a holiday that falls on a Saturday
        // is reported as NIE rather than SOB.
        if(isHoliday()){
            return ConstJ.DNI.NIE;
        }

        // DAY_OF_WEEK is read with a fresh Calendar, independent of the one isHoliday used.
        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        if(Calendar.SATURDAY==dayOfWeek){
            return ConstJ.DNI.SOB;
        }

        if (Calendar.SUNDAY==dayOfWeek){
            return ConstJ.DNI.NIE;
        }

        if (Calendar.FRIDAY==dayOfWeek){
            return ConstJ.DNI.PIA;
        }

        if (Calendar.MONDAY==dayOfWeek){
            return ConstJ.DNI.PON;
        }

        // Tuesday, Wednesday and Thursday all reach this line, so they share the single WTO value.
        return ConstJ.DNI.WTO;

    }
}
