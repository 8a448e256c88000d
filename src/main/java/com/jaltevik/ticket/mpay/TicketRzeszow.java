/*
 * Shows nine ticket buttons, inflating the light or dark layout depending on
 * MainActivity.appInverted and routing every click to btnClicked. A tag without xxx is sent
 * unchanged to MainActivity.callTicketNumber. A tag with xxx opens a dialog asking for three
 * digits, which are zero-padded and substituted for the placeholder before the call.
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

public class TicketRzeszow extends LinearLayout
{
	public Context context;

	public LayoutInflater inflater;

	public TextView[] buttons;

    public TicketRzeszow(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews(context);
	}

	public TicketRzeszow(Context context)
	{
		super(context);
		initViews(context);
	}

	public final void initViews(Context context)
	{
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (MainActivity.appInverted)
		{
			inflater.inflate(R.layout.ticket_mpay_rzeszow, this);
		}
		else
		{
			inflater.inflate(R.layout.ticket_mpay_rzeszow_dark, this);
		}

		// The array size must match the nine ids looked up below, and every id must exist in both
		// layouts, since each entry gets a listener.
		buttons = new TextView[9];

		buttons[0] = findViewById(R.id.tm_rze_tv_1);
		buttons[1] = findViewById(R.id.tm_rze_tv_2);
		buttons[2] = findViewById(R.id.tm_rze_tv_3);
		buttons[3] = findViewById(R.id.tm_rze_tv_4);
		buttons[4] = findViewById(R.id.tm_rze_tv_5);
		buttons[5] = findViewById(R.id.tm_rze_tv_6);
		buttons[6] = findViewById(R.id.tm_rze_tv_7);
		buttons[7] = findViewById(R.id.tm_rze_tv_8);
		buttons[8] = findViewById(R.id.tm_rze_tv_9);

		for (int i = 0; i < buttons.length; i++)
		{
			buttons[i].setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View view)
				{
					btnClicked(view);
				}
			});
		}
	}

	public void btnClicked(View view)
	{
		final String tag = view.getTag().toString();
		Log.d("TicketRzeszow->", "btnClickedView tag=" + tag);
		if (tag.contains("xxx"))
		{
			// poka¿cie pola do wpisania zmiennego cz. numeru biletu
            final View dialogView = inflater.inflate(R.layout.kratanrboczny3,
                    null);

			// dialogView and tag are final so the anonymous OK handler can read them; the button
			// is recoloured after show() because getButton returns a button only once the dialog
			// has been shown.
			new AlertDialog.Builder(context)
					.setView(dialogView)
					.setTitle(R.string.label_put_last_three_numbers_of_bus)
					.setPositiveButton(R.string.label_OK, new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{

							String partNumber = ((EditText) dialogView
									.findViewById(R.id.krataNrBoczny3))
									.getText().toString();
							// Pads to three characters: 5 becomes 005, 42 becomes 042, and empty
							// input becomes 000.
							while (partNumber.length() < 3)
							{
								partNumber = "0" + partNumber;
							}
							MainActivity.callTicketNumber(tag.replace("xxx", partNumber));
						}

					}).show().getButton(DialogInterface.BUTTON_POSITIVE)
					.setTextColor(context.getResources().getColor(R.color.material_darek_glowny1_blekitny));
		}
		else
			MainActivity.callTicketNumber(tag);
	}
}
