/*
 * Shows a fixed set of 22 tappable ticket labels and turns a tap into a ticket code passed to
 * MainActivity.callTicketNumber. initView inflates the light or dark layout, collects the labels
 * into ticketViews and sends every click to btnClicked. btnClicked reads the code from the tapped
 * label's tag. A code containing "yyy" first opens a dialog for a vehicle side number, which is
 * zero-padded to three digits and put in place of the placeholder.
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

public class TicketBialystok extends LinearLayout {
	public Context context;
    public LayoutInflater inflater;
	/**
	 * Labels in layout order: index i holds the view with id tm_bia_tv_(i+1).
	 */
	public TextView[] ticketViews;

	public TicketBialystok(Context context) { 
        super(context);
        initView(context);
    }
 
    public TicketBialystok(Context context, AttributeSet attrs) { 
        super(context, attrs);
        initView(context);
    }
 
    /**
     * Both constructors call this after super, so the layout is inflated straight into this
     * LinearLayout. The array size must match the number of ids looked up below.
     */
    public final void initView(Context context) {
    	this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A true appInverted selects the non-dark layout. The flag is read only here, so changing
        // it later does not restyle an existing view.
        inflater.inflate(MainActivity.appInverted ? R.layout.ticket_mpay_bialystok : R.layout.ticket_mpay_bialystok_dark, this);

		ticketViews = new TextView[22];
		ticketViews[0] = (TextView) findViewById(R.id.tm_bia_tv_1);
		ticketViews[1] = (TextView) findViewById(R.id.tm_bia_tv_2);
		ticketViews[2] = (TextView) findViewById(R.id.tm_bia_tv_3);
		ticketViews[3] = (TextView) findViewById(R.id.tm_bia_tv_4);
		ticketViews[4] = (TextView) findViewById(R.id.tm_bia_tv_5);
		ticketViews[5] = (TextView) findViewById(R.id.tm_bia_tv_6);
		ticketViews[6] = (TextView) findViewById(R.id.tm_bia_tv_7);
		ticketViews[7] = (TextView) findViewById(R.id.tm_bia_tv_8);
		ticketViews[8] = (TextView) findViewById(R.id.tm_bia_tv_9);
		ticketViews[9] = (TextView) findViewById(R.id.tm_bia_tv_10);
		ticketViews[10] = (TextView) findViewById(R.id.tm_bia_tv_11);
		ticketViews[11] = (TextView) findViewById(R.id.tm_bia_tv_12);
		ticketViews[12] = (TextView) findViewById(R.id.tm_bia_tv_13);
		ticketViews[13] = (TextView) findViewById(R.id.tm_bia_tv_14);
		ticketViews[14] = (TextView) findViewById(R.id.tm_bia_tv_15);
		ticketViews[15] = (TextView) findViewById(R.id.tm_bia_tv_16);
		ticketViews[16] = (TextView) findViewById(R.id.tm_bia_tv_17);
		ticketViews[17] = (TextView) findViewById(R.id.tm_bia_tv_18);
		ticketViews[18] = (TextView) findViewById(R.id.tm_bia_tv_19);
		ticketViews[19] = (TextView) findViewById(R.id.tm_bia_tv_20);
		ticketViews[20] = (TextView) findViewById(R.id.tm_bia_tv_21);
		ticketViews[21] = (TextView) findViewById(R.id.tm_bia_tv_22);

		// All labels share one handler, so the ticket bought depends only on the tapped label's
		// tag.
		for(int i = 0; i < ticketViews.length; i++) {
            ticketViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnClicked(v);
                }
            });
        }

    }

	public void btnClicked(View btn) {
		// Each label needs a tag in the layout, because toString() is called on getTag() without a
		// null check.
		final String tag = btn.getTag().toString();
        Log.d("TicketBialystok->", "btnClickedView tag=" + tag);
        if(tag.contains("yyy")) { // kupno biletu dla pojazdu z NrBoczny - tylko 3 cyfry moga być
			final View dialogView = inflater.inflate(R.layout.kratanrboczny3, null, false);
			AlertDialog dialog = new AlertDialog.Builder(context)
					.setView(dialogView)
					.setTitle(R.string.mpay_bia_enter_vehicle_side_number)
					.setPositiveButton(R.string.label_OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String boczny = ((EditText) dialogView.findViewById(R.id.krataNrBoczny3)).getText().toString();
							// Left-pads to three characters. Input 7 becomes 007 and empty input
							// becomes 000. Longer input is passed on unchanged.
							while(boczny.length() < 3)
								boczny = "0"+boczny;
							MainActivity.callTicketNumber(tag.replace("yyy", boczny));
						}
					})
					.show();
			// The dialog's buttons exist only after show(), so the colour is set after the dialog
			// is displayed.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.material_darek_glowny1_blekitny));
		} else {
        	MainActivity.callTicketNumber(tag);  // normalny bilet - tel
		}
	}

}
