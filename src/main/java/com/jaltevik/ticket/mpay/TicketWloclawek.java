/*
 * Shows a grid of twenty ticket buttons and turns a tap into a call to
 * MainActivity.callTicketNumber with a code taken from the tapped view's tag. init inflates one of
 * two layouts, picked by MainActivity.appInverted, into this LinearLayout. It then gathers the
 * twenty TextViews and gives each a listener that hands off to btnClicked. A tag holding "yy"
 * first opens a dialog for a line number and sends the code only when the user confirms; any other
 * tag is sent straight away.
 */
package com.jaltevik.ticket.mpay;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jaltevik.R;
import com.jaltevik.activities.MainActivity;

public class TicketWloclawek extends LinearLayout
{
    /**
     * Filled in init in id order 1 to 20; its length drives the listener loop.
     */
    public TextView[] buttons;

    /**
     * Kept so that btnClicked can build the line-number dialog; the inflater is reused there as
     * well.
     */
    public Context context;

    public LayoutInflater inflater;

    public TicketWloclawek(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public TicketWloclawek(Context context)
    {
        super(context);
        init(context);
    }

    public final void init(Context context)
    {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Must run before the findViewById calls below, because the TextViews exist only once the
        // layout is attached to this view. Both layouts need all twenty ids, or the listener loop
        // meets a null entry.
        inflater.inflate(MainActivity.appInverted ? R.layout.ticket_mpay_wloclawek : R.layout.ticket_mpay_wloclawek_dark, this);

        buttons = new TextView[20];
        int i = 0;

        buttons[i++] = findViewById(R.id.tm_wlc_tv_1);

        buttons[i++] = findViewById(R.id.tm_wlc_tv_2);
        buttons[i++] = findViewById(R.id.tm_wlc_tv_3);
        buttons[i++] = findViewById(R.id.tm_wlc_tv_4);
        buttons[i++] = findViewById(R.id.tm_wlc_tv_5);

        buttons[i++] = findViewById(R.id.tm_wlc_tv_6);
        buttons[i++] = findViewById(R.id.tm_wlc_tv_7);
        buttons[i++] = findViewById(R.id.tm_wlc_tv_8);
        buttons[i++] = findViewById(R.id.tm_wlc_tv_9);
        buttons[i++] = findViewById(R.id.tm_wlc_tv_10);

        buttons[i++] = findViewById(R.id.tm_wlc_tv_11);
        buttons[i++] = findViewById(R.id.tm_wlc_tv_12);
        buttons[i++] = findViewById(R.id.tm_wlc_tv_13);
        buttons[i++] = findViewById(R.id.tm_wlc_tv_14);
        buttons[i++] = findViewById(R.id.tm_wlc_tv_15);

        buttons[i++] = findViewById(R.id.tm_wlc_tv_16);
        buttons[i++] = findViewById(R.id.tm_wlc_tv_17);
        buttons[i++] = findViewById(R.id.tm_wlc_tv_18);
        buttons[i++] = findViewById(R.id.tm_wlc_tv_19);
        buttons[i++] = findViewById(R.id.tm_wlc_tv_20);

        for (i = 0; i < buttons.length; i++) {
            buttons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnClicked(v);
                }
            });
        }

    }

    public void btnClicked(View v)
    {
        // Every tapped view needs a tag, which holds either the full ticket code or a template for
        // it.
        final String tag = v.getTag().toString();
        Log.d("TicketWloclawek->","btnClickedView tag="+tag);
        // "yy" in the tag is replaced by the line number entered by the user, padded to two digits
        if(tag.contains("yy"))
        {
            View dialogView = inflater.inflate(R.layout.kratanrboczny2,null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setView(dialogView);

            builder.setTitle(R.string.label_put_line_number).setPositiveButton(R.string.label_OK, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    String s = ((EditText)dialogView.findViewById(R.id.krataNrBoczny2)).getText().toString();
                    // Left-pads with zeros to at least two characters: "5" becomes "05", an empty
                    // field becomes "00", and "123" stays as typed. replace then swaps every "yy"
                    // in the tag, so a tag "Ayy" with input 7 gives "A07".
                    while (s.length() < 2)
                    {
                        s = "0" + s;
                    }
                    MainActivity.callTicketNumber(tag.replace("yy", s));
                }
            });
            // getButton returns the button only once the dialog is shown, so the colour is set
            // after show().
            final AlertDialog alertDialog = builder.show();
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.material_darek_glowny1_blekitny));
        }
        else
        {
            MainActivity.callTicketNumber(tag);
        }
    }
}
