/*
 * An ImageView that draws one fixed drawable, scaled to its measured size and turned by the
 * rotation field, in degrees, about its centre. Every constructor calls init to decode the bitmap
 * and set up the paint. onMeasure then sets the width and height that onDraw uses.
 */
package com.jaltevik.trcommon.ViewWrappers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jaltevik.R;

public class RadarView extends ImageView {

	public Bitmap bitmap;
	public Paint paint;
	public RectF rect;
	public int width;
	public int height;
	public int rotation = 0;
	public int rotationBase = 0;

	public RadarView(Context context) {
		super(context);
		init(context);
	}

	public void init(Context c) {
		bitmap = BitmapFactory.decodeResource(c.getResources(),
				R.drawable.przystanki_kierunek_with_bg);
		this.width = this.bitmap.getWidth();
		this.height = this.bitmap.getHeight();
		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		this.paint.setDither(true);
		this.paint.setFilterBitmap(true);
		this.rect = new RectF(0, 0, this.width, this.height);
	}

	@Override
	public void onDraw(Canvas canvas) {
		rect.set(0, 0, width, height);
		canvas.save();
		canvas.rotate(rotation, width / 2, height / 2);
		
		canvas.drawBitmap(bitmap, null, rect, paint);
		canvas.rotate(-rotation, width / 2, height / 2);
		canvas.restore();
	}

	/**
	 * resolveSize keeps the bitmap size unless the parent limits it, so a 200-pixel bitmap under
	 * an at-most 150 spec measures 150 and is drawn shrunk.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int pw = Math.max(bitmap.getWidth(), getSuggestedMinimumWidth());
		int ph = Math.max(bitmap.getHeight(), getSuggestedMinimumHeight());
		this.width = resolveSize(pw, widthMeasureSpec);
		this.height = resolveSize(ph, heightMeasureSpec);
        setMeasuredDimension(width, height);
	}

	/**
	 * Stores the angles only; nothing here requests a redraw.
	 */
	public void setRotation(int rotationBase, int rotationRelative) {
		this.rotationBase = rotationBase;
		this.rotation = rotationRelative;
	}

	public RadarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RadarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

}
