/*
 * Builds a scrolling list of ticket offers for two zones, each zone with its own header row, and
 * turns a tap on a ticket's buy label into a ticket code passed to MainActivity.callTicketNumber.
 * initView inflates the light or dark layout, fills items through buildItems and attaches a
 * TicketAdapter that draws header rows and ticket rows from the same item layout. btnClicked reads
 * the code from the buy label's tag. A code containing "xxx" first opens a dialog for a line
 * number, which can be typed or picked from a LineGridDialog, and is zero-padded to three digits
 * before it replaces the placeholder.
 */
package com.jaltevik.ticket.mpay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltevik.DebugLog;
import com.jaltevik.FavoritesListModel;
import com.jaltevik.LineGridDialog;
import com.jaltevik.R;
import com.jaltevik.JaltevikApp;
import com.jaltevik.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

/** Autobusy i tramwaje Krakow
 * */
public class TicketKrakow extends LinearLayout {
	/**
	 * Read by the TicketItem constructors to resolve string ids, so it must be set before
	 * buildItems runs.
	 */
	public Context context;
	/**
	 * Shared by initView, btnClicked and the adapter's getView for every inflation.
	 */
	public LayoutInflater inflater;
    public ListView listView;
    
    /**
     * Rows shown by the list in order. A row with a non-null header is a section title; the other
     * rows are tickets.
     */
    public List<TicketItem> items;

	public TicketKrakow(Context context) {
		super(context);
		initView(context);
	}

	public TicketKrakow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
	}
 
	/**
	 * The order matters: context must be set before buildItems resolves strings, and items must
	 * exist before the adapter is attached, because the adapter reads items directly.
	 */
	public final void initView(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A true appInverted selects the non-dark layouts, here and again in getView for each row.
		View view = inflater.inflate(MainActivity.appInverted ? R.layout.ticket_mpay_krakow : R.layout.ticket_mpay_krakow_dark, this);
        listView = view.findViewById(R.id.tm_kra_lv);

        buildItems();
		TicketAdapter adapter = new TicketAdapter();
		listView.setAdapter(adapter);
	}
	
	/**
	 * Recreates the list from scratch, giving 17 rows: a header and 9 tickets for the first zone,
	 * then a header and 6 tickets for the second.
	 */
	public final void buildItems() {
		items = new ArrayList<TicketItem>();

		// The String constructor is used for headers: only header is set, and the ticket fields
		// stay null.
		items.add(new TicketItem(null, null, null, null, null, context.getString(R.string.mpay_kra_miasto_krakow)));

		// The int constructor resolves each id at once. The final 0 marks the row as a ticket, not
		// a header.
		items.add(new TicketItem(	R.string.mpay_kra_20minut_s1_tag,
									R.string.mpay_kra_20min,
									R.string.mpay_kra_s1,
									R.string.mpay_kra_20minut_s1_cena_n,
									R.string.mpay_kra_20minut_s1_cena_u, 0));
		items.add(new TicketItem(	R.string.mpay_kra_40minut_s1_tag,
									R.string.mpay_kra_40min,
									R.string.mpay_kra_s1,
									R.string.mpay_kra_40minut_s1_cena_n,
									R.string.mpay_kra_40minut_s1_cena_u, 0));
		items.add(new TicketItem(	R.string.mpay_kra_60minut_s1_tag,
									R.string.mpay_kra_60min,
									R.string.mpay_kra_s1,
									R.string.mpay_kra_60minut_s1_cena_n,
									R.string.mpay_kra_60minut_s1_cena_u, 0));
		items.add(new TicketItem(	R.string.mpay_kra_90minut_s1_tag,
									R.string.mpay_kra_90min,
									R.string.mpay_kra_s1,
									R.string.mpay_kra_90minut_s1_cena_n,
									R.string.mpay_kra_90minut_s1_cena_u, 0));
		items.add(new TicketItem(	R.string.mpay_kra_24h_s1_tag,
									R.string.mpay_kra_24h,
									R.string.mpay_kra_s1,
									R.string.mpay_kra_24h_s1_cena_n,
									R.string.mpay_kra_24h_s1_cena_u, 0));
		items.add(new TicketItem(	R.string.mpay_kra_48h_s1_tag,
									R.string.mpay_kra_48h,
									R.string.mpay_kra_s1,
									R.string.mpay_kra_48h_s1_cena_n,
									R.string.mpay_kra_48h_s1_cena_u, 0));
		items.add(new TicketItem(	R.string.mpay_kra_72h_s1_tag,
									R.string.mpay_kra_72h,
									R.string.mpay_kra_s1,
									R.string.mpay_kra_72h_s1_cena_n,
									R.string.mpay_kra_72h_s1_cena_u, 0));
		items.add(new TicketItem(	R.string.mpay_kra_7d_s1_tag,
									R.string.mpay_kra_7d,
									R.string.mpay_kra_s1,
									R.string.mpay_kra_7d_s1_cena_n,
									R.string.mpay_kra_7d_s1_cena_u, 0));

		items.add(new TicketItem(	R.string.mpay_kra_grupa20_s1_tag,
									R.string.mpay_kra_grupa20,
									R.string.mpay_kra_s1,
									R.string.mpay_kra_grupa20_s1_cena_n,
									R.string.mpay_kra_grupa20_s1_cena_u, 0));



		// Aglomeracja krakowska
		items.add(new TicketItem(null, null, null, null, null, context.getString(R.string.mpay_kra_aglomeracja)));

		// The 60, 90, 24h, 7d and group rows below reuse the first zone's label strings and differ
		// only in tag, region and prices.
		items.add(new TicketItem(	R.string.mpay_kra_jednorazowy_s1i2_tag,
									R.string.mpay_kra_jednorazowy_s1i2,
									R.string.mpay_kra_s1i2,
									R.string.mpay_kra_jednorazowy_s1i2_cena_n,
									R.string.mpay_kra_jednorazowy_s1i2_cena_u, 0));

		items.add(new TicketItem(	R.string.mpay_kra_60minut_s1i2_tag,
									R.string.mpay_kra_60min,
									R.string.mpay_kra_s1i2,
									R.string.mpay_kra_60minut_s1i2_cena_n,
									R.string.mpay_kra_60minut_s1i2_cena_u, 0));
		items.add(new TicketItem(	R.string.mpay_kra_90minut_s1i2_tag,
									R.string.mpay_kra_90min,
									R.string.mpay_kra_s1i2,
									R.string.mpay_kra_90minut_s1i2_cena_n,
									R.string.mpay_kra_90minut_s1i2_cena_u, 0));
		items.add(new TicketItem(	R.string.mpay_kra_24h_s1i2_tag,
									R.string.mpay_kra_24h,
									R.string.mpay_kra_s1i2,
									R.string.mpay_kra_24h_s1i2_cena_n,
									R.string.mpay_kra_24h_s1i2_cena_u, 0));
		items.add(new TicketItem(	R.string.mpay_kra_7d_s1i2_tag,
									R.string.mpay_kra_7d,
									R.string.mpay_kra_s1i2,
									R.string.mpay_kra_7d_s1i2_cena_n,
									R.string.mpay_kra_7d_s1i2_cena_u, 0));
		items.add(new TicketItem(	R.string.mpay_kra_grupa20_s1i2_tag,
									R.string.mpay_kra_grupa20,
									R.string.mpay_kra_s1i2,
									R.string.mpay_kra_grupa20_s1i2_cena_n,
									R.string.mpay_kra_grupa20_s1i2_cena_u, 0));
		
	}
	
	/**
	 * Called with the tapped buy label from getView. The code comes from the label's tag, which
	 * getView set from TicketItem.tag.
	 */
	public void btnClicked(View btn) {
		final String tag = btn.getTag().toString();
        DebugLog.log("TicketKrakow->", "btnClickedView tag=" + tag);
        // The dialog view is inflated anew on each tap, so text typed earlier does not carry over.
        if(tag.contains("xxx")) { // kupno biletu dla konkretnej lini - kilka cyfr
        	final View dialogView = inflater.inflate(R.layout.krakowkrata, null, false);
        	// kratka z liniami ktora uruchamia LineGridDialog
			ImageButton krataTiles = dialogView.findViewById(R.id.krakowkrataTiles);
            // The grid button opens LineGridDialog, and choosing a tile there writes that line's
            // name into the line-number field of this dialog.
            krataTiles.setOnClickListener(
        			new View.OnClickListener() {
        				@Override
        				public void onClick(View v) {
							FavoritesListModel favoritesModel= JaltevikApp.getTr2Model();
                            OnClickListener onLineClickListener = new OnClickListener() {
            					@Override
            					public void onClick(View tile) {
            						// Each tile carries an Integer index as its tag. The cast
            						// throws if the tag is missing or of another type.
            						int index = (Integer) tile.getTag();
            						String line =favoritesModel.getAllLineName(index);
            						
            						EditText nrLinii =dialogView.findViewById(R.id.krakowkrataNrLinii);
            						// Only fills the field. The purchase still happens when OK is
            						// pressed.
            						nrLinii.setText(line);
                }
            		};

					new LineGridDialog().show(context, inflater, onLineClickListener, favoritesModel);
        				}
        			});
        	
        	// budujemy Dialog
			new AlertDialog.Builder(context)
		    .setView(dialogView)
		    .setTitle(R.string.label_put_line_number)
		    .setPositiveButton(R.string.label_OK, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		        	String line = ((EditText)dialogView.findViewById(R.id.krakowkrataNrLinii)).getText().toString();
		        	while(line.length() < 3)
		        		line = "0"+line;
		        	MainActivity.callTicketNumber(tag.replace("xxx", line));
		        }
		     })
		    .show();
        } else
        	MainActivity.callTicketNumber(tag); // normalny bilet - tel
	}
	
	/**
	 * One list row, either a ticket or a section header. Its strings are resolved once, when the
	 * row is built.
	 */
	public class TicketItem {
		public String tag;
		public String label;
		public String region;
		public String priceNormal;
		public String priceReduced;
		/**
		 * Non-null only for header rows, and getView uses this field alone to decide how a row is
		 * drawn.
		 */
		public String header;

		/**
		 * All ids except header are resolved now and must be valid string resources, or getString
		 * throws. header == 0 means a ticket row.
		 */
		public TicketItem(int tag, int label, int region, int priceNormal, int priceReduced, int header) {
			this.tag = context.getString(tag);
			this.label = context.getString(label);
			this.region = context.getString(region);
			this.priceNormal = context.getString(priceNormal);
			this.priceReduced = context.getString(priceReduced);
			if(header==0)
				this.header=null;
			else
			this.header = context.getString(header);
		}

		/**
		 * Takes ready strings. buildItems uses it only for header rows, passing null for every
		 * ticket field.
		 */
		public TicketItem(String tag, String label, String region, String priceNormal, String priceReduced, String header) {
			this.tag = tag;
			this.label = label;
			this.region = region;
			this.priceNormal = priceNormal;
			this.priceReduced = priceReduced;
			this.header = header;
		}
	}
	
	/**
	 * Caches the child views of one row, so recycled rows skip findViewById.
	 */
	public class TicketViewHolder {
        public TextView headerView;
        public LinearLayout ticketLayout;
        public TextView regionView;
        public TextView nameView;
        public TextView priceNormalView;
        public TextView priceReducedView;
        public TextView buyTagView;

        public TicketViewHolder(TextView headerView, LinearLayout ticketLayout,
						 TextView regionView, TextView nameView, TextView priceNormalView,
						 TextView priceReducedView, TextView buyTagView) {
            this.headerView = headerView;
            this.ticketLayout = ticketLayout;
            this.regionView = regionView;
            this.nameView = nameView;
            this.priceNormalView = priceNormalView;
            this.priceReducedView = priceReducedView;
            this.buyTagView = buyTagView;
        }
	}

	/**
	 * Reads the outer items list directly, so rebuilding items requires a new adapter or a refresh
	 * of this one.
	 */
	public class TicketAdapter extends BaseAdapter {

		@Override
		public TicketItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, because the rows never change order after buildItems.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            TicketViewHolder holder;
            // A new row is inflated only when the list has no view to recycle. Its holder is
            // stored in the view's tag for reuse.
            if(convertView == null) {
                convertView = inflater.inflate(MainActivity.appInverted ? R.layout.ticket_mpay_item : R.layout.ticket_mpay_item_dark, parent, false);
                holder = new TicketViewHolder(
                        convertView.findViewById(R.id.tmpay_tv_label),
                        convertView.findViewById(R.id.tmpay_ll_ticket),
                        convertView.findViewById(R.id.tmpay_tv_region),
                        convertView.findViewById(R.id.tmpay_tv_name),
                        convertView.findViewById(R.id.tmpay_tv_priceN),
                        convertView.findViewById(R.id.tmpay_tv_priceU),
                        convertView.findViewById(R.id.tmpay_tv_buy_tag));


                convertView.setTag(holder);
            } else
                holder = (TicketViewHolder) convertView.getTag();


            TicketItem item = getItem(position);
            // Both branches set both visibilities. A recycled view may last have shown the other
            // kind of row, so skipping one setting would leave the wrong part hidden.
            if(item.header!=null)
			{	holder.ticketLayout.setVisibility(View.GONE);
                holder.headerView.setVisibility(View.VISIBLE);

				holder.headerView.setText(item.header);}
			else
			{
				holder.ticketLayout.setVisibility(View.VISIBLE);
				holder.headerView.setVisibility(View.GONE);
                holder.regionView.setText(item.region);

				holder.nameView.setText(item.label);
				holder.priceNormalView.setText(item.priceNormal);
				holder.priceReducedView.setText(item.priceReduced);
				// The code stored here is what btnClicked later reads from the tapped view.
				holder.buyTagView.setTag(item.tag);
				// The listener is set again on every bind. This is harmless, because it reads the
				// code from the view's current tag at click time.
				holder.buyTagView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						btnClicked(v);
					}
				});
			}
            return convertView;
        }
    }

}
