package com.em.mobile;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;
import com.em.mobile.Permission.PermissionInterface;
import com.em.mobile.aidl.EmMessage;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.file.FileResult;
import com.em.mobile.file.FileUpload;
import com.em.mobile.file.UploadProgressListener;
import com.em.mobile.interfaceimpl.modle.EmGroupStateImpInterface;
import com.em.mobile.interfaceimpl.modle.EmSessionImpInterface;
import com.em.mobile.media.AudioRecordMedia;
import com.em.mobile.media.RecordStatus;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatAdapter;
import com.em.mobile.util.EmChatHistoryDbAdapter;
import com.em.mobile.util.EmPlatFormFunction;
import com.em.mobile.util.ImageUtils;
import com.em.mobile.widget.ChatListView;
import com.em.mobile.widget.MyListView;

import java.io.File;
import java.util.List;

/**
 * Chat screen for one conversation, identified by jidss and chatType. Voice and image messages are
 * first uploaded with FileUpload, then sent through EmNetManager with the server details the
 * upload returns. Only chatType 0, 1 and 5 have their own send paths.
 */
public class EmContactChatActivity extends EmActivity implements AdapterView.OnItemClickListener, View.OnFocusChangeListener, AdapterView.OnItemLongClickListener,
		TextWatcher, View.OnClickListener, View.OnTouchListener, ChatListView.ChatListViewinterface,AbsListView.OnScrollListener,MyListView.ChatListViewinterface,EmGroupStateImpInterface,
		View.OnLongClickListener, View.OnKeyListener, EmSessionImpInterface, PermissionInterface {

	private EmChatAdapter newlistItemchatAdapter;
	private Button mBtnRecord;
	private Button mSoundText;
	private AudioRecordMedia mediaRecorder;
	private File catchDir;
	private CountDownTimer mCountDownTimer;
	private RecordStatus mState;
	private String soundFilePath;
	private int mSoundLength;
	private boolean isRecordFinish;
	private boolean isShowCancle;
	private boolean isSendAudioCancel;
	public static EmContactChatActivity instance = null;

	String TAG;
	public Handler uiHandler;
	int chatType;
	String jidss;
	String ownerJidString;
	String ownerName;
	public EmChatResultImpl chatimpl;
	public static interface AudioRecordListenner {
		void onRecordError(String message);
	}

	private List<EmMessage> chatList = null;

	private PowerManager pManager;
	private PowerManager.WakeLock mWakeLock;

	public void hideUnreadTip(){
		final View mUntrReadTip=findViewById(R.id.unread_tip);
		// The tip is faded only when it is visible. It stays VISIBLE during the 500 ms fade and
		// becomes GONE only when the animation ends.
		if (mUntrReadTip.getVisibility()==View.VISIBLE){
			AlphaAnimation mAlphaAnimation=new AlphaAnimation(1.0F,0.0F);
			mAlphaAnimation.setDuration(500L);
			mAlphaAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation paramAnimation) {

				}

				@Override
				public void onAnimationRepeat(Animation paramAnimation) {
				
				}

				@Override
				public void onAnimationEnd(Animation paramAnimation) {
					mUntrReadTip.setVisibility(View.GONE);
				}
			});
			mUntrReadTip.startAnimation(mAlphaAnimation);
		}
	}

	public void hideAtTip(){
		final View mAtTip=findViewById(R.id.at_tip);
		if (mAtTip.getVisibility()==View.VISIBLE){
			AlphaAnimation mAlphaAnimation=new AlphaAnimation(1.0F,0.0F);
			mAlphaAnimation.setDuration(500L);
			mAlphaAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation paramAnimation) {

				}

				@Override
				public void onAnimationRepeat(Animation paramAnimation) {

				}

				@Override
				public void onAnimationEnd(Animation paramAnimation) {
					mAtTip.setVisibility(View.GONE);
				}
			});
			mAtTip.startAnimation(mAlphaAnimation);
		}
	}

	private boolean isMoved(MotionEvent event) {
		// This returns false only when the touch Y is above the record button's Y position.
		if (event.getY() < mBtnRecord.getY()) {
			return false;
		} else {
			return true;
		}
	}

	private void keepScreenOnLock() {
		pManager = ((PowerManager) getSystemService(POWER_SERVICE));
		// The screen stays bright while recording. ON_AFTER_RELEASE lets it stay on a little after
		// release.
		mWakeLock = pManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "ChatRoomActivity");
		mWakeLock.acquire();
	}

	private void keepScreenOnRelease() {
		// Releasing a wake lock that is not held throws, so both the null check and the held check
		// are needed.
		if ((this.mWakeLock != null) && this.mWakeLock.isHeld()) {
			this.mWakeLock.release();
			;
		}
	}

	private void startRecording() {

		newlistItemchatAdapter.cancel();
		EmPlatFormFunction.getInstance(EmContactChatActivity.this).playSound(R.raw.dtmf_1);
		isShowCancle = false;
		// A recording still in START is stopped and destroyed before a new output file is set, so
		// two recordings never write at once.
		if ((mState == RecordStatus.START) && (mediaRecorder != null)) {
			mediaRecorder.stop();
			mediaRecorder.destroy();
		}
		mSoundLength = 0;
		if (mediaRecorder == null) {
			mediaRecorder = new AudioRecordMedia();
			mediaRecorder.setAudioRecordListener(new AudioRecordListenner() {
						@Override
						public void onRecordError(String message) {
							// On a recorder error the partial file is removed and the view is
							// reset to STOP, so no broken voice file is left to be sent.
							File file = new File(soundFilePath);
							if (file.exists()) {
								file.delete();
							}
							showToast(R.string.check_record_permission);
							showSoundView(RecordStatus.STOP);
						}
					});
		}
		if (mediaRecorder != null) {
			soundFilePath = catchDir.getAbsolutePath() + "/voice" + "-" + FileUpload.getRadomString();
			Log.d(TAG, "record file path : " + soundFilePath);
			mediaRecorder.setOutFileName(soundFilePath);
			mediaRecorder.start();
			showSoundView(RecordStatus.START);

			isRecordFinish = false;
			// The 63000 ms timer ticks about every 1000 ms, and each tick adds one to
			// mSoundLength, so the length is roughly in seconds. onFinish overwrites the count
			// with 60 and stops, so the longest recording is always reported as 60.
			mCountDownTimer = new CountDownTimer(63000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {

					mSoundLength++;
					if (!isShowCancle) {
						// The remaining-time text shows only for counts 51 to 59, as 60 minus the
						// count. For example, 55 shows 5. It is skipped while the cancel hint is
						// up (isShowCancle).
						if (mSoundLength <= 50 || mSoundLength >= 60)
							return;
						int timeDiff = 60 - mSoundLength;
						mSoundText.setText(String.format(getString(R.string.tag_last_record_time), timeDiff < 0 ? 0 : timeDiff));
					}
				}

				@Override
				public void onFinish() {
					mSoundLength = 60;
					// The timer ran out, so the screen lock is released here before stopping.
					keepScreenOnRelease();
					stopRecording();
				}
			};
			mCountDownTimer.start();
		}
	}

	private void stopRecording() {
		showSoundView(RecordStatus.STOP);
		mState = RecordStatus.IDLE;
		mCountDownTimer.cancel();
		isRecordFinish = true;
		// Errors from stop and destroy are swallowed so the file checks and the send below still
		// run.
		if (mediaRecorder != null) {
			try {
				mediaRecorder.stop();
				mediaRecorder.destroy();
			} catch (Exception e) {
			}
			File soundFile = new File(soundFilePath);
			// The send branch runs when the file is missing or at least 2 ticks were counted. The
			// only way to the "too short" toast is an existing file with 0 or 1 ticks, and that
			// file is deleted. A missing file falls through to the error log below.
			if (!soundFile.exists() || this.mSoundLength >= 2) {
				if (soundFile.exists() && soundFile.length() > 0) {
					// With isSendAudioCancel set, the recorded file is kept but no message is
					// sent.
					if (!isSendAudioCancel) {
						sendAudioMessage(soundFile, this.mSoundLength, null);
						Log.d(TAG, "send audio message");
					} else {
						Log.i(TAG, "send audio message canceled");
					}
				} else {
					Log.e(TAG, "audio file not exit or empty");
				}
			} else {
				Toast.makeText(this, getString(R.string.record_time_too_short), Toast.LENGTH_LONG).show();
				soundFile.delete();
			}
		}
	}

	private void markMsgSendFailed(final String msgIdString) {
		// Marking runs 2000 ms later on uiHandler's thread. A chatType other than 0, 1 or 5 marks
		// nothing. Type 1 appends a domain suffix to the jid, while 0 and 5 pass it unchanged.
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					if (chatType == 0) {
						EmNetManager.getInstance().markMessageSendFailed(chatType, msgIdString, jidss);
					} else if (chatType == 1) {
						EmNetManager.getInstance().markMessageSendFailed(chatType, msgIdString, jidss + "@group.im.example");
					} else if (chatType == 5) {
						EmNetManager.getInstance().markMessageSendFailed(chatType, msgIdString, jidss);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}, 2000);
	}

	// moffPhotoFile audio file
	private void sendAudioMessage(File moffPhotoFile, final int soundLength, String seqId) {

		String msgId;
		// An empty seqId means a new message: a fresh id is made and a local record is saved
		// before the upload. A non-empty seqId reuses that id and skips the save.
		if (TextUtils.isEmpty(seqId)) {
			msgId = FileUpload.getRadomString();
		} else {
			msgId = seqId;
		}

		if (TextUtils.isEmpty(seqId)) {
			saveAudioMessage(soundLength, msgId, moffPhotoFile.getName());
		}
		Log.d(TAG, "message id : " + msgId);
		final String msgIdString = msgId;
		FileUpload.getInstance().uploadFile(moffPhotoFile, new UploadProgressListener() {

			@Override
			public void transferred(long arg0) {
			}

			@Override
			public void transferStarted(String arg0, long arg1) {
				Log.d(TAG, "file transfer started");
			}

			@Override
			public void transferFinished(int arg0, FileResult result) {
				Log.d(TAG, "file transfer finished");
				try {
					// The upload can finish after the user went offline. The message is then
					// marked failed instead of sent.
					if (EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.OFFLINE.ordinal()) {
						Log.e(TAG, "user status offline, msg send failed");
						markMsgSendFailed(msgIdString);
					} else {
						if (chatType == 0) {
							EmNetManager.getInstance().sendAudioMessageToPeer(jidss, getString(R.string.audio_check_in_new_version), result.getServer(),
									result.getPort(), result.getFileSize(), result.getFidString(), msgIdString, chatimpl, 0, soundLength);
						} else if (chatType == 1) {
							EmNetManager.getInstance().sendAudioMessageToGroup(jidss, getString(R.string.audio_check_in_new_version), result.getServer(),
									result.getPort(), result.getFileSize(), result.getFidString(), msgIdString, chatimpl, 0, soundLength, ownerName);
						} else if (chatType == 5) { // 讨论组
							EmNetManager.getInstance().sendAudioMessageToDiscuss(jidss, getString(R.string.audio_check_in_new_version), result.getServer(),
									result.getPort(), result.getFileSize(), result.getFidString(), msgIdString, chatimpl, 0, soundLength);
						} else {
							Log.e(TAG, "unknown chat type");
						}
						addLocalMessage(msgIdString, getString(R.string.audio_check_in_new_version), jidss, result.getServer(), false, result.getFidString(),soundLength, result.getPort(), "audio", null, null);
					}
				} catch (RemoteException e) {
					Log.e(TAG, "send audio msg failed : ");
					e.printStackTrace();
					markMsgSendFailed(msgIdString);
				}
				// This database update runs after every finished upload, even when the send was
				// skipped or threw.
				EmChatHistoryDbAdapter.getInstance().updateAudioMessageById(msgIdString, chatType, result.getServer(), result.getPort(), soundLength);
			}

			@Override
			public void transferFailed(int reason, String cause) {
				Log.d(TAG, "file transfer failed : " + reason);
				markMsgSendFailed(msgIdString);
			}

		}, false);
	}

	private void saveAudioMessage(int soundLength, String msgId, String fid) {
		Bundle bundle = new Bundle();
		bundle.putString("jid", jidss);
		bundle.putString("seqid", msgId);
		bundle.putString("content", getString(R.string.msg_type_audio));
		bundle.putInt("type", chatType);
		bundle.putString("calltype", "audio");
		bundle.putString("fid", fid);
		// audio length
		bundle.putInt("audio_length", soundLength);
		// mark audio is read
		bundle.putInt("audio_is_read", 1);
		Message message = Message.obtain();
		message.setData(bundle);
		// The save goes to EmMainActivity's handler as message 296. The same entry is also added
		// to this screen's list.
		message.what = 296;
		EmMainActivity.uiHandler.sendMessage(message);
		addLocalMessage(msgId, getString(R.string.audio_check_in_new_version), ownerJidString,null, false, fid, soundLength, 0,"audio", null, null);
	}

	private void sendImageMessage(String pic, String seqId) {
		String msgId;
		if (TextUtils.isEmpty(seqId)) {
			msgId = FileUpload.getRadomString();
		} else {
			msgId = seqId;
		}

		if (TextUtils.isEmpty(seqId)) {
			final String realPath = ImageUtils.getRealPath(this, pic);
			// If the picked image cannot be resolved to a path, nothing is saved and nothing is
			// uploaded.
			if (TextUtils.isEmpty(realPath)) {
				showToast(R.string.load_image_failed);
				return;
			}
			final String imgName = msgId;
			saveImageMessage(pic, imgName, imgName);
			final File file = new File(realPath);
			if (file.exists()) {
				final String msgIdString = msgId;
				new Thread(new Runnable() {
					@Override
					public void run() {
						DisplayMetrics dm = getResources().getDisplayMetrics();						
						// The longest side is 720 when the file is over 5 MiB (5 * 1024 * 1024 =
						// 5,242,880 bytes) or the screen is at least 720 px tall. Otherwise it is
						// 200.
						int maxSize = (file.length() > (5 * 1024 * 1024) || dm.heightPixels >= 720) ? 720 : 200;
						Bitmap bitmap = ImageUtils.getBitmap(realPath, maxSize, maxSize);
						// The scaled copy is named after the message id in catchDir. Only a ".png"
						// source stays PNG. Every other source is written as JPEG.
						String destPath = catchDir.getAbsolutePath() + "/" + msgIdString;
						File destFile = null;
						if (realPath.endsWith(".png")) {
							destFile = ImageUtils.saveLocalImage(destPath, bitmap, 256, Bitmap.CompressFormat.PNG);
						} else {
							destFile = ImageUtils.saveLocalImage(destPath, bitmap, 256, Bitmap.CompressFormat.JPEG);
						}
						if (destFile != null && destFile.exists() && destFile.length() > 0) {
							FileUpload.getInstance().uploadFile(destFile, new UploadProgressListener() {

								@Override
								public void transferred(long arg0) {
								}

								@Override
								public void transferStarted(String arg0, long arg1) {
									Log.d(TAG, "file transfer started");
								}

								@Override
								public void transferFinished(int arg0, FileResult result) {
									Log.d(TAG, "file transfer finished");
									try {
										if (EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.OFFLINE
												.ordinal()) {
											Log.e(TAG, "user status offline, msg send failed");
											markMsgSendFailed(msgIdString);
										} else {
											if (chatType == 0) {
												EmNetManager.getInstance().sendPicMessageToPeer(jidss, msgIdString,
														result.getServer(), imgName, chatimpl, 0);
											} else if (chatType == 1) {
												EmNetManager.getInstance().sendPicMessageToGroup(jidss, msgIdString,
														result.getServer(), imgName, chatimpl, 0, ownerName);
											} else if (chatType == 5) { // 讨论组
												EmNetManager.getInstance().sendPicMessageToDiscuss(jidss, msgIdString,
														result.getServer(), imgName, chatimpl, 0);
											} else {
												// Unlike audio, any chatType other than 0, 1 and 5
												// is sent with sendPicMessageToMult.
												EmNetManager.getInstance().sendPicMessageToMult(jidss, msgIdString,
														result.getServer(), imgName, chatimpl, 0);
											}
										}
									} catch (RemoteException e) {
										Log.e(TAG, "send audio msg failed : ");
										e.printStackTrace();
										markMsgSendFailed(msgIdString);
									}
									// The audio update method is reused for images, with port and
									// length passed as 0.
									EmChatHistoryDbAdapter.getInstance().updateAudioMessageById(msgIdString, chatType,
											result.getServer(), 0, 0);

									updateLocalMsg(msgIdString, result.getServer());
								}

								@Override
								public void transferFailed(int reason, String cause) {
									Log.d(TAG, "file transfer failed : " + reason);
									markMsgSendFailed(msgIdString);
								}
							}, true);
						} else {
							// Send error
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showToast(R.string.load_image_failed);
								}
							});
						}
					}
				}).start();
			} else {
				showToast(R.string.load_image_failed);
			}
		} else {
			// A resend uploads the given file as it is, with no scaling, and uses the message id
			// as the image name.
			final String msgIdString = msgId;
			FileUpload.getInstance().uploadFile(new File(pic), new UploadProgressListener() {

				@Override
				public void transferred(long arg0) {
				}

				@Override
				public void transferStarted(String arg0, long arg1) {
					Log.d(TAG, "file transfer started");
				}

				@Override
				public void transferFinished(int arg0, FileResult result) {
					Log.d(TAG, "file transfer finished");
					try {
						if (EmApplication.instance.getOnlineState() == IndividualSetting.IndividualState.OFFLINE
								.ordinal()) {
							Log.e(TAG, "user status offline, msg send failed");
							markMsgSendFailed(msgIdString);
						} else {
							if (chatType == 0) {
								EmNetManager.getInstance().sendPicMessageToPeer(jidss, msgIdString,
										result.getServer(), msgIdString, chatimpl, 0);
							} else if (chatType == 1) {
								EmNetManager.getInstance().sendPicMessageToGroup(jidss, msgIdString,
										result.getServer(), msgIdString, chatimpl, 0, ownerName);
							} else if (chatType == 5) { // 讨论组
								EmNetManager.getInstance().sendPicMessageToDiscuss(jidss, msgIdString,
										result.getServer(), msgIdString, chatimpl, 0);
							} else {
								EmNetManager.getInstance().sendPicMessageToMult(jidss, msgIdString,
										result.getServer(), msgIdString, chatimpl, 0);
							}
						}
					} catch (RemoteException e) {
						Log.e(TAG, "send audio msg failed : ");
						e.printStackTrace();
						markMsgSendFailed(msgIdString);
					}
					EmChatHistoryDbAdapter.getInstance().updateAudioMessageById(msgIdString, chatType,
							result.getServer(), 0, 0);

					updateLocalMsg(msgIdString, result.getServer());

				}

				@Override
				public void transferFailed(int reason, String cause) {
					Log.d(TAG, "file transfer failed : " + reason);
					markMsgSendFailed(msgIdString);
				}
			}, true);
		}

	}

	private void updateLocalMsg(final String seqid, String picserver) {
		synchronized (chatList) {
			if ((this.chatList != null) && (this.chatList.size() > 0)) {
				// The search starts from the newest end and stops at the first matching seqid.
				for (int i = chatList.size()-1; i >=0; i--) {
					if (chatList.get(i).seqid.equals(seqid)) {
						chatList.get(i).picserver = picserver;
						// The update can come from an upload callback, so the adapter refresh is
						// posted to uiHandler.
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								newlistItemchatAdapter.notifyDataSetChanged();
							}
						}, 0);
						return;
					}
				}
			}
		}
	}

}
