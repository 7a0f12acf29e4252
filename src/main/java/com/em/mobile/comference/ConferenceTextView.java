/*
 * A TextView that acts as the conference button, changing its label, enabled flag, click listener
 * and colour callback with the conference state. setState ignores repeats. STATE_BEGAIN is
 * accepted only from init, calling or waiting, and it starts a background countdown that posts 3,
 * 2, 1 and 0 a second apart to mHandler, which shows the number and turns the state into
 * STATE_FINISH at 0. Any other state is applied at once through refreshView, after which late
 * countdown messages are ignored because the handler acts only in STATE_BEGAIN.
 */
package com.em.mobile.comference;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.em.mobile.R;

public class ConferenceTextView extends TextView {
	private final static String TAG = ConferenceTextView.class.getSimpleName();
	public final static int STATE_INIT = 0;// 未启动
	public final static int STATE_CALLING = 1;// 服务器正在呼叫手机
	public final static int STATE_BEGAIN = 2; // 会议开始
	public final static int STATE_FINISH = 3; // 会议结束
    public final static int STATE_WAITING = 4;
    public final static int STATE_FINISHING = 5;

	/**
	 * -1 matches no constant, so the first setState always passes the repeat check, but a first
	 * STATE_BEGAIN is refused because -1 is not init, calling or waiting.
	 */
	private int state = -1;

	private View.OnClickListener begainListener;
	private View.OnClickListener finishListener;

	private ConferenceStateColor conferenceStateColor;

	public ConferenceTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ConferenceTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ConferenceTextView(Context context) {
		super(context);
	}

	public int getState() {
		return state;
	}

	/**
	 * Seconds left in the start countdown as last delivered to mHandler; refreshView shows it in
	 * STATE_BEGAIN.
	 */
	private int time;

	/**
	 * Created on the thread that builds the view, normally the UI thread, so countdown messages
	 * update the view there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (state != STATE_BEGAIN) {
				return;
			}
			time = msg.arg1;
			// Example: arg1 2 keeps STATE_BEGAIN and shows the started label with " (2) "; arg1 0
			// switches to STATE_FINISH, which shows the finish text and installs finishListener.
			if (time > 0) {
				state = STATE_BEGAIN;
			} else {
				state = STATE_FINISH;
			}
			refreshView();
		}
	};

	/**
	 * Checked only when a countdown thread starts; setting it false does not end a loop that is
	 * already running.
	 */
	public boolean tag = true;
	
	private Runnable runnable = new Runnable() {
		public void run() {
			if (!tag) {
				return;
			}
			// Sends 3, 2, 1 and 0 with one second between sends, about three seconds in all; an
			// interrupt ends the loop without sending 0, leaving the state at STATE_BEGAIN.
			int count = 3;
			while (count >= 0) {
				Message message = new Message();
				message.arg1 = count;
				mHandler.sendMessage(message);
				if (count <= 0) {
					break;
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
				count--;
			}
		}
	};

	public void setState(int state) {
		Log.d(TAG, "state==" + state + ",this.state=" + this.state);
		if (this.state == state) {
			Log.d(TAG, "一样 return");
			return;
		} 
		else {
			if (state == STATE_BEGAIN) {
			    Log.d(TAG, "state == STATE_BEGAIN");
			    // From finish or finishing the request is ignored and the state stays as it was.
			    if (this.state == STATE_INIT || this.state == STATE_CALLING || this.state == STATE_WAITING) {
			        Log.d(TAG, "符合规则");
			        this.state = state;
	                tag = true;
			        // refreshView is not called here; the first countdown message, 3, draws the
			        // started label.
			        new Thread(runnable).start();
			    } else {
			        Log.d(TAG, "不符合规则");
			    }
			} 
			else {
			    Log.d(TAG, "else");
			    tag = false;
				this.state = state;
				refreshView();
			}
		}
	}

	public ConferenceStateColor getConferenceStateColor() {
		return conferenceStateColor;
	}

	public void setConferenceStateColor(
			ConferenceStateColor conferenceStateColor) {
		this.conferenceStateColor = conferenceStateColor;
	}

	public View.OnClickListener getBegainListener() {
		return begainListener;
	}

	public void setBegainListener(View.OnClickListener begainListener) {
		this.begainListener = begainListener;
	}

	public View.OnClickListener getFinishListener() {
		return finishListener;
	}

	public void setFinishListener(View.OnClickListener finishListener) {
		this.finishListener = finishListener;
	}

	/**
	 * Listeners are only ever replaced, never removed, so the disabled states rely on
	 * setEnabled(false) to block clicks. Waiting and finishing change neither the listener nor the
	 * colour, and state -1 changes nothing.
	 */
	public void refreshView() {
		Context context = getContext();
		switch (state) {
		case STATE_INIT:// 未启动
			ConferenceTextView.this.setText(context.getResources()
					.getString(R.string.launch_huiyi));
			ConferenceTextView.this.setEnabled(true);
			if (begainListener != null) {
				ConferenceTextView.this.setOnClickListener(begainListener);
			}
			if (conferenceStateColor != null) {
				conferenceStateColor.onGreen();
			}
			break;
		case STATE_CALLING:// 服务器正在呼叫手机
			ConferenceTextView.this.setText(context.getResources()
					.getString(R.string.waiting_4_call));
			ConferenceTextView.this.setEnabled(false);
			if (conferenceStateColor != null) {
				conferenceStateColor.onGray();
			}
			break;
		case STATE_BEGAIN:// 会议开始
			String st = context.getResources().getString(R.string.has_begain);
			if (time > 0) {
				ConferenceTextView.this.setText(st + " (" + time + ") ");
			} else {
				ConferenceTextView.this.setText(st);
			}
			ConferenceTextView.this.setEnabled(false);
			if (conferenceStateColor != null) {
				conferenceStateColor.onGray();
			}
			break;
		case STATE_FINISH:// 会议结束
			ConferenceTextView.this.setText(context.getResources().getString(R.string.finish_conference));
			ConferenceTextView.this.setEnabled(true);
			if (finishListener != null) {
				ConferenceTextView.this.setOnClickListener(finishListener);
			}
			if (conferenceStateColor != null) {
				conferenceStateColor.onRed();
			}
			break;
        case STATE_WAITING:    //会议即将开始
            ConferenceTextView.this.setText(context.getResources().getString(R.string.waiting));
            ConferenceTextView.this.setEnabled(false);
            break;

        case STATE_FINISHING:    //会议正在结束
            ConferenceTextView.this.setText(context.getResources().getString(R.string.finishing));
            ConferenceTextView.this.setEnabled(false);
            break;

		}
	}

	public interface ConferenceStateColor {
		void onGreen();

		void onGray();

		void onRed();
	}

	public interface ConferenceListener {
		void onBegain();

		void onFinish();
	}

}
