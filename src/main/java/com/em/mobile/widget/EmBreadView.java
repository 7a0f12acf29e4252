/*
 * Draws a horizontal breadcrumb path: a fixed department label, then one arrow and one name for
 * each entry of the static namelist, ending in a down arrow after the last name, which is
 * highlighted. When bRefresh is true, onDraw rebuilds recordlist, laying every label and arrow out
 * as spans on one content axis; otherwise it shifts the visible window by breadoffset. It then
 * paints left-aligned if the content up to currentend fits, or right-aligned so that currentend
 * meets the right margin, shortening edge names with "..." and clipping edge arrows. While
 * painting it fills clickItems, which onTouch tests to trim namelist back to the tapped entry and
 * pass that entry to EmMainActivity.setCurrentNode. Scrolls and flings only set breadoffset and
 * invalidate, and a fling does this through a Runnable reposted every 30 ms; most of this state is
 * static, so all instances share one path and one scroll position.
 */
package com.em.mobile.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;

import com.em.mobile.EmMainActivity;
import com.em.mobile.EmMainActivity.NODE;
import com.em.mobile.R;
import com.em.mobile.util.EmPlatFormFunction;

import java.util.ArrayList;
import java.util.Iterator;

public class EmBreadView extends View implements OnFocusChangeListener,OnTouchListener, OnClickListener,
GestureDetector.OnGestureListener, Runnable{
	/**
	 * Scale factors against an 800x1280 reference screen, so a 1080-pixel-wide display gives
	 * paramX 1.35. The constructors compute their own local copies rather than reading these
	 * fields.
	 */
	float paramY =(float) EmPlatFormFunction.getHeightPixs() / 1280.0f;
	float paramX =(float) EmPlatFormFunction.getWidthPixs() / 800.0f;
	/**
	 * Layout sizes in pixels. They are static, so each constructor rescales them for every
	 * instance, and the last view built decides them for all.
	 */
	private static int FLING_MIN_DISTANCE = 50;
	private static int FLING_MIN_VELOCITY = 0;
	private static int DISTANCE = 10;
	/**
	 * Starts at 32 but onDraw overwrites it with the up-arrow bitmap's width before any layout
	 * uses it.
	 */
	private static int ARROW = 32;
	private static int LEFT_PANDING = 5;
	private static int LEFT_DISTANCE = LEFT_PANDING + 20;
	private static int RIGHT_DISTANCE = 20;
	private static int ARROW_DISTANCE = DISTANCE * 2 + ARROW;
	private static int Y = 60;
	private Paint paint = new Paint();
	/**
	 * Points to the most recently constructed view.
	 */
	public static EmBreadView instance = null;
	/**
	 * Decoded only once, by the first constructor to find them null, and then shared by every
	 * instance.
	 */
	static Bitmap bitmapArrow ,bitmapArrowDown ;
	/**
	 * Record under the finger since ACTION_DOWN. It is cleared on UP, on scroll and on focus loss,
	 * each time with a redraw.
	 */
	Record recordDown;
	/**
	 * One tappable area from the last layout pass: its screen rectangle, the full label text (even
	 * when the drawn text is shortened) and the Record it came from.
	 */
	class clickItem{
		Rect rt;
		String name;
		Record record;
	};
	/**
	 * Rectangle hit by the last ACTION_DOWN. An UP navigates only when it lands in this same Rect
	 * object, compared by reference.
	 */
	public Rect oldrt = null;
	/**
	 * 键值-名称对应
	 */
	 class Record implements Comparable<Record> {
		public int start;
		public int end;
		public String name;
		public boolean highlight = false;

		/**
		 * Returns 0 only when start, end and name all match, and 1 otherwise, so it acts as an
		 * equality test rather than as a sort order.
		 */
		@Override
		public int compareTo(Record item) 
		{
			if (item.start == this.start && item.end == this.end
					&& item.name.equals(this.name)) 
			{
				return 0;
			} 
			else 
			{
				return 1;
			}
		}
	}
	/**
	 * 键值-名称对应
	 */
	public static ArrayList<Record> recordlist = new ArrayList<Record>();
	/**
	 * Path entries shown after the department label, ordered from root to current. When the list
	 * is empty, onDraw paints nothing.
	 */
	public static ArrayList<NODE> namelist = new ArrayList<NODE>();
	/**
	 * Hit areas rebuilt by onDraw, but only while clearclickitems is true.
	 */
	public static ArrayList<clickItem> clickItems = new ArrayList<clickItem>();
	public static boolean bToLeft = false;
	public static boolean bToRight = false;
	/**
	 * While false, onDraw neither clears nor adds click items. This keeps the Rect objects from
	 * ACTION_DOWN alive, so the reference comparison against oldrt still matches on UP after a
	 * redraw.
	 */
	public static boolean clearclickitems = true;
	/**
	 * 触屏控制
	 */
	private Handler handler = new Handler();
	private Context context;
	GestureDetector mGestureDetector;
	/**
	 * Pixels to scroll on each 30 ms fling tick.
	 */
	private int offset;
	private float acceleration;
	/**
	 * Fling duration in ms. Ticks continue until currenttime passes it.
	 */
	private long endtime;
	private long currenttime;
	/**
	 * Pending shift of currentend, applied by the next onDraw that has bRefresh false. Most exits
	 * of onDraw reset it to 0, so each scroll event moves the window once.
	 */
	public static int breadoffset = 0;
	/**
	 * Content-axis coordinate shown at the right margin. After a scroll it is clamped between
	 * maxWidth and the end of the last record.
	 */
	public static int currentend = 0; //现在显示的最右边的键值
	/**
	 * True makes onDraw rebuild recordlist and jump to the right end. Scroll, tap and fling paths
	 * set it to false so that the current position is kept.
	 */
	public static boolean bRefresh = false;

	/**
	 * All three constructors do the same setup: scale the static sizes, route touches through this
	 * view into the GestureDetector, style the black text paint, load the arrow bitmaps and listen
	 * for focus changes.
	 */
	public EmBreadView(Context context){
		super(context);
		this.context = context;
		//屏幕分辨率
		float paramY = EmPlatFormFunction.getHeightPixs() / 1280.0f;
		float paramX = EmPlatFormFunction.getWidthPixs() / 800.0f;
		// With paramX 1.35 this gives 67, DISTANCE 13, LEFT_DISTANCE 33 and RIGHT_DISTANCE 27.
		FLING_MIN_DISTANCE = (int)(paramX * 50.0f);//离开东西多远算是移动了,太短就不算移动
		FLING_MIN_VELOCITY = 0; //最小移动速度
		DISTANCE = (int)(paramX * 10.0f);
		LEFT_DISTANCE = (int)((LEFT_PANDING + 20) * paramX);
		RIGHT_DISTANCE = (int)(20.0f * paramX);
		// Uses ARROW as it stands now, which is 32 until the first onDraw replaces it.
		ARROW_DISTANCE = DISTANCE * 2 + ARROW;
		Y = (int)(paramY * 60.0f);
		//触屏控制
		mGestureDetector = new GestureDetector(this);
		this.setOnTouchListener(this);
		this.setOnClickListener(this);
		this.setLongClickable(true);
	
		// Text size scales with width only, 35 px on the 800-px reference.
		paint.setTextSize((int)(35.0f * paramX));
		paint.setColor(Color.BLACK);
		paint.setStyle(Style.FILL);
		paint.setTextAlign(Align.LEFT);
		paint.setAntiAlias(true);
		
		instance = this;
		if( bitmapArrow == null ){
			bitmapArrow = BitmapFactory.decodeResource(instance.getResources(),R.drawable.arrowbread_up);
			bitmapArrowDown = BitmapFactory.decodeResource(instance.getResources(),R.drawable.arrowbread_down);
		}
		this.setOnFocusChangeListener(this);
	}
	/**
	 * Same setup as the single-argument constructor, for inflation from XML.
	 */
	public EmBreadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		//屏幕分辨率
		float paramY = EmPlatFormFunction.getHeightPixs() / 1280.0f;
		float paramX = EmPlatFormFunction.getWidthPixs() / 800.0f;
		FLING_MIN_DISTANCE = (int)(paramX * 50.0f);//离开东西多远算是移动了,太短就不算移动
		FLING_MIN_VELOCITY = 0; //最小移动速度
		DISTANCE = (int)(paramX * 10.0f);
		LEFT_DISTANCE = (int)((LEFT_PANDING + 20) * paramX);
		RIGHT_DISTANCE = (int)(20.0f * paramX);
		ARROW_DISTANCE = DISTANCE * 2 + ARROW;
		Y = (int)(paramY * 60.0f);
		//触屏控制
		mGestureDetector = new GestureDetector(this);
		this.setOnTouchListener(this);
		this.setOnClickListener(this);
		this.setLongClickable(true);
	
		paint.setTextSize((int)(35.0f * paramX));
		paint.setColor(Color.BLACK);
		paint.setStyle(Style.FILL);
		paint.setTextAlign(Align.LEFT);
		paint.setAntiAlias(true);
		
		instance = this;
		if(bitmapArrow == null ){	
			bitmapArrow = BitmapFactory.decodeResource(instance.getResources(),R.drawable.arrowbread_up);
			bitmapArrowDown = BitmapFactory.decodeResource(instance.getResources(),R.drawable.arrowbread_down);
		}
		this.setOnFocusChangeListener(this);
	}
	/**
	 * Same setup again, with a default style.
	 */
	public EmBreadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		//屏幕分辨率
		float paramY = EmPlatFormFunction.getHeightPixs() / 1280.0f;
		float paramX = EmPlatFormFunction.getWidthPixs() / 800.0f;
		FLING_MIN_DISTANCE = (int)(paramX * 50.0f);//离开东西多远算是移动了,太短就不算移动
		FLING_MIN_VELOCITY = 0; //最小移动速度
		DISTANCE = (int)(paramX * 10.0f);
		LEFT_DISTANCE = (int)((LEFT_PANDING + 20) * paramX);
		RIGHT_DISTANCE = (int)(20.0f * paramX);
		ARROW_DISTANCE = DISTANCE * 2 + ARROW;
		Y = (int)(paramY * 60.0f);
		//触屏控制
		mGestureDetector = new GestureDetector(this);
		this.setOnTouchListener(this);
		this.setOnClickListener(this);
		this.setLongClickable(true);
	
		paint.setTextSize((int)(35.0f * paramX));
		paint.setColor(Color.BLACK);
		paint.setStyle(Style.FILL);
		paint.setTextAlign(Align.LEFT);
		paint.setAntiAlias(true);
		
		instance = this;
		if(bitmapArrow == null ){	
			bitmapArrow = BitmapFactory.decodeResource(instance.getResources(),R.drawable.arrowbread_up);
			bitmapArrowDown = BitmapFactory.decodeResource(instance.getResources(),R.drawable.arrowbread_down);
		}
		this.setOnFocusChangeListener(this);
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Losing focus while an item is pressed drops the press and redraws. clearclickitems is
		// set false so that the existing hit areas are kept.
		if(hasFocus == false  )
		{
			if( recordDown != null )
			{					
				recordDown = null;
				clearclickitems = false;
				bRefresh = false;
				invalidate();
			}	
		}
		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		
		Log.d("BREADBREADBREADBREADBREADBREADBREAD" , "enter" );

		// Returns before the visibility change below, so an empty path leaves the view's
		// visibility as it was.
		if( namelist.size() == 0  )
		{
			Log.d("BREADBREADBREADBREADBREADBREADBREAD" , "0" );
			return;
		}
		
		// Any non-empty path forces the view visible.
		this.setVisibility(View.VISIBLE);

		if( clearclickitems )
		{
			clickItems.clear();
		}
		
		
		int height = getHeight();
		int width = getWidth();
		// Room for content between the two margins. If currentend is at most this value,
		// everything up to it fits when drawn from the left.
		int maxWidth = getWidth() - LEFT_DISTANCE - RIGHT_DISTANCE;
		int widthArrow = bitmapArrow.getWidth();
		// Later layout uses the real bitmap width in place of the scaled default.
		ARROW = widthArrow;
		int heightArrow = bitmapArrow.getHeight();

		
		
		Log.d("BREADBREADBREADBREADBREADBREADBREAD" , String.format("breadheight:%d,heightArrow:%d",height,heightArrow));

		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		float fontTotalHeight = fontMetrics.descent - fontMetrics.ascent;

		if(bRefresh == false)
		{
			// Scroll path: with breadoffset 12, currentend moves 12 px right on the content axis
			// before being clamped below.
			currentend += breadoffset;
		}
		else
		{
			//重新计算键值，并从最右边开始显示
			recordlist.clear();
			// Layout example with department width 100, DISTANCE 10, ARROW 32, and names A (40)
			// and B (60): department 0..100, arrow 100..152, A 152..192, arrow 192..244, B
			// 244..304, final arrow 304..346.
			Record record = new Record();
			record.start = 0;
			record.end = (int) paint.measureText(this.context.getString(R.string.department).toString());
			record.name = this.context.getString(R.string.department).toString();
			recordlist.add(record);
			int left = (int) paint.measureText(this.context.getString(R.string.department).toString());
			for (NODE node : namelist)
			{
				//箭头
				Record arrowRecord = new Record();
				arrowRecord.start = left;
				arrowRecord.end = left + DISTANCE + ARROW + DISTANCE;
				recordlist.add(arrowRecord);
				left += ARROW + DISTANCE + DISTANCE;
				//名称
				record = new Record();
				record.start = left;
				record.end = left + (int) paint.measureText(node.getName());
				record.name = node.getName();
				recordlist.add(record);
				left += (int) paint.measureText(node.getName());
			}
			// record now holds the last name record, since namelist is known to be non-empty, so
			// the current node is the highlighted one.
			record.highlight = true;
			Record lastArrow = new Record();
			lastArrow.start = left;
			// The final arrow is only DISTANCE + ARROW wide, with no trailing gap.
			lastArrow.end = left + DISTANCE + ARROW;
			lastArrow.highlight = true;
			recordlist.add(lastArrow);
			
			// A refresh always starts scrolled fully right, with currentend at the final arrow's
			// end (346 in the example).
			int index = recordlist.size() - 1;
			Record lastRecord = recordlist.get(index);
			currentend = lastRecord.end;
			bToRight = false;
			
			// With width 500 and margins 25 and 20, 346 + 25 <= 480, so the whole path is drawn
			// once from the left edge.
			if (lastRecord.end + LEFT_DISTANCE <= (width - RIGHT_DISTANCE))
			{
				//全部可以显示，从左端开始绘制
				int x = LEFT_DISTANCE;
				// The department label's hit area spans the full view height at x = LEFT_DISTANCE.
				if( clearclickitems )
				{
					clickItem item = new clickItem();
					item.rt = new Rect(x, 0, x
							+ (int) paint.measureText(this.context.getString(R.string.department).toString()),
							height);
					item.name = this.context.getString(R.string.department).toString();
					item.record = recordlist.get(0);
					clickItems.add(item);
				}
				
				if( recordDown != null && recordDown == recordlist.get(0) )
				{
					// Vertically centres the text's top-to-bottom box. For height 80, top -40 and
					// bottom 10, (80 - 50) / 2 = 15, and 15 + 40 - 1 = 54 is the baseline.
					canvas.drawText(this.context.getString(R.string.department).toString(), x,((height - (fontMetrics.bottom -fontMetrics.top) )/ 2)- fontMetrics.top -1 , paint);
				}
				else
				{
					canvas.drawText(this.context.getString(R.string.department).toString(), x,((height - (fontMetrics.bottom -fontMetrics.top) )/ 2)- fontMetrics.top -1 , paint);
				}
				// This pass advances with its own spacing, text width plus DISTANCE, rather than
				// with recordlist offsets.
				x += (int) paint.measureText(this.context.getString(R.string.department).toString()) + DISTANCE;
				
				// Matched by reference to pick the entry that gets the blue background.
				NODE lastNode = namelist.get(namelist.size() - 1);
				int count = 0;
				// recordlist holds [department, arrow, name, arrow, name, ..., final arrow], so
				// entry k's name sits at index 2 + 2k, and the index steps by 2.
				int recordIndex = 2;
				for (NODE node : namelist)
				{
					count++;
					String name = node.getName();
					if( node == lastNode )
					{
						int widthtext = (int) paint.measureText(name);
						
						Paint backpaint = new Paint();
						backpaint.setColor( 0xff91c8fb);
						backpaint.setStyle(Paint.Style.FILL);
						// The background covers the arrow, its gaps and the text, and is as tall
						// as the arrow bitmap.
						canvas.drawRect( new Rect( x, 0, x + ARROW + 3 * DISTANCE + widthtext, heightArrow ), backpaint);
					}
					canvas.drawBitmap( bitmapArrow, x , ( height - heightArrow ) / 2, null);
					x += ARROW + 2 * DISTANCE;
					
					if( clearclickitems )
					{
						clickItem item = new clickItem();
						item.rt = new Rect(x, 0, x + (int) paint.measureText(name), height);
						item.name = name;
						item.record = recordlist.get(recordIndex);
						clickItems.add(item);
					}
					
					if( recordDown != null && recordDown == recordlist.get(recordIndex) )
					{
						canvas.drawText(name, x,((height - (fontMetrics.bottom -fontMetrics.top) )/ 2)- fontMetrics.top -1 , paint);
					}
					else
					{
						//最后一级用白字
						if( count == namelist.size() )
						{
							// Only the last entry is drawn white, on the blue background. The
							// colour goes back to black right after.
							paint.setColor(Color.WHITE);
						}
						canvas.drawText(name, x,((height - (fontMetrics.bottom -fontMetrics.top) )/ 2)- fontMetrics.top -1 , paint);
						paint.setColor(Color.BLACK);
					}
					recordIndex += 2;
					x += (int) paint.measureText(name) + DISTANCE;
				}
				// After the loop x lies past the last name, where the down arrow marks the end of
				// the path.
				canvas.drawBitmap( bitmapArrowDown, x , ( height - heightArrow ) / 2, null);
				bToLeft = false;
				bToRight = false;
			}
			else
			{
				//显示不下，从右端开始往左绘制
				Log.d("bbbbbbbbbbbbbbbbbbbbbbbbbbbb" , "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbb");
				// Too wide: this pass walks backward from the final arrow, placing each record so
				// that it ends where the previous one began.
				Record nextShown = recordlist.get(index);
				bToLeft = false;
				bToRight = true;
				currentend = nextShown.end;
				int right = width - RIGHT_DISTANCE;
				for (; nextShown != null; nextShown = recordlist.get(index))
				{
					// Left edge this record would have on screen if drawn whole. Only records
					// whose left edge clears LEFT_DISTANCE are drawn in full.
					int recordLeft = right - (nextShown.end - nextShown.start);
					if (recordLeft > LEFT_DISTANCE)
					{
						if (nextShown.name != null)
						{
							if( clearclickitems ){
							clickItem item = new clickItem();
							item.rt = new Rect(recordLeft, 0, recordLeft
									+ (int) paint.measureText(nextShown.name),
									height);
							item.name = nextShown.name;
							item.record = nextShown;
							clickItems.add(item);
							}
							
							if(nextShown.highlight )
							{
								int widthtext = (int) paint.measureText(nextShown.name);
								
								Paint backpaint = new Paint();
								backpaint.setColor( 0xff91c8fb);
								backpaint.setStyle(Paint.Style.FILL);
								canvas.drawRect( new Rect( recordLeft - ARROW - DISTANCE, 0,
										recordLeft
												+ (int) paint.measureText(nextShown.name)+ DISTANCE,
										heightArrow ), backpaint);
							}
							if(nextShown.highlight )
							{
								paint.setColor(Color.WHITE);
							}
							canvas.drawText(nextShown.name, recordLeft, (( height - (fontMetrics.bottom -fontMetrics.top) )/ 2)-fontMetrics.top -1, paint);
							paint.setColor(Color.BLACK);
							// A name leaves an extra DISTANCE gap before the record to its left,
							// whereas an arrow's own width already holds its gaps.
							right = recordLeft - DISTANCE;
						}
						else
						{
							if(nextShown.highlight )
							{
								canvas.drawBitmap(bitmapArrowDown, recordLeft + DISTANCE, ( height - heightArrow ) / 2, null);
							}
							else
							{
								canvas.drawBitmap(bitmapArrow, recordLeft + DISTANCE, ( height - heightArrow ) / 2, null);
							}
							right = recordLeft;
						}
					}
					else
					{
						// An arrow that no longer fits is drawn only in part if more than DISTANCE
						// remains, and then drawing ends.
						if (nextShown.name == null)
						{
							if( right - LEFT_DISTANCE > DISTANCE )
							{
								if( right - LEFT_DISTANCE > DISTANCE &&
									right - LEFT_DISTANCE < ( widthArrow + DISTANCE ) )
								{
									// Keeps the rightmost (right - LEFT_DISTANCE - DISTANCE)
									// columns of the arrow and puts them at the left margin.
									canvas.drawBitmap(Bitmap.createBitmap(bitmapArrow, ARROW - (right - LEFT_DISTANCE - DISTANCE), 0, (right - LEFT_DISTANCE - DISTANCE), heightArrow), LEFT_DISTANCE , ( height - heightArrow ) / 2, null);
								}
								else if( right - LEFT_DISTANCE >= (DISTANCE + widthArrow) )
								{
									canvas.drawBitmap( bitmapArrow, right - ( DISTANCE + widthArrow), ( height - heightArrow ) / 2, null);
								}
							}
							return;
						}
						
						//缩略
						int textwidth = (int) paint.measureText("...");
						// A name that no longer fits keeps as many trailing characters as fit
						// after a leading "...". The per-character widths come from getTextWidths
						// into a 100-slot table.
						CharSequence charsequence = nextShown.name;
						float widthtable[] = new float[100];
						int nc = paint.getTextWidths(nextShown.name, widthtable);
						int currenttextwidth = 0;
						// Example with right 60, margin 25, "..." 15 and characters 10 wide: one
						// char gives 35 left and two give 25, both at least 25, while three give
						// 15 < 25, so the last two characters are kept.
						for (int i = nc - 1; i >= 0; i--)
						{
							currenttextwidth += (int) widthtable[i];
							
							if ((right - (textwidth + currenttextwidth)) < LEFT_DISTANCE )
							{
								// ...+从i+1到nc-1个字符
								CharSequence s = charsequence.subSequence(i + 1,nc);
								String subs = "..." + s.toString();
								// The check is repeated on the measured string because
								// per-character widths are truncated to int and may not sum
								// exactly.
								if ((right - (int) paint.measureText(subs)) >= LEFT_DISTANCE )
								{
									if( clearclickitems ){
									clickItem item = new clickItem();
									item.rt = new Rect(right - (int) paint.measureText(subs), 0, right,
											height);
									item.name = nextShown.name;
									item.record = nextShown;
									clickItems.add(item);
									}
									
									canvas.drawText(subs,
											right - (int) paint.measureText(subs) - DISTANCE,
											((height - (fontMetrics.bottom -fontMetrics.top) )/ 2)
													- fontMetrics.top -1
											, paint);
								}
								return;
							}
						}
						right = recordLeft;
					}
					index--;
				}
			}
			return;
		}
		
		// Scroll path: clamp currentend to the content, then pick left- or right-aligned drawing.
		Record record = recordlist.get(recordlist.size() - 1);
		Record record1 = recordlist.get(0);
		
		// A scroll past the right end stops with the final arrow at the right margin.
		if (record.end < currentend  ) //右方已经太多隐藏掉了 ，所以修正为不隐藏
		{
			currentend = record.end;
			bToRight = false;
		}
		
		// A scroll past the left end pins currentend at maxWidth. The test that follows is then
		// true for exactly these cases, plus any value already at or below maxWidth.
		if ( currentend <=  maxWidth  ) //左方已经太多隐藏掉了
		{
			currentend = maxWidth;
			bToLeft = false;
		}
		
		if ( currentend <=  maxWidth  ) //右方已经拉到头了
		{			
			currentend = maxWidth;
			
			int left = LEFT_DISTANCE;

			// Index of the record to draw after nextShown. The loop starts from the department
			// label at index 0.
			int currentRecord = 1;
			Record nextShown = recordlist.get(0);
			
			while( nextShown != null  )
			{
				if (nextShown.name != null) 
				{
					// Whole names are drawn only when they end inside width - RIGHT_DISTANCE, and
					// left then advances by the text width alone.
					if (left
							+ (int) paint.measureText(nextShown.name) <= (width - RIGHT_DISTANCE)) 
					{
						if( clearclickitems )
						{
						clickItem item = new clickItem();
						item.rt = new Rect(left, 0, left
								+ (int) paint.measureText(nextShown.name),
								height);
						item.name = nextShown.name;
						item.record = nextShown;
						clickItems.add(item);
						}
						
						if(nextShown.highlight )
						{
							int widthtext = (int) paint.measureText(nextShown.name);
							
							Paint backpaint = new Paint();
							backpaint.setColor( 0xff91c8fb);
							backpaint.setStyle(Paint.Style.FILL);
							// For the highlighted name, the background starts one arrow and two
							// gaps to the left, and the up arrow is redrawn on top of it.
							canvas.drawRect( new Rect( left - ARROW  - 2 * DISTANCE, 0,
									left
											+ (int) paint.measureText(nextShown.name)+ DISTANCE,
									heightArrow ), backpaint);
							
							canvas.drawBitmap( bitmapArrow, left - ARROW  - 2 * DISTANCE , ( height - heightArrow ) / 2, null);
							
						}
						
						if( recordDown != null && recordDown == nextShown )
						{
						

							canvas.drawText(nextShown.name, left,
									((height - (fontMetrics.bottom -fontMetrics.top) )/ 2)- fontMetrics.top -1 , paint);
													
							
						} 
						else
						{
							

							canvas.drawText(nextShown.name, left,((height - (fontMetrics.bottom -fontMetrics.top) )/ 2)- fontMetrics.top -1, paint);
														
						}
						left += (int) paint.measureText(nextShown.name);
					}
					else 
					{
						int textwidth = (int) paint.measureText("...");
						CharSequence charsequence = nextShown.name;
						float widthtable[] = new float[100];
						int nc = paint.getTextWidths(nextShown.name, widthtable);
						int currenttextwidth = 0;
						// Keeps a prefix plus "...". With left 400, limit 480, "..." 15 and
						// characters 20 wide, the running ends are 435, 455, 475 and 495, so the
						// fourth character overflows and three characters plus "..." are drawn,
						// ending at 475.
						for (int xx = 0; xx <= nc - 1; xx++) 
						{
							currenttextwidth += (int) widthtable[xx];
							if( left + currenttextwidth + textwidth  > (width - RIGHT_DISTANCE)  )
							{
								CharSequence s = charsequence.subSequence(0,xx);
								String subs = s.toString() +"...";
								if( left + (int) paint.measureText(subs) <= (width - RIGHT_DISTANCE) )
								{
									if( clearclickitems ){
									clickItem item = new clickItem();
									item.rt = new Rect(left, 0, left
											+ (int) paint.measureText(subs),
											height);
									item.name = nextShown.name;
									item.record = nextShown;
									clickItems.add(item);

									}
									    if(nextShown.highlight )
										{
											int widthtext = (int) paint.measureText(nextShown.name);
											
											Paint backpaint = new Paint();
											backpaint.setColor( 0xff91c8fb);
											backpaint.setStyle(Paint.Style.FILL);
											canvas.drawRect( new Rect( left - ARROW  - 2 * DISTANCE, 0,
													(width - RIGHT_DISTANCE),
													heightArrow ), backpaint);
											
											canvas.drawBitmap( bitmapArrow, left - ARROW  - 2 * DISTANCE , ( height - heightArrow ) / 2, null);
											
										}
									
									
										if( recordDown != null && recordDown == nextShown )
										{
											
										

											canvas.drawText(subs, left,((height - (fontMetrics.bottom -fontMetrics.top) )/ 2)- fontMetrics.top -1 , paint);
																	
											
											
										} 
										else
										{
											

											canvas.drawText(subs, left,((height - (fontMetrics.bottom -fontMetrics.top) )/ 2)- fontMetrics.top -1, paint);
																
											
										}
								}
							
								// A shortened name is always the last thing drawn, so the pending
								// offset is used up here.
								breadoffset = 0;
								return;
							}
						}
					}
				} 
				else
				{
					// r = width - RIGHT_DISTANCE - left decides the arrow slot's fate, with
					// DISTANCE 10 and arrow 32: r <= 10 stops; 10 < r < 42 draws the left r - 10
					// columns; 42 <= r < 52 draws a full arrow and stops; otherwise a full arrow
					// is drawn and drawing goes on.
					if( (width - RIGHT_DISTANCE) - left <= DISTANCE ){
						breadoffset = 0;
						return;
					}
					else if( (width - RIGHT_DISTANCE) - left > DISTANCE &&
							 ((width - RIGHT_DISTANCE) - left) < ( widthArrow + DISTANCE )  )
					{

						if(nextShown.highlight )
						{
							// Crops the arrow from x = 0, so its left part shows and is cut off at
							// the right margin.
							canvas.drawBitmap(Bitmap.createBitmap(bitmapArrowDown, 0, 0, ( (width - RIGHT_DISTANCE) - left - DISTANCE ), heightArrow), left + DISTANCE , ( height - heightArrow ) / 2, null);
							breadoffset = 0;
							return;
						}
						canvas.drawBitmap(Bitmap.createBitmap(bitmapArrow, 0, 0, ( (width - RIGHT_DISTANCE) - left - DISTANCE ), heightArrow), left + DISTANCE , ( height - heightArrow ) / 2, null);
						breadoffset = 0;
						return;
					}
					else if( (width - RIGHT_DISTANCE) - left >= (DISTANCE + widthArrow) && 
							 ((width - RIGHT_DISTANCE) - left) < ( widthArrow + 2 * DISTANCE )  )
					{
						
						if(nextShown.highlight )
						{
							canvas.drawBitmap( bitmapArrowDown, left + DISTANCE , ( height - heightArrow ) / 2, null);
							breadoffset = 0;
							return;
						}
						canvas.drawBitmap( bitmapArrow, left + DISTANCE , ( height - heightArrow ) / 2, null);
						breadoffset = 0;
						return;
					}		
				        
					
					if(nextShown.highlight )
					{
						canvas.drawBitmap( bitmapArrowDown, left + DISTANCE , ( height - heightArrow ) / 2, null);
						
					}
					else
					{
						canvas.drawBitmap(bitmapArrow, left + DISTANCE, (height - heightArrow) / 2, null);
					}
					// Advances by the slot's content width plus another DISTANCE. A 52-wide inner
					// slot therefore moves left by 62.
					left += (nextShown.end - nextShown.start);
					left += DISTANCE;
				}
				
				// Leaves once every record has been placed. This exit does not reset breadoffset.
				if( currentRecord >= recordlist.size() )
					return;
				nextShown = recordlist.get(currentRecord);
				currentRecord++;
			}
			
		} 
		else //从右端开始绘制
		{
			//计算绘制的开始位置
			Iterator<Record> it = recordlist.iterator();
			// Right-aligned case: find the record that contains currentend. Records are contiguous
			// from 0 to the final arrow's end, and the clamps above keep currentend in that range,
			// so one is found.
			Record nextShown = null;
			int currentRecord = 0;//要计算的recordlist中的序号
			// The first match wins, so a value on a shared boundary picks the earlier record. With
			// currentend 230 in the layout example, the arrow 192..244 is chosen and currentRecord
			// becomes 3.
			for(;nextShown == null && it.hasNext() ;)
			{
				Record current = it.next();
				if( currentend >= current.start && currentend <= current.end  )
				{
					nextShown = current;
				}
				else
				{
					currentRecord++;
				}
			}

			//从后面开始到现在停靠的地方绘图
			int left = width - RIGHT_DISTANCE - (nextShown.end - nextShown.start);

			// left first assumes that the whole record ends at the right margin. For a width of
			// 250 the margin is at 230, and the 52-wide arrow would start at 178.
			if (nextShown.name != null)  
			{
				// currentend falls inside this name, so only a prefix plus "..." is shown, and its
				// right edge sits on the margin.
				if (currentend < nextShown.end) // 当前点不在记录末尾，有...的情况。
				{
					int textwidth = (int) paint.measureText("...");
					CharSequence charsequence = nextShown.name;
					float widthtable[] = new float[100];
					int nc = paint.getTextWidths(nextShown.name, widthtable);
					int currenttextwidth = 0;
					for (int xx = 0; xx <= nc - 1; xx++) 
					{
						currenttextwidth += (int) widthtable[xx];

						// Example with start 152, currentend 180, "..." 15 and characters 10 wide:
						// one character reaches 177 and two reach 187 > 180, so one character plus
						// "..." is kept.
						if (nextShown.start + currenttextwidth + textwidth > currentend) 
						{
							CharSequence s = charsequence.subSequence(0, xx);
							String subs = s.toString() + "...";

							// left is moved to where the shortened text begins. The records
							// further left are then placed against this edge.
							left = width - RIGHT_DISTANCE
									- (int) paint.measureText(subs);
							if( clearclickitems ){
							clickItem item = new clickItem();
							item.rt = new Rect(left, 0, left
									+ (int) paint.measureText(subs),
									height);
							item.name = nextShown.name;
							item.record = nextShown;
							clickItems.add(item);
							}
							
							if( recordDown != null && recordDown == nextShown )
							{
								

								canvas.drawText(subs, left,((height - (fontMetrics.bottom -fontMetrics.top) )/ 2)- fontMetrics.top -1, paint);
								

								
								
							} 
							else
							{
								

								canvas.drawText(subs, left, ((height - (fontMetrics.bottom -fontMetrics.top) )/ 2)- fontMetrics.top -1, paint);
							
								
							}
							break;
						}
					}
				} 
				else 
				{
					// currentend is the name's end, so the name is drawn whole and left already
					// marks its start.
					if( clearclickitems ){
					clickItem item = new clickItem();
					item.rt = new Rect(left, 0, left
							+ (int) paint.measureText(nextShown.name), height);
					item.name = nextShown.name;
					item.record = nextShown;
					clickItems.add(item);
					}
										
				
				    if(nextShown.highlight )
					{
						int widthtext = (int) paint.measureText(nextShown.name);
						
						Paint backpaint = new Paint();
						backpaint.setColor( 0xff91c8fb);
						backpaint.setStyle(Paint.Style.FILL);
						canvas.drawRect( new Rect( left - ARROW  - 2 * DISTANCE, 0,
								left
										+ (int) paint.measureText(nextShown.name)+ DISTANCE,
								heightArrow ), backpaint);
						
						canvas.drawBitmap( bitmapArrow, left - ARROW  - 2 * DISTANCE , ( height - heightArrow ) / 2, null);
						
					}
					if( recordDown != null && recordDown == nextShown )
					{
						

						canvas.drawText(nextShown.name, left,((height - (fontMetrics.bottom -fontMetrics.top) )/ 2)- fontMetrics.top -1, paint);
												
						
						
					} 
					else
					{
						

						canvas.drawText(nextShown.name, left,( (height - (fontMetrics.bottom -fontMetrics.top))/ 2) - fontMetrics.top -1 , paint);
											
						
					}
				}

			} 
			
			else 
			{
				// Draws only the part of the arrow bitmap that lies left of currentend. Nothing is
				// drawn while currentend is still inside the arrow's leading DISTANCE gap.
				if (currentend > nextShown.start + DISTANCE	)  //停靠点在箭头上
				{
					if ( currentend > nextShown.start + DISTANCE && currentend < nextShown.end - DISTANCE )
					{
						if(nextShown.highlight )
						{
							// In the example the shown width is 230 - 202 = 28, placed at 178 + 52
							// - 28 = 202, so the cropped arrow ends exactly at the margin.
							canvas.drawBitmap(Bitmap.createBitmap(bitmapArrowDown, 0, 0, (currentend - (nextShown.start + DISTANCE))  , heightArrow), left +  (nextShown.end - nextShown.start) - (currentend - (nextShown.start + DISTANCE) ), ( height - heightArrow ) / 2, null);
						}
						else
						{
							canvas.drawBitmap(Bitmap.createBitmap(bitmapArrow, 0, 0, (currentend - (nextShown.start + DISTANCE))  , heightArrow), left +  (nextShown.end - nextShown.start) - (currentend - (nextShown.start + DISTANCE) ), ( height - heightArrow ) / 2, null);
						}
					} 
					else if( currentend >= nextShown.end - DISTANCE )
					{
						if(nextShown.highlight )
						{
							Log.d("ffffffffffffffffffffffffff" , "fffffffffffffffffffffffffffffff");
							canvas.drawBitmap(bitmapArrowDown, left + DISTANCE, ( height - heightArrow ) / 2, null);
						}
						else
						{
							canvas.drawBitmap(bitmapArrow, left + DISTANCE, ( height - heightArrow ) / 2, null);
						}
					}					
				}		
				
				
				// Screen x of this arrow slot's start, 230 - (230 - 192) = 192 in the example. The
				// loop below places earlier records leftward from there.
				left = width - RIGHT_DISTANCE - (currentend - nextShown.start); // RIGHT_DISTANCE 右端的箭头的留有距离
				
			}
			
			// If the anchor record is the department label, nothing lies to its left and drawing
			// ends.
			if( currentRecord > 0  )
			{
				currentRecord--;
				nextShown = recordlist.get(currentRecord);
			}
			else
			{
				breadoffset = 0;
				return;
			}
			
			// Walks toward index 0. Each record is placed so that it ends where the one to its
			// right began, and in the example A lands at 192 - 40 = 152.
			while ( nextShown != null )
			{
				//left 是上一个记录的左边，也就是当前记录的右边
				int recordLeft = left - (nextShown.end - nextShown.start);
				// Records that fit right of the left margin are drawn whole. The first one that
				// does not fit is drawn partly, or shortened, and ends the pass.
				if (recordLeft >= LEFT_DISTANCE) 
				{
					if (nextShown.name != null)
					{
						if( clearclickitems ){
						clickItem item = new clickItem();
						item.rt = new Rect(recordLeft, 0, recordLeft
								+ (int) paint.measureText(nextShown.name),
								height);
						item.name = nextShown.name;
						item.record = nextShown;
						clickItems.add(item);
						}
						
						
						if(nextShown.highlight )
						{
							int widthtext = (int) paint.measureText(nextShown.name);
							
							Paint backpaint = new Paint();
							backpaint.setColor( 0xff91c8fb);
							backpaint.setStyle(Paint.Style.FILL);
							canvas.drawRect( new Rect( recordLeft - ARROW  - 2 * DISTANCE, 0,
									recordLeft
											+ (int) paint.measureText(nextShown.name)+ DISTANCE,
									heightArrow ), backpaint);
							
							canvas.drawBitmap( bitmapArrow, recordLeft - ARROW  - 2 * DISTANCE , ( height - heightArrow ) / 2, null);
							
						}
					
						if( recordDown != null && recordDown == nextShown )
						{
							

							canvas.drawText(nextShown.name, recordLeft, (( height - (fontMetrics.bottom -fontMetrics.top) )/ 2)-fontMetrics.top -1, paint);
													
							
						} 
						else
						{
							

							canvas.drawText(nextShown.name, recordLeft, (( height - (fontMetrics.bottom -fontMetrics.top) )/ 2)-fontMetrics.top -1, paint);
												
							
						}
					}
					else
					{
						// Whole arrows here are drawn at the slot's left edge, without the
						// DISTANCE inset used elsewhere.
						if(nextShown.highlight )
						{
							canvas.drawBitmap(bitmapArrowDown, recordLeft, ( height - heightArrow ) / 2, null);
						}
						else
						{
							canvas.drawBitmap(bitmapArrow, recordLeft, ( height - heightArrow ) / 2, null);
						}
					}
				} 			
				else if (nextShown.name == null) 
				{
					// Same rule as at the right edge, but mirrored: the right-hand (left -
					// LEFT_DISTANCE - DISTANCE) columns of the arrow are kept and placed against
					// the left margin.
					if( left - LEFT_DISTANCE <= DISTANCE ){
						breadoffset = 0;
						return;
					}
					else if(  left - LEFT_DISTANCE > DISTANCE &&
							  left - LEFT_DISTANCE < ( widthArrow + DISTANCE )  )
					{
						if(nextShown.highlight )
						{
							canvas.drawBitmap(Bitmap.createBitmap(bitmapArrowDown, ARROW - (left - LEFT_DISTANCE - DISTANCE ), 0, (left - LEFT_DISTANCE - DISTANCE), heightArrow), LEFT_DISTANCE , ( height - heightArrow ) / 2, null);
						}
						else
						{
							canvas.drawBitmap(Bitmap.createBitmap(bitmapArrow, ARROW - (left - LEFT_DISTANCE - DISTANCE), 0, (left - LEFT_DISTANCE - DISTANCE), heightArrow), LEFT_DISTANCE , ( height - heightArrow ) / 2, null);
						}
					}
					else if(  left -  LEFT_DISTANCE >= (DISTANCE + widthArrow) )
					{
						if(nextShown.highlight )
						{
							canvas.drawBitmap( bitmapArrowDown, left - ( DISTANCE + widthArrow), ( height - heightArrow ) / 2, null);
						}
						else
						{
							canvas.drawBitmap( bitmapArrow, left - ( DISTANCE + widthArrow), ( height - heightArrow ) / 2, null);
						}
					}
				
					breadoffset = 0;
					return;
				} 
				else 
				{
					
					//缩略
					
					int textwidth = (int) paint.measureText("...");
					CharSequence charsequence = nextShown.name;
					float widthtable[] = new float[100];
					int nc = paint.getTextWidths(nextShown.name, widthtable);
					int currenttextwidth = 0;
					// Keeps the trailing characters behind a leading "..." so that the visible
					// text ends where the record to its right began, as in the right-to-left
					// refresh pass.
					for (int i = nc - 1; i >= 0; i--)  
					{
						currenttextwidth += (int) widthtable[i];

						if ((left - (textwidth + currenttextwidth)) < LEFT_DISTANCE ) 
						{
							// ...+从i+1到nc-1个字符
							CharSequence s = charsequence.subSequence(i + 1,nc);
							String subs = "..." + s.toString();
							int n = (int) paint.measureText(subs);
							if ((left - n) >= LEFT_DISTANCE ) 
							{
								
								if( clearclickitems ){
								clickItem item = new clickItem();
								item.rt = new Rect(left - (int) paint.measureText(subs), 0, left,
										height);
								item.name = nextShown.name;
								item.record = nextShown;
								clickItems.add(item);
								}
								
									
								if(nextShown.highlight )
								{
									int widthtext = (int) paint.measureText(nextShown.name);
									
									Paint backpaint = new Paint();
									backpaint.setColor( 0xff91c8fb);
									backpaint.setStyle(Paint.Style.FILL);
									canvas.drawRect( new Rect( recordLeft - ARROW  - 2 * DISTANCE, 0,
											recordLeft
													+ (int) paint.measureText(subs)+ DISTANCE,
											heightArrow ), backpaint);
									
									canvas.drawBitmap( bitmapArrow, recordLeft - ARROW  - 2 * DISTANCE , ( height - heightArrow ) / 2, null);
									
								}
								
								
							
								if( recordDown != null && recordDown == nextShown )
								{
								

									canvas.drawText(subs,
											left - (int) paint.measureText(subs),
											((height - (fontMetrics.bottom -fontMetrics.top) )/ 2)
													- fontMetrics.top -1
											, paint);															
								
								} 
								else
								{
							

									canvas.drawText(subs,
											left - (int) paint.measureText(subs),
											((height - (fontMetrics.bottom -fontMetrics.top) )/ 2)
													- fontMetrics.top -1
											, paint);																									
								}
							}
							
							// Reached even when the shortened text would still cross the margin
							// and is skipped.
							breadoffset = 0;
							return;
						}
					}
				}
				
				// Moving past index 0 means every record to the left was drawn whole.
				currentRecord--;
				if( currentRecord < 0  )
				{
					breadoffset = 0;
					return;
				}
				nextShown = recordlist.get(currentRecord);
				// The next record to the left ends where this one starts.
				left = recordLeft;
			}	
		}
	}



	/**
	 * Hit-tests this event against clickItems. DOWN remembers the pressed item and freezes the hit
	 * list, and an UP inside that same rectangle navigates the path.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		for (clickItem item : clickItems) {
			Rect rt = item.rt;
		
			// Each item is tested in list order, and the first rectangle containing the point
			// decides.
			if (event.getAction() == MotionEvent.ACTION_UP) {    //说明点了
				if (rt.contains(x, y)) {
					
					// A tap counts only if UP lands in the very Rect object that DOWN hit.
					// Rebuilding clickItems in between would create new Rects and break this
					// match.
					if( rt == this.oldrt )
					{
				
						int j;
						// The department label clears the whole path and sets no current node.
						// Path names are matched by reference, so item.name must be the same
						// String object the click item was built with.
						if (this.context.getString(R.string.department).toString().equals(item.name) )
						{
							synchronized (EmMainActivity.items) {
								
								namelist.clear();
								
								recordDown = null;
								EmMainActivity.setCurrentNode(null);
								
								return false;
							}
						}
						else
						{
							synchronized (EmMainActivity.items) {
								// Searches from the deepest entry. Names are compared by
								// reference, so a name equal to an earlier one but a different
								// object does not match.
								for (j = namelist.size() - 1; j >= 0; j--) {
									if (namelist.get(j).getName() == item.name) {
										
										// Drops every entry after j, so the tapped entry becomes
										// the last one and the current node.
										while (namelist.size() > j + 1) {
											namelist.remove(namelist.size() - 1);
										}
										
										
										recordDown = null;
										
										EmMainActivity.setCurrentNode(namelist.get(j));
					
										return false;
									}
								}
							}

						}
					}
					// UP inside an item but not a confirmed tap just cancels the pending press.
					oldrt = null;
					break;
				
				}
				else
				{
					continue;
				}
			} 
			else if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				// Records the press. It does not redraw here, and clearclickitems stays false
				// until the press is cleared on UP or by a scroll.
				if (rt.contains(x, y)) {
					oldrt = rt;
				  recordDown = item.record;
				  clearclickitems = false;
				  break;
				}
				 else
				{
					continue;
				}
				
			}

		}
		// Any UP ends the pairing with the DOWN rectangle, whether or not it hit an item.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			oldrt = null;
		}
		// An UP that did not navigate still clears the press highlight. The redraw keeps the
		// scroll position because bRefresh is false, and builds the hit areas again.
		if (event.getAction() == MotionEvent.ACTION_UP
				&& recordDown != null) 
		{
			recordDown = null;
			clearclickitems = true;
			bRefresh = false;
			invalidate();
		}

		// Scroll and fling detection work on every event, including those already handled above.
		return mGestureDetector.onTouchEvent(event);
	}

	//手指按下的瞬间
	@Override
	public boolean onDown(MotionEvent event) {
		// Returns false, but onTouch has already passed the event to the detector, so scroll and
		// fling still work.
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

	/**
	 * Turns each drag step into breadoffset for the next onDraw. The first step after pressing an
	 * item only cancels the press.
	 */
	@Override
	public boolean onScroll(MotionEvent start, MotionEvent over,
			float distanceX, float distanceY) {
	
		// A new drag stops any fling still running.
		handler.removeCallbacks(this);
		// This is the incremental distanceX since the previous scroll event. It
		// is positive when the finger moves left, which raises currentend and reveals records
		// further right.
		float x = distanceX;
		if (x > 0) {  
		        // Clearing the press sets clearclickitems true, so the redraw builds fresh hit
		        // areas.
		        if( this.recordDown != null )
		        {
					recordDown = null;
					clearclickitems = true;
					bRefresh = false;
					invalidate();
					
		        	return false;
		        }
			// Both directions store the signed step as it stands. With distanceX 12.7 the offset
			// is 12, and with -8.3 it is -8.
			breadoffset = (int)x;
		} else 
		{
			if( this.recordDown != null )
			{
				recordDown = null;
				clearclickitems = true;
				bRefresh = false;
				invalidate();
				
				return false;
			}
						 
			breadoffset = (int)x;
		}
		// Keeps the current window instead of rebuilding and jumping to the right end.
		bRefresh = false;
		invalidate();
		return false;
	}
	/**
	 * A horizontal fling longer than FLING_MIN_DISTANCE starts the 30 ms ticker in run. Both
	 * directions compute their values the same way, and the sign comes from the start-minus-end
	 * distance.
	 */
	@Override
	public boolean onFling(MotionEvent start, MotionEvent over,
			float velocityX, float velocityY) {
		//快速滑动
		if (start.getX() - over.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			// Gesture duration in ms, which also sets how long the ticker runs.
			endtime = over.getEventTime() - start.getEventTime();
			handler.removeCallbacks(this);
			currenttime = 0;
			acceleration = (0 - velocityX) / endtime;
			// Average speed per 30 ms. Moving from x 400 to 200 in 100 ms gives 200 / 100 * 30 =
			// 60 px per tick, positive for a leftward fling.
			offset = (int) ((start.getX() - over.getX()) / endtime * 30);
			handler.postDelayed(this, 30);
		} else if (over.getX() - start.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
			endtime = over.getEventTime() - start.getEventTime();
			handler.removeCallbacks(this);
			currenttime = 0;
			acceleration = (0 - velocityX) / endtime;
			offset = (int) ((start.getX() - over.getX()) / endtime * 30);
			handler.postDelayed(this, 30);
		}
		return false;
	}
	@Override
	public void onLongPress(MotionEvent arg0) {
	}

	/**
	 * One fling tick: applies the fixed offset, redraws and reschedules. With endtime 100, ticks
	 * come at 30, 60, 90 and 120, so four run, moving 240 px in the example above.
	 */
	@Override
	public void run() {
		currenttime += 30;
		breadoffset = offset;
		bRefresh = false;
		invalidate();
		
		// Stops only once currenttime has passed endtime, so one tick always runs past the
		// gesture's own duration.
		if( currenttime > endtime )
		{
			handler.removeCallbacks(this);
		}
		else
		{
			handler.postDelayed(this, 30);
		}
	}
	@Override
	public void onClick(View v) {
	}
}
