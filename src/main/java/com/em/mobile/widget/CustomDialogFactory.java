/*
 * Builds Android dialogs from inflated layouts: bottom and titled select menus with one button per
 * string, two-button confirm dialogs in plain and scrolling layouts, a one-button notice, and two
 * text-input dialogs that raise the soft keyboard. Each builder creates a new Dialog, fills in the
 * views, wires click handlers that close the dialog and call back, and returns the dialog. The two
 * menu builders show the dialog only for an Activity that is not finishing, createDialog never
 * shows it, and the other builders always show it.
 */
package com.em.mobile.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.em.mobile.R;
import com.em.mobile.comference.ConferenceDialog;
import com.em.mobile.util.DensityUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 获取快捷对话框工厂
 */
public class CustomDialogFactory {

	/**
	 * 自定义底部菜单
	 * 
	 * @param context
	 * @param menuStrings
	 * @param listener
	 * @param style
	 * @return
	 */
	public static Dialog createBottomMenu(final Context context, String[] menuStrings, final BottomMenuClickListener listener, int style) {
		// The layout is inflated without a parent, so the root's layout_ attributes are not
		// applied; the minimum size set further down makes the container fill the screen instead.
		LinearLayout menuContainer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.bottom_menu_layout, null);
		LinearLayout menuItemContainer = ((LinearLayout) menuContainer.findViewById(R.id.bottom_menu_item_container));
		// A style of 0 selects the default BottomMenu theme; any other value is used as the theme
		// resource id.
		final Dialog customDialog = new Dialog(context, style == 0 ? R.style.BottomMenu : style);

		for (int i = 0; i < menuStrings.length; i++) {

			// A 1-pixel divider goes before every item except the first, so n items get n-1
			// dividers.
			if (i > 0) {
				TextView line = new TextView(context);
				line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
				line.setBackgroundColor(context.getResources().getColor(R.color.common_line_color));
				menuItemContainer.addView(line);
			}

			Button itembButton = (Button) LayoutInflater.from(context).inflate(R.layout.bottom_menu_item, null);
			// The background is chosen by position: a single item gets the standalone shape,
			// otherwise the first gets top, the last gets bottom and the rest get middle. For
			// three items that gives top, mid, bottom.
			if (menuStrings.length == 1) {
				itembButton.setBackgroundResource(R.drawable.bottom_menu_item_bg);
			} else if (i == 0) {
				itembButton.setBackgroundResource(R.drawable.bottom_menu_top_item_bg);
			} else if (i == menuStrings.length - 1) {
				itembButton.setBackgroundResource(R.drawable.bottom_menu_bottom_item_bg);
			} else {
				itembButton.setBackgroundResource(R.drawable.bottom_menu_mid_item_bg);
			}

			// Copied into a final local so each listener captures its own item text rather than
			// the shared loop index.
			final String menuItemString = menuStrings[i];
			itembButton.setText(menuStrings[i]);
			itembButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The listener runs before the dialog is cancelled, and it is not
					// null-checked, so a null listener throws here on the first tap.
					listener.onItemClick(menuItemString);
					customDialog.cancel();
				}

			});
			menuItemContainer.addView(itembButton);
		}

		// Only this button calls onCancleClick; closing by back or by tapping the backdrop cancels
		// without notifying the listener.
		Button button_menu_cancle = (Button) menuContainer.findViewById(R.id.btn_bottom_menu_cancle);
		button_menu_cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onCancleClick();
				customDialog.cancel();
			}
		});

		// The window's own attribute object is edited in place and applied through
		// onWindowAttributesChanged below; BOTTOM gravity anchors the window to the bottom of the
		// screen.
		WindowManager.LayoutParams lay2 = customDialog.getWindow().getAttributes();
		lay2.x = 0;// 设置x坐标
		lay2.y = -1000;// 设置y坐标
		lay2.gravity = Gravity.BOTTOM;
		// The container is at least the full display size in pixels, so its empty area covers the
		// screen and a tap there reaches the click listener below, which cancels like an outside
		// touch.
		menuContainer.setMinimumWidth(context.getResources().getDisplayMetrics().widthPixels);
		menuContainer.setMinimumHeight(context.getResources().getDisplayMetrics().heightPixels);
		menuContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.cancel();
			}
		});
		customDialog.onWindowAttributesChanged(lay2);
		customDialog.setCanceledOnTouchOutside(true);
		customDialog.setCancelable(true);
		customDialog.setContentView(menuContainer);

		// For a non-Activity context or a finishing Activity the dialog is built but returned
		// unshown, so callers should not assume it is visible.
		if (context instanceof Activity && !((Activity) context).isFinishing()) {
			customDialog.show();
		}
		return customDialog;
	}

	/**
	 * 创建快捷对话框
	 * 
	 * @param context
	 *            依赖的界面
	 * @param style
	 *            对话框样式
	 * @param view
	 *            对话框包含的视图
	 * @return 自定义对话段框实例
	 */
	public static Dialog createDialog(Context context, int style, View view) {
		// Unlike the other builders this one never calls show(); the caller must show the returned
		// dialog.
		final Dialog customDialog = new Dialog(context, style);

		WindowManager.LayoutParams lay = customDialog.getWindow().getAttributes();
		lay.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lay.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		lay.gravity = Gravity.LEFT | Gravity.BOTTOM;
		// A minimum width of 10000 px exceeds the window, so the view is stretched to the full
		// window width that MATCH_PARENT allows.
		view.setMinimumWidth(10000);
		customDialog.getWindow().setAttributes(lay);

		customDialog.setCanceledOnTouchOutside(true);
		customDialog.setCancelable(true);
		customDialog.setContentView(view);

		return customDialog;
	}

	/**
	 * 以吐丝提i提示框
	 * 
	 * @param context
	 * @param title
	 * @param message
	 * @param leftText
	 * @param rightText
	 * @param leftBtnClickListener
	 * @param rightBtnClickListener
	 * @return
	 */
	public static Dialog showCommonDialog(Context context, String title, String message, String leftText, String rightText, final View.OnClickListener leftBtnClickListener, final View.OnClickListener rightBtnClickListener) {
		// Delegates with both colors 0, which keeps the button text colors from the layout.
		return showCommonDialog(context, title, message, leftText, rightText, leftBtnClickListener, rightBtnClickListener, 0, 0);
	}

	public static Dialog showCommonDialogScroll(Context context, String title, String message, String leftText, String rightText, final View.OnClickListener leftBtnClickListener,
			final View.OnClickListener rightBtnClickListener) {
		// Delegates with both colors 0, so the scrolling layout's own button colors stay.
		return showCommonDialogScroll(context, title, message, leftText, rightText, leftBtnClickListener, rightBtnClickListener, 0, 0);
	}

	/**
	 *
	 * @param context
	 * @param title
	 * @param message
	 * @param leftText
	 * @param rightText
	 * @param leftBtnClickListener
	 * @param rightBtnClickListener
	 * @param leftColor 为0使所普通输入框的颜色
	 * @param rightColor 为0使所普通输入框的颜色
	 * @return
	 */
	public static Dialog showCommonDialog(Context context, String title, String message, String leftText, String rightText, final View.OnClickListener leftBtnClickListener,
			final View.OnClickListener rightBtnClickListener, int leftColor, int rightColor) {


		// This dialog cannot be closed by back or an outside tap, so the user can close it only
		// through a visible button.
		View dialogContainer = LayoutInflater.from(context).inflate(R.layout.dialog_common_ui, null);
		final Dialog customDialog = new Dialog(context, R.style.BottomMenu);
		dialogContainer.setMinimumWidth(context.getResources().getDisplayMetrics().widthPixels);
		dialogContainer.setMinimumHeight(context.getResources().getDisplayMetrics().heightPixels);
		// The window's current attributes are passed back unchanged, just to re-apply them.
		customDialog.onWindowAttributesChanged(customDialog.getWindow().getAttributes());
		customDialog.setCanceledOnTouchOutside(false);
		customDialog.setCancelable(false);
		customDialog.setContentView(dialogContainer);

		TextView commDialogTitle = (TextView) dialogContainer.findViewById(R.id.comm_dialog_title);
		commDialogTitle.setText(title);

		TextView messageTextView = (TextView) dialogContainer.findViewById(R.id.tv_msg);
		// ScrollingMovementMethod lets a message longer than the view scroll inside the TextView.
		messageTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
		messageTextView.setText(message);

		TextView leftButton = (TextView) dialogContainer.findViewById(R.id.btn_left);
		// A null or empty label hides the button; if both labels are empty, no button is shown at
		// all.
		if (TextUtils.isEmpty(leftText)) {
			leftButton.setVisibility(View.GONE);
		} else {
			leftButton.setText(leftText);
			leftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is dismissed before the callback runs, so the callback may open
					// another dialog; with a null listener the tap only closes it.
					customDialog.dismiss();
					if (leftBtnClickListener != null) {
						leftBtnClickListener.onClick(v);
					}
				}
			});
		}

		TextView rightButton = (TextView) dialogContainer.findViewById(R.id.btn_right);
		if (TextUtils.isEmpty(rightText)) {
			rightButton.setVisibility(View.GONE);
		} else {
			rightButton.setText(rightText);
			rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					customDialog.dismiss();
					if (rightBtnClickListener != null) {
						rightBtnClickListener.onClick(v);
					}
				}
			});
		}
		// A color is applied only for a positive resource id; 0 leaves the layout's color. It is
		// set even on a hidden button, where it has no visible effect.
		if (leftColor > 0) {
			leftButton.setTextColor(context.getResources().getColor(leftColor));
		}
		if (rightColor > 0) {
			rightButton.setTextColor(context.getResources().getColor(rightColor));
		}

		// The dialog is shown with no Activity check, so the context must be able to host a dialog
		// window.
		customDialog.show();
		return customDialog;
	}

	/**
	 * 以吐丝提示框
	 * 
	 * @param context
	 * @param title
	 * @param message
	 * @param leftText
	 * @param rightText
	 * @param leftBtnClickListener
	 * @param rightBtnClickListener
	 * @param leftColor
	 * @param rightColor
	 * @return
	 */
	public static Dialog showCommonDialogScroll(Context context, String title, String message, String leftText, String rightText, final View.OnClickListener leftBtnClickListener,
			final View.OnClickListener rightBtnClickListener, int leftColor, int rightColor) {

		// Same flow as showCommonDialog; only the inflated layout differs.
		View dialogContainer = LayoutInflater.from(context).inflate(R.layout.dialog_common_ui_scoll, null);
		final Dialog customDialog = new Dialog(context, R.style.BottomMenu);
		dialogContainer.setMinimumWidth(context.getResources().getDisplayMetrics().widthPixels);
		dialogContainer.setMinimumHeight(context.getResources().getDisplayMetrics().heightPixels);
		customDialog.onWindowAttributesChanged(customDialog.getWindow().getAttributes());
		customDialog.setCanceledOnTouchOutside(false);
		customDialog.setCancelable(false);
		customDialog.setContentView(dialogContainer);

		TextView commDialogTitle = (TextView) dialogContainer.findViewById(R.id.comm_dialog_title);
		commDialogTitle.setText(title);

		TextView messageTextView = (TextView) dialogContainer.findViewById(R.id.tv_msg);
		messageTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
		messageTextView.setText(message);

		TextView leftButton = (TextView) dialogContainer.findViewById(R.id.btn_left);
		if (TextUtils.isEmpty(leftText)) {
			leftButton.setVisibility(View.GONE);
		} else {
			leftButton.setText(leftText);
			leftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					customDialog.dismiss();
					if (leftBtnClickListener != null) {
						leftBtnClickListener.onClick(v);
					}
				}
			});
		}

		TextView rightButton = (TextView) dialogContainer.findViewById(R.id.btn_right);
		if (TextUtils.isEmpty(rightText)) {
			rightButton.setVisibility(View.GONE);
		} else {
			rightButton.setText(rightText);
			rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					customDialog.dismiss();
					if (rightBtnClickListener != null) {
						rightBtnClickListener.onClick(v);
					}
				}
			});
		}
		if (leftColor > 0) {
			leftButton.setTextColor(context.getResources().getColor(leftColor));
		}
		if (rightColor > 0) {
			rightButton.setTextColor(context.getResources().getColor(rightColor));
		}

		customDialog.show();
		return customDialog;
	}

	/**
	 * A one-button notice that back and outside taps can also close; in those cases cancleListener
	 * is not called.
	 */
	public static Dialog showCommonNoticeDialog(Context context, String title, String message, String btnString, final View.OnClickListener cancleListener) {
		View dialogContainer = LayoutInflater.from(context).inflate(R.layout.layout_dialog_with_on_btn, null);
		final Dialog customDialog = new Dialog(context, R.style.BottomMenu);
		dialogContainer.setMinimumWidth(context.getResources().getDisplayMetrics().widthPixels);
		dialogContainer.setMinimumHeight(context.getResources().getDisplayMetrics().heightPixels);
		customDialog.onWindowAttributesChanged(customDialog.getWindow().getAttributes());
		customDialog.setCanceledOnTouchOutside(true);
		customDialog.setCancelable(true);
		customDialog.setContentView(dialogContainer);

		TextView commDialogTitle = (TextView) dialogContainer.findViewById(R.id.comm_dialog_title);
		// A null or empty title becomes an empty string, so the title view shows no text.
		commDialogTitle.setText(TextUtils.isEmpty(title) ? "" : title);

		TextView messageTextView = (TextView) dialogContainer.findViewById(R.id.tv_msg);
		messageTextView.setText(message);

		TextView okButton = (TextView) dialogContainer.findViewById(R.id.btn_ok);
		// The button text turns the blue style color only when its label equals the affirm or ok
		// string resource; any other label keeps the layout color.
		if(context.getResources().getString(R.string.affirm).equals(btnString) || context.getResources().getString(R.string.ok).equals(btnString)){
			okButton.setTextColor(context.getResources().getColor(R.color.deep_blue_style_color));
		}
		okButton.setText(btnString);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses first and then calls the optional listener, the same order as the
				// confirm dialogs.
				customDialog.dismiss();
				if (cancleListener != null) {
					cancleListener.onClick(v);
				}
			}
		});
		customDialog.show();
		return customDialog;
	}
	
	/**
	 * Like createBottomMenu, but with a title and no cancel button, so closing without a choice
	 * happens only by back, an outside tap or the backdrop, with no callback.
	 */
	public static Dialog showSelectMenuDialog(final Context context, String title, String[] menuStrings, final BottomMenuClickListener listener, int style) {
		LinearLayout menuContainer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_select_menu_dialog, null);
		LinearLayout menuItemContainer = ((LinearLayout) menuContainer.findViewById(R.id.bottom_menu_item_container));
		final Dialog customDialog = new Dialog(context, style == 0 ? R.style.BottomMenu : style);

		for (int i = 0; i < menuStrings.length; i++) {

			if (i > 0) {
				ImageView line = new ImageView(context);
				// The divider is 1 dp tall. Its side padding insets the line-colored drawable
				// while the white background fills the padding, so the line appears indented from
				// both edges.
				line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 1)));
				line.setPadding(context.getResources().getDimensionPixelSize(R.dimen.comm_dialog_item_margin_l),
						0, context.getResources().getDimensionPixelSize(R.dimen.comm_dialog_item_margin_l), 0);
				line.setBackgroundColor(context.getResources().getColor(R.color.white));
				line.setImageDrawable(new ColorDrawable(context.getResources().getColor(R.color.common_line_color)));
				menuItemContainer.addView(line);
			}

			Button itemButton = (Button) LayoutInflater.from(context).inflate(R.layout.select_dialog_item, null);
			// Only the last item gets the bottom shape; every other item, the first included, uses
			// the middle background.
			if (i == menuStrings.length - 1) {
				itemButton.setBackgroundResource(R.drawable.bottom_menu_bottom_item_bg);
			} else {
				itemButton.setBackgroundResource(R.drawable.bottom_menu_mid_item_bg);
			}

			final String menuItemString = menuStrings[i];
			itemButton.setText(menuStrings[i]);
			itemButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					listener.onItemClick(menuItemString);
					customDialog.cancel();
				}

			});
			menuItemContainer.addView(itemButton);
		}

		TextView dialog_title = (TextView) menuContainer.findViewById(R.id.select_dialog_title);
		dialog_title.setText(title);

		// Positioned like createBottomMenu: window anchored at the bottom and the container sized
		// to the full display.
		WindowManager.LayoutParams lay2 = customDialog.getWindow().getAttributes();
		lay2.x = 0;// 设置x坐标
		lay2.y = -1000;// 设置y坐标
		lay2.gravity = Gravity.BOTTOM;
		menuContainer.setMinimumWidth(context.getResources().getDisplayMetrics().widthPixels);
		menuContainer.setMinimumHeight(context.getResources().getDisplayMetrics().heightPixels);
		menuContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.cancel();
			}
		});
		customDialog.onWindowAttributesChanged(lay2);
		customDialog.setCanceledOnTouchOutside(true);
		customDialog.setCancelable(true);
		customDialog.setContentView(menuContainer);

		// The same Activity check as createBottomMenu; otherwise the dialog is returned unshown.
		if (context instanceof Activity && !((Activity) context).isFinishing()) {
			customDialog.show();
		}
		return customDialog;
	}

	/**
	 * 以吐丝提i提示框
	 *
	 * @param context
	 * @param text
	 * @param leftText
	 * @param rightText
	 * @param mAffrim
	 * @param rightBtnClickListener
	 * @return
	 */
	public static Dialog showCommonInputDialog(final Context context, String text, String leftText, String rightText,
											   final ConferenceDialog.Affrim mAffrim,
											   final View.OnClickListener rightBtnClickListener) {

		// Back closes this input dialog, but an outside tap does not.
		View dialogContainer = LayoutInflater.from(context).inflate(R.layout.layout_input_dialog, null);
		final Dialog customDialog = new Dialog(context, R.style.BottomMenu);
		dialogContainer.setMinimumWidth(context.getResources().getDisplayMetrics().widthPixels);
		dialogContainer.setMinimumHeight(context.getResources().getDisplayMetrics().heightPixels);
		// Sides are padded 30 dp and the top a quarter of the screen height, which pushes the
		// input box down; a 1920 px tall display gives 480 px of top padding.
		dialogContainer.setPadding(DensityUtil.dip2px(context, 30), context.getResources().getDisplayMetrics().heightPixels / 4, DensityUtil.dip2px(context, 30), 0);
		customDialog.onWindowAttributesChanged(customDialog.getWindow().getAttributes());
		customDialog.setCanceledOnTouchOutside(false);
		customDialog.setCancelable(true);
		customDialog.setContentView(dialogContainer);

		final EditText editText = (EditText) dialogContainer.findViewById(R.id.comm_dialog_input_txt);
		// Prefilled text puts the caret at its end; with null or empty text the field keeps its
		// layout content.
		if (!TextUtils.isEmpty(text)) {
			editText.setText(text);
			editText.setSelection(text.length());
		}

		TextView leftButton = (TextView) dialogContainer.findViewById(R.id.btn_left);
		if (TextUtils.isEmpty(leftText)) {
			leftButton.setVisibility(View.GONE);
		} else {
			leftButton.setText(leftText);
			leftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					customDialog.dismiss();
					if (mAffrim != null) {
						// btn_left is the confirm action: the text is read after dismiss and
						// passed trimmed, so "  abc " arrives as "abc".
						mAffrim.onAffrim(editText.getText().toString().trim());
					}
				}
			});
		}

		TextView rightButton = (TextView) dialogContainer.findViewById(R.id.btn_right);
		if (TextUtils.isEmpty(rightText)) {
			rightButton.setVisibility(View.GONE);
		} else {
			rightButton.setText(rightText);
			rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					customDialog.dismiss();
					// btn_right is a plain click callback and does not receive the typed text.
					if (rightBtnClickListener != null) {
						rightBtnClickListener.onClick(v);
					}
				}
			});
		}

		// The dialog is shown before focus is requested, so the EditText is attached to a visible
		// window when it takes focus.
		customDialog.show();

		editText.setFocusable(true);
		editText.requestFocus();

		// show the soft keyboard once the dialog is up
		final Timer timer = new Timer();
		// Timer runs its task on a background thread after 200 ms. toggleSoftInput flips the
		// keyboard's state, so it shows the keyboard when hidden but would hide it if already
		// showing; exceptions are ignored.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Cancelling the timer from inside its only task lets this run finish and then
				// ends the timer thread.
				timer.cancel();
				try {
					InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
				} catch (Exception e) {

				}
			}
		}, 200);
		return customDialog;
	}

	public static Dialog showCommonInputDialogWithTitle(final Context context, String title, String text, String s,
														final ConferenceDialog.Affrim mAffrim) {

		View dialogContainer = LayoutInflater.from(context).inflate(R.layout.eidt_layout, null);
		// Uses the BottomMenu2 theme and a different layout; only the container's width is set to
		// the screen size, not its height.
		final Dialog customDialog = new Dialog(context, R.style.BottomMenu2);
		dialogContainer.setMinimumWidth(context.getResources().getDisplayMetrics().widthPixels);
		dialogContainer.setPadding(DensityUtil.dip2px(context, 20), 0, DensityUtil.dip2px(context, 20), 0);
		customDialog.onWindowAttributesChanged(customDialog.getWindow().getAttributes());
		customDialog.setCanceledOnTouchOutside(false);
		customDialog.setCancelable(true);
		customDialog.setContentView(dialogContainer);
		// The transparent window background leaves only the layout's own drawing visible.
		customDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		final EditText editText = (EditText) dialogContainer.findViewById(R.id.txt_edit);
		if (!TextUtils.isEmpty(text)) {
			editText.setText(text);
			// The caret goes to the end of the text, capped at 50; an 80-character text puts it at
			// index 50.
			editText.setSelection(text.length() > 50 ? 50 : text.length());
		}
		// Both buttons are always shown here; btn_left passes the trimmed text to mAffrim and
		// btn_right only dismisses.
		TextView ok = (TextView) dialogContainer.findViewById(R.id.btn_left);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
				if (mAffrim != null) {
					mAffrim.onAffrim(editText.getText().toString().trim());
				}

			}
		});

		View cancle = dialogContainer.findViewById(R.id.btn_right);
		cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				customDialog.dismiss();
			}
		});

		// The title is set only when non-empty; otherwise the layout's default title text stays.
		if (!TextUtils.isEmpty(title)) {
			TextView commDialogTitle = (TextView) dialogContainer.findViewById(R.id.input_dialog_title);
			commDialogTitle.setText(title);
		}

		customDialog.show();

		editText.setFocusable(true);
		editText.requestFocus();

		// show the soft keyboard once the dialog is up
		final Timer timer = new Timer();
		// The same delayed keyboard toggle as in showCommonInputDialog, with the same 200 ms delay
		// and ignored exceptions.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				try {
					InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
				} catch (Exception e) {

				}
			}
		}, 200);
		return customDialog;
	}

	/**
	 * Callback for the menu builders: onItemClick receives the tapped item's text, and
	 * onCancleClick fires only from createBottomMenu's cancel button.
	 */
	public interface BottomMenuClickListener {
		/**
		 * 菜单选项点击事件监听
		 *
		 * @param itemString
		 */
		void onItemClick(String itemString);

		/**
		 * 菜单取消事件监听
		 */
		void onCancleClick();
	}
}
