/*
 * Gathers static helpers shared by the screens: name and Polish-letter clean-up, minute-of-day
 * arithmetic and formatting, coordinate scaling, strict integer parsing, and Android chores such
 * as hiding the keyboard and styling the toolbar. getCitiesSource reads from the directory built
 * by dataDir and falls back to a fixed address. The toolbar font is created once and kept in a
 * static field for later calls.
 */
package com.jaltevik.trcommon;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.jaltevik.CharFilter;
import com.jaltevik.trcommonj.ConstJ;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class UtilsCommon {


	/**
	 * Pairs a stop number, boxed from the long given, with a flag for whether the stop is on
	 * request.
	 */
	public static class TimestampFlag {
		public Long stopNumber;
		public boolean onRequest;

		public TimestampFlag(long stopNumber, boolean onRequest) {
			this.stopNumber = stopNumber;
			this.onRequest = onRequest;
		}
	}

	public static final char[] polishChars = new char[]{'ę', 'ó', 'ł', 'ś', 'ą', 'ż', 'ź', 'ć', 'ń', 'Ę', 'Ó', 'Ł', 'Ś', 'Ą', 'Ż', 'Ź', 'Ć', 'Ń'};
	public static final char[] asciiChars = new char[]{'e', 'o', 'l', 's', 'a', 'z', 'z', 'c', 'n', 'E', 'O', 'L', 'S', 'A', 'Z', 'Z', 'C', 'N',};
	public static volatile boolean loaded = false;
	public enum WSP_COVERAGE {WSP_0NONE, WSP_1LESS66, WSP_2BTWN685, WSP_3MORE85}
	public static String baseUrl = "http://data.example/dane/";
	public static String downloadUrl = baseUrl + "download.php";
	public static String citiesUrl = "http://files.example/miasta5.tsv";
	public static String timetablesBackupUrl = "http://files.example/rozklady/";
	public static String timetablesUrl = "http://files.example/rozklady/";
	public static String testTimetablesUrl = "http://files-test.example/rozklady/";
	/** The address search's geocoding service (Google's JSON geocoder); the query follows "?". */
	public static String geocodeUrl = "https://maps.googleapis.com/maps/api/geocode/json";

	/**
	 * Picks one of three ARGB colours by threshold: below 4, 4 to 6, and 7 or more, so level 5
	 * gets the middle one.
	 */
	public static int colorForLevel(int level) {
		if (level < 4) {
			return 0xFFFF4443;
		} else if (level < 7) {
			return 0xFFFEBA37;
		} else {
			return 0xFF97CB16;
		}
	}

	public static int countCommas(String nazwa) {
		int ret = 0;
		for (int i = 0, ln = nazwa.length(); i < ln; i++) {
			if (nazwa.charAt(i) == ',') {
				ret++;
			}
		}
		return ret;
	}

	/**
	 * Counts minutes since local midnight using the deprecated Date getters, so 14:30 gives 870.
	 */
	public static int currentMinutes() {
		java.util.Date d = new java.util.Date();
		return d.getHours() * 60 + d.getMinutes();
	}

	/**
	 * Only Saturday and Sunday get their own names, and any other value, INVALID included, reads
	 * as a working day. 605 minutes gives 10:05, with the minute padded to two digits.
	 */
	public static String formatDayTime(final int minut, final ConstJ.DNI dTyp) {
		StringBuilder ret = new StringBuilder();
		ret.append(dTyp == ConstJ.DNI.SOB ?
						"sobota" :
						dTyp == ConstJ.DNI.NIE ? "niedziela" : "dzień roboczy");
		ret.append(", godzina ")
				.append(minut / 60).append(":")
				.append((minut % 60 < 10 ? "0" : "") +
						minut % 60);
		return ret.toString();
	}

	/**
	 * A name or label as shown on screen: trimmed, and empty rather than null.
	 */
	public static String formatName(String name) {
		return name == null ? "" : name.trim();
	}

	public static File filesDir(Context ctx) {
		return ctx.getFilesDir();
	}

	public static String getCitiesSource(Context ctx) {
		String ret = null;
		// Only the first line of this file is used, as the source address. If the file is missing,
		// empty or cannot be read, citiesUrl is returned.
		File citiesFile = new File(dataDir(ctx) + "miasta5.tsv");
		if (citiesFile.exists()) {
			try (BufferedReader reader = new BufferedReader(new FileReader(citiesFile))) {
				String line = reader.readLine();
				ret = line == null ? null : line.replace("\n", "");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret == null ? citiesUrl : ret;
	}

	/**
	 * The path ends in a slash, so callers append file names directly, as getCitiesSource does.
	 */
	public static String dataDir(Context ctx) {
		return filesDir(ctx).getAbsolutePath() + "/jaltevik.data/";
	}

	public static void hideKeyboard(Context ctx, View v) {
		if (ctx == null || v == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) ctx.
				getSystemService(Context.INPUT_METHOD_SERVICE);
		// HIDE_NOT_ALWAYS leaves a keyboard open if it was shown with a forced request.
		imm.hideSoftInputFromWindow(v.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Sets the app's font (the asset the main screen loads) on the toolbar's title and subtitle.
	 * The toolbar makes those views when a title is first set, so callers repeat it.
	 */
	public static void applyToolbarStyle(Activity activity, Toolbar toolbar) {
		// The font is created once from the assets of whichever activity calls first, and every
		// later call reuses it.
		if (toolbarTypeface == null) {
			toolbarTypeface = Typeface.createFromAsset(activity.getAssets(), "Roboto-Regular2_0.ttf");
		}
		// Only the toolbar's direct children that are TextViews are changed.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof TextView) {
				((TextView) toolbar.getChildAt(i)).setTypeface(toolbarTypeface);
				// without the font's padding the title and the subtitle fit the toolbar together
				((TextView) toolbar.getChildAt(i)).setIncludeFontPadding(false);
			}
		}
	}

	private static Typeface toolbarTypeface;

	public static boolean isLoaded() {
		return loaded;
	}

	public static boolean isSpecialRoute(int typ) {
		return typ == 3 || typ == 5 || typ == 8 || typ == 10 ||
				typ == 14 || typ == 15 || typ == 21 || typ == 37;
	}

	/**
	 * Scales a value held in millionths back to whole units, so 52229676 gives 52.229676. A null
	 * argument fails on unboxing.
	 */
	public static double microToDouble(final Double cord) {
		return cord / 1000000d;
	}

	/**
	 * The cast comes before the division, so the fraction is kept rather than lost to integer
	 * division.
	 */
	public static double microToDouble(final Integer cord) {
		return (double) cord / 1000000;
	}

	/**
	 * Counts minutes from ot forward to do_, wrapping past midnight. From 1380 (23:00) to 60
	 * (01:00) gives 1440 - 1380 + 60 = 120, and equal values give 0.
	 */
	public static int minutesBetween(final int ot, final int do_) {
		if (ot <= do_) {
			return do_ - ot;
		} else {
			return (24 * 60 - ot + do_); //ot - do  musi byc mniejsze od 24h
		}
	}

	// Digits are accumulated as a negative value and the sign is applied at the end
	public static int parseIntStrict(String text) {
		// Accepts only an optional leading minus followed by decimal digits. A plus sign, spaces,
		// empty text and a lone minus are all rejected.
		if (text == null || text.length() == 0) {
			throw new NumberFormatException(text);
		}
		int result = 0;
		final int N = text.length();
		boolean negative;
		int i;
		final char lim;
		char ch = text.charAt(0);
		if (ch >= '0' && ch <= '9') {
			negative = false;
			i = 0;
		} else {
			negative = ch == '-';
			if (!negative || 1 == N) {
				throw new NumberFormatException(text);
			}
			ch = text.charAt(1);
			if (ch < '0' || ch > '9') {
				throw new NumberFormatException(text);
			}
			i = 1;
		}
		// The negative total can reach Integer.MIN_VALUE, which a positive total cannot hold. For
		// -2147483648 it reaches -2147483640, adds -8, and is returned as is.
		for (lim = '0'; ; ) {
			int digit = lim - ch;
			result += digit;
			if (++i == N) {
				return negative ? result : -result;
			}
			ch = text.charAt(i);
			if (ch < '0' || ch > '9') {
				throw new NumberFormatException(text);
			}
			result *= 10;
		}
	}

	public static String replaceArrows(String str) {
		// Null comes back as null; otherwise the three arrow characters become ASCII sequences.
		if(str == null) {
			return null; 
		}
		return str.replace("→", "->")
			.replace("»", ">>")
			.replace("«", "<<");
		 
	}
	
	public static String sanitize(String src) {
		// Any exception from the filter gives an empty string instead of propagating.
		try {
			return CharFilter.filter(src, '(', '.', ' ', '\"', '-');
		} catch (Exception ex) {
			return "";
		}
	}

	/**
	 * Maps each letter through the two arrays by matching index, so both must keep the same order
	 * and length. ż and ź both become z, and "Łódź" gives "Lodz".
	 */
	public static String transliterate(String text) {
		StringBuffer result = new StringBuffer();
		for (int k = 0, lim = text.length(); k < lim; k++) {
			boolean found = false;
			for (int j = 0; j < polishChars.length; j++) {
				if (polishChars[j] == text.charAt(k)) {
					result.append(asciiChars[j]);
					found = true;
					break;
				}
			}
			if (!found) { result.append(text.charAt(k)); }
		}
		return result.toString();
	}
}
