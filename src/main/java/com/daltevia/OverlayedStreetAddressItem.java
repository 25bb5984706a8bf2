/*
 * Draws each added item as a rounded info bubble at its map point, holding its store name, its
 * first address line and a "go" bitmap, and turns a tap inside a bubble into a callback with that
 * item's BuySellData. mOverlays and mOverlayInfo are parallel lists that addOverlay and removeAll
 * keep index-aligned. draw recomputes each bubble's width and stores it, and onTap hit-tests
 * against those stored sizes. populate runs after every change so ItemizedOverlay reloads items
 * through size and createItem.
 */
package com.daltevia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.daltevia.data.BuySellData;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * ItemizedOverlay for marking street addresses
 */ 
public class OverlayedStreetAddressItem extends ItemizedOverlay {
	private final String TAG = "OverlayedStreetAddressItem";
	private ArrayList<MyOverlayItem> mOverlays = new ArrayList<MyOverlayItem>();
	/**
	 * Entry i holds the on-screen bubble size of mOverlays entry i.
	 */
	private ArrayList<OverlayInfo> mOverlayInfo = new ArrayList<OverlayInfo>();
	private float mPosX, mPosY;
	/**
	 * HEIGHT is the fixed bubble height in pixels; MARGIN pads each side of the bitmap area.
	 */
	final private int HEIGHT = 60, MARGIN = 10;  
	private Bitmap mGoBitmap;
	private Context mContext;	

	/**
	 * The name uses bold monospace at 20 px; the address uses the same face at 16 px.
	 */
	private Paint mInnerPaint, mBorderPaint, mTextPaint, mTextPaint2;
	
	/**
	 * Interface for notifying the owner about taps on the overlaye item
	 */
	public interface OverlayedStreetAddressItemInterface {
		/**
		 * notifies the owner about press on address
		 * @param StreetAddress
		 */
		public void onTapAddress(BuySellData StreetAddress);
		
	}

	private OverlayedStreetAddressItemInterface mOverlayedStreetAddressItemInterface;

	private class OverlayInfo {
		public float mWidth;
		public float mHeight;
	}

	public OverlayedStreetAddressItem(Context ctx, OverlayedStreetAddressItemInterface event, Drawable defaultMarker) 
	{
		super(defaultMarker);
		mContext = ctx;
		mOverlayedStreetAddressItemInterface = event;
		mGoBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.go);
		
		mInnerPaint = new Paint();
		// Dark grey fill with alpha 225 of 255, so the map shows slightly through it.
		mInnerPaint.setARGB(225, 75, 75, 75); 
		mInnerPaint.setAntiAlias(true);
		
		mBorderPaint = new Paint();
		mBorderPaint.setARGB(255, 255, 255, 255);
		mBorderPaint.setAntiAlias(true);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(2);
		
		mTextPaint = new Paint();
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setAntiAlias(true);
		Typeface tf = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
		mTextPaint.setTypeface(tf);		
		mTextPaint.setTextSize(20);
		
		mTextPaint2 = new Paint();
		mTextPaint2.setColor(Color.WHITE);
		mTextPaint2.setAntiAlias(true);		 
		mTextPaint2.setTypeface(tf);		
		mTextPaint2.setTextSize(16);				
		
		populate();
	}

	public void addOverlay(MyOverlayItem overlay) { 
		mOverlays.add(overlay); 
		// A null data record or store name throws here, before the size entry is added, which
		// leaves the two lists out of step.
		String s = overlay.mStreetsData.mStoreName;
		
		Rect predictRect = new Rect();		
		// Only the store name is measured here; draw then keeps the width of the bubble it drew,
		// widened by the address too, for the tap area.
		mTextPaint.getTextBounds(s, 0, s.length(), predictRect);

		OverlayInfo info = new OverlayInfo();
		// If the name is 100 px wide and the bitmap 32 px, this gives 100 + 32 + 20 = 152.
		info.mWidth = predictRect.width() + mGoBitmap.getWidth() + MARGIN*2;
		info.mHeight = HEIGHT;
		mOverlayInfo.add(info);
		
		populate();
	}
	
	public void removeAll() {
		mOverlays.clear();
		mOverlayInfo.clear();
		populate();
	}

	@Override 
	protected OverlayItem createItem(int i) { 
		return mOverlays.get(i); 
	}

	@Override 
	public int size() { 
		return mOverlays.size(); 
	} 
	
	/**
	 * draws the visual representation of the overlay item
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Rect predictRect = new Rect();
		Rect predictRect2 = new Rect();
		Rect predictRectTotal = new Rect(); 
		for(int i = 0; i < mOverlays.size(); ++i) {
			Point p = new Point();
			// The bubble's top-left corner sits at the item's point, so the bubble extends right
			// and down from it.
			mapView.getProjection().toPixels(mOverlays.get(i).mGeoPoint, p);
			
			//build first column information
			String info_column1 = mOverlays.get(i).mStreetsData.mStoreName; 
			// Names longer than 30 characters are cut to 30 plus "...", and addresses to 40 plus
			// "...".
			if(info_column1.length() > 30){
				info_column1 = info_column1.subSequence(0, 30) + "...";
			}
			
			String info_column2 = mOverlays.get(i).mStreetsData.mStoreAddr1;			
			if(info_column2.length() > 40) {
				info_column2 = info_column2.subSequence(0, 40) + "...";				
			}
			
			mTextPaint.getTextBounds(info_column1, 0, info_column1.length(), predictRect);
			mTextPaint2.getTextBounds(info_column2, 0, info_column2.length(), predictRect2);
					
			predictRectTotal.left = 0;
			// The text block is as wide as the wider line and as tall as both lines together.
			predictRectTotal.right = (predictRect.width() > predictRect2.width()) ? predictRect.width() : predictRect2.width();
			predictRectTotal.top = 0;
			predictRectTotal.bottom = predictRect.height() + predictRect2.height(); 
			// save/restore keeps one item's translation from shifting the next item.
			canvas.save();
			canvas.translate(p.x, p.y);
			RectF rec = new RectF();
			// With line widths 150 and 120 and a 32 px bitmap, this gives a rect of 150 + 32 + 20
			// = 202 by 60.
			rec.set(0, 0, predictRectTotal.width() + mGoBitmap.getWidth() + MARGIN*2, HEIGHT);
			// Replaces the estimate from addOverlay, so taps are tested against the bubble last
			// drawn.
			mOverlayInfo.get(i).mWidth = rec.width();
			canvas.drawRoundRect(rec, 5, 5, mInnerPaint );
			canvas.drawRoundRect(rec, 5, 5, mBorderPaint );			
			// Centres the text block vertically with integer maths: for line heights 14 and 12,
			// (60 - 26) / 2 = 17, so the name baseline is 60 - 17 - 12 - 2 = 29 and the address
			// baseline is 60 - 17 + 2 = 45.
			canvas.drawText(info_column1, 5, HEIGHT - ((HEIGHT - predictRectTotal.height())/2) - predictRect2.height() - 2, mTextPaint);
			canvas.drawText(info_column2, 5, HEIGHT - ((HEIGHT - predictRectTotal.height())/2) + 2, mTextPaint2);			
			// Placed just after the text and centred vertically within HEIGHT.
			canvas.drawBitmap(mGoBitmap, predictRectTotal.width() + MARGIN + 5, (HEIGHT - mGoBitmap.getHeight())/2, null);			

			canvas.restore();
		}
	}
	
	/**
	 * If an overlay item was tapped, notifies the owner about its address. else nothing happens
	 */
	public boolean onTap(GeoPoint gp, MapView mapView) {
		Point p = new Point();
		// p is reused below for each item's point once the tap position is copied out.
		mapView.getProjection().toPixels(gp, p);
		
		float x_org = p.x;
		float y_org = p.y;
		
		for(int i = 0; i < mOverlays.size(); ++i) {
			mapView.getProjection().toPixels(mOverlays.get(i).mGeoPoint, p);
			
			float x_l = p.x;
			float y_l = p.y;
			
			float x_r = p.x + mOverlayInfo.get(i).mWidth;
			float y_r = p.y + mOverlayInfo.get(i).mHeight;
		
			// Bounds are inclusive and the first match in list order wins, so of two overlapping
			// bubbles the lower index is reported.
			if(x_org >= x_l && x_org <= x_r && y_org >= y_l && y_org <= y_r) {
				return onTap(i);
			}		
		}
		
    	// No bubble contains the tap, so the tap is reported as not handled.
    	return false;
	}
	
	@Override 
    protected boolean onTap(int index) 
    {   
		// Passes the tapped item's own BuySellData record to the owner.
		mOverlayedStreetAddressItemInterface.onTapAddress(mOverlays.get(index).mStreetsData);    
        return true; 
    } 
}
