/*
 * Shows a fixed set of 14 tappable ticket labels and turns a tap into a ticket code passed to
 * MainActivity.callTicketNumber. initView inflates the light or dark layout, collects the labels
 * into ticketViews and sends every click to btnClicked. btnClicked reads the code from the tapped
 * label's tag. A code containing "yyyy" first opens a dialog for a vehicle number, which is
 * zero-padded to four digits and substituted for the placeholder.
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

public class TicketLublin extends LinearLayout {
	public Context context;
	public LayoutInflater inflater;
	/**
	 * Labels in layout order: index i holds the view with id tm_lub_tv_(i+1).
	 */
	public TextView[] ticketViews;

	public TicketLublin(Context context) { 
        super(context);
        initView(context);
    }
 
    public TicketLublin(Context context, AttributeSet attrs) { 
        super(context, attrs);
        initView(context);
    }
 
    /**
     * Both constructors call this after super, so the layout becomes this view's children. A true
     * MainActivity.appInverted selects the non-dark layout, and the flag is read only here.
     */
    public final void initView(Context context) {
    	this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(MainActivity.appInverted ? R.layout.ticket_mpay_lublin : R.layout.ticket_mpay_lublin_dark, this);

		ticketViews = new TextView[14];
		ticketViews[0] = (TextView) findViewById(R.id.tm_lub_tv_1);
		ticketViews[1] = (TextView) findViewById(R.id.tm_lub_tv_2);
		ticketViews[2] = (TextView) findViewById(R.id.tm_lub_tv_3);
		ticketViews[3] = (TextView) findViewById(R.id.tm_lub_tv_4);
		ticketViews[4] = (TextView) findViewById(R.id.tm_lub_tv_5);
		ticketViews[5] = (TextView) findViewById(R.id.tm_lub_tv_6);
		ticketViews[6] = (TextView) findViewById(R.id.tm_lub_tv_7);
		ticketViews[7] = (TextView) findViewById(R.id.tm_lub_tv_8);
		ticketViews[8] = (TextView) findViewById(R.id.tm_lub_tv_9);
		ticketViews[9] = (TextView) findViewById(R.id.tm_lub_tv_10);
		ticketViews[10] = (TextView) findViewById(R.id.tm_lub_tv_11);
		ticketViews[11] = (TextView) findViewById(R.id.tm_lub_tv_12);
		ticketViews[12] = (TextView) findViewById(R.id.tm_lub_tv_13);
		ticketViews[13] = (TextView) findViewById(R.id.tm_lub_tv_14);

		// All labels share one handler, so which ticket is bought depends only on the tapped
		// label's tag.
		for(int i = 0; i < ticketViews.length; i++) {
            ticketViews[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnClicked(v);
                }
            });
        }

    }

	public void btnClicked (View btn) {
		// The tag must be set in the layout, because toString() is called on getTag() without a
		// null check.
		final String tag = btn.getTag().toString();
        Log.d("TicketLublin->", "btnClickedView tag=" + tag);
        if(tag.contains("yyyy")) { // kupno biletu dla pojazdu z NrBoczny - 4 cyfry moga być
			final View dialogView = inflater.inflate(R.layout.kratanrboczny4, null);
			AlertDialog dialog = new AlertDialog.Builder(context)
				    .setView(dialogView)
				    .setTitle(R.string.label_put_last_four_numbers_of_bus)
				    .setPositiveButton(R.string.label_OK, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
							String boczny = ((EditText) dialogView.findViewById(R.id.krataNrBoczny4)).getText().toString();
							// Left-pads to four characters. Input 305 becomes 0305 and empty input
							// becomes 0000. Longer input passes through unchanged.
							while(boczny.length() < 4)
				        		boczny = "0"+boczny;
				        	// replace swaps every "yyyy" occurrence, so AyyyyB with input 305
				        	// becomes A0305B.
				        	MainActivity.callTicketNumber(tag.replace("yyyy", boczny));
				        }
				     })
					.show();
			// getButton returns the button only after show(), which is why the colour is set here.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.material_darek_glowny1_blekitny));
		} else
			MainActivity.callTicketNumber(tag);  // normalny bilet - tel
	}

}
