/*
 * Describes a route between two endpoints, each given as an int kind matching a Rodzaje ordinal
 * plus an index. The constructor resolves stop and group kinds to objects through the provider.
 * The label methods turn the kinds and objects into display names, falling back to marker strings
 * when a kind has no name or an object is missing.
 */
package com.jaltevik.tr2.track;

import com.jaltevik.FavoritesListModel;
import com.jaltevik.Stop;
import com.jaltevik.StopGroup;

public class TrackFavEntry2 implements Comparable<TrackFavEntry2>
{
    /**
     * Six labels that kindLabel indexes by Rodzaje ordinal, so their order must follow the enum's.
     */
    public static String[] kindLabels = new String[]{"Ulubiony przystanek","Przystanek","Grupa przystanków","Bieżąca pozycja","Miejsce na mapie","Adres pocztowy"};
    public TrackFavEntry2(FavoritesListModel provider, int fromKind, int fromIndex, int toKind, int toIndex)
    {
        this.provider = provider;
        this.fromKind = fromKind;
        this.toKind = toKind;
        // Only stop and group kinds are looked up; any other kind leaves the matching Stop or
        // StopGroup field null. The field initializers below run before this constructor body, so
        // they do not undo these assignments.
        if (fromKind == Rodzaje.RODZAJPRZYSTANEK.ordinal())
        {
            fromStop = provider.findFavoriteStopById(fromIndex);
        }
        if (toKind == Rodzaje.RODZAJPRZYSTANEK.ordinal())
        {
            toStop = provider.findFavoriteStopById(toIndex);
        }
        if (fromKind == Rodzaje.RODZAJGRUPA.ordinal())
        {
            fromGroup = provider.findGroupById(fromIndex);
        }
        if (toKind == Rodzaje.RODZAJGRUPA.ordinal())
        {
            toGroup = provider.findGroupById(toIndex);
        }
    }
    public Stop fromStop = null;
    public  Stop toStop = null;
    public StopGroup fromGroup = null;
    public StopGroup toGroup = null;
    public int fromKind;
    public int toKind;
    public FavoritesListModel provider;

    @Override
    public int compareTo(TrackFavEntry2 another)
    {
        // Every pair of entries compares as equal, so a stable sort such as Collections.sort keeps
        // their order.
        return 0;
    }

    public enum Rodzaje
    {
        RODZAJFAVPRZYSTANEK, RODZAJPRZYSTANEK, // przystanek dostepny w rozkladzie
        RODZAJGRUPA, RODZAJTUTAJ, // biezaca pozycja
        RODZAJMIEJSCE, // miejsce gpsowe (nazwa adhoc)
        RODZAJADRES

    }

    /**
     * Returns the stop or group name, a fixed text for RODZAJTUTAJ, and "?!?" for any other kind.
     * A failed lookup, such as a null stop, gives the longer fallback string instead.
     */
    public final String toLabel()
    {
        if(toKind ==Rodzaje.RODZAJPRZYSTANEK.ordinal())
        {
            try {
                return toStop.getName();
            }
            catch (Exception ex)
            {
                return "?!? zgłoś błąd";
            }
        }
        else if(toKind ==Rodzaje.RODZAJGRUPA.ordinal())
        {

            try
            {
                return toGroup.getName();
            }
            catch (Exception ex)
            {
                return "?!? zgłoś błąd";
            }
        }
        else if(toKind ==Rodzaje.RODZAJTUTAJ.ordinal())
        {
            return "Bieżąca pozycja";
        }
        return "?!?";
    }
    /**
     * Unlike toLabel, one catch covers all branches, so a null stop or group gives the plain
     * "?!?".
     */
    public final String fromLabel()
    {
        try
        {
            if(fromKind ==Rodzaje.RODZAJPRZYSTANEK.ordinal())
            {
                return fromStop.getName();
            }
            else if(fromKind ==Rodzaje.RODZAJGRUPA.ordinal())
            {
                return fromGroup.getName();
            }
            else if(fromKind ==Rodzaje.RODZAJTUTAJ.ordinal())
            {
                return "Bieżąca pozycja";
            }
        }
        catch (Exception ex)
        {

        }
        return "?!?";
    }

    public String[] getLabels()
    {
        return new String[]{fromLabel(),toLabel()};
    }

    public static String kindLabel(Rodzaje kind)
    {
        // A null kind falls back to RODZAJPRZYSTANEK, giving kindLabels[1].
        if(kind==null)
            kind=Rodzaje.RODZAJPRZYSTANEK;
        return kindLabels[kind.ordinal()];
    }

    public enum Kierunek
    {
        SKAD, DOKAD
    }




}
