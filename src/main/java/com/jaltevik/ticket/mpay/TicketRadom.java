/*
 * Shows four ticket buttons, from a light or dark layout, whose view tags hold ticket numbers.
 * initViews inflates the layout into this LinearLayout and wires each button to btnClicked.
 * btnClicked passes the tag straight to MainActivity.callTicketNumber. When the tag contains a
 * yyyy placeholder, it first asks for four digits in a dialog and substitutes them.
 */
package com.jaltevik.ticket.mpay;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jaltevik.R;
import com.jaltevik.activities.MainActivity;
import com.jaltevik.DebugLog;

public class TicketRadom extends LinearLayout
{
	public Context context;

	public LayoutInflater inflater;

	public TextView[] buttons;

    public TicketRadom(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews(context);
	}

	public TicketRadom(Context context)
	{
		super(context);
		initViews(context);
	}

	public final void initViews(Context context)
	{
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// appInverted true selects the plain layout and false the dark one; both must define the
		// four tm_rad_tv ids, or the listener loop below hits a null entry.
		if (MainActivity.appInverted)
		{
			inflater.inflate(R.layout.ticket_mpay_radom, this);
		}
		else
		{
			inflater.inflate(R.layout.ticket_mpay_radom_dark, this);
		}

		buttons = new TextView[4];

		buttons[0] = findViewById(R.id.tm_rad_tv_1);
		buttons[1] = findViewById(R.id.tm_rad_tv_2);
		buttons[2] = findViewById(R.id.tm_rad_tv_3);
		buttons[3] = findViewById(R.id.tm_rad_tv_4);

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
		// Every button must carry a tag; its text is either a complete number or a template
		// containing yyyy.
		final String tag = view.getTag().toString();
		DebugLog.debug("TicketRadom->", "btnClickedView tag=" + tag);
		if (tag.contains("yyyy"))
		{
			// poka¿cie pola do wpisania zmiennego cz. numeru biletu
            final View dialogView = inflater.inflate(R.layout.kratanrboczny4,
                    null);

			new AlertDialog.Builder(context)
					.setView(dialogView)
					.setTitle(R.string.label_put_line_number)
					.setPositiveButton(R.string.label_OK, new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{

							String partNumber = ((EditText) dialogView
									.findViewById(R.id.krataNrBoczny4))
									.getText().toString();
							// Left-pads with zeros to four characters, e.g. 12 becomes 0012;
							// longer input is kept whole, and empty input becomes 0000.
							while (partNumber.length() < 4)
							{
								partNumber = "0" + partNumber;
							}
							MainActivity.callTicketNumber(tag.replace("yyyy", partNumber));
						}

					}).show().getButton(DialogInterface.BUTTON_POSITIVE)
					.setTextColor(context.getResources().getColor(R.color.material_darek_glowny1_blekitny));
		}
		else
			MainActivity.callTicketNumber(tag);
	}
}
