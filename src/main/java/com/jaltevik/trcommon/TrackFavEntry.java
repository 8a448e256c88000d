/*
 * Holds a saved pair of places, each given by a kind, a name and an index, and gives such pairs a
 * sort order. Both constructors go through init, and the four-argument one sets both indexes to
 * zero.
 */
package com.jaltevik.trcommon;

public class TrackFavEntry implements Comparable<TrackFavEntry> {
	public static enum RodzajMiejsca {PRZYSTANEK, GRUPA, GRUPAADHOC};
	
	public static enum Kierunek {SKAD, DOKAD};
	
	public RodzajMiejsca rodzaj, rodzaj1;
	public String nazwa, nazwa1;	
	public int indeks, indeks1;
	
	public TrackFavEntry(RodzajMiejsca rodzaj, String nazwa, RodzajMiejsca rodzaj1, String nazwa1) {
		init(rodzaj, nazwa, 0, rodzaj1, nazwa1, 0);
	}


	/**
	 * Compares the first names, then the second names, then the second indexes before the first
	 * ones, then the kinds by enum ordinal, second before first. A null argument sorts this entry
	 * first, and any exception, such as a null name here, gives -1.
	 */
	@Override
	public int compareTo(TrackFavEntry another) {
		if (another == null) {	return -1;	}
		int ret = 0;
		try {
			if( ! this.nazwa.equals(another.nazwa)) { 
				ret = nazwa.compareTo(another.nazwa);	 
			} else if ( ! this.nazwa1.equals(another.nazwa1)) {
				ret = nazwa1.compareTo(another.nazwa1);	 
			} else 	if(this.indeks1 != another.indeks1) {
				ret = this.indeks1 - another.indeks1;
			} else if(this.indeks != another.indeks) {
				ret = this.indeks - another.indeks;
			} else if(this.rodzaj1 != another.rodzaj1) {
				ret = this.rodzaj1.ordinal() - another.rodzaj1.ordinal();
			} else if(this.rodzaj != another.rodzaj) {
				ret = this.rodzaj.ordinal() - another.rodzaj.ordinal();
			} 			
		} catch (Exception ex) {
			ret = -1;
		} 
		return ret;
	}
	
	/**
	 * Being final, this can be called from the constructors without a subclass overriding it.
	 */
	public final void init(RodzajMiejsca rodzaj, String nazwa, int indeks,
					RodzajMiejsca rodzaj1, String nazwa1, int indeks1) {
		this.rodzaj=rodzaj;	this.nazwa=nazwa;	this.indeks=indeks;
		this.rodzaj1=rodzaj1;	this.nazwa1=nazwa1;	this.indeks1=indeks1;
	}


	/**
	 * Returns the two names in order, first then second.
	 */
	public String[] getNames() {
		return new String[] {this.nazwa, this.nazwa1};
	}
	
	public TrackFavEntry(RodzajMiejsca rodzaj, String nazwa, int indeks,
					RodzajMiejsca rodzaj1, String nazwa1, int indeks1) {
		init(rodzaj, nazwa, indeks, rodzaj1, nazwa1, indeks1);		
	}
}
