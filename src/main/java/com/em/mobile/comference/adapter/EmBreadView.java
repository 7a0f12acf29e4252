/*
 * Draws a one-line, horizontally scrollable breadcrumb of a department path and turns taps on its
 * entries into path changes. When bRefresh is set, onDraw rebuilds recordlist from namelist,
 * placing each name and each arrow separator on a virtual pixel line with a start and an end. It
 * then draws the path left to right if it fits, or right-aligned from its end if it does not.
 * Otherwise onDraw moves the visible right edge, currentend, by breadoffset, which onScroll and
 * the fling Runnable set, and redraws from the stored records, cutting names at the margins with
 * "...". Draws can refill clickItems with hit rectangles, which onTouch matches between press and
 * release to trim namelist and report the chosen node to EmConferenceChooseUI; the record lists,
 * hit rectangles, scroll position and sizes are static and shared by all instances.
 */
package com.em.mobile.comference.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;

import com.em.mobile.EmMainActivity.NODE;
import com.em.mobile.R;
import com.em.mobile.comference.EmConferenceChooseUI;
import com.em.mobile.util.EmPlatFormFunction;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A View that acts as its own touch, click, focus and gesture listener, and also as the Runnable
 * that the fling animation posts to its Handler. Every input path therefore ends by setting the
 * static flags and calling invalidate.
 */
public class EmBreadView extends View implements
		OnFocusChangeListener, OnTouchListener, OnClickListener,
		OnGestureListener, Runnable {
	private static final String TAG = "EmBreadView";


	/**
	 * Set by every constructor to the view just built, so with several views it refers to the most
	 * recent one; the constructors also use it to load the arrow bitmaps.
	 */
	public static EmBreadView instance = null;
	/**
	 * When true, the next onDraw discards recordlist, builds it again from namelist and puts
	 * currentend at the end of the path; the handlers in this class only ever set it to false, so
	 * their redraws reuse the existing records.
	 */
	public static boolean bRefresh = false;
	/**
	 * Entries in display order: the department root, then an arrow separator followed by a name
	 * for each node, then a closing arrow. Consecutive entries touch, so one entry's end is the
	 * next one's start, on a virtual line that begins at 0.
	 */
	public static ArrayList<Record> recordlist = new ArrayList<Record>();
	/**
	 * Nodes of the current path, first to last; onDraw reads it when rebuilding, and onTouch trims
	 * its tail when an earlier entry is tapped.
	 */
	public static ArrayList<NODE> namelist = new ArrayList<NODE>();
	/**
	 * Hit rectangles in view coordinates, appended by onDraw for the names it draws while
	 * clearclickitems is true.
	 */
	public static ArrayList<clickItem> clickItems = new ArrayList<clickItem>();
	/**
	 * onDraw sets bToRight when a rebuilt path overflows and clears it on reaching the end; it
	 * clears bToLeft on reaching the start, and clears both when everything fits.
	 */
	public static boolean bToLeft = false;
	public static boolean bToRight = false;
	/**
	 * When false, onDraw neither clears nor adds to clickItems, so the Rect objects stay the same
	 * between a press and its release; onTouch compares them by identity.
	 */
	public static boolean clearclickitems = true;
	/**
	 * Horizontal scroll step in pixels, added to currentend by the next scroll redraw; positive
	 * values move toward the end of the path.
	 */
	public static int breadoffset = 0;
	/**
	 * Position on the virtual line shown at the right edge of the drawing area; the scroll path
	 * clamps it between startDrawPos and the end of the last record.
	 */
	public static int currentend = 0;
	/**
	 * The hit rectangle under the last ACTION_DOWN; a release counts as a tap only when it lands
	 * in this same rectangle object.
	 */
	public Rect oldrt = null;

	/**
	 * Decoded from resources by the first constructor that finds them null and then shared;
	 * highlighted arrows use the arrowbread_down image.
	 */
	static Bitmap bitmapArrow = null;
	static Bitmap bitmapArrowDown = null;
	private Paint paint = new Paint();

	/**
	 * Fling thresholds; the constructors rescale the distance to the screen width, and a velocity
	 * threshold of 0 accepts any fling that travels far enough.
	 */
	private static int FLING_MIN_DISTANCE = 50;
	private static int FLING_MIN_VELOCITY = 0;

	/**
	 * Spacing sizes for an 800 pixel wide reference screen; the constructors scale them, and
	 * onDraw replaces ARROW with the real width of the arrow bitmap.
	 */
	private static int DISTANCE = 10;
	private static int ARROW = 32;
	private static int LEFT_DISTANCE = 20;
	private static int RIGHT_DISTANCE = 20;
	private static int ARROW_DISTANCE =  ARROW+DISTANCE+DISTANCE;
	private static int Y=55;
	

	/**
	 * One breadcrumb entry: a name, or a null name for an arrow separator, placed on the virtual
	 * line from start to end.
	 */
	class Record implements Comparable<Record> {
		public boolean highlight = false;
		public int start;
		public int end;
		public String name;

		/**
		 * Returns 0 only when start, end and name all match, and 1 for every other pair, so it
		 * acts as an equality test rather than an ordering.
		 */
		public int compareTo(Record another) {
			if (another.start == start && another.end == end
					&& another.name.equals(name))
				return 0;
			return 1;
		}
	}

	/**
	 * Pairs a drawn rectangle with the entry it came from, so onTouch can map a touch point back
	 * to a record and its name.
	 */
	class clickItem {
		Rect rt;
		String name;
		Record record;
	}

	/**
	 * Screen size divided by the 800 by 1280 reference, giving the factors used to scale the
	 * sizes.
	 */
	float paramY = EmPlatFormFunction.getHeightPixs() / (float) 1280;
	float paramX = EmPlatFormFunction.getWidthPixs() / (float) 800;
	

	/**
	 * Receives every event from onTouch and calls back onFling and onScroll on this view.
	 */
	GestureDetector mGestureDetector;
	private Handler handler = new Handler();
	
	private Context context;
	/**
	 * All three constructors do the same setup. They rescale the shared static sizes, which
	 * affects every instance, wire the listeners, prepare the text paint and load the bitmaps if
	 * none are loaded yet.
	 */
	public EmBreadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		float paramY = EmPlatFormFunction.getHeightPixs() / (float) 1280;
		float paramX = EmPlatFormFunction.getWidthPixs() / (float) 800;
		// For example, on a 1080 by 1920 screen paramX is 1.35 and paramY is 1.5, so the fling
		// distance becomes 67, DISTANCE 13, each side margin 27, Y 82 and the text size 47.
		FLING_MIN_DISTANCE = (int) (50 * paramX);
		FLING_MIN_VELOCITY =  0;
		DISTANCE = (int) (10 * paramX);
		RIGHT_DISTANCE = LEFT_DISTANCE = (int) (20 * paramX);
		// Uses whatever ARROW holds at this moment: 32 before any draw, and afterwards the bitmap
		// width that onDraw stored.
		ARROW_DISTANCE =  ARROW+DISTANCE+DISTANCE;
		Y=(int) (55*paramY);

		mGestureDetector = new GestureDetector(this);
		setOnTouchListener(this);
		setOnClickListener(this);
		// Being clickable and long-clickable makes the base View claim the touch stream even when
		// onTouch returns false, so MOVE and UP events keep reaching onTouch and the gesture
		// detector.
		this.setLongClickable(true);
		paint.setTextSize((int) (35 * paramX));
		paint.setColor(Color.BLACK);
		paint.setStyle(Style.FILL);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setAntiAlias(true);
		
		

		// The static bitmaps are decoded only while bitmapArrow is still null, so later instances
		// reuse the first decode.
		instance = this;
		if (null == bitmapArrow) {
			bitmapArrow = BitmapFactory.decodeResource(
					instance.getResources(), R.drawable.arrowbread_up);
			bitmapArrowDown = BitmapFactory.decodeResource(
					instance.getResources(), R.drawable.arrowbread_down);
		}
		this.setOnFocusChangeListener(this);
	}
	/**
	 * Same setup as the two-argument constructor, with a default style attribute passed to View.
	 */
	public EmBreadView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		
		float paramY = EmPlatFormFunction.getHeightPixs() / (float) 1280;
		float paramX = EmPlatFormFunction.getWidthPixs() / (float) 800;
		FLING_MIN_DISTANCE = (int) (50 * paramX);
		FLING_MIN_VELOCITY =  0;
		DISTANCE = (int) (10 * paramX);
		RIGHT_DISTANCE = LEFT_DISTANCE = (int) (20 * paramX);
		ARROW_DISTANCE =  ARROW+DISTANCE+DISTANCE;
		Y=(int) (55*paramY);

		mGestureDetector = new GestureDetector(this);
		setOnTouchListener(this);
		setOnClickListener(this);
		this.setLongClickable(true);
		paint.setTextSize((int) (35 * paramX));
		paint.setColor(Color.BLACK);
		paint.setStyle(Style.FILL);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setAntiAlias(true);
		
		

		instance = this;
		if (null == bitmapArrow) {
			bitmapArrow = BitmapFactory.decodeResource(
					(instance).getResources(), R.drawable.arrowbread_up);
			bitmapArrowDown = BitmapFactory.decodeResource(
					(instance).getResources(), R.drawable.arrowbread_down);
		}
		this.setOnFocusChangeListener(this);
		
	}

	/**
	 * Same setup, for creating the view from code without attributes.
	 */
	public EmBreadView(Context context) {
		
		super(context);
		this.context = context;
		
		float paramY = EmPlatFormFunction.getHeightPixs() / (float) 1280;
		float paramX = EmPlatFormFunction.getWidthPixs() / (float) 800;
		FLING_MIN_DISTANCE = (int) (50 * paramX);
		FLING_MIN_VELOCITY =  0;
		DISTANCE = (int) (10 * paramX);
		RIGHT_DISTANCE = LEFT_DISTANCE = (int) (20 * paramX);
		ARROW_DISTANCE =  ARROW+DISTANCE+DISTANCE;
		Y=(int) (55*paramY);


		mGestureDetector = new GestureDetector(this);
		setOnTouchListener(this);
		setOnClickListener(this);
		this.setLongClickable(true);

		paint.setTextSize((int) (35 * paramX));
		paint.setColor(Color.BLACK);
		paint.setStyle(Style.FILL);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setAntiAlias(true);
		
		

		instance = this;
		if (null == bitmapArrow) {
			bitmapArrow = BitmapFactory.decodeResource(
					instance.getResources(), R.drawable.arrowbread_up);
			bitmapArrowDown = BitmapFactory.decodeResource(
					instance.getResources(), R.drawable.arrowbread_down);
		}
		this.setOnFocusChangeListener(this);
	}

	/**
	 * When focus is lost during a press, drops the pressed entry and redraws from the stored
	 * records while keeping the current hit rectangles.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			if (recordDown != null) {
				recordDown = null;
				clearclickitems = false;
				bRefresh = false;
				this.invalidate();
			}
		}
	}

	/**
	 * Entry under the current press; it is set on ACTION_DOWN and cleared on release, on scroll or
	 * on loss of focus, and onDraw compares it with the entries it draws.
	 */
	Record recordDown = null;

	
	/**
	 * Paints the background band, then takes one of four paths. A scroll redraw from the stored
	 * records goes left to right when currentend is at its minimum, and right to left from
	 * currentend otherwise. A rebuild from namelist goes left to right when everything fits, and
	 * right to left from the last record when it does not. Each path stops at the first entry that
	 * reaches a margin, cutting it if needed.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With clearclickitems false the old list stays as it is, and the draw code below adds
		// nothing to it.
		if (clearclickitems)
			clickItems.clear();

		int breadheight = this.getHeight();
		int width = this.getWidth();
		int width2 = this.getWidth();
		// Width between the two margins; as a value of currentend it puts the first pixel of the
		// path at the left margin.
		int startDrawPos = this.getWidth() - LEFT_DISTANCE - RIGHT_DISTANCE;
		int heightArrow = bitmapArrow.getHeight();
		// From here on ARROW follows the actual bitmap width, while records built earlier used the
		// value it had then.
		ARROW=bitmapArrow.getWidth();
		Paint paint1 = new Paint();
		paint1.setColor(0xffbddefc);
		paint1.setStyle(Style.FILL);
		// A band as tall as the arrow bitmap across the full width, drawn under all entries.
		Rect backrt = new Rect(0, 0, width2, heightArrow);
		
		canvas.drawRect(backrt, paint1);
		Log.d("BREADBREADBREADBREADBREADBREADBREAD", String.format("breadheight:%d,heightArrow:%d",breadheight ,heightArrow));
		FontMetrics fontMetrics = paint.getFontMetrics();
		int fontHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
		Log.d(TAG, "bRefresh=" + bRefresh);
		if (!bRefresh) {
			// The pending scroll is applied before clamping, so a step that is too large just
			// lands on a limit.
			currentend += breadoffset;

			// recordlist must already hold records from a rebuild pass; on an empty list this get
			// throws IndexOutOfBoundsException.
			Record recordlast = (Record) recordlist.get(recordlist.size() - 1);
			Record recordfirst = recordlist.get(0);

			// Clamp to the end of the path; no further scrolling toward the end is possible.
			if (recordlast.end < currentend) {
				currentend = recordlast.end;
				bToRight = false;
			}
			// When the whole path is shorter than startDrawPos both clamps apply and this one
			// wins, which selects left to right drawing.
			if (currentend <= startDrawPos) {
				currentend = startDrawPos;
				// 如果是用来自动恢复回弹距离则需要将此布尔值复位
				bToLeft = false;
			}

			// After the clamp above, this branch runs exactly when currentend equals startDrawPos.
			if (currentend <= startDrawPos) {
				currentend = startDrawPos;
				// 如果staDrawPos是左边缘，说明整个面包屑只有一行，尾巴已经显示出来
				// 直接从左至右绘制项目即可

				int posdraw = LEFT_DISTANCE;
				// Index of the next record to fetch; record 0 is taken by the loop header.
				int index = 1;

				for (Record record = (Record) recordlist.get(0); record != null;) {
					// A named entry is drawn whole when it ends within the right margin; otherwise
					// it is cut to a prefix with "..." and the pass ends.
					if (record.name != null) {
						// 显示矩形中的项目(起点到终点)
						if (posdraw
								+ (int) (paint.measureText(record.name)) <= width
								- RIGHT_DISTANCE) {
							if (clearclickitems) {
								clickItem item = new clickItem();
								item.rt = new Rect(
										posdraw,
										0,
										posdraw
												+ (int) (paint
														.measureText(record.name)),
										breadheight);
								item.name = record.name;
								item.record = record;
								clickItems.add(item);
							}
							// 箭头
							if (record.highlight) {
								float finLen = 0;
								finLen = paint.measureText(record.name);
								
								Paint paint1x = new Paint();
								paint1x.setColor(0xff91c8fb);
								paint1x.setStyle(Style.FILL);
							
								// For the highlighted entry the fill starts where the preceding
								// arrow was drawn and covers it, so the arrow bitmap is painted
								// again on top of the fill.
								Rect rtarrowx = new Rect(posdraw-ARROW-DISTANCE*2,
										0, 
										posdraw+ (int)finLen+DISTANCE, 
										heightArrow);
								canvas.drawRect(rtarrowx, paint1x);
								// 显示箭头
								canvas.drawBitmap(bitmapArrow, posdraw-ARROW-DISTANCE*2
										,  (breadheight - heightArrow) /2, null);
							}


							if (recordDown != null && recordDown == record) {
								canvas.drawText(
										record.name,
										posdraw,
										(breadheight - (fontMetrics.bottom - fontMetrics.top)) / 2.0F - fontMetrics.top - 1.0F,
										paint);
							} else {
								canvas.drawText(
										record.name,
										posdraw,
										(breadheight - (fontMetrics.bottom - fontMetrics.top)) / 2.0F - fontMetrics.top - 1.0F,
										paint);
							}

							// Names advance only by their text width; the spacing comes from the
							// arrow records.
							posdraw += ((int) (paint
									.measureText(record.name)));

						} else {
							
							// 预留三个点点...的宽度
							int hightDrawion = (int) (paint.measureText("..."));
							CharSequence charSequence = record.name;

							// getTextWidths stores one width per character, and the loop below
							// adds them up to find where to cut.
							float widthlist[] = new float[100];
							int length = paint
									.getTextWidths(record.name, widthlist);
							int sumadd = 0;
							// Finds the first character whose width, added to those before it and
							// to the "..." width, passes the right limit, and keeps only the
							// characters before it. Example: posdraw 700, limit 780, "..." 24 wide
							// and 20 per character. One character reaches 744, two reach 764,
							// three reach 784, so two characters plus "..." (64 wide) are drawn,
							// ending at 764.
							for (int nn = 0; nn <= length - 1; nn++) {
								sumadd += (int) widthlist[nn];
								if (posdraw + sumadd + hightDrawion > width
										- RIGHT_DISTANCE) {
									String strWithdot = charSequence
											.subSequence(0, nn).toString()
											+ "...";

									// The shortened text is drawn only if it still fits; either
									// way the pass ends below.
									if (posdraw
											+ (int) (paint
													.measureText(strWithdot)) <= width - RIGHT_DISTANCE) {
										if (clearclickitems) {
											clickItem item = new clickItem();

											item.rt = new Rect(
													posdraw,
													0,
													posdraw
															+ (int) (paint
																	.measureText(strWithdot)),
													breadheight);
											item.name = record.name;
											item.record = record;
											clickItems.add(item);
										}
										// 箭头
										if (record.highlight) {
											float finLen= paint.measureText(record.name);
											Paint paint1x = new Paint();
											paint1x.setColor(0xff91c8fb);
											paint1x.setStyle(Style.FILL);
										
											Rect rtarrowx = new Rect(posdraw-ARROW-DISTANCE*2,
													0, 
													width- RIGHT_DISTANCE, 
													heightArrow);
											canvas.drawRect(rtarrowx, paint1x);
											// 显示箭头
											canvas.drawBitmap(bitmapArrow, posdraw-ARROW-DISTANCE*2
													,  (breadheight - heightArrow) /2, null);
										}
									

										if (recordDown != null
												&& recordDown == record) {
											canvas.drawText(strWithdot,
													posdraw, (breadheight - (fontMetrics.bottom - fontMetrics.top)) / 2.0F - fontMetrics.top - 1.0F,
													paint);
										} else {
											canvas.drawText(
													strWithdot,
													posdraw,
													(breadheight - (fontMetrics.bottom - fontMetrics.top)) / 2.0F - fontMetrics.top - 1.0F,
													paint);
										}							
									}
									// Nothing to the right of a cut name can be visible, so the
									// scroll step is used up and drawing stops.
									breadoffset = 0;
									return;
								}

							}
						}
					} else {
						// For an arrow entry, the space left before the right margin decides
						// whether it is skipped, cropped, drawn whole as the last item, or drawn
						// and passed. If DISTANCE or less remains, nothing more fits.
						if (width - RIGHT_DISTANCE - posdraw <= DISTANCE) {
							breadoffset = 0;
							return;
						}
						// With more than DISTANCE but less than DISTANCE plus ARROW left, only the
						// left part of the arrow fits.
						if (width - RIGHT_DISTANCE - posdraw > DISTANCE
								&& width - RIGHT_DISTANCE - posdraw < DISTANCE
										+ ARROW) {
							// 只剩部分箭头的空间，截取箭头绘制
							if (record.highlight) {
								// Keeps the left columns of the bitmap up to the margin. Example:
								// width 800, right margin 20, posdraw 750, DISTANCE 10, ARROW 32.
								// That leaves 30 pixels, so a 20 pixel slice is drawn at 760 and
								// ends at 780.
								Bitmap bmp = Bitmap
										.createBitmap(
												bitmapArrowDown,
												0,
												0,
												width- RIGHT_DISTANCE
												- posdraw-DISTANCE,
												heightArrow);
								canvas.drawBitmap(bmp, posdraw+DISTANCE
										, (breadheight - heightArrow) / 2, null);
								
								breadoffset = 0;
							} else {
								Bitmap bmp = Bitmap
										.createBitmap(
												bitmapArrow,
												0,
												0,
												width- RIGHT_DISTANCE
												- posdraw-DISTANCE,
												heightArrow);
								
								canvas.drawBitmap(bmp, posdraw+DISTANCE
										, (breadheight - heightArrow) / 2, null);

								breadoffset = 0;
							}
							return;
						} else if (width - RIGHT_DISTANCE - posdraw >= DISTANCE
								+ ARROW
								&& width - RIGHT_DISTANCE - posdraw < DISTANCE
										+ ARROW + DISTANCE) {
							// The whole arrow fits, but no room would be left after it, so it is
							// the last thing drawn.
							if (record.highlight) {
								canvas.drawBitmap(bitmapArrowDown, posdraw+DISTANCE,
										(breadheight - heightArrow) / 2, null);

								breadoffset = 0;
							} else {
								canvas.drawBitmap(bitmapArrow, posdraw+DISTANCE,
										(breadheight - heightArrow) / 2, null);

								breadoffset = 0;
							}
							return;
						}


						// Enough room remains, so the arrow is drawn and the loop goes on to the
						// next record.
						if (record.highlight) {
							canvas.drawBitmap(bitmapArrowDown, posdraw+DISTANCE,
									(breadheight - heightArrow) / 2, null);
						} else {
							canvas.drawBitmap(bitmapArrow, posdraw+DISTANCE,
									(breadheight - heightArrow) / 2, null);
						}
						// Advances by the record width plus one more DISTANCE.
						posdraw += (int) (record.end - record.start+DISTANCE); // 留出箭头位置；
					}

					// The loop ends once the last record has been handled.
					if (index >= recordlist.size())
						break;
					record = recordlist.get(index++);
				} // end of for

			} else {
				// currentend>staDrawPos
				// 说明currentEnd在staDrawPos之后,有一部分白色区域需要填充，自动跑到从右至左绘制


				int posdraw = 0;
				// Counts the records passed over by the search below, so it ends as the index of
				// recordEnd.
				int index = 0;

				// 从currentend点需要绘制的是currentEnd的record
				Record recordEnd = null;
				{
					// Finds the record whose range holds currentend. On a shared boundary the
					// earlier record wins, because the search stops at the first match. The clamps
					// above are what keep currentend inside the path for this search.
					Iterator<Record> iterator = recordlist.iterator();
					while (iterator.hasNext()) {
						Record record = (Record) iterator.next();
						if (currentend >= record.start
								&& currentend <= record.end) {
							recordEnd = record;
							break;
						}
						index++;
					}
				}
				// Right-aligns the found record at the right margin; the branches below may move
				// posdraw to where its visible part begins.
				posdraw = width - RIGHT_DISTANCE
						- (recordEnd.end - recordEnd.start);

				if (recordEnd.name != null) {

					// Only part of the name lies left of currentend, so a prefix with "..." is
					// shown, right-aligned at the margin.
					if (currentend < recordEnd.end) {
						// 预留三个点点...的宽度
						int hightDrawion = (int) (paint.measureText("..."));
						CharSequence charSequence = recordEnd.name;

						float widthlist[] = new float[100];
						int length = paint.getTextWidths(recordEnd.name,
								widthlist);
						int sumadd = 0;
						for (int nn = 0; nn <= length - 1; nn++) {
							sumadd += (int) widthlist[nn];
							// Cuts where the prefix width plus "..." would pass currentend.
							// Example: start 500, currentend 560, "..." 24 wide and 20 per
							// character. One character gives 544 and two give 584, so one
							// character plus "..." (44 wide) is drawn, ending at the margin.
							if (recordEnd.start + sumadd + hightDrawion > currentend) {
								int len = (int) (paint.measureText(recordEnd.name
										.subSequence(0, nn).toString() + "..."));
								posdraw = width - RIGHT_DISTANCE - len;
								String strWithdot = charSequence.subSequence(
										0, nn).toString()
										+ "...";

								if (clearclickitems) {
									clickItem item = new clickItem();
									item.rt = new Rect(posdraw,
											0,
											posdraw
													+ (int) (paint
															.measureText(strWithdot)),
											breadheight);

									item.name = recordEnd.name;
									item.record = recordEnd;
									clickItems.add(item);
								}

								if (recordDown != null
										&& recordDown == recordEnd) {
									canvas.drawText(strWithdot,
											posdraw,
											(breadheight - (fontMetrics.bottom - fontMetrics.top)) / 2.0F - fontMetrics.top - 1.0F,
											paint);
								} else {
									canvas.drawText(
											strWithdot,
											posdraw,
											(breadheight - (fontMetrics.bottom - fontMetrics.top)) / 2.0F - fontMetrics.top - 1.0F,
											paint);
								}
								break;
							}
						}// end of for
					} else {
						// The whole name is visible, so it is drawn from posdraw at full width.
						if (clearclickitems) {
							clickItem item = new clickItem();
							item.rt = new Rect(
									posdraw,
									0,
									posdraw
											+ (int) (paint
													.measureText(recordEnd.name)),
									breadheight);

							item.name = recordEnd.name;
							item.record = recordEnd;
							clickItems.add(item);
						}
						// 箭头
						if (recordEnd.highlight) {
							float finLen = 0;
							finLen = paint.measureText(recordEnd.name);
							
							Paint paint1x = new Paint();
							paint1x.setColor(0xff91c8fb);
							paint1x.setStyle(Style.FILL);
						
							Rect rtarrow = new Rect(posdraw- ARROW-DISTANCE*2,
									0, 
									posdraw+ (int) finLen+DISTANCE, 
									heightArrow);
							canvas.drawRect(rtarrow, paint1x);
							
							// 显示箭头
							canvas.drawBitmap(bitmapArrow, posdraw-ARROW-DISTANCE*2
									,  (breadheight - heightArrow) /2, null);
						}

						if (recordDown != null && recordDown == recordEnd) {
							canvas.drawText(recordEnd.name,
									posdraw,
									(breadheight - (fontMetrics.bottom - fontMetrics.top)) / 2.0F - fontMetrics.top - 1.0F,
									paint);

						} else {
							canvas.drawText(
									recordEnd.name,
									posdraw,
									(breadheight - (fontMetrics.bottom - fontMetrics.top)) / 2.0F - fontMetrics.top - 1.0F,
									paint);
						}
					}

				} else {// 是箭头

					// For an arrow entry, nothing is drawn while currentend is within DISTANCE of
					// its start. Further in, only the arrow's left part is shown, ending at the
					// margin, and near its end the whole bitmap is drawn.
					if (currentend > recordEnd.start + DISTANCE) {
						if (currentend > recordEnd.start + DISTANCE
								&& currentend < recordEnd.end - DISTANCE) {
							if (recordEnd.highlight) {
								// The slice is currentend minus start minus DISTANCE wide and is
								// drawn flush against the right margin.
								Bitmap bmp2 = Bitmap
										.createBitmap(
												bitmapArrowDown,
												0,
												0,
												currentend
														- (recordEnd.start + DISTANCE),
												heightArrow);
								canvas.drawBitmap(bmp2, width - RIGHT_DISTANCE
										- bmp2.getWidth(),
										(breadheight - heightArrow) / 2, null);
							} else {
								Bitmap bmp2 = Bitmap
										.createBitmap(
												bitmapArrow,
												0,
												0,
												currentend
														- (recordEnd.start + DISTANCE),
												heightArrow);
								canvas.drawBitmap(bmp2, width - RIGHT_DISTANCE
										- bmp2.getWidth(),
										(breadheight - heightArrow) / 2, null);
							}
						} else if (currentend >= recordEnd.end - DISTANCE) {
							// The whole arrow is placed DISTANCE after the record's right-aligned
							// start.
							if (recordEnd.highlight) {
								Log.d("ffffffffffffffffffffffffff",
										"fffffffffffffffffffffffffffffff");
								canvas.drawBitmap(bitmapArrowDown, posdraw
										+ DISTANCE,
										(breadheight - heightArrow) / 2, null);
							} else {
								canvas.drawBitmap(bitmapArrow, posdraw
										+ DISTANCE,
										(breadheight - heightArrow) / 2, null);
							}
						}
					}
					// Left edge of the visible part of the arrow record, which becomes the right
					// edge of the record before it.
					posdraw = width - RIGHT_DISTANCE
							- (currentend - recordEnd.start);
				}
				// 上面是绘制currentEdn 的record和多余的item
				index--;

				// 下面是绘制前面的item和item
				if (index < 0) {
					// recordEnd was the first record, so nothing remains to its left.
					breadoffset = 0;
					return;
				}
				recordEnd = recordlist.get(index);
				// Walks back toward the first record, placing each one left of the previous, until
				// one crosses the left margin.
				while (recordEnd != null) {

					// 当前项目的右边界
					int posright = posdraw;
					// posright is this record's right edge, and posdraw becomes its left edge.
					posdraw = (int) (posdraw - (recordEnd.end - recordEnd.start));
					// The record fits entirely between the margins.
					if (posdraw >= LEFT_DISTANCE) {
						if (recordEnd.name != null) {
							// 显示矩形中的项目(起点到终点)
							if (clearclickitems) {
								clickItem item = new clickItem();
								item.rt = new Rect(
										posdraw,
										0,
										posdraw
												+ (int) (paint
														.measureText(recordEnd.name)),
										breadheight);
								item.name = recordEnd.name;
								item.record = recordEnd;
								clickItems.add(item);
							}
							// 箭头
							if (recordEnd.highlight) {
								float finLen = 0;
								finLen = paint.measureText(recordEnd.name);

								Paint paint1x = new Paint();
								paint1x.setColor(0xff91c8fb);
								paint1x.setStyle(Style.FILL);
							
								Rect rtarrow = new Rect(posdraw- ARROW-DISTANCE*2,
										0, 
										posdraw+ (int) finLen+DISTANCE, 
										heightArrow);
								canvas.drawRect(rtarrow, paint1x);
								
								canvas.drawBitmap(bitmapArrow, posdraw-ARROW-DISTANCE*2
										,  (breadheight - heightArrow) /2, null);
							}
							
							if (recordDown != null
									&& recordDown == recordEnd) {
								canvas.drawText(
										recordEnd.name,
										posdraw,
										(breadheight - (fontMetrics.bottom - fontMetrics.top)) / 2.0F - fontMetrics.top - 1.0F,
										paint);
							} else {
								canvas.drawText(
										recordEnd.name,
										posdraw,
										(breadheight - (fontMetrics.bottom - fontMetrics.top)) / 2.0F - fontMetrics.top - 1.0F,
										paint);
								
							}
					
						} else {
							// 是箭头
							if (recordEnd.highlight) {
								canvas.drawBitmap(bitmapArrowDown, posdraw,
										(breadheight - heightArrow) /2, null);
							} else {
								canvas.drawBitmap(bitmapArrow, posdraw,
										(breadheight - heightArrow) /2, null);		
							}
						}

					} else {
						// drawPos-recordEnd.end<=PosLeft
						// 需要考虑绘制或者不绘制的问题
						if (recordEnd.name == null) {
							// An arrow crossing the left margin shows only its right part if it
							// has more than DISTANCE but less than DISTANCE plus ARROW of room.
							// With at least DISTANCE plus ARROW, the whole bitmap is drawn, ending
							// DISTANCE before posright. Either way the walk stops.
							if (posright- LEFT_DISTANCE > DISTANCE) {
								if (posright- LEFT_DISTANCE > DISTANCE
										&& posright- LEFT_DISTANCE < DISTANCE
												+ ARROW) {
									if (recordEnd.highlight) {
										// Keeps the right columns of the bitmap. Example: posright
										// 45, left margin 20, DISTANCE 10, ARROW 32. The room is
										// 25, so 15 columns starting at column 17 are drawn from x
										// 20 to 35.
										Bitmap  rr = Bitmap
												.createBitmap(
														bitmapArrowDown,
														ARROW
																- (posright- LEFT_DISTANCE- DISTANCE),
														0,
														posright- LEFT_DISTANCE- DISTANCE,
														heightArrow);
										canvas.drawBitmap(rr,
												LEFT_DISTANCE,
												(breadheight - heightArrow) /2, null);
									} else {

										Bitmap rr =Bitmap
												.createBitmap(
														bitmapArrow,
														ARROW
																- (posright- LEFT_DISTANCE- DISTANCE),
														0,
														posright- LEFT_DISTANCE- DISTANCE,
														heightArrow);
										canvas.drawBitmap(rr,
												LEFT_DISTANCE,
												(breadheight - heightArrow) /2, null);
									}
								} else if (posright- LEFT_DISTANCE >= DISTANCE
										+ ARROW) {
									if (recordEnd.highlight) {
										canvas.drawBitmap(bitmapArrowDown,
												posright- (DISTANCE + ARROW),
												(breadheight - heightArrow) /2, null);
									} else {
										canvas.drawBitmap(bitmapArrow, posright
												- (DISTANCE + ARROW),
												(breadheight - heightArrow) /2, null);
									}
								}
							}
							breadoffset = 0;
							break;
						} else {

							// A name crossing the left margin keeps a suffix after "...", measured
							// from the last character backwards.
							int hightDrawion = (int) (paint.measureText("..."));
							CharSequence charSequence = recordEnd.name;

							float widthlist[] = new float[100];
							int length = paint
									.getTextWidths(recordEnd.name, widthlist);
							int sumadd = 0;
							for (int nn = length - 1; nn >= 0; nn--) {
								sumadd += (int) widthlist[nn];
								// Example: posright 100, left margin 20, "..." 24 wide and 20 per
								// character. One character leaves 56, two leave 36 and three leave
								// 16, which is below the margin. So the last two characters follow
								// "...", and the 64 wide text starts at 36.
								if (posright - (sumadd + hightDrawion) < LEFT_DISTANCE) {
									String strWithdot = "..."
											+ charSequence
													.subSequence(nn + 1,
															length)
													.toString();

									// The shortened text is drawn only if it clears the margin;
									// the walk ends either way.
									if (posright
											- (int) (paint
													.measureText(strWithdot)) >= LEFT_DISTANCE) {
										if (clearclickitems) {
											clickItem item = new clickItem();
											item.rt = new Rect(
													posright
															- (int) (paint
																	.measureText(strWithdot)),
													0,
													posright,
													breadheight);
											item.name = recordEnd.name;
											item.record = recordEnd;
											clickItems.add(item);
										}

										// 箭头
										if (recordEnd.highlight) {
											float finLen = 0;
											finLen = paint.measureText(recordEnd.name);
											
											Paint paint1x = new Paint();
											paint1x.setColor(0xff91c8fb);
											paint1x.setStyle(Style.FILL);
										
											Rect rtarrowx = new Rect(posdraw-ARROW-DISTANCE*2,
													0, 
													posdraw+ (int) (paint
															.measureText(strWithdot))+DISTANCE, 
													heightArrow);
											canvas.drawRect(rtarrowx, paint1x);
											// 显示箭头
											
											canvas.drawBitmap(bitmapArrow, posdraw-ARROW-DISTANCE*2
													,  (breadheight - heightArrow) /2, null);

											
										}
										
										if (recordDown != null
												&& recordDown == recordEnd) {
											canvas.drawText(strWithdot,
													posright
															- (int) (paint
																	.measureText(strWithdot)),
													(breadheight - (fontMetrics.bottom - fontMetrics.top)) / 2.0F - fontMetrics.top - 1.0F,
													paint);
										} else {
											canvas.drawText(
													strWithdot,
													posright
															- (int) (paint
																	.measureText(strWithdot)),
													(breadheight - (fontMetrics.bottom - fontMetrics.top)) / 2.0F - fontMetrics.top - 1.0F,
													paint);
										}
									}
									breadoffset = 0;
									return;
								}

							}

						}

					}
					// Steps to the previous record and stops after record 0.
					index--;
					if (index < 0)
						break;

					recordEnd = recordlist.get(index);
				}// end of while

				// The scroll step has been used, so it is reset for the next pass.
				breadoffset = 0;
			}// end of currentend>staDrawPos
		} else {
			// Rebuild: lays out the path again on the virtual line from namelist.
			recordlist.clear();
			// The department root always comes first, from 0 to its text width.
			Record record = new Record();
			record.start = 0;
			record.end = (int) paint.measureText(context.getString(R.string.department).toString());
			record.name = (context.getString(R.string.department)).toString();
			recordlist.add(record);

			int sumlen = 0 + (int) paint.measureText(context.getString(R.string.department).toString());
			for (NODE node : namelist) {
				record = new Record();
				record.start = (int) sumlen;
				// Arrow separators span DISTANCE, ARROW and DISTANCE; name records span their text
				// width.
				record.end = (int) (sumlen + DISTANCE + ARROW + DISTANCE);
				recordlist.add(record);

				sumlen += (DISTANCE + ARROW + DISTANCE);
				record = new Record();
				record.start = (int) sumlen;
				record.end = (int) (sumlen + paint
						.measureText(node.getName()));
				record.name = node.getName();

				recordlist.add(record);

				sumlen += (int) paint.measureText(node.getName());
			}// end of for

			// record is now the last name record, or the root when namelist is empty, and is
			// marked as the current entry.
			record.highlight = true;
			// Closing arrow, DISTANCE plus ARROW wide and highlighted. Example: root 80 wide, one
			// node 60 wide, DISTANCE 10, ARROW 32. The root spans 0 to 80, the arrow 80 to 132,
			// the name 132 to 192 and the closing arrow 192 to 234, so currentend becomes 234.
			record = new Record();
			record.start = (int) sumlen;
			record.end = (int) (sumlen + DISTANCE + ARROW);
			record.highlight = true;
			recordlist.add(record);

			// A rebuild starts with the end of the path at the right edge.
			currentend = recordlist.get(recordlist.size() - 1).end;
			bToRight = false;
			Record recordlast = recordlist.get(recordlist.size() - 1);
			// Everything fits when the path end plus the left margin stays inside the right
			// margin; it is then drawn left to right straight from namelist.
			if (recordlast.end + LEFT_DISTANCE <= width - RIGHT_DISTANCE) {
				int posdraw = LEFT_DISTANCE;
				// 名称项在recordlist中的下标，与箭头项交替排列
				int index = 2;

				if (clearclickitems) {
					clickItem item = new clickItem();
					item.rt = new Rect(
							posdraw,
							0,
							posdraw
									+ (int) (paint.measureText((context.getString(R.string.department)).toString())),
							breadheight);
					item.name = (context.getString(R.string.department)).toString();
					item.record = recordlist.get(0);
					clickItems.add(item);
				}
				if (recordDown != null && recordDown == recordlist.get(0)) {
					canvas.drawText(
							context.getString(R.string.department).toString(),
							posdraw,
							(breadheight - (fontMetrics.bottom - fontMetrics.top)) / 2.0F - fontMetrics.top - 1.0F,
							paint);
				} else {
					canvas.drawText(
							context.getString(R.string.department).toString(),
							posdraw,
							(breadheight - (fontMetrics.bottom - fontMetrics.top)) / 2.0F - fontMetrics.top - 1.0F,
							paint);
				}

				posdraw += (int) (paint
						.measureText(context.getString(R.string.department).toString()));
				posdraw += DISTANCE;

				int ss=0;
				// The last node gets the highlight fill and white text.
				NODE nodelast=namelist.isEmpty() ? null : namelist.get(namelist.size()-1);
				for (NODE node : namelist) {

					ss++;
					String text = node.getName();
					// The fill covers the node's arrow, its text and three DISTANCE gaps.
					if(nodelast == node){
						
						int width34 = (int) (paint
								.measureText(text));
					
						
						Paint paint1x = new Paint();
						paint1x.setColor(0xff91c8fb);
						paint1x.setStyle(Style.FILL);
					
						Rect rtarrow = new Rect(posdraw,
								0, 
								posdraw+ width34+((DISTANCE*3)+ARROW), 
								heightArrow);
						canvas.drawRect(rtarrow, paint1x);
					
					}
					


					// 箭头
					canvas.drawBitmap(bitmapArrow, posdraw, (breadheight - heightArrow) /2, null);
				
					// Moves past the arrow and two DISTANCE gaps to where the name starts.
					posdraw += ARROW + DISTANCE * 2;
					
					// 起点到终点的间距所画的矩形(起点)
					if (clearclickitems) {
						clickItem item = new clickItem();
						item.rt = new Rect(
								posdraw,
								0,
								posdraw + (int) (paint.measureText(text)),
								breadheight);
						item.name = text;
						// index follows the name records, which sit at even positions from 2 on.
						item.record = recordlist.get(index);
						clickItems.add(item);
					}
					if (recordDown != null
							&& recordDown == recordlist.get(index)) {
						canvas.drawText(
								text,
								posdraw,
								(breadheight - (fontMetrics.bottom - fontMetrics.top)) / 2.0F - fontMetrics.top - 1.0F,
								paint);
						
					} else {
						// The paint is shared, so white is set for the last name only for this
						// call, and black is restored right after.
						if(ss == namelist.size()){
							paint.setColor(0xffffffff);
							
						}
						canvas.drawText(
								text,
								posdraw,
								(breadheight - (fontMetrics.bottom - fontMetrics.top)) / 2.0F - fontMetrics.top - 1.0F,
								paint);
						paint.setColor(0xff000000);
					}

					posdraw += (int) (paint.measureText(text));
					posdraw += DISTANCE;

					index += 2;
				} // end of for

				// The closing arrow uses the down bitmap, matching its highlighted record.
				canvas.drawBitmap(bitmapArrowDown, posdraw, (breadheight - heightArrow) /2, null);

				bToLeft = false;
				bToRight = false;

			} else {
				// Overflow: draws from the last record leftwards, with its end at the right
				// margin, until a record crosses the left margin.
				Log.d("bbbbbbbbbbbbbbbbbbbbbbbbbbbb",
						"bbbbbbbbbbbbbbbbbbbbbbbbbbbbbb");
				// 放不下全部项目，从右至左绘制


				int posdraw = 0;
				int index = recordlist.size() - 1;

				Record recordlastx = recordlist.get(index);

				bToLeft = false;
				bToRight = true;

				currentend = recordlastx.end;
				posdraw = width - RIGHT_DISTANCE;

				// 下面是绘制前面的item
				while (recordlastx != null) {

					// 当前项目的右边界
					int posright = posdraw;
					// posright and posdraw bound the current record; spacing comes from the record
					// widths plus a DISTANCE after each name.
					posdraw = posdraw - (recordlastx.end - recordlastx.start);
					// Here the test is strictly greater than the margin, while the scroll path
					// also accepts equality.
					if (posdraw > LEFT_DISTANCE) {
						// 需要绘制
						if (recordlastx.name != null) {
							// 显示矩形中的项目
							int widthdraw = (int) paint
									.measureText(recordlastx.name);
							if (clearclickitems) {
								clickItem item = new clickItem();
								item.rt = new Rect(
										posdraw,
										0,
										posdraw
												+ (int) (paint
														.measureText(recordlastx.name)),
										breadheight);

								item.name = recordlastx.name;
								item.record = recordlastx;
								clickItems.add(item);
							}
							// Highlighted names get the fill behind them and white text; the
							// colour goes back to black before the next name is drawn.
							if (recordlastx.highlight) {
								Paint paint1x = new Paint();
								paint1x.setColor(0xff91c8fb);
								paint1x.setStyle(Style.FILL);
							
								Rect rtarrowx = new Rect(posdraw-ARROW-DISTANCE,
										0, 
										posdraw+ widthdraw+DISTANCE, 
										heightArrow);
								canvas.drawRect(rtarrowx, paint1x);
							}

							if (recordlastx.highlight) {
								paint.setColor(0xffffffff);
							}
							canvas.drawText(
									recordlastx.name,
									posdraw,
									(breadheight - (fontMetrics.bottom - fontMetrics.top)) / 2.0F - fontMetrics.top - 1.0F,
									paint);

							paint.setColor(0xff000000);

							// An extra DISTANCE gap separates each name from the arrow to its
							// left.
							posdraw -= DISTANCE;

						} else {
							// 是箭头
							if (recordlastx.highlight) {
								canvas.drawBitmap(bitmapArrowDown, posdraw+DISTANCE, (breadheight - heightArrow) /2, null);
							} else {
								canvas.drawBitmap(bitmapArrow, posdraw+DISTANCE,
										(breadheight - heightArrow) /2, null);
							}

						}
						// end of 需要绘制

					} else {
						// 需要考虑绘制或者不绘制的问题
						if (recordlastx.name == null) {
							// An arrow crossing the margin follows the same cropping rule as in
							// the scroll path, but always uses the normal bitmap; the walk then
							// ends.
							if (posright - LEFT_DISTANCE > DISTANCE) {
								if (posright - LEFT_DISTANCE > DISTANCE
										&& posright - LEFT_DISTANCE < DISTANCE
												+ ARROW) {

									Bitmap rr = Bitmap
											.createBitmap(
													bitmapArrow,
													ARROW
															- (posright - LEFT_DISTANCE- DISTANCE),
													0,
													posright - LEFT_DISTANCE- DISTANCE,
													heightArrow);
									canvas.drawBitmap(rr, LEFT_DISTANCE, (breadheight - heightArrow) /2,
											null);

								} else if (posright - LEFT_DISTANCE >= DISTANCE
										+ ARROW) {
									canvas.drawBitmap(bitmapArrow, posright
											- (DISTANCE + ARROW), (breadheight - heightArrow) /2, null);
								}
							}
							break;
						} else {
							// A name crossing the margin keeps a suffix after "...", as in the
							// scroll path, and the pass then returns.
							int hightDrawion = (int) (paint.measureText("..."));
							CharSequence charSequence = recordlastx.name;

							float widthlist[] = new float[100];
							int length = paint
									.getTextWidths(recordlastx.name, widthlist);
							int sumadd = 0;
							for (int nn = length - 1; nn >= 0; nn--) {
								sumadd += (int) widthlist[nn];
								if (posright - (sumadd + hightDrawion) < LEFT_DISTANCE) {

									String strWithdot = "..."
											+ charSequence
													.subSequence(nn + 1,
															length).toString();

									if (posright
											- (int) (paint
													.measureText(strWithdot)) >= LEFT_DISTANCE) {
										if (clearclickitems) {
											clickItem item = new clickItem();
											item.rt = new Rect(
													posright
															- (int) (paint
																	.measureText(strWithdot)),
													0,
													posright,
													breadheight);
											item.name = recordlastx.name;
											item.record = recordlastx;
											clickItems.add(item);
										}

										canvas.drawText(
												strWithdot,
												posright
														- (int) (paint
																.measureText(strWithdot)) - DISTANCE,
												(breadheight - (fontMetrics.bottom - fontMetrics.top)) / 2.0F - fontMetrics.top - 1.0F,
												paint);
									}
									return;
								}

							}

						}

					}
					// Moves to the previous record.
					index--;

					recordlastx = recordlist.get(index);
				}// end of while

			}

		}

	}

	/**
	 * Handles press and release on the hit rectangles, then passes every event to the gesture
	 * detector. A press records the entry and freezes clickItems. A release in that same rectangle
	 * moves the path back to the tapped entry.
	 */
	public boolean onTouch(View v, MotionEvent event) {

		int posx = (int) event.getX();
		int posy = (int) event.getY();

		// Only the first rectangle that contains the point is acted on.
		Iterator<clickItem> iterator = clickItems.iterator();
		while (iterator.hasNext()) {
			clickItem item = (clickItem) iterator.next();

			Rect rt = item.rt;
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (!rt.contains(posx, posy)) {
					continue;
				}
				// Identity check: the rectangle must be the very object seen at press time, which
				// holds only if no redraw rebuilt clickItems in between.
				if (rt == oldrt) {
					
					// Tapping the root empties the path and reports no current node; it returns
					// before the gesture detector sees the release.
					if((context.getString(R.string.department)).toString().equals(item.name)){
						synchronized (EmConferenceChooseUI.items) {
							namelist.clear();
							recordDown = null;
							EmConferenceChooseUI.setCurrentNode(null);
							return false;
						}
						
					}
					// namelist is changed while holding the lock on EmConferenceChooseUI.items.
					synchronized (EmConferenceChooseUI.items) {
						int indexx=namelist.size()-1;
						for (int nn = indexx; nn >= 0; nn--) {
							// Searches from the end for the node whose name is the tapped item's
							// name.
							if (namelist.get(nn).getName() == item.name) {
								// Removes the nodes after the match, so the match becomes the last
								// node. Example: with path A, B, C and B tapped, C is removed and
								// B is reported as the current node.
								for (int n = indexx; n > nn; n--) {
									namelist.remove(n);
								}
								recordDown = null;
								EmConferenceChooseUI.setCurrentNode(namelist
										.get(nn));
								return false;
							}
						}
					}
				}

				// A release in a different rectangle is not a tap.
				oldrt = null;
				break;
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (!rt.contains(posx, posy)) {
					continue;
				}
				// Remembers the pressed rectangle and entry, and keeps clickItems fixed until
				// release.
				oldrt = rt;
				recordDown = item.record;
				clearclickitems = false;
				break;
			}
		}
		// Any release clears the press state. The redraw keeps the layout and builds the hit
		// rectangles again.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			oldrt = null;
			if (recordDown != null) {
				recordDown = null;
				clearclickitems = true;
				bRefresh = false;
				this.invalidate();
			}
		}
		// Scrolls and flings start here, as the detector calls back onScroll and onFling.
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * Fling animation state, written by onFling and read by run: pixels per step, gesture duration
	 * in milliseconds, and time stepped so far.
	 */
	private int offset;
	private long endtime;
	private long currenttime;
	private float acceleration;

	// Fling效果：run()每30毫秒按offset移动一次，直到经过endtime
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Left swipe: the finger moved left by more than FLING_MIN_DISTANCE.
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {// 左滑
			// The animation lasts as long as the swipe took, and any animation already running is
			// cancelled first.
			endtime = e2.getEventTime() - e1.getEventTime();
			handler.removeCallbacks(this);
			currenttime = 0;
			acceleration = (0 - velocityX) / endtime;

			// Average pixels per millisecond of the swipe, times the 30 ms step. Example: from x
			// 400 to 100 in 150 ms gives 60 per step; run then fires at 30, 60, 90, 120, 150 and
			// 180 ms and stops after the sixth step.
			offset = (int) (((e1.getX() - e2.getX()) / endtime) * 30);
			handler.postDelayed(this, 30);
		} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {// 右滑
			// Right swipe: the same formula gives a negative offset, which moves currentend toward
			// the start.
			endtime = e2.getEventTime() - e1.getEventTime();
			handler.removeCallbacks(this);
			currenttime = 0;
			acceleration = (0 - velocityX) / endtime;
			offset = (int) (((e1.getX() - e2.getX()) / endtime) * 30);
			handler.postDelayed(this, 30);

		}
		return false;
	}

	/**
	 * Nothing happens on down; press handling is done in onTouch.
	 */
	public boolean onDown(MotionEvent e) {
		return false;
	}

	public void onClick(View v) {

	}

	public void onLongPress(MotionEvent e) {

	}

	/**
	 * Any drag stops a running fling. If an entry is pressed, the first scroll cancels the press
	 * and rebuilds the hit rectangles without moving.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		handler.removeCallbacks(this);
		float offset = distanceX;
		if (recordDown != null) {
			recordDown = null;
			clearclickitems = true;
			bRefresh = false;
			this.invalidate();
			return false;
		}
		// The distance is measured from the previous scroll callback (distanceX), not from the
		// gesture's first down event. onDraw adds breadoffset to currentend on its next pass.
		breadoffset = (int) offset;
		bRefresh = false;
		this.invalidate();
		return false;
	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * One fling step: hands offset to onDraw and reposts every 30 ms until the stepped time passes
	 * endtime. breadoffset is assigned, not added, so steps that arrive before a draw overwrite
	 * one another.
	 */
	@Override
	public void run() {
		currenttime += 30;
		breadoffset = offset;
		bRefresh = false;
		this.invalidate();
		if (currenttime > endtime) {
			handler.removeCallbacks(this);
		} else
			handler.postDelayed(this, 30);
	}
}// end of class
