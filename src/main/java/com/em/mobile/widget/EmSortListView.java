/*
 * Draws a vertical index strip as a column of bitmaps: a search icon, a group icon for the
 * "friend" type, the letters A to Z and a final '#' image. Each constructor builds one hit
 * rectangle per bitmap, scaled from an 800x1280 reference screen, and loads the bitmaps in the
 * same order, so a rectangle's index in touchItems matches the bitmap drawn there. onDraw paints
 * the bitmaps at the offsets the rectangles use. dispatchTouchEvent maps the finger position to an
 * index and reports each change of index, with type, to the registered listener.
 */
package com.em.mobile.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.em.mobile.R;
import com.em.mobile.util.EmPlatFormFunction;

import java.util.ArrayList;

public class EmSortListView extends View {
	
	private final String TAG = this.getClass().getSimpleName();
	
	/**
	 * Hit areas in top-to-bottom order; the constructors fill count + 1 of them, and
	 * dispatchTouchEvent scans indices 0 through count.
	 */
	public ArrayList<TouchItem> touchItems = new ArrayList<TouchItem>();

	class TouchItem {
		public Rect rt = new Rect();
	}
	
	//触摸事件处理  
	boolean showBkg = false;  
	/**
	 * Index last reported to the listener, or -1 when no press is active; the listener fires only
	 * when the finger enters a different entry.
	 */
	int choose = -1;
	/**
	 * Bitmaps in drawing order, aligned index for index with touchItems.
	 */
	ArrayList<Bitmap> bitmaplists = new ArrayList<Bitmap>(); 

	/**
	 * Passed back to the listener with every index, so one listener can tell strips apart.
	 */
	String type;
	/**
	 * Index of the last ('#') entry, so count + 1 entries are drawn and hit-tested: "friend" uses
	 * 28 (search, group, 26 letters, '#'), other types 27.
	 */
	int count;  
	
	private Context mContext;
	
	/**
	 * Receives the touched entry index and the strip's type; index 0 is search, and for "friend"
	 * index 1 is group, so letter indices shift by one between types.
	 */
	public interface OnTouchingLetterChangedListener{  
		public void onTouchingLetterChanged(int s, String type);  
	}

	public EmSortListView(Context context) {
		super(context);
		mContext = context;
		type = "friend";
		count = 28;

		// Scale factors against an 800x1280 reference; a 1080x1920 screen gives fw 1.35 and fh
		// 1.5, so the search box is 72 wide and 54 tall.
		float fh = ((float) EmPlatFormFunction.getHeightPixs()) / 1280;
		float fw = ((float) EmPlatFormFunction.getWidthPixs()) / 800;

		if (touchItems.size() == 0) {
			TouchItem t = new TouchItem();
			// search icon
			t.rt = new Rect(0, 0, (int) (54 * fw), (int) (36 * fh));
			touchItems.add(t);
			float h = 36 * fh;

			// Entries 1 through 27 are bands 30*fh tall stacked under the search box; with fh 1.5,
			// entry 1 spans 54 to 99 and entry 27 ends at 1269.
			for (int i = 1; i < 28; i++) {
				TouchItem t1 = new TouchItem();
				t1.rt = new Rect(0, (int) ((i - 1) * (30 * fh) + h), (int)(54 *fw), (int)((30 * fh * i) + h));
				touchItems.add(t1);
			}

			// #
			TouchItem t2 = new TouchItem();
			// The '#' entry starts where the last band ends and is as tall as the search box (h),
			// matching the drawing offsets in onDraw.
			t2.rt = new Rect(
					0,
					(int) (30 * fh * 27 + h),
					(int) (54 * fw),
					(int) (30 * fh * 27 + h + h));

			touchItems.add(t2);
		}

		// Search and group icons come first, so for this layout the letters start at index 2.
		if (bitmaplists.size() == 0) {
			bitmaplists.add(BitmapFactory.decodeResource(getResources(),
					R.drawable.icon_search));
			bitmaplists.add(BitmapFactory.decodeResource(getResources(),
					R.drawable.icon_group));

			addCharacter();
		}
	}

	public EmSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		
		final String NAMESPACE = "http://com.em.mobile.widget";
		// The strip type comes from the "type" attribute in the widget's custom XML namespace;
		// "friend" adds the group entry and any other value leaves it out.
		type = attrs.getAttributeValue(NAMESPACE, "type");

		Log.d(TAG, type);
		// the friend list has an extra group entry
		if (type.equals("friend")) {
			count = 28;
		} else {
			count = 27;
		}

		float fh = ((float) EmPlatFormFunction.getHeightPixs()) / 1280;
		float fw = ((float) EmPlatFormFunction.getWidthPixs()) / 800;

		if (touchItems.size() == 0) {
			TouchItem t = new TouchItem();
			// search icon
			t.rt = new Rect(0, 0, (int) (54 * fw), (int) (36 * fh));
			touchItems.add(t);
			float h = 36 * fh;

			// Builds count - 1 bands, one fewer for non-friend types, so the rectangles stay
			// aligned with the bitmaps loaded below.
			for (int i = 1; i < count; i++) {
				TouchItem t1 = new TouchItem();
				t1.rt = new Rect(0, (int) ((i - 1) * (30 * fh) + h), (int) (54 * fw), (int) (30 * fh * i + h));
				touchItems.add(t1);
			}

			// #
			TouchItem t2 = new TouchItem();
			t2.rt = new Rect(
					0,
					(int) (30 * fh * (count - 1) + h),
					(int) (54 * fw),
					(int) (30 * fh * (count - 1) + h + h));

			touchItems.add(t2);
		}

		if (bitmaplists.size() == 0) {
			bitmaplists.add(BitmapFactory.decodeResource(getResources(),
					R.drawable.icon_search));
			// Only "friend" gets the group icon, which keeps bitmaplists at count + 1 entries like
			// touchItems.
			if (type.equals("friend")) {
				bitmaplists.add(BitmapFactory.decodeResource(getResources(),
						R.drawable.icon_group));
			}

			addCharacter();
		}
	}
	
	public EmSortListView(Context context, AttributeSet attrs, int defStyle) {  
        super(context, attrs, defStyle);  
        mContext = context;
        // Uses the friend layout, like the one-argument constructor, without reading the type
        // attribute.
        type = "friend";
        count = 28;
        float fh = ((float)EmPlatFormFunction.getHeightPixs()) / 1280;
        float fw = ((float)EmPlatFormFunction.getWidthPixs()) / 800;
        
        if (touchItems.size() == 0) {
        	TouchItem t = new TouchItem();
        	// search icon
        	t.rt = new Rect(0, 0, (int)(54 * fw) , (int)(36 * fh));
        	touchItems.add(t);
        	float h = 36 * fh;
        	
        	for (int i = 1; i < 28; i++) {
        		TouchItem t1 = new TouchItem();
        		t1.rt = new Rect(0, (int)((i - 1) * (30 * fh) + h), (int)(54 * fw), (int)(30 * fh * i + h));
        		touchItems.add(t1);
        	}
        	
        	//#
        	TouchItem t2 = new TouchItem();
        	t2.rt = new Rect(
        			0,
        			(int)(30 * fh * 27 + h), 
        			(int)(54 * fw), 
        			(int)(30 * fh * 27 + h + h)
        			);
	       
	       	touchItems.add(t2);
        }
        
        if (bitmaplists.size() == 0) {
        	bitmaplists.add(BitmapFactory.decodeResource(getResources(), R.drawable.icon_search));
        	bitmaplists.add(BitmapFactory.decodeResource(getResources(), R.drawable.icon_group));
        
        	addCharacter();
        }
    }  
	
	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener){
		onTouchingLetterChangedListener = listener;  
	}
	
	/**
	 * Appends 27 images, A through Z and then '#', after the icons already in the list; each
	 * constructor calls it last so the letters follow search and group.
	 */
	private void addCharacter() {
	  	bitmaplists.add(BitmapFactory.decodeResource(getResources(), R.drawable.icon_a));
	  	bitmaplists.add(BitmapFactory.decodeResource(getResources(), R.drawable.icon_b));
	  	bitmaplists.add(BitmapFactory.decodeResource(getResources(), R.drawable.icon_c));
	  	bitmaplists.add(BitmapFactory.decodeResource(getResources(), R.drawable.icon_d));
	  	bitmaplists.add(BitmapFactory.decodeResource(getResources(), R.drawable.icon_e));
	  	bitmaplists.add(BitmapFactory.decodeResource(getResources(), R.drawable.icon_f));
	  	bitmaplists.add(BitmapFactory.decodeResource(getResources(), R.drawable.icon_g));
	  	bitmaplists.add(BitmapFactory.decodeResource(getResources(), R.drawable.icon_h));
	  	bitmaplists.add(BitmapFactory.decodeResource(getResources(), R.drawable.icon_i));
	  	bitmaplists.add(BitmapFactory.decodeResource(getResources(), R.drawable.icon_j));
	  	bitmaplists.add(BitmapFactory.decodeResource(getResources(), R.drawable.icon_k)); 
	  	bitmaplists.add(BitmapFactory.decodeResource(getResources(), R.drawable.icon_l));
	  	bitmaplists.add(BitmapFactory.decodeResource(getResources(), R.drawable.icon_m));
	  	bitmaplists.add(BitmapFactory.decodeResource(getResources(), R.drawable.icon_n));
	  	bitmaplists.add(BitmapFactory.decodeResource(getResources(), R.drawable.icon_o));
	  	bitmaplists.add(BitmapFactory.decodeResource(getResources(), R.drawable.icon_p));
	  	bitmaplists.add(BitmapFactory.decodeResource(getResources(), R.drawable.icon_q));
	  	bitmaplists.add(BitmapFactory.decodeResource(getResources(), R.drawable.icon_r));
	  	bitmaplists.add(BitmapFactory.decodeResource(getResources(), R.drawable.icon_s));
	  	bitmaplists.add(BitmapFactory.decodeResource(getResources(), R.drawable.icon_t));
	  	bitmaplists.add(BitmapFactory.decodeResource(getResources(), R.drawable.icon_u));
	  	bitmaplists.add(BitmapFactory.decodeResource(getResources(), R.drawable.icon_v));
	  	bitmaplists.add(BitmapFactory.decodeResource(getResources(), R.drawable.icon_w));
	  	bitmaplists.add(BitmapFactory.decodeResource(getResources(), R.drawable.icon_x));
	  	bitmaplists.add(BitmapFactory.decodeResource(getResources(), R.drawable.icon_y));
	  	bitmaplists.add(BitmapFactory.decodeResource(getResources(), R.drawable.icon_z));
	  	bitmaplists.add(BitmapFactory.decodeResource(getResources(), R.drawable.icon_jing));//'#' char
	}

	@Override
	protected void onDraw(Canvas canvas) {  
	    super.onDraw(canvas); 
	    
	    // A failure while drawing, such as an index beyond bitmaplists, is printed and the rest of
	    // the strip is skipped for this frame.
	    try {
	    	// Uses the same height factor as the constructors: bitmap i is drawn at its natural
	    	// pixel size at 36*h + 30*h*(i-1), the top of touch rectangle i.
	    	float h = ((float)EmPlatFormFunction.getHeightPixs()) / (float)1280;
	    	
            canvas.drawBitmap(bitmaplists.get(0), 0, 0, null);
	        
	        for (int i = 1; i < count + 1; i++) {
	            canvas.drawBitmap(bitmaplists.get(i), 0, 36 * h + 30 * h * (i-1) + i * 0, null);
	        }
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
	} 
	
	
	
	
	OnTouchingLetterChangedListener onTouchingLetterChangedListener;  
    
    /**
     * Handles touches here rather than in onTouchEvent; super is never called, so View's own touch
     * dispatch does not run, and returning true keeps the rest of each gesture coming to this
     * view.
     */
    @Override  
    public boolean dispatchTouchEvent(MotionEvent event) {  
    	int action = event.getAction();            
        int c = choose;
    
        OnTouchingLetterChangedListener listener = onTouchingLetterChangedListener;  

    	int touch = -1;
    	
    	// The first rectangle containing the point wins; touch stays -1 when the finger is outside
    	// every entry, such as right of the strip, and then no callback fires.
    	for (int i = 0; i < count + 1; i++) {
    		if (touchItems.get(i).rt.contains((int)event.getX(), (int)event.getY())) {
    			touch = i;
    			break;
    		}
    	}
    	
    	Log.d(TAG, String.format("%d", touch));
        switch (action) {
	        case MotionEvent.ACTION_DOWN:
	        	// The pressed background shows for the whole gesture, even when the press lands
	        	// outside any entry.
	        	showBkg = true;
	        	setBackgroundResource(R.drawable.sortbg);
	            if (c != touch && listener != null && touch >=0 && touch < count + 1) {
	                listener.onTouchingLetterChanged(touch, type);  
	                choose = touch;  
	                invalidate();  
	            }
	            break;
            
	        case MotionEvent.ACTION_MOVE:
	            // Sliding reports only entry changes: moving within the same band leaves choose
	            // equal to touch, so nothing fires.
	            if (c != touch && listener != null && touch >=0 && touch < count + 1) {
	                listener.onTouchingLetterChanged(touch, type);  
	                choose = touch;  
	                invalidate();  
	            }
	            break;
            
	        case MotionEvent.ACTION_UP:
	        	showBkg = false;
	        	setBackgroundResource(0);
	            // Resetting choose lets the next press on the same entry fire the listener again.
	            choose = -1;
	            invalidate();
	            break;
        
        }        
        
        return true;      
    }
}
