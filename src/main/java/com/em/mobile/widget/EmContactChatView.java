/*
 * Draws a scrollable chat transcript onto a single canvas and turns a long press on a message
 * bubble into a copy request. Callers add or clear records under a lock on Items. Each change
 * posts REFRESHCHATLIST to a Handler, which walks the records again to compute the total content
 * height, resizes the view through its LinearLayout parameters, and invalidates it. onDraw then
 * lays out time headers and bubbles with the same vertical rules, and stores each bubble's
 * rectangle with its text in mapCopy. dispatchTouchEvent records the press point and schedules its
 * own long-press check, and onLongClick looks that point up in mapCopy.
 */
package com.em.mobile.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The height computed in the REFRESHCHATLIST handler and the y advance in onDraw must stay in
 * step, or the view's height will not match what is drawn.
 */
public class EmContactChatView extends View implements View.OnLongClickListener {
    /**
     * The what code handled by uiHandler to recompute the height and redraw.
     */
    protected static final int REFRESHCHATLIST = 257;
	/**
	 * Maps each drawn bubble's rectangle, in view coordinates, to the record's raw text without
	 * any sender prefix. onDraw rebuilds it on every pass and onLongClick reads it.
	 */
	Map< Rect, String> mapCopy = new HashMap<Rect, String>();
    public static int margin = 10;
    public static int xOffset = 20;
    public static int yOffset = 15;
    public static int maxlength = 365;
    public static int minlength = 160;
    public static int bottom = 10;
    /**
     * These are computed once at class initialisation: 160 - 2*10 = 140 and 365 - 2*10 = 345.
     * Assigning minlength or maxlength later does not change these two values.
     */
    public static int textminlength = minlength - margin * 2;
    public static int textmaxlength = maxlength - margin * 2;
    public static int TAG_UP = 15;
    public static int TAG_DOWN = 5;
    /**
     * Must be set through setScrollView before a draw that reaches the auto-scroll check at the
     * end of onDraw.
     */
    ScrollView sv;
    /**
     * Set by each height refresh and cleared by the first draw that scrolls, so one refresh
     * scrolls the view at most once.
     */
    boolean bNeedScroll = false;
	Context context;
	Handler uiHandler;
	/**
	 * When true, onDraw does not scroll to the bottom.
	 */
	public boolean bhistory = false;

	/**
	 * Guarded by synchronizing on the list itself. Writers may run on any thread, while the
	 * handler and onDraw read it.
	 */
	ArrayList<ITEMRECORD> Items = new ArrayList<ITEMRECORD>();
	private Paint paintLocalBg = new Paint();
	private Paint paintPeerBg = new Paint();
	private Paint paintTime = new Paint();
	private Paint paintText = new Paint();
	private Paint paintDepartment = new Paint();
	private Paint paintRole = new Paint();
	private Paint paintName = new Paint();

	/**
	 * Marks a half-open character range [start, end) of the string being wrapped, as passed to
	 * subSequence.
	 */
	public static class TEXTLINE{
	    int start;
	    int end;
	}
	/**
	 * Sets up the paints and the refresh handler, and registers this view as its own long-click
	 * listener so that performLongClick reaches onLongClick. A no-argument Handler binds to the
	 * Looper of the constructing thread, which is the UI thread when the view is inflated.
	 */
	public EmContactChatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		paintLocalBg.setColor(0xFFC6FFF1);
		paintLocalBg.setStyle(Paint.Style.FILL);
		paintLocalBg.setAntiAlias(true);

		paintPeerBg.setColor(0xFFFCE5C4);
		paintPeerBg.setStyle(Paint.Style.FILL);
		paintPeerBg.setAntiAlias(true);

		paintTime.setColor(Color.GRAY);
		paintTime.setStyle(Paint.Style.FILL);
		paintTime.setAntiAlias(true);
		paintTime.setTextSize(16.5f);
		
		paintText.setColor(0xFF333333);
		paintText.setAntiAlias(true);
		paintText.setTextSize(21);

		paintName.setColor(0xFFA84200);
		paintName.setAntiAlias(true);
		paintName.setTextSize(21);

		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {
				// Calls to setLayoutParams and invalidate must run on the UI thread, which is why
				// every change is routed through this handler.
				case REFRESHCHATLIST:
					// recompute the total height needed for all chat items
					synchronized (Items) {
					    double y = 0;
	                    android.graphics.Paint.FontMetrics fm = paintTime.getFontMetrics();
	                    double timeHeight = Math.ceil(fm.descent - fm.ascent);
	                    fm = paintText.getFontMetrics();
	                    double height = Math.ceil(fm.descent - fm.ascent);
	                    // Time headers follow the same five-minute rule as onDraw. Only whether a
	                    // header appears matters here, since its text is never drawn.
	                    boolean isFirst = true;							
	                    Calendar lastCalendar = null;
						Calendar now = Calendar.getInstance();
						for (final ITEMRECORD item : Items) {
						    Calendar itemCalendar = item.c;
						    String date = null;
                            if (lastCalendar == null) {
                                lastCalendar = (Calendar) itemCalendar.clone();
                            }
                            Calendar test = (Calendar) lastCalendar.clone();
                            test.add(Calendar.MINUTE, 5);
                            if (itemCalendar.compareTo(test) > 0 || isFirst ==true) {
                                lastCalendar = (Calendar) itemCalendar.clone();
                                isFirst = false;
                                long days = (now.getTime().getTime() - itemCalendar.getTime().getTime()) / (24 * 60 * 60 * 1000);
                                String month;
                                if (itemCalendar.get(Calendar.MONTH) < 10) {
                                    month = String.format("0%d", itemCalendar.get(Calendar.MONTH));
                                } else {
                                    month = String.format("%d", itemCalendar.get(Calendar.MONTH));
                                }
                                String day;
                                if (itemCalendar.get(Calendar.DATE) < 10) {
                                    day = String.format("0%d", itemCalendar.get(Calendar.DATE));
                                } else {
                                    day = String.format("%d", itemCalendar.get(Calendar.DATE));
                                }
                                String hour;
                                if (itemCalendar.get(Calendar.HOUR_OF_DAY) < 10) {
                                    hour = String.format("0%d", itemCalendar.get(Calendar.HOUR_OF_DAY));
                                } else {
                                    hour = String.format("%d", itemCalendar.get(Calendar.HOUR_OF_DAY));
                                }
                                String minute;
                                if (itemCalendar.get(Calendar.MINUTE) < 10) {
                                    minute = String.format("0%d", itemCalendar.get(Calendar.MINUTE));
                                } else {
                                    minute = String.format("%d", itemCalendar.get(Calendar.MINUTE));
                                }
                                if (days == 0) {
                                    date = String.format("今天 %s:%s", hour, minute);
                                } else if (days >= 1 && days < 2) {
                                    date = String.format("昨天  %s:%s", hour, minute);
                                } else {
                                    date = String.format("%d/%s/%s  %s:%s", itemCalendar.get(Calendar.YEAR),
                                            month, day, hour, minute);
                                }
                            }
                            // Each time header adds yOffset plus the time font's line height.
                            if (date != null) {
                                y += yOffset + timeHeight;
                            }
                            // PROMOTE records take one line of time-font height. Every other role
                            // falls through to the bubble rules below.
                            if (item.role == ROLE.PROMOTE) {
                                int length = (int)paintText.measureText(item.text);
                                y += yOffset + timeHeight;
                            } else {
                                String str = item.text;
                                if (item.somebody != null) {
                                    str = item.somebody + ": " + item.text;
                                }
                                // Text up to 140 px and text under 345 px both take one line. Text
                                // of 345 px or more is wrapped into lines.
                                if ((int)paintText.measureText(str) <= textminlength) {
                                    y += (yOffset + (int)height);
                                } else if ((int)paintText.measureText(str) > textminlength
                                        && (int)paintText.measureText(str) < textmaxlength) {
                                    y += (yOffset + (int)height);
                                } else {
                                    float lengths[] = new float[str.length()];
                                    int count = paintText.getTextWidths(str, lengths);
                                    TEXTLINE line[] = new TEXTLINE[count + 1];
                                    int units = 0;
                                    int totalWidth = 0;
                                    line[units] = new TEXTLINE();
                                    line[units].start = 0;
                                    for (int i = 0; i < count; i++) {
                                        int pixelLength = (int) lengths[i];
                                        totalWidth += pixelLength;
                                        if (totalWidth > textmaxlength) {
                                            line[units].end = i;
                                            totalWidth = pixelLength;
                                            units++;
                                            line[units] = new TEXTLINE();
                                            line[units].start = i;
                                        }
                                    }
                                    if (totalWidth != 0) {
                                        line[units].end = count;
                                    }
                                    // One yOffset plus one text-line height for each wrapped line
                                    // (units + 1 lines).
                                    y += (yOffset + (int)height * (units + 1));
                                }
                            }
                        }
                        // Bottom padding after the last item.
                        y += yOffset;
                        // The cast requires this view to sit inside a LinearLayout. The computed
                        // height becomes the view's fixed height, so the enclosing ScrollView can
                        // scroll over it.
                        android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) EmContactChatView.this.getLayoutParams();
                        params.height = (int) y;
                        setLayoutParams(params);
                    }
                    bNeedScroll = true;
                    invalidate();
                    break;
                default:
                    break;
                }

                super.handleMessage(message);
            }

        };
        setLongClickable(true);
        setOnLongClickListener(this);
    }

    /**
     * The view-local point of the last ACTION_DOWN, which onLongClick tests against the bubble
     * rectangles.
     */
    private int mLastMotionX;
    private int mLastMotionY;
     private boolean isReleased;
     /**
      * Counts long-press checks that are still pending. Each press adds one and each check removes
      * one, so only the check for the latest press sees zero.
      */
     private int mCounter;
     private boolean isMoved;

     /**
      * Movement in pixels on either axis beyond which a press no longer counts as a long press.
      */
     private static final int TOUCH_SLOP = 50;

     /**
      * Consumes every event and does not call super, so View's own click and long-press detection
      * never run for this view. Long presses come only from mLongPressRunnable.
      */
     @Override
     public boolean dispatchTouchEvent(final MotionEvent event) {
         final int x = (int) event.getX();
         final int y = (int) event.getY();

         switch (event.getAction()) {
         case MotionEvent.ACTION_DOWN :
             mLastMotionX = x;
             mLastMotionY = y;
             ++mCounter;
             isReleased = false;
             isMoved = false;
             // Schedules the long-press check after the platform's long-press timeout. Earlier
             // presses are not cancelled; the counter makes them no-ops.
             postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
             break;
         case MotionEvent.ACTION_MOVE :
             if (isMoved) {
                 break;
             }

             // A move of more than 50 px on either axis, for example from (100,100) to (100,160),
             // disqualifies the pending long press. Later moves are ignored once it is set.
             if (Math.abs(mLastMotionX - x) > TOUCH_SLOP || Math.abs(mLastMotionY - y) > TOUCH_SLOP) {
                 isMoved = true;
             }

             break;
         case MotionEvent.ACTION_UP :
         case MotionEvent.ACTION_CANCEL :
             // A release or cancel before the timeout makes the pending check return without
             // firing.
             isReleased = true;
             break;
           default :
             break;
         }
        return true;
    }

    /**
     * Fires the long click only if this is the most recent press and the finger is still down
     * within the slop. For two quick presses the counter goes 2, then 1 (first check returns),
     * then 0 (second check evaluates).
     */
    private Runnable mLongPressRunnable = new Runnable() {
        public void run() {
             --mCounter;

             if (mCounter > 0 || isReleased || isMoved) {
		return;
             }
            performLongClick();
        }
    };

    public void setScrollView(ScrollView sv) {
        this.sv = sv;
    }

    /**
     * The refresh is still posted after clearing, so the view shrinks to its bottom padding and
     * redraws.
     */
    public void clearChatItems() {
        synchronized (Items) {
            Items.clear();
        }
        Message msg = new Message();
        msg.what = REFRESHCHATLIST;
        uiHandler.sendMessage(msg);
    }

    /**
     * A null list adds nothing, but a refresh is still posted.
     */
    public void addMessages(List<ITEMRECORD> items) {
        synchronized (Items) {
            if (items != null) {
                Items.addAll(items);
            }
        }
        Message msg = new Message();
        msg.what = REFRESHCHATLIST;
        uiHandler.sendMessage(msg); 
    }

    /**
     * May be called from any thread. The lock covers only the list; the height refresh and redraw
     * happen later on the handler's thread.
     */
    public void addMessage(ITEMRECORD item) {
        synchronized (Items) {
            Items.add(item);
        }
        Message msg = new Message();
        msg.what = REFRESHCHATLIST;
        uiHandler.sendMessage(msg); 
    }

    /**
     * onDraw draws PROMOTE as centred grey text, LOCAL as a left-hand bubble, and every other
     * value, including PEER and LOCALSMS, as a right-hand bubble.
     */
    public enum ROLE {
        LOCAL,
        PEER,
        PROMOTE,
        LOCALSMS
	}

	/**
	 * This view reads only role, c, text and somebody. Both c and text must be non-null, because c
	 * is cloned and text is measured. When somebody is set, it is drawn as a coloured "somebody: "
	 * prefix.
	 */
	public static class ITEMRECORD {
	    public ROLE role;
	    public Calendar c;
	    public String text;
	    public String somebody;
	    public String chatjid;
	    public int isSms;
	    public String uac;
	    public String domain;
	    public int port;
	    public String fid;
	    public String callType;
	    public int msghasButton;
	    public String yunappTitle;
	    public String yunappUrl;
	    public String yunappPicUrl;
	    public int isFailed;
	    public String millisecond;
	    public int fileLenght;
	    public String apppw;
	    public String echodataBody;
	    public int audioIsRead;
	    public String seqid;
	    public String picserver;

	    /**
	     * Records the message flag in isSms and leaves somebody null, so the message is drawn
	     * without a sender prefix.
	     */
	    public ITEMRECORD(ROLE role, Calendar c, String text, int issms) {
	        this.role = role;
	        this.isSms = issms;
	        this.c = c;
	        this.text = text;
	    }
	    public ITEMRECORD(ROLE role, Calendar c, String text) {
	        this.role = role;
	        this.c = c;
	        this.text = text;
	    }
	    public ITEMRECORD(String somebody, ROLE role, Calendar c, String text) {
	        this.role = role;
	        this.c = c;
	        this.text = text;
	        this.somebody = somebody;
        }
	    public ITEMRECORD(String somebody, ROLE role, Calendar c, String text, String chatjid) {
	        this.role = role;
	        this.c = c;
	        this.text = text;
	        this.somebody = somebody;
	        this.chatjid = chatjid;
        }
    };

	int height = 548;

	/**
	 * Draws the records from the top, advancing y with the same rules as the height refresh. A
	 * line's baseline is drawn at y + height, so the text sits at the bottom of its line box.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = (int) canvas.getWidth();
		double y = 0;
		android.graphics.Paint.FontMetrics fm = paintTime.getFontMetrics();
		double timeHeight = Math.ceil(fm.descent - fm.ascent);
		fm = paintText.getFontMetrics();
		double height = Math.ceil(fm.descent - fm.ascent);
		
		boolean isFirst = true;
		Calendar lastCalendar = null;
		Calendar now = Calendar.getInstance();
		synchronized (Items) {
		    // Cleared first so that only rectangles from this pass remain hit-testable.
		    mapCopy.clear();
			for (final ITEMRECORD item : Items) {
			    String date = null;
                Calendar itemCalendar = item.c;
                if (lastCalendar == null) {
                    lastCalendar = (Calendar) itemCalendar.clone();
                }
                // a time header is shown for the first item and after gaps of more than five minutes
                Calendar test = (Calendar) lastCalendar.clone();
                test.add(Calendar.MINUTE, 5);
                if (itemCalendar.compareTo(test) > 0 || isFirst ==true) {
                    lastCalendar = (Calendar) itemCalendar.clone();
                    isFirst = false;
                    // Counts whole 24-hour spans elapsed since the message, not calendar days. For
                    // example, 30 hours ago gives 1 and the "昨天" label, while 50 hours ago gives 2
                    // and a full year/month/day label.
                    long days = (now.getTime().getTime() - itemCalendar.getTime().getTime()) / (24 * 60 * 60 * 1000);
                    String month;
                    // Calendar.MONTH is zero-based, so one is added to give 01–12.
                    int monthOfYear = itemCalendar.get(Calendar.MONTH) + 1;
                    if (monthOfYear < 10) {
                        month = String.format("0%d", monthOfYear);
                    } else {
                        month = String.format("%d", monthOfYear);
                    }
                    String day;
                    if (itemCalendar.get(Calendar.DATE) < 10) {
                        day = String.format("0%d", itemCalendar.get(Calendar.DATE));
                    } else {
                        day = String.format("%d", itemCalendar.get(Calendar.DATE));
                    }
                    String hour;
                    if (itemCalendar.get(Calendar.HOUR_OF_DAY) < 10) {
                        hour = String.format("0%d", itemCalendar.get(Calendar.HOUR_OF_DAY));
                    } else {
                        hour = String.format("%d", itemCalendar.get(Calendar.HOUR_OF_DAY));
                    }
                    String minute;
                    if (itemCalendar.get(Calendar.MINUTE) < 10) {
                        minute = String.format("0%d", itemCalendar.get(Calendar.MINUTE));
                    } else {
                        minute = String.format("%d", itemCalendar.get(Calendar.MINUTE));
                    }
                    if (days == 0) {
                        date = String.format("今天 %s:%s", hour, minute);
                    } else if (days >= 1 && days < 2) {
                        date = String.format("昨天  %s:%s", hour, minute);
                    } else {
                        date = String.format("%d/%s/%s  %s:%s", itemCalendar.get(Calendar.YEAR),
                                month, day, hour, minute);
                    }
                }
		        if (date != null) {
                    // The header is centred horizontally and its baseline placed one time-font
                    // height below the current y plus yOffset.
                    float x = (width - (int) paintTime.measureText(date)) / 2.0f;
                    canvas.drawText(date, x, (float) (yOffset + y + timeHeight), paintTime);
                    y += (yOffset + timeHeight);
		        }
				// PROMOTE text is drawn with the time paint, centred, with no bubble and no hit
				// rectangle.
				if (item.role == ROLE.PROMOTE) {
					int length = (int)paintTime.measureText(item.text);
					canvas.drawText(item.text, (width - length) / 2.0f, (float) (yOffset + y + timeHeight), paintTime);
					y += (yOffset + timeHeight);
				} else {
                    String str = item.text;
                    if (item.somebody != null) {
                        str = item.somebody + ": " + item.text;
                    }
                    // Short text, up to 140 px, gets a fixed-width bubble of minlength (160 px),
                    // so short messages line up at the same width.
                    if ((int)paintText.measureText(str) <= textminlength) {
				        y += yOffset;
					if (item.role == ROLE.LOCAL) {
						// The bubble runs from y to y + bottom + height, 10 px past the line box.
						// The next item's yOffset of 15 still leaves a 5 px gap.
						canvas.drawRoundRect(new RectF(xOffset, (int) y, xOffset
								+ minlength, (int) y +bottom+(int)height),
								8.0f, 8.0f, paintLocalBg);
						Rect rect = new Rect(xOffset, (int) y, xOffset
                                	                        + minlength, (int) y +bottom+(int)height);
						mapCopy.put(rect, item.text);
						// Tail triangle on the bubble's outer edge, pointing out to x = 0 near the
						// bottom of the first line.
						Path path = new Path();
						path.moveTo(xOffset, (int)y + (int)height - 8);
						path.lineTo(xOffset, (int)y + (int)height - 15);
						path.lineTo(0, (int)y + (int)height - 3);
						path.close();
						canvas.drawPath(path, paintLocalBg);
						// Local text starts one margin inside the bubble, and any sender prefix is
						// drawn in the body paint as part of str.
						canvas.drawText(str, xOffset+margin,
								(int) (y + height ), paintText);
					} else {
						// Peer bubbles are mirrored: they end xOffset from the right edge, and
						// their tail points to x = width.
						canvas.drawRoundRect(new RectF(width - xOffset- minlength, (int) y, width
								- xOffset, (int) y +bottom+ (int)height),
								8.0f, 8.0f, paintPeerBg);
						Rect rect = new Rect(width - xOffset- minlength, (int) y, width
                                	                        - xOffset, (int) y +bottom+ (int)height);
						mapCopy.put(rect, item.text);
						Path path = new Path();
						path.moveTo(width - xOffset, (int)y + (int)height - 8);
						path.lineTo(width - xOffset, (int)y + (int)height - 15);
						path.lineTo(width, (int)y + (int)height - 3);
						path.close();
						canvas.drawPath(path, paintPeerBg);
				// With a sender, the "somebody: " prefix is drawn in the name paint and the
				// message body follows, shifted right by the prefix's measured width.
				if (item.somebody == null) {
						canvas.drawText(str, width
								- xOffset - minlength+margin,
								(int) (y + height ), paintText);
				} else {
                        String names = item.somebody + ": ";
                        float len = paintName.measureText(names);
					canvas.drawText(names,
										width
												- xOffset - minlength+margin,
								(int) (y + height ), paintName);
					canvas.drawText(item.text,
										width
											- xOffset - minlength+margin + len,
									(int) (y + height), paintText);
                        }
				}
					// Only the line height is added here; the yOffset was added before drawing.
					y += height;
					
                } else if ((int)paintText.measureText(str) > textminlength
                        && (int)paintText.measureText(str) < textmaxlength) {
                    // Medium text, over 140 and under 345 px, gets a bubble sized to the text plus
                    // a margin on each side. For 200 px of text, the bubble is 240 px wide.
                    int length = (int)paintText.measureText(str);
                    y += yOffset;
                    if (item.role == ROLE.LOCAL) {
                        canvas.drawRoundRect(new RectF(xOffset, (int) y, xOffset
                                + length + margin * 2, (int) y+bottom +(int)height),
                                8.0f, 8.0f, paintLocalBg);
                        Rect rect = new Rect(xOffset, (int) y, xOffset
                                                + length + margin * 2, (int) y+bottom +(int)height);
                        mapCopy.put(rect, item.text);
                        Path path = new Path();
                        path.moveTo(xOffset, (int)y + (int)height - 8);
                        path.lineTo(xOffset, (int)y + (int)height - 15);
                        path.lineTo(0, (int)y + (int)height - 3);
                        path.close();
                        canvas.drawPath(path, paintLocalBg);
                        canvas.drawText(str, xOffset + margin,
                                (int) (y + height), paintText);
                    } else {
                        canvas.drawRoundRect(new RectF(width - xOffset- length - margin * 2, (int) y, width
                                - xOffset, (int) y +bottom + (int)height),
                                8.0f, 8.0f, paintPeerBg);
                        Rect rect = new Rect(width - xOffset- length - margin * 2, (int) y, width
                                                - xOffset, (int) y +bottom + (int)height);
                        mapCopy.put(rect, item.text);
                        Path path = new Path();
                        path.moveTo(width - xOffset, (int)y + (int)height - 8);
                        path.lineTo(width - xOffset, (int)y + (int)height - 15);
                        path.lineTo(width, (int)y + (int)height - 3);
                        path.close();
                        canvas.drawPath(path, paintPeerBg);
            // The text starts at width - xOffset - length - margin, one margin inside the bubble's
            // left edge of width - xOffset - length - 2*margin.
            if (item.somebody == null) {
                        canvas.drawText(str, width
                                - xOffset - length-margin,
                                (int) (y +height), paintText);
            } else {
                        String names = item.somebody + ": ";
                        float len = paintName.measureText(names);
                        canvas.drawText(names,
                                            width
                                                    - xOffset - length-margin,
                                    (int) (y +height), paintName);
                        canvas.drawText(item.text,
                                            width
                                                - xOffset - length-margin + len,
                                        (int) (y + height), paintText);
                      }
                    }
                    y += height;
                } else {
                    //calculate the count and the width of each char
                    float lengths[] = new float[str.length()];
                    int count = paintText.getTextWidths(str, lengths);
                    
                    //calculate the length of each line
                    TEXTLINE line[] = new TEXTLINE[count + 1];
                    int units = 0;
                    // 1 means lines are drawn plainly. 0 means the sender prefix has not yet been
                    // drawn, so the peer branch will look for it on the first line.
                    int multiple = item.somebody == null ? 1 : 0;
                    int totalWidth = 0;
                    line[units] = new TEXTLINE();
                    line[units].start = 0;
                    for (int i = 0; i < count; i++) {
                        int pixelLength = (int)lengths[i];
                        totalWidth += pixelLength;
                        // Same greedy wrap as the height refresh. Changing one without the other
                        // makes the view's height disagree with what is drawn.
                        if (totalWidth > textmaxlength) {
                            line[units].end = i;
                            totalWidth = pixelLength;
                            units++;
                            line[units] = new TEXTLINE();
                            line[units].start = i;
                        }
                    }
                    // Closes the last line at the end of the string.
                    if (totalWidth != 0) {
                        line[units].end = count;
                    }
                    String content = str;
                    y += yOffset;
                    // Long bubbles take the full maxlength width, and their height is bottom plus
                    // one text height for each line.
                    if (item.role == ROLE.LOCAL) {
                        canvas.drawRoundRect(new RectF(xOffset, (int) y, xOffset
                                + maxlength, (int) y+bottom+(int)height*(units + 1)),
                                8.0f, 8.0f, paintLocalBg);
                        Rect rect = new Rect(xOffset, (int) y, xOffset
                                                + maxlength, (int) y+bottom+(int)height*(units + 1));
                        mapCopy.put(rect, item.text);
                        Path path = new Path();
                        path.moveTo(xOffset, (int)y + (int)height - 8);
                        path.lineTo(xOffset, (int)y + (int)height - 15);
                        path.lineTo(0, (int)y + (int)height - 3);
                        path.close();
                        canvas.drawPath(path, paintLocalBg);
                        // Each wrapped line is drawn and y advances one line height, so after the
                        // loop y sits below the bubble's last line.
                        for (int i = 0; i <= units; i++) {
                            str = content.subSequence(line[i].start, line[i].end).toString();
                            canvas.drawText(str, xOffset+margin,
                                            (int)(y + height), paintText);
                            y += height;
                        }
                    } else {
                        canvas.drawRoundRect(new RectF(width - xOffset- maxlength, (int) y, width
                                - xOffset, (int) y +bottom+ (int)height*(units + 1)),
                                8.0f, 8.0f, paintPeerBg);
                        Rect rect = new Rect(width - xOffset- maxlength, (int) y, width
                                                - xOffset, (int) y +bottom+ (int)height*(units + 1));
                        mapCopy.put(rect, item.text);
                        Path path = new Path();
                        path.moveTo(width - xOffset, (int)y + (int)height - 8);
                        path.lineTo(width - xOffset, (int)y + (int)height - 15);
                        path.lineTo(width, (int)y + (int)height - 3);
                        path.close();
                        canvas.drawPath(path, paintPeerBg);
                        for (int i = 0; i <= units; i++) {
                            str = content.subSequence(line[i].start, line[i].end).toString();
				    // On a line containing ":", the name prefix is drawn in the name paint and the
				    // text after ": " in the body paint, offset by the prefix width. Later lines
				    // are drawn plainly in the body paint.
				    if (multiple == 0 && str.indexOf(":") != -1) {
					String names = item.somebody + ": ";
					int length=str.length();
					float len = paintName.measureText(names);
					canvas.drawText(names,
									width
									- xOffset - maxlength+margin,
									(int) (y + height), paintName);
					// This guard skips an empty remainder when the line ends right after the ": "
					// separator.
					if (str.indexOf(":") + 2 < length) {
						canvas.drawText(str.substring(str.indexOf(":")+2,length),
										width
										- xOffset - maxlength+margin+len,
										(int) (y + height), paintText);
					}
					// Once the prefix has been drawn, the remaining lines are plain body text.
					multiple = 1;
				   } else if (multiple == 1){
					canvas.drawText(str, width
							- xOffset - maxlength+margin,
							(int) (y + height), paintText);
				   } else if (multiple == 0){
					canvas.drawText(str, width
							- xOffset - maxlength+margin,
							(int) (y + height), paintName);
				   }
                            y += height;
                        }
                    }
                }
				}
			}
		}
		// After a refresh, when the content is taller than 548 px and the view is not showing
		// history, the ScrollView is moved to y + 68 once. This brings the latest messages into
		// view.
		if (y > 548 && bNeedScroll == true && bhistory == false) {
			bNeedScroll = false;
			sv.scrollTo(0, (int) y + 68);
		}
	}

   /**
    * Invoked through performLongClick from mLongPressRunnable. It always reports the event as
    * handled.
    */
   @Override
    public boolean onLongClick(View v) {
        // Searches the bubble rectangles from the last draw. Rect.contains includes the left and
        // top edges but excludes the right and bottom edges, and the tail triangles are not
        // included.
        Iterator iter = mapCopy.keySet().iterator();
        while (iter.hasNext()) {
            Rect rect = (Rect) iter.next();
            // mLastMotionX/Y are view-local coordinates, which match the canvas coordinates used
            // to build the rectangles.
            if (rect.contains(mLastMotionX, mLastMotionY) != false) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The stored text is the record's raw text. It excludes the "somebody: " prefix
                // drawn on screen.
                bundle.putString("copytext", mapCopy.get(rect));
                intent.putExtras(bundle);
              break;
           }
        } 
        return true;
    }
}
