package com.branetra.epaper.rack;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.branetra.epaper.util.ViewerUtils;
import com.branetra.news.R;
import com.branetra.news.utils.log.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Displays a single book on the rack.
 */
public class BookImageView extends View {
	public static final String TAG = "BookImageView";

	/** Holds the thumbnail. If null, the default thumbnail will be drawn */
	private Bitmap mBitmap = null;

	/** true if overlay "New Bnr" should be shown. */
	private boolean mNew = false;

	/** date of book. */
	private Date mDate = new Date();
	
	/** name of book. */
	private String name;

	/** true if a book is locked. */
	private boolean locked = false;

	/** true if a default thumbnail is being used because the proper thumbnail is not available. */
	private boolean usingDefaultThumbnail = false;

        // Used by the rack to display the book
	private final Paint paint = new Paint();
	
	/** density for pixel conversion. */
	private static float sDensity = 1.0f;

	/** the bitmap for paper overlay. */
	private static BitmapDrawable sPaperOverlayDrawable = null;

	/** the bitmap for rack-overlay. */
	private static BitmapDrawable sBdRack = null;

	/** the bitmap for lock overlay */
	private static BitmapDrawable sBdLock = null;

	/** the bitmap for "new" overlay. */
	private static BitmapDrawable sBdNewOverlay = null;
	
	/** Context */
	private Context context;
	
	/**
	 * initResources() must run before setTextSize(), because sDensity stays 1.0 until the first
	 * view loads the shared resources. At density 2.0 the text size is 12 * 2 + 0.5 = 24.5 px.
	 */
	public BookImageView(Context context) {
		super(context);
		initResources();
		paint.setColor(0xffffffff);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(sDensity*12 + 0.5f);
		this.context = context;
	}


	public BookImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initResources();
		paint.setColor(0xffffffff);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(sDensity*12 + 0.5f);
		this.context = context;
	}

	public BookImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initResources();
		paint.setColor(0xffffffff);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(sDensity*12 + 0.5f);
		this.context = context;
	}
	
	/** 
	 * True if this book is new ("Bnr").
	 */
	public boolean isNew() {
		return mNew;
	}
	
	public void setNew(boolean isnew) {
		this.mNew = isnew;
	}
	

	/**
	 * Returns the date of this book.
	 */
	public Date getDate() {
		return mDate;
	}
	
	/**
	 * Sets the date of this book.
	 */
	public void setDate(Date date) {
		this.mDate = date;
	}


	/**
	 * Returns the name of this book.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Sets the name of this book.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Sets the thumbnail that corresponds to this book.
	 */
	public void setImageBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}
	

	/**
	 * true if book is locked.
	 */
	public boolean isLocked() {
		return locked;
	}
	

	/**
	 * Sets whether book is locked or not.
	 * 
	 * @param locked
	 */
	public void setLocked(boolean locked) {
		this.locked = locked;
	}


	/**
	 * Returns true if thumbnail returned is a default thumbnail, and not the
	 * proper thumbnail.
	 */
	public boolean isUsingDefaultThumbnail() {
		return usingDefaultThumbnail;
	}

	/**
	 * Sets a boolean indicating if a default thumbnail is rendered because there is no
	 * proper thumbnail.
	 * 
	 * @param usingDefaultThumbnail
	 */
	public void setUsingDefaultThumbnail(boolean usingDefaultThumbnail) {
		this.usingDefaultThumbnail = usingDefaultThumbnail;
	}


	/**
	 * Drawing order sets the stacking: thumbnail, paper overlay, "new" ribbon, lock, and the rack
	 * bracket last so it covers the bottom of everything else.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
        Log.d(TAG, "onDraw() Bitmap: " + getName());

        // Set a default bitmap
        Bitmap actualPaperImageBitmap = mBitmap;
        // If there is no thumbnail set the default thumb
        if (actualPaperImageBitmap == null) {
                // usingDefaultThumbnail is set here but only cleared through
                // setUsingDefaultThumbnail().
                actualPaperImageBitmap = ViewerUtils.useDefaultThumb(context);
                usingDefaultThumbnail = true;
                Log.d(TAG, "thumbnail width " +actualPaperImageBitmap.getWidth()+ " height "+actualPaperImageBitmap.getHeight());
        }
        
        // Crop the thumbnail to the aspect ratio of this view
        float flAspectRatio = ((float) getHeight() / (float) getWidth());      
        // The source keeps the full bitmap width and takes a height matching the view's
        // height/width ratio. A 200x300 view with a 400 px wide bitmap gives a source height of
        // 600.
        Rect srcRect = new Rect(0, 0, actualPaperImageBitmap.getWidth(), (int)(actualPaperImageBitmap.getWidth() * flAspectRatio));	
        Rect destRect = new Rect(
                        (int) (getHeight() * 0.05f), 
                        (int) (getHeight() * 0.15f), 
                        (int) (getWidth() * 0.93f), 
                        (int) (getHeight() * 0.99f));
        
        // draw the thumb picture on canvas
        canvas.drawBitmap(actualPaperImageBitmap, srcRect, destRect, paint);
        
        // Drawn after the thumbnail so the paper overlay lies on top of it.
        drawOverlayShadow(canvas);
        
        // if the book is new draw overlay
        if (mNew) {
                Log.d(TAG, "Book is new. So draw overlay 'new'");
                drawOverlayNewBook(canvas, actualPaperImageBitmap);
        }
        
        // if the book is new and locked draw overlay lock
        if (mNew && locked) {
                Log.d(TAG, "Book is locked. So draw thumb with lock icon");
                drawLock(canvas, actualPaperImageBitmap);
        }
        
        // The bracket height follows the bitmap's own ratio at full view width. A 100x20 bitmap in
        // a 300 px wide view takes the bottom 60 px.
        drawRack(canvas);
}

	
	
	/**
	 * Draws the paper_overlay on top of the thumbnail.
	 * 
	 * @param canvas
	 */
	private void drawOverlayShadow(Canvas canvas) {

		// bitmap 1:1
		Bitmap b = sPaperOverlayDrawable.getBitmap();
		// Passing a null source rect stretches the whole overlay bitmap into this rectangle.
		Rect nDestRect = new Rect(
				0 + (int) (getWidth() * 0.05f),
				0 + (int) (getHeight() * 0.1f), 
				(int) (getWidth() * 0.95f),
				(int) (getHeight() * 0.99f));
		

		canvas.drawBitmap(b, null, nDestRect, paint);
	}


	/**
	 * Draws the rack bracket below the thumbnail.
	 * 
	 * @param canvas
	 */
	private void drawRack(Canvas canvas) {
		// bitmap 1:1
		Bitmap b = sBdRack.getBitmap();

		// The ratio of the bitmap's width and height
		float flAspectRatio = (float) b.getHeight() / (float) b.getWidth();
		
		// Set the destination rectangle for where to draw the rack-bracket
		Rect nDestRect = new Rect(
				0,
				getHeight() - (int) (getWidth() * flAspectRatio), 
				getWidth(), 
				getHeight());

		canvas.drawBitmap(b, null, nDestRect, paint);
	}

	/**
	 * Adds a "new" ribbon to the thumbnail.
	 * 
	 * @param canvas
	 * @param b The thumbnail bitmap
	 */
	private void drawOverlayNewBook(Canvas canvas, Bitmap b) {
		// bitmap 1:1
		Bitmap nb = sBdNewOverlay.getBitmap();

		// The scale compares the view width to a 193 dp reference, so 386 px at density 2.0 gives
		// 1.0. The rect's right and bottom are absolute coordinates built from the sticker size,
		// not offsets from its left and top.
		Log.v(TAG, "getWidth(): " + getWidth() + ", b.getWidth() " + b.getWidth() + ", sDensity " + sDensity);
		
		// The ratio of the inner canvas width and the density
		float flScale = (float) getWidth() / (193.0f * sDensity);

		// the rect position and size of the "New Issue"-sticker. Without rotation
		Rect nDestRect = new Rect(
				(0 + (int) (getWidth() * 0.05f)),
				(0 + (int) (getHeight() * 0.14f)), 
				(int) (nb.getWidth() * flScale * 0.95f),
				(int) (nb.getHeight() * flScale));
				
		   canvas.drawBitmap(nb, null, nDestRect, paint);
		   // save/restore keeps the -45 degree rotation to the text only, so the lock and rack
		   // drawn later are not rotated.
		   canvas.save();
		   // The rotation turns about the view's top-left corner, and the text coordinates below
		   // are in that rotated space.
		   canvas.rotate(-45);
		   canvas.drawText("Neue Ausgabe", 0 + -10f * sDensity, 0 + 85f * sDensity + .5f, paint);
		   // mDate must not be null here; setDate() accepts any value. The pattern gives e.g.
		   // "05.03.2014".
		   SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
		   String dateString = format.format(mDate);
		   canvas.drawText(dateString, 0 + -10f * sDensity, 0 + 100f * sDensity + .5f, paint);
		   canvas.restore();
	}
	
	/**
	 * Adds an overlay "lock" to thumbnail.
	 * 
	 * @param canvas
	 * @param b bitmap source.
	 */
	private void drawLock(Canvas canvas, Bitmap b) {
		Log.d(TAG, "drawLock() started");
		// bitmap 1:1
		Bitmap nb = sBdLock.getBitmap();


		Log.v(TAG, "getWidth(): " + getWidth() + ", b.getWidth() " + b.getWidth() + ", sDensity " + sDensity);
		
		// Same 193 dp reference scale as the "new" ribbon, so the lock scales along with it.
		float flScale = (float) getWidth() / (193.0f * sDensity);

		// As with the ribbon, the right and bottom values are absolute coordinates taken from the
		// lock bitmap size, not widths.
		Rect nDestRect = new Rect(
				(int) (getWidth() * 0.76f), 
				(int) (getHeight() * 0.14f), 
				(int) (nb.getWidth() * flScale * 5.5f),
				(int) (nb.getHeight() * flScale * 1.6f));
				
		   canvas.drawBitmap(nb, null, nDestRect, paint);
	}
	

	/**
	 * Initialize the BitmapDrawable.
	 */
	private void initResources() {
		// The drawables and density are static and loaded once, by the first view constructed;
		// later views reuse them.
		if (sPaperOverlayDrawable == null) {
			// some resources
			Resources r = getResources();
			sPaperOverlayDrawable =  (BitmapDrawable) r.getDrawable(R.drawable.paper_overlay);
			sBdRack = (BitmapDrawable) r.getDrawable(R.drawable.rack_bracket);
			sBdLock = (BitmapDrawable) r.getDrawable(R.drawable.lock);
			sBdNewOverlay = (BitmapDrawable) r.getDrawable(R.drawable.new_issue_overlay);
			sDensity = r.getDisplayMetrics().density;
		}
	}
}
