/*
 * Shows, in a window sized like a dialog, the messages from the komunikaty table that apply to the
 * current city (or to all cities, id 0) and to subscription value 2 (or 0). They appear one at a
 * time, with next and previous buttons that wrap around. onCreate opens the cursor, optionally
 * jumps to the message whose _id came in the "scrollto" extra, and calls showCurrentMessage.
 * showCurrentMessage draws the row at currentIndex and marks it read in the database. currentIndex
 * and messageCursor are shared by both buttons and showCurrentMessage.
 */
package com.jaltevik.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltevik.R;
import com.jaltevik.TransportDatabase;

public class KomunikatyActivity extends BaseActivity {
	
	public Cursor messageCursor=null;
	public int currentIndex=0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		
		MainActivity instance = MainActivity.getInstance();
		// The main instance supplies the button typeface below; without it nothing is set up.
		if (instance==null)
			return;
		
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.komunikaty);
			
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics( metrics );
		float xdpi = metrics.density;

		WindowManager m = (WindowManager)getSystemService(WINDOW_SERVICE);
		android.view.Display dd  = m.getDefaultDisplay();
		WindowManager.LayoutParams p = getWindow().getAttributes();
			
		// The window is 90% of the screen or 450 dp, whichever is smaller; with density 2.0 the
		// cap is 900 px, so a 1080 px wide screen gets 900 and a 720 px one gets 648.
		p.width = (int) Math.min(dd.getWidth()*0.9, (int)(xdpi*450.0));
		p.height = (int) Math.min(dd.getHeight()*0.9, (int)(xdpi*450.0));
		getWindow().setAttributes(p);
			
		LinearLayout llayout = (LinearLayout) findViewById(R.id.LL);
		ViewGroup.LayoutParams prms = llayout.getLayoutParams();

		// The inner layout is 40 px smaller than the window in each direction.
		prms.width=(int) Math.min(dd.getWidth()*0.9, (int)(xdpi*450.0))-40;
		prms.height=(int) Math.min(dd.getHeight()*0.9, (int)(xdpi*450.0))-40;
		llayout.setLayoutParams(prms);
		
		currentIndex=0;
		int scrollTo=-1;
		Bundle bundle = getIntent().getExtras();
		if (bundle!=null){
			scrollTo = getIntent().getExtras().getInt("scrollto",-1);			
		}
		
		String[] args = {String.valueOf(MainActivity.getCityId()),"2"};
		messageCursor = TransportDatabase.getInstance(this).getReadableDatabase().rawQuery("SELECT _id, tytul TEXT, tekst FROM komunikaty WHERE (id_miasto = ? OR id_miasto = 0) AND (ABONAMENT=? OR ABONAMENT=0) ORDER BY _id",args);
		if (messageCursor.getCount()==0){
			Toast.makeText(this, getString(R.string.toast_messages_no_messages), Toast.LENGTH_SHORT).show();
			// finish does not stop onCreate; showCurrentMessage returns early on an empty cursor.
			this.finish();
		}
		startManagingCursor(messageCursor);

		Button next = (Button) findViewById(R.id.KomunikatyBtnNext);
        next.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
		        // Wraps forward: with 3 messages, index 2 goes to 0.
		        currentIndex = ++currentIndex % messageCursor.getCount();
		        showCurrentMessage();
        	}
        });
		next.setTypeface(instance.getTypeface());

        Button prev = (Button) findViewById(R.id.KomunikatyBtnPrev);
        prev.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
		          // Wraps back: with 3 messages, index 0 becomes -1 and then 2.
		          currentIndex--;
		          if (currentIndex < 0) {
		            currentIndex += messageCursor.getCount();
		          }
		          showCurrentMessage();
        	}
        });
        prev.setTypeface(instance.getTypeface());


		// move to the requested message; without a match the last one stays selected
		if (scrollTo>=0 && messageCursor.moveToFirst()){
			// currentIndex counts the steps taken, so it ends at the matching row's position; with
			// 3 rows and no match it ends at 2.
			while (messageCursor.getInt(0)!=scrollTo && messageCursor.moveToNext())
				currentIndex++;
		}
		
		
        showCurrentMessage();
	}

	
	
	public final void showCurrentMessage() {
		
		if ((messageCursor==null)||(messageCursor.getCount()<=0))
			return;
		
        messageCursor.moveToPosition(currentIndex);
        if ((messageCursor.isAfterLast()) || (messageCursor.isBeforeFirst())) {
          return;
        }
        
        // Rows missing a title or a text leave the views unchanged and are not marked read.
        if ((messageCursor.isNull(1)) || (messageCursor.isNull(2))) {
          return;
        }

        TextView counter = (TextView) findViewById(R.id.KomunikatyCounter);
        counter.setText(currentIndex + 1 + "/" + messageCursor.getCount());

        TextView heading = (TextView) findViewById(R.id.KomunikatyTitle);
       
        heading.setText(messageCursor.getString(1));
       
        TextView messageText = (TextView) findViewById(R.id.KomunikatyText);
      
        // Stored texts hold literal backslash-n pairs, which become real line breaks here.
        messageText.setText(messageCursor.getString(2).replace("\\n", "\n"));

        String messageId=messageCursor.getString(0);
        
        // Marks the message read each time it is displayed, including repeat visits.
        TransportDatabase.getInstance(this).execute("UPDATE komunikaty SET przeczytano=1 WHERE _id=?",new String[]{messageId});

	}
}
