/*
 * A Button that carries one route endpoint: its direction, place kind, name, ad hoc indices and
 * last map coordinates. The stored name and kind are read from default shared preferences. Their
 * keys are the direction's string plus a label string, so direction must be set before either
 * getter is used.
 */
package com.jaltevik.tracks;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.Button;

import com.jaltevik.R;
import com.jaltevik.trcommon.TrackFavEntry;

public class ButtonPrzystanek extends Button
{

    public TrackFavEntry.Kierunek direction;

    /**
     * Both coordinates stay at Integer.MIN_VALUE until a setter runs.
     */
    public int lastMapX = Integer.MIN_VALUE;

    public int lastMapY = Integer.MIN_VALUE;
    public TrackFavEntry.RodzajMiejsca placeKind = TrackFavEntry.RodzajMiejsca.PRZYSTANEK;
    public String name = "";

    public ButtonPrzystanek(Context context)
    {
        super(context);
    }

    public ButtonPrzystanek(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ButtonPrzystanek(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setLastMapaWspX(int wsp)
    {
        lastMapX = wsp;
    }

    public void setLastMapaWspY(int wsp)
    {
        lastMapY = wsp;
    }
    public int getLastMapaWspX()
    {
        return lastMapX;
    }

    public int getLastMapaWspY()
    {
        return lastMapY;
    }


    /**
     * Returns null when nothing is stored under the key, and "???" if anything throws, for example
     * while direction is still null.
     */
    public String getZapisanaNazwa()
    {
        try
        {
            Context activity = getContext();
            String id_for_prefs = direction.toString()+ activity.getString(R.string.label_NAME);
            return PreferenceManager.getDefaultSharedPreferences(activity).getString(id_for_prefs,null);
        }
        catch (Exception ex)
        {
            return "???";
        }
    }

    public TrackFavEntry.RodzajMiejsca getRodzaj()
    {
        return placeKind;
    }

    public void setRodzaj(TrackFavEntry.RodzajMiejsca kind)
    {
        placeKind = kind;
    }

    public int[] adHocIndices;

    /**
     * Keeps the array reference itself, so later changes by the caller show through.
     */
    public void setIndeksyAdHoc(int[]indices)
    {
        adHocIndices = indices;
    }

    public int[] getIndeksyAdHoc()
    {
        return adHocIndices;
    }

    /**
     * Rendering depends on placeKind, so call setRodzaj first. GRUPA shows the name in italics.
     * GRUPAADHOC shows the place-on-map label in italics but still keeps the name in the field.
     * Every other kind shows the name in upper case.
     */
    public void setNazwa(String newName)
    {
        name = newName;
        if(placeKind == TrackFavEntry.RodzajMiejsca.GRUPA)
        {
            this.setText(Html.fromHtml("<i>"+newName+"</i>"));
        }
        else if(placeKind == TrackFavEntry.RodzajMiejsca.GRUPAADHOC)
        {
            this.setText(Html.fromHtml("<i>"+getContext().getString(R.string.label_place_on_map)+"</i>"));
        }
        else
        {
            this.setText(newName.toUpperCase());
        }
    }

    public String getNazwa()
    {
        return name;
    }


    /**
     * A missing key defaults to PRZYSTANEK. Any other stored value, and also a null context,
     * yields GRUPA. Unlike getZapisanaNazwa there is no catch here, so a null direction throws.
     */
    public TrackFavEntry.RodzajMiejsca getZapisanyRodzaj()
    {
        Context activity = getContext();
        if(activity!=null)
        {
            String id_for_prefs = direction.toString()+ activity.getString(R.string.label_KIND);
            String rodzajMiejsca = PreferenceManager.getDefaultSharedPreferences(activity).getString(id_for_prefs, TrackFavEntry.RodzajMiejsca.PRZYSTANEK.toString());
            if (rodzajMiejsca.equals(TrackFavEntry.RodzajMiejsca.PRZYSTANEK.toString()))
            {
                return TrackFavEntry.RodzajMiejsca.PRZYSTANEK;
            }
        }
        return TrackFavEntry.RodzajMiejsca.GRUPA;
    }
}
