/*
 * Backs a chat ListView with three kinds of message rows: messages the user sent, cloud-app
 * messages with one to four action buttons, and messages received from others. A separate, simpler
 * path draws SMS rows, which are held as maps. getView picks the row kind from the role type and
 * call type, and reuses a recycled row only when its tag holds the matching holder class. It
 * inflates the audio parts of a row from ViewStubs only when they are needed. Audio clicks run
 * through one shared AudioMedia player; the playing seqid, the last played position and the
 * chaining flag are shared state that getView reads to draw the playing animation and that
 * audioPlayCompleted reads to go on to the next unread voice message. Most other clicks are handed
 * to whichever of the three activities built the adapter.
 */
package com.em.mobile.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.em.mobile.EmChatHistoryActivity;
import com.em.mobile.EmContactChatActivity;
import com.em.mobile.EmSmsChatActivity;
import com.em.mobile.R;
import com.em.mobile.aidl.EmCompanyAppButton;
import com.em.mobile.aidl.EmMessage;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.file.DownloadProgressListener;
import com.em.mobile.file.FileDownload;
import com.em.mobile.file.FileManager;
import com.em.mobile.file.FileUpload;
import com.em.mobile.media.AudioMedia;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click listener for the voice bubbles it binds, and as the player's completion
 * listener, so that AudioMedia calls back into audioPlayCompleted when a clip ends.
 */
public class EmChatAdapter extends BaseAdapter implements View.OnClickListener,
		AudioMedia.AudioMediaPlayCompletedListener {

	private LayoutInflater mInflater;
	private List<EmMessage> list;
	/**
	 * Each constructor sets exactly one of these three activity fields and leaves the other two
	 * null. Which one is non-null decides the data source, the click targets and the UI thread
	 * used for refreshes throughout the class.
	 */
	private EmChatHistoryActivity echa;
	private EmContactChatActivity ecca;
	private EmSmsChatActivity esca;
	private Context mContext;
	/**
	 * Read in three places: to show member names for values 1 and 5, to choose the table in
	 * markSoundAsRead, and to skip the user's own voice messages when chaining playback in a
	 * one-to-one chat.
	 */
	private int chatType = 0; // 0:单聊 1:群聊 5:讨论组
	/**
	 * Incremented by refresh() and reset to zero by refreshtask. Any value above zero means a
	 * redraw is pending.
	 */
	volatile int completecount;// 刷新标志，发生变更改变，应该刷新页面

	public volatile int scrollState = 0;// 滚动状态
	public volatile int firstVisibleItem = 0; // 顶部可见条目
	public volatile int lastVisibleItem = 0; // 底部可见条目

	/**
	 * Holds the seqid of the voice message now playing, and is null once playback stops. getView
	 * compares each row's seqid with it, so the playing animation follows the message when rows
	 * are recycled. Before the first playback it is the empty string, which is not null, so the
	 * click paths still call stopPlayAudio before they start.
	 */
	private String playingAudioMsgId = ""; // 当前播放的语音
	/**
	 * These are the last image views given an animation. The start*PlayingAnimation methods put
	 * them back to their static frames before they animate a new bubble.
	 */
	private ImageView playingAudioLeftView; // 左侧正在播放的语音图片
	private ImageView playingAudioRightView; // 右侧正在播放的语音图片

	private AudioMedia media; // 语音播放器
	private AnimationDrawable audioAnimationRight; // 右侧语音动画
	private AnimationDrawable audioAnimationLeft; // 左侧语音动画

	/**
	 * Set by playSoundMsg. When true, audioPlayCompleted goes on to the next unread voice message
	 * instead of stopping.
	 */
	private boolean isNeedPlayNext = false;
	/**
	 * Only playAudioAt sets this. Playback started from a sent bubble in onClick does not update
	 * it. getNextPlayAudio starts its search one position past it.
	 */
	private int mCurrentPlayingPosition = -1;

	/**
	 * The caller's list reference is stored as is, so entries the activity adds or changes appear
	 * after the next notifyDataSetChanged.
	 */
	public EmChatAdapter(List<EmMessage> list, EmChatHistoryActivity echa,
			String picloadpath, int chatType) {
		this.echa = echa;
		this.list = list;
		mInflater = LayoutInflater.from(echa);
		this.mContext = echa;
		this.chatType = chatType;
	}

	public EmChatAdapter(List<EmMessage> list, EmContactChatActivity ecca,
			String picloadpath, int chatType) {
		this.ecca = ecca;
		this.list = list;
		mInflater = LayoutInflater.from(ecca);
		this.mContext = ecca;
		this.chatType = chatType;
	}

	/**
	 * Only the SMS constructor fills this field. In SMS mode the list field stays null, which is
	 * why getCount, getItem and getView test esca before they touch the list.
	 */
	private List<HashMap<String, Object>> smsitems;

	public EmChatAdapter(List<HashMap<String, Object>> smsitems, EmSmsChatActivity esca) {
		this.esca = esca;
		this.smsitems = smsitems;
		mInflater = LayoutInflater.from(esca);
		this.mContext = esca;
	}

	Timer timer;

	/**
	 * Stops the refresh timer if one exists and stops any audio playback. Stopping playback also
	 * clears the playing id and triggers a redraw.
	 */
	public void cancel() {
		if (timer != null)
			timer.cancel();
		stopPlayAudio();
	}

	/**
	 * Only marks that a redraw is pending. The actual notifyDataSetChanged happens the next time
	 * refreshtask runs.
	 */
	public void refresh() {
		completecount++;
	}

	/**
	 * Runs on the Timer thread and merges any number of refresh() calls into one redraw. For
	 * example, three calls between two runs raise the counter to 3, and the next run resets it to
	 * 0 and posts a single notifyDataSetChanged to the UI thread of whichever activity is set.
	 */
	TimerTask refreshtask = new TimerTask() {
		@Override
		public void run() {
			if (completecount > 0) {
				completecount = 0;
				if (ecca != null) {
					ecca.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							notifyDataSetChanged();
						}
					});
				} else if (echa != null) {
					echa.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							notifyDataSetChanged();
						}
					});
				} else if (esca != null) {
					esca.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							notifyDataSetChanged();
						}
					});
				}

			}
		}
	};

	@Override
	public int getCount() {
		if (esca != null)
			return smsitems.size();
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		if (esca != null)
			return smsitems.get(position);
		return list.get(position);
	}

	/**
	 * The position doubles as the id, so ids are not stable when entries are inserted or removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// SMS rows come from the map list and are built by a separate method that does no view
		// recycling.
		if (esca != null)
			return getSmsView(position);
		// Keeps the recycled view as it was passed in. The branches below check this copy because
		// convertView may be replaced by a newly inflated layout.
		final View contentView = convertView;
		EmMessage chat = list.get(position);
		final String picserver = chat.picserver;
		int roletype = chat.getRoleType();
		String createtime = chat.getTimeMillisecond();
		String callType = chat.callType;
		// 本人发送的消息
		if (roletype == 0) {
			// A sent message is bound only when its call type is not "yunapp". The received branch
			// below is chosen only for role types other than 0.
			if (!"yunapp".equals(chat.callType)) {
				final ViewHolder_local viewHolder_local;
				// Fresh layout. The audio stub is inflated only for audio rows, so viewAudio,
				// ivAudioAnimaView and txtAudioLen stay null on text rows, and the later code
				// checks viewAudio for null before hiding it.
				if (contentView == null) {
					convertView = mInflater.inflate(
							R.layout.list_chat_content_local, null);// 初始化
					viewHolder_local = new ViewHolder_local();
					viewHolder_local.viewNormal = convertView
							.findViewById(R.id.chat_item_right_normal_layout);
					viewHolder_local.tvchat = (TextView) convertView
							.findViewById(R.id.chatcontent);
					viewHolder_local.ivlocalchatpic = (ImageView) convertView
							.findViewById(R.id.chatpic);
					viewHolder_local.ivcallState = (ImageView) convertView
							.findViewById(R.id.callstate);
					viewHolder_local.ivsendfailed = (ImageView) convertView
							.findViewById(R.id.sendfailed);
					viewHolder_local.avatar = (ImageView) convertView
							.findViewById(R.id.chat_item_local_avatar);
					viewHolder_local.chatprompt = (TextView) convertView
							.findViewById(R.id.chatprompt);
					viewHolder_local.chatpromptly = (RelativeLayout) convertView
							.findViewById(R.id.promptlayout);
					viewHolder_local.chatpromptly.setVisibility(View.GONE);
					if (callType != null && callType.equals("audio")) {
						ViewStub stub = (ViewStub) convertView
								.findViewById(R.id.chat_item_right_audio_stub);
						stub.inflate();
						viewHolder_local.viewAudio = convertView
								.findViewById(R.id.sender_sound_layout);
						viewHolder_local.ivAudioAnimaView = (ImageView) convertView
								.findViewById(R.id.sound_image_right);
						viewHolder_local.txtAudioLen = (TextView) convertView
								.findViewById(R.id.sound_time_right1); // 语音长度
					}
					convertView.setTag(viewHolder_local);
				} else {
					// A recycled row is reused only if it was built as a sent-message row, because
					// received and cloud-app rows use different layouts. A reused text row that
					// now has to show audio inflates its stub at this point.
					if (ViewHolder_local.class.isInstance(contentView.getTag())) {
						viewHolder_local = (ViewHolder_local) contentView
								.getTag();
						if (callType != null && callType.equals("audio")
								&& viewHolder_local.viewAudio == null) {
							ViewStub stub = (ViewStub) contentView
									.findViewById(R.id.chat_item_right_audio_stub);
							stub.inflate();
							viewHolder_local.viewAudio = contentView
									.findViewById(R.id.sender_sound_layout);
							viewHolder_local.ivAudioAnimaView = (ImageView) contentView
									.findViewById(R.id.sound_image_right);
							viewHolder_local.txtAudioLen = (TextView) contentView
									.findViewById(R.id.sound_time_right1); // 语音长度
							viewHolder_local.viewAudio
									.setVisibility(View.VISIBLE);
						}
					} else {
						convertView = mInflater.inflate(
								R.layout.list_chat_content_local, null);// 初始化
						viewHolder_local = new ViewHolder_local();
						viewHolder_local.viewNormal = convertView
								.findViewById(R.id.chat_item_right_normal_layout);
						viewHolder_local.tvchat = (TextView) convertView
								.findViewById(R.id.chatcontent);
						viewHolder_local.ivlocalchatpic = (ImageView) convertView
								.findViewById(R.id.chatpic);
						viewHolder_local.ivcallState = (ImageView) convertView
								.findViewById(R.id.callstate);
						viewHolder_local.ivsendfailed = (ImageView) convertView
								.findViewById(R.id.sendfailed);
						viewHolder_local.avatar = (ImageView) convertView
								.findViewById(R.id.chat_item_local_avatar);
						viewHolder_local.chatprompt = (TextView) convertView
								.findViewById(R.id.chatprompt);
						viewHolder_local.chatpromptly = (RelativeLayout) convertView
								.findViewById(R.id.promptlayout);
						viewHolder_local.chatpromptly.setVisibility(View.GONE);
						if (callType != null && callType.equals("audio")) {
							ViewStub stub = (ViewStub) convertView
									.findViewById(R.id.chat_item_right_audio_stub);
							stub.inflate();
							viewHolder_local.viewAudio = convertView
									.findViewById(R.id.sender_sound_layout);
							viewHolder_local.ivAudioAnimaView = (ImageView) convertView
									.findViewById(R.id.sound_image_right);
							viewHolder_local.txtAudioLen = (TextView) convertView
									.findViewById(R.id.sound_time_right1); // 语音长度
							viewHolder_local.viewAudio
									.setVisibility(View.VISIBLE);
						}
						convertView.setTag(viewHolder_local);
					}
					// Hides the time separator a recycled row may still show from its previous
					// message. checkTime below turns it back on when this message needs it.
					viewHolder_local.chatpromptly.setVisibility(View.GONE);
				}

				// onClick uses this position to look the message up again from the bubble's holder
				// tag.
				viewHolder_local.itemPosition = position;
				if (checkTime(position)) {
					viewHolder_local.chatpromptly.setVisibility(View.VISIBLE);
					String showchattime = getShowTime(list.get(position)
							.getTimeMillisecond());
					viewHolder_local.chatprompt.setText(showchattime);
				}

				String name = callType;
				String seqid = chat.seqid;
				// The failure icon carries the message seqid as its tag, so the activity's click
				// handler can tell which message was tapped. It is visible only when isFailed is
				// 1.
				viewHolder_local.ivsendfailed.setClickable(true);
				if (ecca != null)
					viewHolder_local.ivsendfailed.setOnClickListener(ecca);
				else if (echa != null)
					viewHolder_local.ivsendfailed.setOnClickListener(echa);
				else if (esca != null)
					viewHolder_local.ivsendfailed.setOnClickListener(esca);

				if (chat.isFailed == 1)
					viewHolder_local.ivsendfailed.setVisibility(View.VISIBLE);
				else
					viewHolder_local.ivsendfailed.setVisibility(View.GONE);

				viewHolder_local.ivsendfailed.setTag(seqid);
				if ("call".equals(name))
					viewHolder_local.ivcallState.setVisibility(View.VISIBLE);
				else
					viewHolder_local.ivcallState.setVisibility(View.GONE);

				// Turns emoticon codes in the body into spans sized to the text, then lets Linkify
				// turn URLs, emails and phone numbers into tappable links.
				String body = chat.body;
				if (body != null) {
					SpannableString ss = EmChatContent
							.CommonString2SpannableString(
									viewHolder_local.tvchat.getTextSize(), body);
					viewHolder_local.tvchat.setText(ss);
					viewHolder_local.tvchat.setAutoLinkMask(Linkify.ALL);
					viewHolder_local.tvchat.setMovementMethod(LinkMovementMethod
							.getInstance());
				}

				// The avatar's plain tag records which user id was loaded last, so a recycled row
				// that already shows this user's avatar skips the reload. The listener sets the
				// tag on success and clears it on failure or cancel, so the next bind tries again.
				final String myjidString = EmApplication.getInstance()
						.getUserId_2();
				if (!myjidString.equals(viewHolder_local.avatar.getTag())) {
					ImageLoaderUtil.getInstance().displayAvatarImage(
							myjidString, viewHolder_local.avatar,
							new ImageLoadingListener() {

								@Override
								public void onLoadingStarted(String uri,
										View view) {
								}

								@Override
								public void onLoadingFailed(String uri,
										View view, FailReason failReason) {
									viewHolder_local.avatar.setTag(null);
								}

								@Override
								public void onLoadingComplete(String uri,
										View view, Bitmap loadedImage) {
									viewHolder_local.avatar.setTag(myjidString);
								}

								@Override
								public void onLoadingCancelled(String uri,
										View view) {
									viewHolder_local.avatar.setTag(null);
								}
							});
				}
				// A keyed tag, separate from the plain tag used for load tracking, gives the user
				// id to the avatar click handler. Only the contact-chat activity is set as
				// listener; in other modes ecca is null and no listener is attached.
				viewHolder_local.avatar.setTag(R.string.tag_avatar, myjidString);
				viewHolder_local.avatar.setOnClickListener(ecca);

				// A voice bubble replaces the normal bubble. Its label is the length in seconds
				// followed by two apostrophes, for example 12''. Its width grows with that length
				// through getSoundViewWidth.
				if (callType != null && callType.equals("audio")) {
					viewHolder_local.viewAudio.setVisibility(View.VISIBLE);
					viewHolder_local.viewNormal.setVisibility(View.GONE);
					int param = chat.getFileLen(); // 秒
					viewHolder_local.txtAudioLen.setText(String.valueOf(param)
							+ "\'\'");
					// The holder set as the bubble's tag lets onClick find itemPosition. The cast
					// to LinearLayout parameters depends on the parent container of the inflated
					// sender audio layout.
					viewHolder_local.viewAudio.setTag(viewHolder_local);
					viewHolder_local.viewAudio.setOnClickListener(this);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder_local.viewAudio
							.getLayoutParams();
					int videoWidth = getSoundViewWidth(param);
					params.width = videoWidth;
					viewHolder_local.viewAudio.setLayoutParams(params);
					// Only the row whose seqid matches the playing id gets the running animation.
					// Every other voice row is put back to its static frame, which matters when a
					// recycled row held the playing bubble before.
					if (!TextUtils.isEmpty(playingAudioMsgId)
							&& playingAudioMsgId.equals(chat.seqid))
						startRightPlayingAnimation(viewHolder_local);
					else
						viewHolder_local.ivAudioAnimaView
								.setImageResource(R.drawable.sound2_play3);
				} else {
					if (viewHolder_local.viewAudio != null)
						viewHolder_local.viewAudio.setVisibility(View.GONE);

					viewHolder_local.viewNormal.setVisibility(View.VISIBLE);

					// isPic is a Boolean object here, so a null value is treated as not a picture.
					Boolean ispic = chat.isPic;
					if (ispic != null && ispic == true) {
						viewHolder_local.tvchat.setVisibility(View.GONE);
						viewHolder_local.ivlocalchatpic
								.setVisibility(View.VISIBLE);
						viewHolder_local.ivlocalchatpic.setClickable(true);
						viewHolder_local.ivlocalchatpic.setLongClickable(true);
						viewHolder_local.ivlocalchatpic.setTag(
								R.string.tag_first, "1");
						if (ecca != null) {
							viewHolder_local.ivlocalchatpic
									.setOnClickListener(ecca);
						} else if (echa != null) {
							viewHolder_local.ivlocalchatpic
									.setOnClickListener(echa);
						}

						// Without a picture server the local file path identifies the image.
						// Otherwise body::picserver does. The tag is compared before loading so an
						// image already shown is not fetched again.
						final String tagString;
						if (TextUtils.isEmpty(picserver)) {
							tagString = chat.getLocalImagePath();
						} else {
							//防止tag标识重复
							tagString = new StringBuffer(body).append("::")
									.append(picserver).toString();
						}

						// A null local path skips loading completely and leaves whatever image the
						// recycled view already held.
						if (tagString != null
								&& !tagString
										.equals(viewHolder_local.ivlocalchatpic
												.getTag())) {
							if (!TextUtils.isEmpty(picserver)) {
								// 从服务器加载图片
								ImageLoaderUtil
										.getInstance()
										.displayChatImageSmall(
												viewHolder_local.ivlocalchatpic,
												picserver,
												body,
												EmApplication.getInstance()
														.getUserId_2(),
												new ImageLoadingListener() {

													@Override
													public void onLoadingStarted(
															String uri,
															android.view.View view) {
													}

													@Override
													public void onLoadingFailed(
															String uri,
															View view,
															FailReason failReason) {
														viewHolder_local.ivlocalchatpic
																.setTag(null);
													}

													@Override
													public void onLoadingComplete(
															String uri,
															View view,
															Bitmap loadedImage) {
														viewHolder_local.ivlocalchatpic
																.setTag(tagString);
													}

													@Override
													public void onLoadingCancelled(
															String uri,
															View view) {
													}
												});
							} else {
								// 加载本地图片
								ImageLoaderUtil
										.getInstance()
										.displayChatImageByUrl(
												chat.getLocalImagePath(),
												viewHolder_local.ivlocalchatpic,
												new ImageLoadingListener() {

													@Override
													public void onLoadingStarted(
															String uri,
															android.view.View view) {
													}

													@Override
													public void onLoadingFailed(
															String uri,
															View view,
															FailReason failReason) {
														viewHolder_local.ivlocalchatpic
																.setTag(null);
													}

													@Override
													public void onLoadingComplete(
															String uri,
															View view,
															Bitmap loadedImage) {
														viewHolder_local.ivlocalchatpic
																.setTag(tagString);
													}

													@Override
													public void onLoadingCancelled(
															String uri,
															View view) {
													}
												});
							}
						}
					} else {
						// Plain text row. The picture view is hidden and the text view is given
						// the marker tag "1".
						viewHolder_local.ivlocalchatpic
								.setVisibility(View.GONE);
						viewHolder_local.tvchat.setVisibility(View.VISIBLE);
						viewHolder_local.tvchat.setTag("1");
					}
				}
			}
		}
		// 收到的云应用消息
		else if ("yunapp".equals(chat.callType)) {
			// A null button list counts as zero buttons, so the layout lookups below are skipped
			// and no button is shown.
			final List<EmCompanyAppButton> buttonList = list.get(position).emButtonList;
			final String seqid = chat.seqid;
			String yunappPicUrl = chat.yunappPicUrl;
			final int buttonNum = buttonList == null ? 0 : buttonList.size();

			final ViewHolder_yunapppeer viewHolder_yunapppeer;
			// A fresh row chooses one of four button layouts from the button count. The fourth
			// button reference always points at yunappbtn10, whatever the count.
			if (contentView == null) {
				convertView = mInflater.inflate(
						R.layout.list_yunapp_chat_content, null);

				viewHolder_yunapppeer = new ViewHolder_yunapppeer();
				viewHolder_yunapppeer.chatlayout = convertView
						.findViewById(R.id.chatlayout);
				viewHolder_yunapppeer.end = (TextView) convertView
						.findViewById(R.id.end);
				viewHolder_yunapppeer.tvchat = (TextView) convertView
						.findViewById(R.id.chatcontent);
				viewHolder_yunapppeer.chattitle = (TextView) convertView
						.findViewById(R.id.chattitle);
				viewHolder_yunapppeer.ivpic = (ImageView) convertView
						.findViewById(R.id.chatpic);
				viewHolder_yunapppeer.chatprompt = (TextView) convertView
						.findViewById(R.id.chatprompt);
				viewHolder_yunapppeer.probar = (ProgressBar) convertView
						.findViewById(R.id.progressbar);
				if (buttonNum == 1) {
					viewHolder_yunapppeer.buttonLayout = (LinearLayout) convertView
							.findViewById(R.id.chatonebuttonLayout);
					viewHolder_yunapppeer.button1 = (Button) convertView
							.findViewById(R.id.yunappbtn1);
					viewHolder_yunapppeer.button2 = (Button) convertView
							.findViewById(R.id.yunappbtn2);
					viewHolder_yunapppeer.button3 = (Button) convertView
							.findViewById(R.id.yunappbtn3);
					viewHolder_yunapppeer.button4 = (Button) convertView
							.findViewById(R.id.yunappbtn10);
					viewHolder_yunapppeer.buttonLayout
							.setVisibility(View.VISIBLE);
				} else if (buttonNum == 2) {
					viewHolder_yunapppeer.buttonLayout = (LinearLayout) convertView
							.findViewById(R.id.chattwobuttonLayout);
					viewHolder_yunapppeer.button1 = (Button) convertView
							.findViewById(R.id.yunappbtn2);
					viewHolder_yunapppeer.button2 = (Button) convertView
							.findViewById(R.id.yunappbtn3);
					viewHolder_yunapppeer.button3 = (Button) convertView
							.findViewById(R.id.yunappbtn4);
					viewHolder_yunapppeer.button4 = (Button) convertView
							.findViewById(R.id.yunappbtn10);
					viewHolder_yunapppeer.buttonLayout
							.setVisibility(View.VISIBLE);
				} else if (buttonNum == 3) {
					viewHolder_yunapppeer.buttonLayout = (LinearLayout) convertView
							.findViewById(R.id.chatthreebuttonLayout);
					viewHolder_yunapppeer.button1 = (Button) convertView
							.findViewById(R.id.yunappbtn4);
					viewHolder_yunapppeer.button2 = (Button) convertView
							.findViewById(R.id.yunappbtn5);
					viewHolder_yunapppeer.button3 = (Button) convertView
							.findViewById(R.id.yunappbtn6);
					viewHolder_yunapppeer.button4 = (Button) convertView
							.findViewById(R.id.yunappbtn10);
					viewHolder_yunapppeer.buttonLayout
							.setVisibility(View.VISIBLE);
				} else if (buttonNum == 4) {
					viewHolder_yunapppeer.buttonLayout = (LinearLayout) convertView
							.findViewById(R.id.chatfourbuttonLayout);
					viewHolder_yunapppeer.button1 = (Button) convertView
							.findViewById(R.id.yunappbtn7);
					viewHolder_yunapppeer.button2 = (Button) convertView
							.findViewById(R.id.yunappbtn8);
					viewHolder_yunapppeer.button3 = (Button) convertView
							.findViewById(R.id.yunappbtn9);
					viewHolder_yunapppeer.button4 = (Button) convertView
							.findViewById(R.id.yunappbtn10);
					viewHolder_yunapppeer.buttonLayout
							.setVisibility(View.VISIBLE);
				}
				convertView.setTag(viewHolder_yunapppeer);
			} else {
				// On this path convertView is still the recycled view, so checking it here is the
				// same as checking contentView.
				if (ViewHolder_yunapppeer.class.isInstance(convertView
						.getTag())) {
					viewHolder_yunapppeer = (ViewHolder_yunapppeer) convertView
							.getTag();
				} else {
					convertView = mInflater.inflate(
							R.layout.list_yunapp_chat_content, null);
					viewHolder_yunapppeer = new ViewHolder_yunapppeer();
					viewHolder_yunapppeer.chatlayout = convertView
							.findViewById(R.id.chatlayout);
					viewHolder_yunapppeer.end = (TextView) convertView
							.findViewById(R.id.end);
					viewHolder_yunapppeer.tvchat = (TextView) convertView
							.findViewById(R.id.chatcontent);
					viewHolder_yunapppeer.chattitle = (TextView) convertView
							.findViewById(R.id.chattitle);
					viewHolder_yunapppeer.ivpic = (ImageView) convertView
							.findViewById(R.id.chatpic);
					viewHolder_yunapppeer.probar = (ProgressBar) convertView
							.findViewById(R.id.progressbar);
					viewHolder_yunapppeer.button1 = (Button) convertView
							.findViewById(R.id.yunappbtn1);
					viewHolder_yunapppeer.button2 = (Button) convertView
							.findViewById(R.id.yunappbtn2);
					viewHolder_yunapppeer.button3 = (Button) convertView
							.findViewById(R.id.yunappbtn3);
					viewHolder_yunapppeer.button4 = (Button) convertView
							.findViewById(R.id.yunappbtn4);
					viewHolder_yunapppeer.chatprompt = (TextView) convertView
							.findViewById(R.id.chatprompt);
					convertView.setTag(viewHolder_yunapppeer);
				}
			}
			String chatjid = chat.getChatjid();
			viewHolder_yunapppeer.chatlayout
					.setBackgroundResource(R.drawable.yunappchat);
			// With no buttons, a layout shown during an earlier binding of this recycled row is
			// hidden again.
			if (buttonNum == 0) {
				if (viewHolder_yunapppeer.buttonLayout != null)
					viewHolder_yunapppeer.buttonLayout
							.setVisibility(View.GONE);
			}
			// Unlike the other row kinds, cloud-app rows always show their time stamp and do not
			// ask checkTime.
			String chatprompt = getShowTime(createtime);
			viewHolder_yunapppeer.chatprompt.setText(chatprompt);

			// The layout chosen for the previous message is hidden first, because a recycled row
			// may have had a different button count. Ids by count: 1 uses yunappbtn1 to 3, 2 uses
			// 2 to 4, 3 uses 4 to 6, and 4 uses 7 to 9; all counts use yunappbtn10 as the fourth.
			if (buttonNum > 0) {
				if (viewHolder_yunapppeer.buttonLayout != null)
					viewHolder_yunapppeer.buttonLayout
							.setVisibility(View.GONE);
				if (buttonNum == 1) {
					viewHolder_yunapppeer.buttonLayout = (LinearLayout) convertView
							.findViewById(R.id.chatonebuttonLayout);
					viewHolder_yunapppeer.button1 = (Button) convertView
							.findViewById(R.id.yunappbtn1);
					viewHolder_yunapppeer.button2 = (Button) convertView
							.findViewById(R.id.yunappbtn2);
					viewHolder_yunapppeer.button3 = (Button) convertView
							.findViewById(R.id.yunappbtn3);
					viewHolder_yunapppeer.button4 = (Button) convertView
							.findViewById(R.id.yunappbtn10);
				} else if (buttonNum == 2) {
					viewHolder_yunapppeer.buttonLayout = (LinearLayout) convertView
							.findViewById(R.id.chattwobuttonLayout);
					viewHolder_yunapppeer.button1 = (Button) convertView
							.findViewById(R.id.yunappbtn2);
					viewHolder_yunapppeer.button2 = (Button) convertView
							.findViewById(R.id.yunappbtn3);
					viewHolder_yunapppeer.button3 = (Button) convertView
							.findViewById(R.id.yunappbtn4);
					viewHolder_yunapppeer.button4 = (Button) convertView
							.findViewById(R.id.yunappbtn10);
				} else if (buttonNum == 3) {
					viewHolder_yunapppeer.buttonLayout = (LinearLayout) convertView
							.findViewById(R.id.chatthreebuttonLayout);
					viewHolder_yunapppeer.button1 = (Button) convertView
							.findViewById(R.id.yunappbtn4);
					viewHolder_yunapppeer.button2 = (Button) convertView
							.findViewById(R.id.yunappbtn5);
					viewHolder_yunapppeer.button3 = (Button) convertView
							.findViewById(R.id.yunappbtn6);
					viewHolder_yunapppeer.button4 = (Button) convertView
							.findViewById(R.id.yunappbtn10);
				} else if (buttonNum == 4) {
					viewHolder_yunapppeer.buttonLayout = (LinearLayout) convertView
							.findViewById(R.id.chatfourbuttonLayout);
					viewHolder_yunapppeer.button1 = (Button) convertView
							.findViewById(R.id.yunappbtn7);
					viewHolder_yunapppeer.button2 = (Button) convertView
							.findViewById(R.id.yunappbtn8);
					viewHolder_yunapppeer.button3 = (Button) convertView
							.findViewById(R.id.yunappbtn9);
					viewHolder_yunapppeer.button4 = (Button) convertView
							.findViewById(R.id.yunappbtn10);
				}

				// Rows that have buttons use a different bubble background from the plain
				// yunappchat background set above.
				viewHolder_yunapppeer.chatlayout
						.setBackgroundResource(R.drawable.yunappchatbutton);
				viewHolder_yunapppeer.chatlayout
						.setVisibility(View.VISIBLE);
				viewHolder_yunapppeer.buttonLayout
						.setVisibility(View.VISIBLE);
				String buttonname1 = null;
				String buttonname2 = null;
				String buttonname3 = null;
				String buttonname4 = null;
				// Only the first buttonNum buttons are made visible and labelled. Each one keeps a
				// reference to its EmCompanyAppButton, which the tag maps below carry.
				if (buttonList != null) {
					if (buttonNum == 1) {
						viewHolder_yunapppeer.emButton1 = buttonList.get(0);
						buttonname1 = viewHolder_yunapppeer.emButton1.buttonName;
						viewHolder_yunapppeer.button1
								.setVisibility(View.VISIBLE);
						viewHolder_yunapppeer.button1.setText(buttonname1);

					} else if (buttonNum == 2) {
						viewHolder_yunapppeer.emButton1 = buttonList.get(0);
						viewHolder_yunapppeer.emButton2 = buttonList.get(1);
						buttonname1 = viewHolder_yunapppeer.emButton1.buttonName;
						buttonname2 = viewHolder_yunapppeer.emButton2.buttonName;
						viewHolder_yunapppeer.button1
								.setVisibility(View.VISIBLE);
						viewHolder_yunapppeer.button2
								.setVisibility(View.VISIBLE);
						viewHolder_yunapppeer.button1.setText(buttonname1);
						viewHolder_yunapppeer.button2.setText(buttonname2);
					} else if (buttonNum == 3) {
						viewHolder_yunapppeer.emButton1 = buttonList.get(0);
						viewHolder_yunapppeer.emButton2 = buttonList.get(1);
						viewHolder_yunapppeer.emButton3 = buttonList.get(2);
						buttonname1 = viewHolder_yunapppeer.emButton1.buttonName;
						buttonname2 = viewHolder_yunapppeer.emButton2.buttonName;
						buttonname3 = viewHolder_yunapppeer.emButton3.buttonName;
						viewHolder_yunapppeer.button1
								.setVisibility(View.VISIBLE);
						viewHolder_yunapppeer.button2
								.setVisibility(View.VISIBLE);
						viewHolder_yunapppeer.button3
								.setVisibility(View.VISIBLE);
						viewHolder_yunapppeer.button1.setText(buttonname1);
						viewHolder_yunapppeer.button2.setText(buttonname2);
						viewHolder_yunapppeer.button3.setText(buttonname3);
					} else if (buttonNum == 4) {
						viewHolder_yunapppeer.emButton1 = buttonList.get(0);
						viewHolder_yunapppeer.emButton2 = buttonList.get(1);
						viewHolder_yunapppeer.emButton3 = buttonList.get(2);
						viewHolder_yunapppeer.emButton4 = buttonList.get(3);
						buttonname1 = viewHolder_yunapppeer.emButton1.buttonName;
						buttonname2 = viewHolder_yunapppeer.emButton2.buttonName;
						buttonname3 = viewHolder_yunapppeer.emButton3.buttonName;
						buttonname4 = viewHolder_yunapppeer.emButton4.buttonName;
						viewHolder_yunapppeer.button1
								.setVisibility(View.VISIBLE);
						viewHolder_yunapppeer.button2
								.setVisibility(View.VISIBLE);
						viewHolder_yunapppeer.button3
								.setVisibility(View.VISIBLE);
						viewHolder_yunapppeer.button4
								.setVisibility(View.VISIBLE);
						viewHolder_yunapppeer.button1.setText(buttonname1);
						viewHolder_yunapppeer.button2.setText(buttonname2);
						viewHolder_yunapppeer.button3.setText(buttonname3);
						viewHolder_yunapppeer.button4.setText(buttonname4);
					}
				}
				// Button clicks go to the contact-chat activity or the history activity. In SMS
				// mode neither is set and no listener is attached.
				if (ecca != null) {
					viewHolder_yunapppeer.button1.setOnClickListener(ecca);
					viewHolder_yunapppeer.button2.setOnClickListener(ecca);
					viewHolder_yunapppeer.button3.setOnClickListener(ecca);
					viewHolder_yunapppeer.button4.setOnClickListener(ecca);
				} else if (echa != null) {
					viewHolder_yunapppeer.button1.setOnClickListener(echa);
					viewHolder_yunapppeer.button2.setOnClickListener(echa);
					viewHolder_yunapppeer.button3.setOnClickListener(echa);
					viewHolder_yunapppeer.button4.setOnClickListener(echa);
				}

				// Each button gets its own map holding the echo data, the chat jid and its own
				// EmCompanyAppButton under the keys "echodataBody", "jid" and "button". A shared
				// map would give every button the last button object.
				HashMap<String, Object> parameter = new HashMap<String, Object>();
				parameter.put("echodataBody", chat.echodataBody);
				parameter.put("jid", chatjid);
				if (viewHolder_yunapppeer.emButton1 != null) {
					parameter.put("button", viewHolder_yunapppeer.emButton1);
					viewHolder_yunapppeer.button1.setTag(parameter);
				}
				HashMap<String, Object> parameter1;
				if (viewHolder_yunapppeer.emButton2 != null) {
					parameter1 = new HashMap<String, Object>();
					parameter1.put("echodataBody", chat.echodataBody);
					parameter1.put("jid", chatjid);
					parameter1.remove("button");
					parameter1.put("button", viewHolder_yunapppeer.emButton2);
					viewHolder_yunapppeer.button2.setTag(parameter1);
				}
				if (viewHolder_yunapppeer.emButton3 != null) {
					parameter1 = new HashMap<String, Object>();
					parameter1.put("echodataBody", chat.echodataBody);
					parameter1.put("jid", chatjid);
					parameter1.remove("button");
					parameter1.put("button", viewHolder_yunapppeer.emButton3);
					viewHolder_yunapppeer.button3.setTag(parameter1);
				}
				if (viewHolder_yunapppeer.emButton4 != null) {
					parameter1 = new HashMap<String, Object>();
					parameter1.put("echodataBody", chat.echodataBody);
					parameter1.put("jid", chatjid);
					parameter1.remove("button");
					parameter1.put("button", viewHolder_yunapppeer.emButton4);
					viewHolder_yunapppeer.button4.setTag(parameter1);
				}
			}

			// Cloud-app text is set as given, without the emoticon spans or links used in the
			// other rows.
			String chatcontent = chat.body;
			if (chatcontent != null) {
				viewHolder_yunapppeer.tvchat.setText(chatcontent);
			}

			String title = chat.getTitle();
			viewHolder_yunapppeer.chattitle.setVisibility(View.GONE);
			if (title != null && !title.equals("")) {
				viewHolder_yunapppeer.chattitle.setVisibility(View.VISIBLE);
				viewHolder_yunapppeer.chattitle.setText(title);
			}
			// The title and body become tappable only when the message has a yunapp URL. The tag
			// on both views is the EmMessage, which the activity's handler receives.
			String yunappurl = chat.yunappurl;
			if (yunappurl != null && !yunappurl.equals("")) {
				if (ecca != null) {
					viewHolder_yunapppeer.chattitle.setOnClickListener(ecca);
					viewHolder_yunapppeer.tvchat.setOnClickListener(ecca);
				} else if (echa != null) {
					viewHolder_yunapppeer.chattitle.setOnClickListener(echa);
					viewHolder_yunapppeer.tvchat.setOnClickListener(echa);
				}
				viewHolder_yunapppeer.chattitle.setTag(list.get(position));
				viewHolder_yunapppeer.tvchat.setTag(list.get(position));
			}
			// Cached image bytes stored under the seqid are tried first. A decode that runs out of
			// memory, or returns null, falls back to the bundled chatpic image, and the progress
			// bar is hidden.
			if (yunappPicUrl != null && !yunappPicUrl.equals("")) {
				viewHolder_yunapppeer.ivpic.setVisibility(View.VISIBLE);
				byte[] data = EmChatHistoryDbAdapter.getInstance().getData(
						seqid);
				if (data != null) {
					Bitmap bitmap = null;
					try {
						bitmap = BitmapFactory.decodeByteArray(data, 0,
								data.length);
					} catch (OutOfMemoryError e) {

					}
					viewHolder_yunapppeer.ivpic.setVisibility(View.VISIBLE);
					if (bitmap != null) {
						viewHolder_yunapppeer.ivpic.setImageBitmap(bitmap);
					} else {
						viewHolder_yunapppeer.ivpic
								.setImageResource(R.drawable.chatpic);
					}
					viewHolder_yunapppeer.probar.setVisibility(View.GONE);
				} else {
					// Without cached bytes the image is fetched from the picture server, unless
					// the view's tag shows this content was already loaded.
					if (!chatcontent.equals(viewHolder_yunapppeer.ivpic
							.getTag())) {
						ImageLoaderUtil
								.getInstance()
								.displayChatImageSmall(
										viewHolder_yunapppeer.ivpic,
										picserver,
										chatcontent,
										EmApplication.getInstance()
												.getUserId_2(),
										new ImageLoadingListener() {

											@Override
											public void onLoadingStarted(
													String uri, View view) {
											}

											@Override
											public void onLoadingFailed(
													String uri, View view,
													FailReason failReason) {
												viewHolder_yunapppeer.ivpic
														.setTag(null);
											}

											@Override
											public void onLoadingComplete(
													String uri, View view,
													Bitmap loadedImage) {
												viewHolder_yunapppeer.ivpic
														.setTag(chatcontent);
											}

											@Override
											public void onLoadingCancelled(
													String uri, View view) {
											}
										});

					} else {
						viewHolder_yunapppeer.probar.setVisibility(View.GONE);
					}
				}
			} else {
				viewHolder_yunapppeer.ivpic.setVisibility(View.GONE);
				viewHolder_yunapppeer.probar.setVisibility(View.GONE);
			}
		}
		// 收到的消息
		else {
			final ViewHolder_peer viewHolder_peer;
			// Fresh received-message layout. The audio stub, including the unread dot, is inflated
			// only for audio rows.
			if (contentView == null) {
				convertView = mInflater.inflate(R.layout.list_chat_content,
						null);// 初始化
				viewHolder_peer = new ViewHolder_peer();
				viewHolder_peer.tvchat = (TextView) convertView
						.findViewById(R.id.chatcontent);
				viewHolder_peer.ivphoto = (ImageView) convertView
						.findViewById(R.id.sessionImage);
				viewHolder_peer.ivpic = (ImageView) convertView
						.findViewById(R.id.chatpic);
				viewHolder_peer.ivcallState = (ImageView) convertView
						.findViewById(R.id.callstate);
				viewHolder_peer.viewNormal = convertView
						.findViewById(R.id.chatlayout);
				viewHolder_peer.chatprompt = (TextView) convertView
						.findViewById(R.id.chatprompt);
				viewHolder_peer.memberView = (TextView) convertView
						.findViewById(R.id.member);
				viewHolder_peer.chatpromptly = (RelativeLayout) convertView
						.findViewById(R.id.promptlayout);
				viewHolder_peer.chatpromptly.setVisibility(View.GONE);

				if (callType != null && callType.equals("audio")) {
					ViewStub stub = (ViewStub) convertView
							.findViewById(R.id.recv_sound_layout_stub);
					stub.inflate();
					viewHolder_peer.viewAudio = convertView
							.findViewById(R.id.receiver_sound_layout);
					viewHolder_peer.ivAudioAnimaView = (ImageView) convertView
							.findViewById(R.id.sound_image_left);
					viewHolder_peer.txtAudioLen = (TextView) convertView
							.findViewById(R.id.sound_time_left); // 语音长度
					viewHolder_peer.ivTipUnread = (ImageView) convertView
							.findViewById(R.id.sound_unread_tip);
				}
				convertView.setTag(viewHolder_peer);
			} else {
				// The recycled row is reused only if it was built as a received-message row. A
				// text row reused for audio inflates its stub late, in the same way as sent rows.
				if (ViewHolder_peer.class
						.isInstance(contentView.getTag())) {
					viewHolder_peer = (ViewHolder_peer) contentView
							.getTag();
					if (callType != null && callType.equals("audio")
							&& viewHolder_peer.viewAudio == null) {
						ViewStub stub = (ViewStub) contentView
								.findViewById(R.id.recv_sound_layout_stub);
						stub.inflate();
						viewHolder_peer.viewAudio = contentView
								.findViewById(R.id.receiver_sound_layout);
						viewHolder_peer.ivAudioAnimaView = (ImageView) contentView
								.findViewById(R.id.sound_image_left);
						viewHolder_peer.txtAudioLen = (TextView) contentView
								.findViewById(R.id.sound_time_left); // 语音长度
						viewHolder_peer.ivTipUnread = (ImageView) contentView
								.findViewById(R.id.sound_unread_tip);
					}
				} else {
					convertView = mInflater.inflate(
							R.layout.list_chat_content, null);// 初始化
					viewHolder_peer = new ViewHolder_peer();
					viewHolder_peer.tvchat = (TextView) convertView
							.findViewById(R.id.chatcontent);
					viewHolder_peer.ivphoto = (ImageView) convertView
							.findViewById(R.id.sessionImage);
					viewHolder_peer.ivpic = (ImageView) convertView
							.findViewById(R.id.chatpic);
					viewHolder_peer.ivcallState = (ImageView) convertView
							.findViewById(R.id.callstate);
					viewHolder_peer.viewNormal = convertView
							.findViewById(R.id.chatlayout);
					viewHolder_peer.chatprompt = (TextView) convertView
							.findViewById(R.id.chatprompt);
					viewHolder_peer.memberView = (TextView) convertView
							.findViewById(R.id.member);
					viewHolder_peer.chatpromptly = (RelativeLayout) convertView
							.findViewById(R.id.promptlayout);
					if (callType != null && callType.equals("audio")) {
						ViewStub stub = (ViewStub) convertView
								.findViewById(R.id.recv_sound_layout_stub);
						stub.inflate();
						viewHolder_peer.viewAudio = convertView
								.findViewById(R.id.receiver_sound_layout);
						viewHolder_peer.ivAudioAnimaView = (ImageView) convertView
								.findViewById(R.id.sound_image_left);
						viewHolder_peer.txtAudioLen = (TextView) convertView
								.findViewById(R.id.sound_time_left); // 语音长度
						viewHolder_peer.ivTipUnread = (ImageView) convertView
								.findViewById(R.id.sound_unread_tip);
					}
					viewHolder_peer.chatpromptly.setVisibility(View.GONE);
					convertView.setTag(viewHolder_peer);
				}
			}

			viewHolder_peer.itemPosition = position;

			// Group and discussion chats (types 1 and 5) show the sender's name above the bubble.
			// They also tag the avatar with the position for the contact-chat activity's
			// long-click handler.
			if (chatType == 5 || chatType == 1) {
				viewHolder_peer.memberView.setVisibility(View.VISIBLE);
				viewHolder_peer.memberView.setText(chat.name);
				viewHolder_peer.ivphoto.setTag(R.string.item_pos, position);
				if (ecca != null) {
					viewHolder_peer.ivphoto.setOnLongClickListener(ecca);
				}
			}
			// Hides the time separator left by the previous message, then shows it again when
			// checkTime selects this message.
			viewHolder_peer.chatpromptly.setVisibility(View.GONE);
			if (checkTime(position)) {
				viewHolder_peer.chatpromptly.setVisibility(View.VISIBLE);
				String showchattime = getShowTime(list.get(position)
						.getTimeMillisecond());
				viewHolder_peer.chatprompt.setText(showchattime);
			}

			if ("call".equals(callType))
				viewHolder_peer.ivcallState.setVisibility(View.VISIBLE);
			else
				viewHolder_peer.ivcallState.setVisibility(View.GONE);

			String body = chat.body;
			if (body != null) {
				// 在这里把表情放到TextView中
				SpannableString ss = EmChatContent
						.CommonString2SpannableString(
								viewHolder_peer.tvchat.getTextSize(), body);
				viewHolder_peer.tvchat.setText(ss);
				viewHolder_peer.tvchat.setAutoLinkMask(Linkify.ALL);
				viewHolder_peer.tvchat
						.setMovementMethod(LinkMovementMethod
								.getInstance());
			}

			// In group chats the jid may combine several parts joined by "::", and only the last
			// part identifies the sender. For example, "room1::alice" becomes "alice".
			String jid = chat.getChatjid();
			if (chatType == 1 && jid != null && jid.contains("::")) {
				String[] ids = jid.split("::");
				jid = ids[ids.length - 1];
			}

			if (ecca != null)
				viewHolder_peer.ivphoto.setOnClickListener(ecca);
			else if (echa != null)
				viewHolder_peer.ivphoto.setOnClickListener(echa);
			else if (esca != null)
				viewHolder_peer.ivphoto.setOnClickListener(esca);
			if (jid != null) {
				int index = jid.indexOf("/");
				if (index != -1)
					jid = jid.substring(0, index);
				if (jid.indexOf("@im.example") == -1)
					jid = jid + "@im.example";

				if (jid.equals("oapush#mail.example@im.example")) {
					viewHolder_peer.ivphoto
							.setImageResource(R.drawable.oapush);
				} else if (!jid.equals(viewHolder_peer.ivphoto.getTag())) {
					viewHolder_peer.ivphoto.setTag(jid);
					ImageLoaderUtil.getInstance().displayAvatarImage(jid,
							viewHolder_peer.ivphoto);
				}
			} else {
				// With no jid the default avatar is shown. The tag is left unchanged.
				viewHolder_peer.ivphoto
						.setImageResource(R.drawable.icon_default_avatar);
			}

			// Same voice-bubble binding as for sent messages, except that the parent uses
			// RelativeLayout parameters. The unread dot stays visible until the message's
			// audio-read flag is 1.
			if (callType != null && callType.equals("audio")) {
				viewHolder_peer.viewAudio.setVisibility(View.VISIBLE);
				viewHolder_peer.viewNormal.setVisibility(View.GONE);
				int param = chat.getFileLen(); // 秒
				viewHolder_peer.txtAudioLen.setText(String.valueOf(param)
						+ "\'\'");
				viewHolder_peer.viewAudio.setTag(viewHolder_peer);
				viewHolder_peer.viewAudio.setOnClickListener(this);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder_peer.viewAudio
						.getLayoutParams();
				int newWidth = getSoundViewWidth(param);
				params.width = newWidth;
				viewHolder_peer.viewAudio.setLayoutParams(params);
				if (!TextUtils.isEmpty(playingAudioMsgId)
						&& playingAudioMsgId.equals(chat.seqid))
					startLeftPlayingAnimation(viewHolder_peer);
				else
					viewHolder_peer.ivAudioAnimaView
							.setImageResource(R.drawable.sound_play3);
				if (chat.getAudioIsRead() == 1)
					viewHolder_peer.ivTipUnread.setVisibility(View.INVISIBLE);
				else
					viewHolder_peer.ivTipUnread.setVisibility(View.VISIBLE);
			} else {
				if (viewHolder_peer.viewAudio != null)
					viewHolder_peer.viewAudio.setVisibility(View.GONE);

				viewHolder_peer.viewNormal.setVisibility(View.VISIBLE);

				// Text rows in the contact-chat activity pass the whole EmMessage as the tag to
				// its click handler.
				if (!chat.isPic) {
					viewHolder_peer.ivpic.setVisibility(View.GONE);
					viewHolder_peer.tvchat.setVisibility(View.VISIBLE);
					if (ecca != null) {
						viewHolder_peer.tvchat.setOnClickListener(ecca);
						viewHolder_peer.tvchat.setTag(chat);
					}
				} else {
					// The text view's tag is cleared so a recycled row does not hand an earlier
					// message to the text click handler.
					viewHolder_peer.tvchat.setTag(null);
					viewHolder_peer.tvchat.setVisibility(View.GONE);
					viewHolder_peer.ivpic.setVisibility(View.VISIBLE);
					viewHolder_peer.ivpic.setClickable(true);
					viewHolder_peer.ivpic.setLongClickable(true);
					if (ecca != null) {
						viewHolder_peer.ivpic.setOnTouchListener(ecca);
						viewHolder_peer.ivpic.setOnClickListener(ecca);
					} else if (echa != null) {
						viewHolder_peer.ivpic.setOnTouchListener(echa);
						viewHolder_peer.ivpic.setOnClickListener(echa);
					}

					// tag 由消息内容、会话 jid 和图片服务器组成
					final String tag = new StringBuffer(body).append("::")
							.append(chat.getChatjid()).append("::")
							.append(picserver).toString();
					if (!tag.equals(viewHolder_peer.ivpic.getTag())) {
						ImageLoaderUtil.getInstance().displayChatImageSmall(
								viewHolder_peer.ivpic, picserver, body,
								chat.getChatjid(),
								new ImageLoadingListener() {

									@Override
									public void onLoadingStarted(String uri,
											android.view.View view) {
									}

									@Override
									public void onLoadingFailed(String uri,
											View view, FailReason failReason) {
										viewHolder_peer.ivpic.setTag(null);
									}

									@Override
									public void onLoadingComplete(String uri,
											View view, Bitmap loadedImage) {
										viewHolder_peer.ivpic.setTag(tag);
									}

									@Override
									public void onLoadingCancelled(String uri,
											View view) {
									}
								});
					}
				}
			}
		}

		// Every branch replaces convertView when it inflates a new layout, so the returned view is
		// the one the holder was bound to.
		return convertView;
	}

	/**
	 * SMS rows: type 0 a time separator, 5 sent, 6 received.
	 */
	private View getSmsView(int position) {
		// Each entry needs an Integer under "type" and a String under "content". A new view is
		// inflated on every call. Type 5 uses the sent layout, and every other type uses the
		// received layout.
		HashMap<String, Object> item = smsitems.get(position);
		int type = (Integer) item.get("type");
		String content = (String) item.get("content");
		View view = mInflater.inflate(type == 5 ? R.layout.list_chat_content_local
				: R.layout.list_chat_content, null);
		TextView tvprompt = (TextView) view.findViewById(R.id.chatprompt);
		// Type 0 is a time separator: only the prompt text is shown, and the bubble and avatar are
		// hidden.
		if (type == 0) {
			tvprompt.setText(content);
			view.findViewById(R.id.chatlayout).setVisibility(View.GONE);
			view.findViewById(R.id.sessionImage).setVisibility(View.GONE);
			return view;
		}
		view.findViewById(R.id.promptlayout).setVisibility(View.GONE);
		((TextView) view.findViewById(R.id.chatcontent)).setText(content);
		// Received rows tag the avatar with the entry's "id" for the SMS activity's click handler,
		// and show the "photo" bitmap when the map has one. All other types hide the failure icon.
		if (type == 6) {
			ImageView ivphoto = (ImageView) view.findViewById(R.id.sessionImage);
			ivphoto.setTag(item.get("id"));
			ivphoto.setOnClickListener(esca);
			if (item.get("photo") != null)
				ivphoto.setImageBitmap((Bitmap) item.get("photo"));
		} else {
			view.findViewById(R.id.sendfailed).setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Tapping the voice bubble that is playing stops it. Tapping any other bubble stops the
	 * current clip and plays the tapped one. Sent bubbles are handled inline, and received bubbles
	 * go through playAudioAt, which also records the position used for chaining.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sender_sound_layout:
			ViewHolder_local holder = (ViewHolder_local) v.getTag();
			String callType = list.get(holder.itemPosition).callType;
			if (callType != null && callType.equals("audio")) {
				String rid = list.get(holder.itemPosition).seqid;
				if (playingAudioMsgId != null && playingAudioMsgId.equals(rid))
					stopPlayAudio(); // 停止
				else {
					if (playingAudioMsgId != null)
						stopPlayAudio(); // 停止
					playSoundMsg(list.get(holder.itemPosition));
				}
			}
			break;
		case R.id.receiver_sound_layout:
			Object tag = v.getTag();
			// Which play method runs depends on the holder type stored in the bubble's tag. Any
			// other tag is only logged.
			if (tag instanceof ViewHolder_peer)
				playPeerAudio((ViewHolder_peer) v.getTag());
			else if (tag instanceof ViewHolder_group_peer)
				playGroupAudio((ViewHolder_group_peer) v.getTag());
			else
				Log.e(this.getClass().getSimpleName(), "error audio type");
			break;

		default:
			break;
		}
	}

	/**
	 * Public so the activity can start playback by list position. The position is recorded first,
	 * because getNextPlayAudio starts its search just after it.
	 */
	public void playAudioAt(int position) {
		mCurrentPlayingPosition = position;
		String rid = list.get(mCurrentPlayingPosition).seqid;
		if (playingAudioMsgId != null && playingAudioMsgId.equals(rid))
			stopPlayAudio(); // 停止
		else {
			if (playingAudioMsgId != null)
				stopPlayAudio(); // 停止
			playSoundMsg(list.get(mCurrentPlayingPosition));
		}
	}

	/**
	 * 播放组消息
	 */
	private void playGroupAudio(ViewHolder_group_peer groupholder) {
		String callType = list.get(groupholder.itemPosition).callType;
		if (callType != null && callType.equals("audio"))
			playAudioAt(groupholder.itemPosition);
	}

	/**
	 * 播放单对单消息
	 */
	private void playPeerAudio(ViewHolder_peer holder) {
		String callType = list.get(holder.itemPosition).callType;
		if (callType != null && callType.equals("audio"))
			playAudioAt(holder.itemPosition);
	}

	/**
	 * 停止当前正在播放语音
	 */
	private void stopPlayAudio() {
		if (media != null && media.isPlay())
			media.stopPlay();

		playingAudioMsgId = null;
		notifyDataSetChanged();
	}

	/**
	 * 播放语音消息
	 * 
	 * @param emnm
	 *            语音消息
	 */
	private void playSoundMsg(EmMessage emnm) {
		// The playing id is set before playAudioFile runs, because the download callback plays the
		// file only if this id still matches. The redraw starts the bubble's animation at once.
		playingAudioMsgId = emnm.seqid;
		notifyDataSetChanged();
		playAudioFile(emnm);
		// Chaining is turned on only when the clip was unread and is not the user's own clip in a
		// one-to-one chat. For example, an unread group voice message sets isNeedPlayNext to true,
		// while replaying a read one sets it to false.
		if (emnm.getAudioIsRead() == 0) {
			if (chatType == 0 && emnm.getRoleType() == 0)
				isNeedPlayNext = false;
			else{
				isNeedPlayNext = true;
			}
				
			// The message is marked read both in the database and in memory, so the unread dot
			// disappears on the next redraw and getNextPlayAudio treats it as heard.
			markSoundAsRead(emnm.seqid);
			emnm.setAudioIsRead(1);
		} else
			isNeedPlayNext = false;
	}

	/**
	 * 标记已经播放过的语音
	 * 
	 * @param rid
	 *            emMessage seq
	 */
	private void markSoundAsRead(String rid) {
		// The history table depends on chatType: 0, 1 and 5 each have their own table. Any other
		// type leaves the database unchanged.
		if (chatType == 0) {
			EmChatHistoryDbAdapter.getInstance().updateAudioMessageRead(
					"chathistory", rid);
		} else if (chatType == 1) {
			EmChatHistoryDbAdapter.getInstance().updateAudioMessageRead(
					"groupchathistory", rid);
		} else if (chatType == 5) {
			EmChatHistoryDbAdapter.getInstance().updateAudioMessageRead(
					"discusschathistory", rid);
		}
	}

	/**
	 * 播放AudioMessage
	 * 
	 * @param emnm
	 *            EmMessage
	 */
	private void playAudioFile(EmMessage emnm) {
		// fileID
		String fileID = emnm.getFidString();
		int param2 = emnm.getPort();
		String audioUrl = FileUpload.getDownloadServerUrl(fileID, emnm.picserver
				+ ":" + param2);

		File rootPath = FileManager.getInstance(mContext,
				IndividualSetting.getCurrentUid()).getFileBox();
		File file = new File(rootPath + "/" + fileID);
		// Refuses to play, and reports an error, when the file id resolves to a path outside the
		// file box.
		if (!isInsideFolder(rootPath, file)) {
			notifyPlayingAudioError();
			return;
		}

		final String seqid = emnm.seqid;
		// A missing file is downloaded first and played from the download callback. An existing
		// file is played at once.
		if (!file.exists()) {
			try {
				FileDownload.downloadAsync(new URI(audioUrl), rootPath + "/"
						+ fileID, new DownloadProgressListener() {

					@Override
					public void transferStarted(String toFile, long fileSize) {
					}

					@Override
					public void transferred(long bytesTransferred) {
					}

					@Override
					public void transferFinished(int bytesTransferred,
							String param1, String toFile, String param2,
							String param3) {

						// The download finishes later, so it plays only if this message is still
						// the one selected. If the user tapped another bubble or stopped playback
						// in the meantime, the file is kept but not played.
						if (playingAudioMsgId == null
								|| !playingAudioMsgId.equals(seqid))
							return;
						// The first player is created here and started with start(). Later
						// downloads reuse the same player and call play().
						if (media == null) {
							media = new AudioMedia(mContext);
							media.setListener(EmChatAdapter.this);
							// Can begin play !
							media.setAudioFile(toFile);
							media.start();
						} else {
							media.setListener(EmChatAdapter.this);
							media.setAudioFile(toFile);
							media.play();
						}
					}

					@Override
					public void transferFailed(int bytesTransferred,
							String errorReason) {
						Log.e(this.getClass().getSimpleName(), "code ="
								+ bytesTransferred);
						// Download failures and malformed URLs both end in
						// notifyPlayingAudioError, which clears the playing state on the UI
						// thread.
						notifyPlayingAudioError();
					}
				});
			} catch (URISyntaxException e) {
				e.printStackTrace();
				notifyPlayingAudioError();
			}
		} else {
			// The player is created once and then reused for every clip. The listener is set again
			// each time, before the file is handed over.
			if (media == null) {
				media = new AudioMedia(mContext);
			} else {
				playingAudioMsgId = null; // 停止一个 然后在赋值
			}
			media.setListener(EmChatAdapter.this);
			media.setAudioFile(file.getAbsolutePath());
			media.play();
			playingAudioMsgId = emnm.seqid;
			notifyDataSetChanged();
		}
	}

	/**
	 * Both paths are resolved to canonical form, so "..", "." and symbolic links are followed
	 * before the prefix test. A separator is added to the base so that a sibling such as
	 * "/data/boxer/a" does not match the base "/data/box". For example, the file id "../a" under
	 * "/data/box" resolves to "/data/a" and returns false. An IOException also returns false.
	 */
	private static boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath
					: basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Each side keeps one AnimationDrawable, loaded the first time it is needed. Before starting,
	 * both the left and right views animated last are stopped and put back to their static frames,
	 * so only one bubble animates at a time.
	 */
	private void startRightPlayingAnimation(ViewHolder_local holder) {
		if (null == audioAnimationRight)
			audioAnimationRight = (AnimationDrawable) mContext
					.getApplicationContext().getResources()
					.getDrawable(R.drawable.voice_to_anim);

		if (null != playingAudioLeftView) {
			if (null != audioAnimationLeft && audioAnimationLeft.isRunning())
				audioAnimationLeft.stop();

			playingAudioLeftView.setImageResource(R.drawable.sound_play3);
		}

		if (null != playingAudioRightView) {
			if (null != audioAnimationRight && audioAnimationRight.isRunning())
				audioAnimationRight.stop();

			playingAudioRightView.setImageResource(R.drawable.sound2_play3);
		}

		playingAudioRightView = holder.ivAudioAnimaView;
		holder.ivAudioAnimaView.setImageDrawable(audioAnimationRight);
		// Restarting visibility with restart set to true makes the animation begin again from its
		// first frame, even when the drawable moves to a different view.
		audioAnimationRight.setVisible(true, true);
		audioAnimationRight.start();
	}

	/**
	 * Mirror of the right-side method for received bubbles. It uses the voice_from_anim drawable
	 * and the sound_play3 static frame.
	 */
	private void startLeftPlayingAnimation(ViewHolder_peer holder) {
		if (null == audioAnimationLeft)
			audioAnimationLeft = (AnimationDrawable) mContext
					.getApplicationContext().getResources()
					.getDrawable(R.drawable.voice_from_anim);

		if (null != playingAudioLeftView) {
			if (null != audioAnimationLeft && audioAnimationLeft.isRunning())
				audioAnimationLeft.stop();

			playingAudioLeftView.setImageResource(R.drawable.sound_play3);
		}

		if (null != playingAudioRightView) {
			if (null != audioAnimationRight && audioAnimationRight.isRunning())
				audioAnimationRight.stop();

			playingAudioRightView.setImageResource(R.drawable.sound2_play3);
		}

		playingAudioLeftView = holder.ivAudioAnimaView;
		holder.ivAudioAnimaView.setImageDrawable(audioAnimationLeft);
		audioAnimationLeft.setVisible(true, true);
		audioAnimationLeft.start();
	}

	/**
	 * Same steps as startLeftPlayingAnimation, but takes the group holder type.
	 */
	private void startLeftGroupPlayingAnimation(ViewHolder_group_peer holder) {
		if (null == audioAnimationLeft)
			audioAnimationLeft = (AnimationDrawable) mContext
					.getApplicationContext().getResources()
					.getDrawable(R.drawable.voice_from_anim);

		if (null != playingAudioLeftView) {
			if (null != audioAnimationLeft && audioAnimationLeft.isRunning())
				audioAnimationLeft.stop();

			playingAudioLeftView.setImageResource(R.drawable.sound_play3);
		}

		if (null != playingAudioRightView) {
			if (null != audioAnimationRight && audioAnimationRight.isRunning())
				audioAnimationRight.stop();

			playingAudioRightView.setImageResource(R.drawable.sound2_play3);
		}

		playingAudioLeftView = holder.ivAudioAnimaView;
		holder.ivAudioAnimaView.setImageDrawable(audioAnimationLeft);
		audioAnimationLeft.setVisible(true, true);
		audioAnimationLeft.start();
	}

	/**
	 * 语音播放完成后，按需连续播放后面相邻的未听语音
	 */
	@Override
	public void audioPlayCompleted() {
		// The playing id is cleared before anything else, so that playAudioAt sees nothing playing
		// and starts the next clip without stopping one first.
		playingAudioMsgId = null;
		if (isNeedPlayNext){
			int position = getNextPlayAudio();
			// Only positions greater than zero and inside the list are played. A -1 from
			// getNextPlayAudio ends the chain with a plain redraw.
			if(position>0 && position<list.size()){
				playAudioAt(position);
			}else{
				notifyDataSetChanged();
			}
		}
		else
			notifyDataSetChanged();
	}

	/**
	 * 获取当前播放位置之后的下一个语音消息位置
	 * 
	 * @return 下一个未听语音的位置；若下一个语音已听过或没有语音则返回 -1
	 */
	private int getNextPlayAudio() {
		// Searches forward from the position after the last clip played with playAudioAt. In a
		// one-to-one chat the user's own messages are skipped. The first voice message found
		// decides the result: its position if it is unread, otherwise -1. For example, with the
		// current clip at 3, a text message at 4, the user's own voice message at 5 and an unread
		// voice message at 6, the result is 6.
		int position = mCurrentPlayingPosition + 1;
		if(position < list.size()){
			while(position < list.size()){
				EmMessage msg = list.get(position);
				//排除单聊时，播放本人发送的语音消息
				if(chatType == 0 && msg.getRoleType() == 0){
					position++;
					continue;
				}
				if("audio".equals(msg.callType)){
					if(msg.getAudioIsRead() == 1){
						return -1;
					}else{
						return position;
					}
				}
				position++;
			}
		}
		return -1;
	}

	/**
	 * Download callbacks may run off the UI thread, so the reset, redraw and toast are posted to
	 * the activity. This requires mContext to be an Activity, which every constructor provides.
	 */
	private void notifyPlayingAudioError() {
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				playingAudioMsgId = null;
				notifyDataSetChanged();
				Toast.makeText(mContext,
						mContext.getString(R.string.play_audio_error), 3000)
						.show();
			}
		});
	}

	/**
	 * The width is a quarter of the screen plus a step per second. The step uses integer division
	 * of the screen width by 144. For example, a 1080-pixel screen and a 10-second clip give 270 +
	 * 7 * 10 = 340 pixels.
	 */
	private int getSoundViewWidth(int seconds) {
		int Width = EmPlatFormFunction.getWidthPixs();
		double param = (double) Width;
		int newWidth = (int) (param * 0.25) + Width / 144 * seconds;
		return newWidth;

	}

	/**
	 * 判断该条消息是否需要显示时间提示
	 */
	private boolean checkTime(int position) {
		// The activity's showTime map is keyed by the message's time string, and a message shows
		// its separator only when its time is a key. When neither chat activity is set, the method
		// returns true.
		EmMessage chat = list.get(position);
		if (ecca != null) {
			return ecca.showTime.containsKey(chat.getTimeMillisecond());
		}
		if (echa != null) {
			return echa.showTime.containsKey(chat.getTimeMillisecond());
		}
		return true;
	}

	/**
	 * 将毫秒时间串转换为聊天界面显示的时间
	 */
	private String getShowTime(String timeMillisecond) {
		// Parses the millisecond string as a long, so a non-numeric value throws
		// NumberFormatException. The formatting is left to EmChatContent.
		Calendar calendar = Calendar.getInstance();
		long time = Long.parseLong(timeMillisecond);
		calendar.setTime(new Date(time));
		return EmChatContent.getCurrentChatShowTime(null, calendar, true, null);
	}

	/**
	 * Holder for sent-message rows. The audio fields stay null until the sender audio stub has
	 * been inflated in this row.
	 */
	static class ViewHolder_local {
		TextView tvchat;
		ImageView ivlocalchatpic;
		ImageView ivcallState;
		ImageView avatar;// 头像
		ImageView ivsendfailed;// status of failed chat
		RelativeLayout chatpromptly;// 会话条 最近消息的聊天提示
		TextView chatprompt;// 会话条 最近消息的聊天提示内容
		View viewNormal; // 文本消息
		ImageView ivAudioAnimaView; // 右侧语音动画
		View viewAudio; // 声音消息
		TextView txtAudioLen; // 语音长度
		int itemPosition;
	}

	/**
	 * Holder for cloud-app rows. buttonLayout and the four button references are pointed at
	 * different views on each bind, depending on the button count.
	 */
	static class ViewHolder_yunapppeer {
		TextView tvchat;
		TextView chattitle;
		TextView end;
		ImageView ivdark;
		ImageView ivphoto;
		TextView chatprompt;// 会话条 最近消息的聊天提示内容
		ProgressBar probar;
		ImageView ivpic;
		View chatlayout;
		LinearLayout buttonLayout;
		Button button1;
		Button button2;
		Button button3;
		Button button4;
		EmCompanyAppButton emButton1;
		EmCompanyAppButton emButton2;
		EmCompanyAppButton emButton3;
		EmCompanyAppButton emButton4;
	}

	/**
	 * onClick accepts this holder type on receiver bubbles and plays its itemPosition.
	 */
	static class ViewHolder_group_peer {
		TextView tvchat;
		TextView tvname;
		ImageView ivdark;
		ImageView ivphoto;
		ProgressBar probar;
		ImageView ivpic;
		int itemPosition;

		ImageView ivAudioAnimaView; // 语音动画
		ImageView ivTipUnread; // 未读提示
		View viewNormal; // 文本消息
		View viewAudio; // 声音消息
		TextView txtAudioLen; // 语音长度
	}

	static class ViewHolder_prompt {
		TextView tvprompt;
	}

	/**
	 * Holder for received rows. The audio fields, including the unread dot, stay null until the
	 * receiver audio stub has been inflated.
	 */
	static class ViewHolder_peer {
		TextView tvchat;
		ImageView ivphoto;
		ImageView ivpic;
		ImageView ivcallState;
		ImageView ivAudioAnimaView; // 声音消息语音动画
		ImageView ivTipUnread; // 未读提示语音
		View viewNormal; // 文本消息
		View viewAudio; // 声音消息
		TextView txtAudioLen; // 语音长度
		TextView memberView;
		RelativeLayout chatpromptly;// 会话条 最近消息的聊天提示
		TextView chatprompt;// 会话条 最近消息的聊天提示内容
		int itemPosition;
	}

	static class ViewHolder_local_sms {
		TextView tvchat;
		ImageView avatar;
	}

	// 头部
	static class ViewHolder_single_header {
		ImageButton ibcall;// 通话记录提示
		ImageButton ibmail;// 邮件提示
		ImageButton ibsms;// 短信提示
	}

	static class ViewHolder_group_header {
		ImageButton ibmember;// 人数
		ImageButton ibset;// 设定
	}

	static class ViewHolder_mult_header {
		ImageButton ibmultmember;// 成员
	}

}
