/*
 * A day-of-week enum with helpers for day-type codes, wrapping clock formatting and stepping
 * through the days in a cycle.
 */
package com.jaltevik.trcommonj;

public class ConstJ {

	public enum DNI {PON, WTO, SRO, CZW, PIA, SOB, NIE, INVALID};
	
	public static int dayTypeCode(final DNI dayType) {
		return dayType == DNI.SOB ? 1 : (dayType == DNI.NIE ? 2 : 0);
	}
	
	/**
	 * Wraps the value into a single day first, so -30 gives 23:30 and 1500 gives 1:00.
	 */
	public static String formatTime(final int time) {
		int adjusted = time;
		while(adjusted < 0) { adjusted += 24 * 60; }
		while(adjusted >= 24 * 60) { adjusted -= 24 * 60; }
		return (adjusted / 60) % 24 + 
				":" + ((adjusted % 60 < 10 ? "0" : "") + 
						adjusted % 60);	
	}
	
	public static DNI nextDay(final DNI day) {
		return day == DNI.NIE ? DNI.PON : 
			DNI.values()[day.ordinal()+1];
	}
	
	/**
	 * PON steps back to NIE.
	 */
	public static DNI previousDay(final DNI day) {
		return day == DNI.PON ? DNI.NIE : 
			DNI.values()[day.ordinal()-1];
	}

}
