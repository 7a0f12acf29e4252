/*
 * Static helpers that show confirmation, notice and input dialogs for conference actions and hold
 * no state between calls. Callers pass Affrim and Cancel callbacks. Confirming clicks handled in
 * this class call onAffrim with the entered text in the layout-based add dialog and with null in
 * the rest. Cancel clicks call onCancel with null where a Cancel is wired up. Some methods
 * assemble a platform AlertDialog, directly or through the private showDialog, while others hand
 * labels and listeners to CustomDialogFactory, which then draws the dialog.
 */
package com.em.mobile.comference;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.em.mobile.R;
import com.em.mobile.util.EmApplication;
import com.em.mobile.widget.CustomDialogFactory;

public class ConferenceDialog {

	/**
	 * Confirmation callback; its argument carries entered text or null, depending on the dialog
	 * that calls it.
	 */
	public interface Affrim {
		public void onAffrim(String string);
	}

	public interface Cancel {
		public void onCancel(String string);
	}

	/**
	 * Affrim goes straight to the factory's input dialog, while Cancel is wrapped in a click
	 * listener only when non-null, so a null Cancel passes null as the cancel listener.
	 */
	public static void showAddMemeberDialog(Context context, Cancel Cancel,
			Affrim Affrim) {
		String modifyEnsure2 = context.getResources().getString(R.string.affirm);
		String modifyCancle2 = context.getResources().getString(R.string.cancel);
		CustomDialogFactory.showCommonInputDialog(context,
				null, modifyEnsure2, 				
				modifyCancle2, Affrim, Cancel == null ? null : new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Cancel.onCancel(null);
					}
				});
	}

	/**
	 * The edit field starts with tip as its text, and whatever it holds when OK is pressed goes to
	 * mAffrim unmodified; both buttons dismiss the dialog after their callback.
	 */
	public static void showAddMemeberDialog(Activity context, final Cancel mCancel,
			final Affrim mAffrim, String tip) {
		Resources setting2 = context.getResources();
		String addnumber = setting2.getString(R.string.add_number);
		String cancel = setting2.getString(R.string.cancel);
		String affrim = setting2.getString(R.string.affirm);

		LayoutInflater inflater = LayoutInflater.from(context);
		ViewGroup dialogView = (ViewGroup) inflater.inflate(
				R.layout.conference_dialog_layout, null);

		final EditText ed = (EditText) dialogView.findViewById(R.id.etname);
		ed.setText(tip);
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mCancel != null) {
					mCancel.onCancel(null);
				}
				dialog.dismiss();
			}
		};

		DialogInterface.OnClickListener affrimListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mAffrim != null) {
					mAffrim.onAffrim(ed.getEditableText().toString());
				}
				dialog.dismiss();
			}
		};
		// The soft keyboard is requested for the field before the dialog is built and shown.
		ConferenceUtils.showSoftInput(context, ed);
		showDialog(context, null, addnumber, affrim, affrimListener, cancel,
				cancelListener, dialogView);
	}

	/**
	 * Each part is added only when non-null, so passing a null label omits that button; returns
	 * the dialog already shown.
	 */
	private static Dialog showDialog(Activity context, String title,
			String message, String affrim, DialogInterface.OnClickListener affrimListener,
			String cancel, DialogInterface.OnClickListener cancelListener, View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (message != null) {
			builder.setMessage(message);
		}
		if (title != null) {
			builder.setTitle(title);
		}
		if (view != null) {
			builder.setView(view);
		}

		if (affrim != null) {
			builder.setPositiveButton(affrim, affrimListener);
		}
		if (cancel != null) {
			builder.setNegativeButton(cancel, cancelListener);
		}

		AlertDialog dialog = builder.create();
		dialog.show();
		// Applied after show, so touches outside the window no longer dismiss this dialog; the
		// back key is not affected by this setting.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * 显示会议等待
	 * 
	 * @param context
	 * @param mCancel
	 * @return
	 */
	public static Dialog showDialog4Conference(final Activity context,
			final Cancel mCancel) {
		// The dialog is returned so the caller can dismiss it later; the cancel button only
		// forwards to mCancel when one is given.
		Dialog dlg = CustomDialogFactory.showCommonNoticeDialog(context,
				context.getResources().getString(R.string.please_waitting),
				context.getResources().getString(R.string.conference_waiting),
				context.getResources().getString(R.string.cancel),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mCancel != null) {
							mCancel.onCancel(null);
						}
					}
				});
		return dlg;
	}

	public static void showDeleteMemeberDialog(Activity context,
			final Cancel Cancel, final Affrim Affrim) {
		final String[] items = new String[] { context.getResources().getString(
				R.string.if_delete_memeber) };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(
				R.string.delete_memeber));
		// The list holds one entry, so tapping it is the confirmation and calls Affrim with null.
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (Affrim != null) {
					Affrim.onAffrim(null);
					dialog.dismiss();
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	public static void showDeleteMemeberDialog(Context context,
			final Cancel Cancel, final Affrim Affrim, String title) {
		final String[] items = new String[] { context.getResources().getString(
				R.string.delete_memeber) };
		
		// The tapped label is compared with items[0], so only the delete entry confirms; a cancel
		// click from the menu does nothing here.
		CustomDialogFactory.showSelectMenuDialog(context, title, items, new CustomDialogFactory.BottomMenuClickListener() {
			
			@Override
			public void onItemClick(String menu) {
				if(items[0].equals(menu)){
					if (Affrim != null) {
						Affrim.onAffrim(null);
					}
				}
			}
			
			@Override
			public void onCancleClick() {
			
			}
		},0);
	}

	/**
	 * Used for a conference-log record: the record's description becomes the title, and the single
	 * delete-record entry calls Affrim with null.
	 */
	public static void showDeleteMemeberDialog4Conference(Activity context,
			final Cancel Cancel, final Affrim Affrim, String describe) {
		final String[] items = new String[] { context.getResources().getString(
				R.string.delete_conference_record) };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(describe);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (Affrim != null) {
					Affrim.onAffrim(null);
					dialog.dismiss();
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public static void ifCancleConferenceDialog(Activity context,
			final Cancel Cancel, final Affrim Affrim) {
		
		// Only the OK button gets a listener, which forwards to Affrim; null is passed for the
		// cancel listener.
		CustomDialogFactory.showCommonDialog(
				context, 
				context.getResources().getString(R.string.finish_conference), 
				context.getResources().getString(
						R.string.if_hang_up_compere), 
				context.getResources().getString(R.string.ok), 
				context.getString(R.string.cancel), 
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						 if (Affrim != null) {
								Affrim.onAffrim(null);
							}
					}
				}, null);
	}
	
	public static void showifDeleteCompere(Activity context,
			final Affrim Affrim, final String name) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(
				R.string.point_out));
		// The message is name followed directly by the hang_up_compere_prompt string, with no
		// separator added.
		builder.setMessage(name
				+ context.getResources().getString(
						R.string.hang_up_compere_prompt));
		builder.setPositiveButton(
				context.getResources().getString(R.string.affirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (Affrim != null) {
							Affrim.onAffrim(null);
							dialog.dismiss();
						}
					}
				});
		builder.setNegativeButton(
				context.getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	
	public static void showifDeleteCompere2(Context context,
			final Affrim Affrim, final String name) {
		// Same confirm shape as showifDeleteCompere but drawn by CustomDialogFactory with the
		// delete_compere_prompt text; cancel gets a null listener.
		CustomDialogFactory.showCommonDialog(
				context,
				context.getResources().getString(R.string.point_out), 
				name+ context.getResources().getString(
						R.string.delete_compere_prompt), 
				context.getResources().getString(R.string.affirm), 
				context.getResources().getString(R.string.cancel),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						 if (Affrim != null) {
								Affrim.onAffrim(null);
							}
					}
				},
				null);
	}
	
	public static void showPhoneError(Activity context) {
		// Strings come from the application context's resources, not from the activity passed in,
		// which only hosts the dialog.
		Resources setting2 = EmApplication.mContext.getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(
				context);
	
		builder.setTitle(setting2.getString(R.string.number_error));
		builder.setMessage(setting2.getString(R.string.number_error_prompt));
		builder.setPositiveButton(setting2.getString(R.string.affirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
		dialog.setCanceledOnTouchOutside(false);
	}
	
	public static void showPhoneError(Activity context,String msg) {
		Resources setting2 = EmApplication.mContext.getResources();
		// The choice depends on whether msg contains the localized repeat string: if so the
		// number-repeat notice is shown, otherwise the generic number-error notice.
		if(msg.contains(setting2.getString(R.string.repeat))){
			CustomDialogFactory.showCommonNoticeDialog(context,
					setting2.getString(R.string.number_repeat),
					setting2.getString(R.string.number_repeat_prompt), setting2
					.getString(R.string.affirm),null);
		}else{
			CustomDialogFactory.showCommonNoticeDialog(context,
					setting2.getString(R.string.number_error),
					setting2.getString(R.string.number_error_prompt), setting2
					.getString(R.string.affirm),null);
		}
	}
}
