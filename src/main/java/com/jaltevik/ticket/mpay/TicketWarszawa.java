/*
 * Lays out a scrolling list of Warszawa ticket blocks and buttons, giving each block a content
 * description assembled from string resources. A plain button tag goes straight to
 * MainActivity.callTicketNumber. A tag containing x or y opens a dialog where the user picks a
 * type from a radio group and enters a line number. The chosen type gives an index into codes75 (x
 * tags) or codes90 (y tags), and that prefix plus the validated number replaces the placeholder
 * before the call. The open dialog is kept in a field so both of its buttons can dismiss it.
 */
package com.jaltevik.ticket.mpay;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.jaltevik.R;
import com.jaltevik.activities.MainActivity;
import com.jaltevik.DebugLog;

public class TicketWarszawa extends ScrollView
{
	public Context context;

	/**
	 * Ten container blocks, found in whichever layout variant was inflated; in this class they are
	 * used only to receive content descriptions.
	 */
	public LinearLayout firstBlock;
	public LinearLayout secondBlock;
	public LinearLayout thirdBlock;
	public LinearLayout fourthBlock;
	public LinearLayout fifthBlock;
	public LinearLayout sixthBlock;
	public LinearLayout seventhBlock;
	public LinearLayout eighthBlock;
	public LinearLayout ninthBlock;
	public LinearLayout tenthBlock;

	public LayoutInflater inflater;

	public TextView[] buttons;

	/**
	 * Source of the custom typeface for dialog inputs; btnClicked checks it for null before use.
	 */
	public MainActivity activity;

	/**
	 * The most recently built line-number dialog; both the negative and the positive handler
	 * dismiss it through this field.
	 */
	public AlertDialog dialog;

	/**
	 * Prefixes indexed 0 to 7 in the same order as the index values set in the OK handler, used
	 * for tags containing x; entries 6 and 7 are used alone, without typed digits.
	 */
	public String[] codes75 = { "3", "30", "50", "520", "53", "54", "5501",
			"5701" };

	/**
	 * Counterpart prefixes for tags containing y, with the same eight-entry index order.
	 */
	public String[] codes90 = { "4", "40", "60", "620", "63", "64", "6501",
			"6701" };

	public TicketWarszawa(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews(context);
	}

	public TicketWarszawa(Context context)
	{
		super(context);
		initViews(context);
	}

	public final void initViews(Context context)
	{
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// appInverted true inflates the plain layout and false the dark one.
		if (MainActivity.appInverted)
		{
			inflater.inflate(R.layout.ticket_mpay_warszawa, this);
		}
		else
		{
			inflater.inflate(R.layout.ticket_mpay_warszawa_dark, this);
		}

		activity = MainActivity.getInstance();

		// The block ids differ between the two layouts, so this branch must follow the same
		// condition as the inflate above; a mismatch leaves the blocks null and the description
		// calls below throw.
		if (MainActivity.appInverted)
		{
			firstBlock = findViewById(R.id.blok_first_ticket_warszawa);
			secondBlock = findViewById(R.id.blok_second_ticket_warszawa);
			thirdBlock = findViewById(R.id.blok_third_ticket_warszawa);
			fourthBlock = findViewById(R.id.blok_fourth_ticket_warszawa);
			fifthBlock = findViewById(R.id.blok_fifth_ticket_warszawa);
			sixthBlock = findViewById(R.id.blok_sixth_ticket_warszawa);
			seventhBlock = findViewById(R.id.blok_seventh_ticket_warszawa);
			eighthBlock = findViewById(R.id.blok_eighth_ticket_warszawa);
			ninthBlock = findViewById(R.id.blok_ninth_ticket_warszawa);
			tenthBlock = findViewById(R.id.blok_tenth_ticket_warszawa);
		}
		else
		{
			firstBlock = findViewById(R.id.blok_first_ticket_warszawa_dark);
			secondBlock = findViewById(R.id.blok_second_ticket_warszawa_dark);
			thirdBlock = findViewById(R.id.blok_third_ticket_warszawa_dark);
			fourthBlock = findViewById(R.id.blok_fourth_ticket_warszawa_dark);
			fifthBlock = findViewById(R.id.blok_fifth_ticket_warszawa_dark);
			sixthBlock = findViewById(R.id.blok_sixth_ticket_warszawa_dark);
			seventhBlock = findViewById(R.id.blok_seventh_ticket_warszawa_dark);
			eighthBlock = findViewById(R.id.blok_eighth_ticket_warszawa_dark);
			ninthBlock = findViewById(R.id.blok_ninth_ticket_warszawa_dark);
			tenthBlock = findViewById(R.id.blok_tenth_ticket_warszawa_dark);
		}

		// Each description joins several string resources with single spaces, so an accessibility
		// service reads the whole block as one phrase.
		firstBlock.setContentDescription(context
				.getString(R.string.mpay_waw_strefa_1i2)
				+ " "
				+ context.getString(R.string.mpay_waw_20min)
				+ " "
				+ context.getString(R.string.mpay_waw_20min_cena_n)
				+ " "
				+ context.getString(R.string.mpay_waw_20min_cena_u));

		secondBlock.setContentDescription(context
				.getString(R.string.mpay_waw_strefa_1)
				+ " "
				+ context.getString(R.string.mpay_waw_75min)
				+ " "
				+ context.getString(R.string.mpay_waw_75min_cena_n)
				+ " "
				+ context.getString(R.string.mpay_waw_75min_cena_u));

		thirdBlock.setContentDescription(context
				.getString(R.string.mpay_waw_strefa_1i2)
				+ " "
				+ context.getString(R.string.mpay_waw_90min)
				+ " "
				+ context.getString(R.string.mpay_waw_90min_cena_n)
				+ " "
				+ context.getString(R.string.mpay_waw_90min_cena_u));

		fourthBlock.setContentDescription(context
				.getString(R.string.mpay_waw_strefa_1)
				+ " "
				+ context.getString(R.string.mpay_waw_dobowy)
				+ " "
				+ context.getString(R.string.mpay_waw_dobowy_s1_cena_n)
				+ " "
				+ context
						.getString(R.string.mpay_waw_dobowy_s1_cena_u));

		fifthBlock.setContentDescription(context
				.getString(R.string.mpay_waw_strefa_1i2)
				+ " "
				+ context.getString(R.string.mpay_waw_dobowy)
				+ " "
				+ context.getString(R.string.mpay_waw_dobowy_s1i2_cena_n)
				+ " "
				+ context.getString(R.string.mpay_waw_dobowy_s1i2_cena_u));

		sixthBlock.setContentDescription(context
				.getString(R.string.mpay_waw_strefa_1i2)
				+ " "
				+ context.getString(R.string.mpay_waw_weekendowy)
				+ " "
				+ context.getString(R.string.mpay_waw_weekendowy_cena_n)
				+ " "
				+ context.getString(R.string.mpay_waw_weekendowy_cena_u));

		seventhBlock.setContentDescription(context
				.getString(R.string.mpay_waw_strefa_1i2)
				+ " "
				+ context.getString(R.string.mpay_waw_weekendowy_grupowy)
				+ " "
				+ context
						.getString(R.string.mpay_waw_weekendowy_grupowy_cena_n)
				+ " "
				+ context
						.getString(R.string.mpay_waw_weekendowy_grupowy_cena_u));

		// The last three blocks join six strings each instead of four.
		eighthBlock.setContentDescription(context
				.getString(R.string.mpay_waw_wkd_s1)
				+ " "
				+ context.getString(R.string.mpay_waw_wkd_s1_time)
				+ " "
				+ context.getString(R.string.mpay_waw_wkd_s1_cena_n)
				+ " "
				+ context.getString(R.string.mpay_waw_wkd_s1_cena_u1)
				+ " "
				+ context.getString(R.string.mpay_waw_wkd_s1_cena_u2)
				+ " "
				+ context.getString(R.string.mpay_waw_wkd_s1_cena_u3));

		ninthBlock.setContentDescription(context
				.getString(R.string.mpay_waw_wkd_s2)
				+ " "
				+ context.getString(R.string.mpay_waw_wkd_s2_time)
				+ " "
				+ context.getString(R.string.mpay_waw_wkd_s2_cena_n)
				+ " "
				+ context.getString(R.string.mpay_waw_wkd_s2_cena_u1)
				+ " "
				+ context.getString(R.string.mpay_waw_wkd_s2_cena_u2)
				+ " "
				+ context.getString(R.string.mpay_waw_wkd_s2_cena_u3));

		tenthBlock.setContentDescription(context
				.getString(R.string.mpay_waw_wkd_s3)
				+ " "
				+ context.getString(R.string.mpay_waw_wkd_s3_time)
				+ " "
				+ context.getString(R.string.mpay_waw_wkd_s3_cena_n)
				+ " "
				+ context.getString(R.string.mpay_waw_wkd_s3_cena_u1)
				+ " "
				+ context.getString(R.string.mpay_waw_wkd_s3_cena_u2)
				+ " "
				+ context.getString(R.string.mpay_waw_wkd_s3_cena_u3));

		// Eleven buttons; the array length drives the listener loop, so it must stay equal to the
		// number of ids looked up.
		buttons = new TextView[11];

		buttons[0] = findViewById(R.id.tm_waw_tv_1);
		buttons[1] = findViewById(R.id.tm_waw_tv_2);
		buttons[2] = findViewById(R.id.tm_waw_tv_3);
		buttons[3] = findViewById(R.id.tm_waw_tv_4);
		buttons[4] = findViewById(R.id.tm_waw_tv_5);
		buttons[5] = findViewById(R.id.tm_waw_tv_6);
		buttons[6] = findViewById(R.id.tm_waw_tv_7);
		buttons[7] = findViewById(R.id.tm_waw_tv_8);
		buttons[8] = findViewById(R.id.tm_waw_tv_9);
		buttons[9] = findViewById(R.id.tm_waw_tv_10);
		buttons[10] = findViewById(R.id.tm_waw_tv_11);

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

	public void btnClicked(final View view)
	{
		// The tag text decides the path: one containing x or y is a template, and anything else is
		// a complete number.
		final String tag = view.getTag().toString();
		DebugLog.debug("TicketWarszawa->", "btnClickedView tag=" + tag);
		if (tag.contains("x") || tag.contains("y"))
		{
			// W warszawie trzeba wystukaæ typ biletu i numer
			final View dialogView = inflater.inflate(
					R.layout.ticket_mpay_warszawa_dialog, null, false);

			// x takes precedence, so a tag containing both letters is handled as the x variant.
			final boolean is75 = tag.contains("x");
			final RadioGroup typeGroup = dialogView.findViewById(R.id.rg_biletwaw_typ);
			final EditText lineNumber = dialogView
					.findViewById(R.id.et_biletwaw_line_number);

			AlertDialog.Builder builder = new AlertDialog.Builder(
					context);
			builder.setTitle(is75 ? R.string.mpay_waw_dialog_title_75
					: R.string.mpay_waw_dialog_title_90);
			builder.setView(dialogView);
			// No listener is given here; the real OK handler is attached after show(), replacing
			// the default click behaviour, so the dialog stays open when input is rejected.
			builder.setPositiveButton(R.string.label_OK, null);
			builder.setNegativeButton(R.string.label_Cancel, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					TicketWarszawa.this.dialog.dismiss();
				}
			});
			dialog = builder.create();
			
			// The typeface is applied only when an activity was obtained; the cast assumes every
			// child of the radio group is a RadioButton.
			if(activity != null)
			{
				// ustawienie czcionki niestandardowej
				lineNumber.setTypeface( activity.getTypeface() );
				for(int i = 0;i< typeGroup.getChildCount() ;i++)
					((RadioButton)typeGroup.getChildAt(i)).setTypeface(activity.getTypeface());
			}

			// The option is checked before the change listener is attached, so the listener does
			// not fire for this initial state and the matching hint is set directly below.
			typeGroup.check(R.id.rb_biletwaw_0_autobus);
			lineNumber.setHint(String.format(
					context.getString(R.string.mpay_waw_hint_cyfry_numeru_linii),
					3));
			
			typeGroup
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
					{

						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId)
						{
							// Each type sets a hint and a matching maximum length:
							// rb_biletwaw_0_autobus allows 3 digits, rb_biletwaw_3_ekspresowy 1,
							// and the other numbered types 2. The 6 and 7 options hide the field.
							lineNumber.setVisibility(View.VISIBLE);
							switch (checkedId)
							{
								case R.id.rb_biletwaw_0_autobus:
									lineNumber
											.setHint(String
													.format(context
															.getString(R.string.mpay_waw_hint_cyfry_numeru_linii),
															3));
									lineNumber
											.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
													3) });
									break;
								case R.id.rb_biletwaw_1_tramwaj:
									lineNumber
											.setHint(String
													.format(context
															.getString(R.string.mpay_waw_hint_cyfry_numeru_linii),
															2));
									lineNumber
											.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
													2) });
									break;
								case R.id.rb_biletwaw_2_nocny:
									lineNumber
											.setHint(String
													.format(context
															.getString(R.string.mpay_waw_hint_cyfry_numeru_linii),
															2));
									lineNumber
											.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
													2) });
									break;
								case R.id.rb_biletwaw_3_ekspresowy:
									lineNumber
											.setHint(String
													.format(context
															.getString(R.string.mpay_waw_hint_cyfre_numeru_linii),
															1));
									lineNumber
											.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
													1) });
									break;
								case R.id.rb_biletwaw_4_skm:
									lineNumber
											.setHint(String
													.format(context
															.getString(R.string.mpay_waw_hint_cyfry_numeru_linii),
															2));
									lineNumber
											.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
													2) });
									break;
								case R.id.rb_biletwaw_5_zastepczy:
									lineNumber
											.setHint(String
													.format(context
															.getString(R.string.mpay_waw_hint_cyfry_numeru_linii),
															2));
									lineNumber
											.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
													2) });
									break;
								case R.id.rb_biletwaw_6_metro:
									// INVISIBLE rather than GONE keeps the field's space, so the
									// dialog does not change size.
									lineNumber
											.setVisibility(View.INVISIBLE);
									break;
								case R.id.rb_biletwaw_7_t:
									lineNumber
											.setVisibility(View.INVISIBLE);
									break;
							}
							// Clears any digits typed for the previously selected type.
							lineNumber.setText(null);
						}
					});
			dialog.show();

			// getButton returns the buttons only after show(), so the recolouring and the listener
			// swap must come after that call.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE)
					.setTextColor(context.getResources().getColor(R.color.material_darek_glowny1_blekitny));
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
					.setTextColor(context.getResources().getColor(R.color.material_darek_glowny1_blekitny));

			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
					new OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							String number = lineNumber.getText().toString()
									.trim();
							// index picks the prefix in codes75 or codes90; every case below
							// overwrites it.
							int index = 3;
							boolean isSelectedCorrectly = false;

							switch (typeGroup.getCheckedRadioButtonId())
							{
								// Any unlisted id, including -1 when nothing is checked, is
								// accepted with index 0 and the text as typed.
								default:
									isSelectedCorrectly = true;
									index = 0;
									break;
								case R.id.rb_biletwaw_0_autobus:
									if (number.length() == 3)
									{
										isSelectedCorrectly = true;
									}
									index = 0;
									break;
								case R.id.rb_biletwaw_1_tramwaj:
									// One digit is zero-padded, e.g. 7 becomes 07; two digits pass
									// as they are; any other length leaves isSelectedCorrectly
									// false.
									if (number.length() == 1)
									{
										number = "0" + number;
										isSelectedCorrectly = true;
									}
									else if (number.length() == 2)
									{
										isSelectedCorrectly = true;
									}
									index = 1;
									break;
								case R.id.rb_biletwaw_2_nocny:
									if (number.length() == 1)
									{
										number = "0" + number;
										isSelectedCorrectly = true;
									}
									else if (number.length() == 2)
									{
										isSelectedCorrectly = true;
									}
									index = 2;
									break;
								// Exactly one digit is required, with no padding.
								case R.id.rb_biletwaw_3_ekspresowy:
									if (number.length() == 1)
									{
										isSelectedCorrectly = true;
									}
									index = 3;
									break;
								case R.id.rb_biletwaw_4_skm:
									if (number.length() == 1)
									{
										number = "0" + number;
										isSelectedCorrectly = true;
									}
									else if (number.length() == 2)
									{
										isSelectedCorrectly = true;
									}
									index = 4;
									break;
								case R.id.rb_biletwaw_5_zastepczy:
									if (number.length() == 1)
									{
										number = "0" + number;
										isSelectedCorrectly = true;
									}
									else if (number.length() == 2)
									{
										isSelectedCorrectly = true;
									}
									index = 5;
									break;
								// No digits are needed here; the field is hidden for this type.
								case R.id.rb_biletwaw_6_metro:
									isSelectedCorrectly = true;
									index = 6;
									break;
								case R.id.rb_biletwaw_7_t:
									isSelectedCorrectly = true;
									index = 7;
									break;
							}
							// Rejected input only shows a toast and leaves the dialog open for
							// another try.
							if (!isSelectedCorrectly)
							{
								Toast.makeText(
										context,
										R.string.mpay_waw_wpisz_prawidlowy_number,
										Toast.LENGTH_LONG).show();
							}
							else
							{
								if (is75)
								{
									// Prefix plus digits: index 0 with 123 gives 3 + 123 = 3123,
									// and index 1 with 7 (padded to 07) gives 30 + 07 = 3007. For
									// index 6 and 7 the result is then replaced by the prefix
									// alone, dropping anything typed.
									number = codes75[index] + number;
									if (index == 6)
										number = codes75[6];
									if (index == 7)
										number = codes75[7];
								}
								else
								{
									// Same assembly with codes90, e.g. index 1 with 07 gives 40 +
									// 07 = 4007.
									number = codes90[index] + number;
									if (index == 6)
										number = codes90[6];
									if (index == 7)
										number = codes90[7];
								}
								// The placeholder replaced is four letters long, xxxx or yyyy,
								// chosen by is75.
								MainActivity.callTicketNumber(tag.replace(is75 ? "xxxx"
										: "yyyy", number));
								dialog.dismiss();
							}
						}
					});
		}
		else
			MainActivity.callTicketNumber(view.getTag().toString());
	}
}
