package com.em.mobile.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.em.mobile.EmMainActivity;
import com.em.mobile.EmMainActivity.RECORDTYPE;
import com.em.mobile.R;
import com.em.mobile.aidl.EmSession;
import com.em.mobile.common.DiscussItem;
import com.em.mobile.common.GroupInfo;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.common.PersonInfo.STATETYPE;
import com.em.mobile.main.EmSessionActivity;
import com.em.mobile.service.EmNetManager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.packet.Message.Type;
import org.jivesoftware.smack.packet.RosterPacket;

/**
 * Row adapter for the session list. The context passed in must be an EmSessionActivity, or the
 * constructor's cast throws ClassCastException.
 */
public class EmSessionAdapter extends BaseAdapter {
	private final String TAG = getClass().getSimpleName();
	private List<EmSession> list;
	private LayoutInflater mInflater;
	private Context mContext;

	public volatile int scrollState = 0;
	public volatile int firstVisibleItem = 0;
	public volatile int lastVisibleItem = 0;
	volatile int completecount;
	Timer timer;
	EmSessionActivity activity;

	public EmSessionAdapter(Context context, List<EmSession> list) {
		activity = (EmSessionActivity) context;
		this.list = list;
		mInflater = LayoutInflater.from(context);
		mContext = context;
	}

	public void cancel() {
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Only counts a pending refresh; refreshtask does the actual redraw.
	 */
	public void refresh() {
		completecount++;
	}

	/**
	 * Batches refresh() calls. The first check is 3 s after the timer starts, then every 10 s. Any
	 * number of requests in one period give a single notifyDataSetChanged. That call is posted to
	 * the UI thread because this task runs on the timer thread.
	 */
	TimerTask refreshtask = new TimerTask() {
		@Override
		public void run() {
			if (completecount > 0) {
				completecount = 0;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();
					}
				});
			}
		}
	};

	/**
	 * Requests a vCard only for a row that is on screen while the list is not scrolling. The
	 * caller keeps scrollState and the visible range up to date. If the call throws
	 * RemoteException, the request is dropped.
	 */
	private void addTask(String id, int pos) {
		if (scrollState == 0 && pos >= firstVisibleItem
				&& pos <= lastVisibleItem) {
			// A TimerTask can be scheduled only once, so the timer is created and refreshtask
			// scheduled only while timer is null. It is a daemon timer, so it does not keep the
			// process alive.
			if (timer == null) {
				timer = new Timer(true);
				timer.schedule(refreshtask, 3000, 10000);
			}

			try {
				if (EmNetManager.getInstance() != null
						&& EmSessionActivity.instance != null
						&& EmSessionActivity.instance.VCardResultImpl != null) {
					EmNetManager.getInstance().AsyncgetVCard(id,
							EmSessionActivity.instance.VCardResultImpl, true);
				}
			} catch (RemoteException e) {

			}
		}
	}

	@Override
	public int getCount() {
		if (list == null)
			return 0;
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void notifyDataSetChanged() {
		Log.d(TAG, "EmSessionAdapter notify data set changed");
		super.notifyDataSetChanged();
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder_session holder_session = null;
		final EmSession session = list.get(position);
		final String id = session.getmSessionId();
		final String callType = session.getSessionCallType();
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_session_item, null);
			holder_session = new ViewHolder_session();
			holder_session.sessionname = (TextView) convertView
					.findViewById(R.id.sessionroleText);
			holder_session.sessioncontent = (TextView) convertView
					.findViewById(R.id.chatcontent);

			holder_session.msgnum = (TextView) convertView
					.findViewById(R.id.sessionnumtext);
			holder_session.sessionTime = (TextView) convertView
					.findViewById(R.id.sessiontime);
			holder_session.iv = (ImageView) convertView
					.findViewById(R.id.sessionImage);
			holder_session.stateview = (ImageView) convertView
					.findViewById(R.id.stateImage);
			convertView.setTag(holder_session);
		} else {
			holder_session = (ViewHolder_session) convertView.getTag();
		}

		final ViewHolder_session vh = holder_session;

		if ("friend@263em.com".equals(id)) {
			vh.sessionname.setText(R.string.friend_invite_msg);
		} else {
			vh.sessionname.setText(session.getmSessionName());
		}

		String strHistory = session.getmLastSessionContent();
		String strxml = session.getSessionTitle();
		String strContent = EmChatContent.convertXmlStr(strHistory);
		SpannableString spannableString = null;
		boolean isAt = false;
		EmDraft selfSentDraftBean = null;

		strContent = EmChatContent.getChatContent(strContent, true);
		selfSentDraftBean = EmMainActivity.emDraftList.get(id);
		// Shows the draft instead of the last message, unless this is a yunapp session or an
		// @-mention is pending. The draft date must be a numeric millisecond string, because
		// parseLong is not guarded.
		if (!"yunapp".equals(callType)
				&& !EmMainActivity.atInfoList.containsKey(session
						.getmSessionId())
				&& selfSentDraftBean != null
				&& selfSentDraftBean.getDate() != null
				&& !selfSentDraftBean.getDate().equals("")) {// 是否要显示草稿

			long timetemp = Long.parseLong(selfSentDraftBean.getDate());
			if (timetemp > 0) {
				// isAt here marks that a draft is shown. It selects the red draft prefix below and
				// the draft's time.
				isAt = true;
				strContent = activity.getResources().getString(R.string.draft)
						+ selfSentDraftBean.getContent();
			}
		}

		int unreadCount = 0;
		String strMsgCount = session.getmUnreadMsgCount();
		if (!TextUtils.isEmpty(strMsgCount)) {
			unreadCount = Integer.parseInt(strMsgCount);
		}

		if (strContent != null) {
			if (EmMainActivity.atInfoList.containsKey(session.getmSessionId())
					&& unreadCount > 0) {
				String atString = activity.getResources().getString(
						R.string.groupat)
						+ strContent;
				// The width passed scales with screen width. For example, 1080 px gives 1080 / 800
				// * 29 = 39.15, truncated to 39.
				spannableString = EmChatContent
						.CommonString2SpannableStringBycallType(
								(int) (EmPlatFormFunction.getWidthPixs() / 800f * 29),
								atString, "");
				ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
				// Only the prefix is red. EXCLUSIVE_INCLUSIVE lets text inserted at the prefix's
				// end take the colour too.
				spannableString.setSpan(
						span,
						0,
						activity.getResources().getString(R.string.groupat)
								.length(),
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				vh.sessioncontent.setText(spannableString);
			} else if (isAt) {
				spannableString = EmChatContent
						.CommonString2SpannableStringBycallType(
								(int) (EmPlatFormFunction.getWidthPixs() / 800f * 29),
								strContent, "");
				ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
				spannableString.setSpan(
						span,
						0,
						activity.getResources().getString(R.string.draft)
								.length(),
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				vh.sessioncontent.setText(spannableString);
			} else {
				spannableString = EmChatContent
						.CommonString2SpannableStringBycallType(
								(int) (EmPlatFormFunction.getWidthPixs() / 800f * 29),
								strContent, callType);
				vh.sessioncontent.setText(spannableString);
			}
		}

		// A count of 100 or more is shown as "99+". Counts from 1 to 99 are shown as they are.
		if (unreadCount > 0) {
			vh.msgnum.setVisibility(View.VISIBLE);
			if (unreadCount < 10) {
				vh.msgnum.setText(Integer.toString(unreadCount));
			} else if (unreadCount < 100) {
				vh.msgnum.setText(Integer.toString(unreadCount));
			} else {
				vh.msgnum.setText("99+");
			}
		} else {
			vh.msgnum.setVisibility(View.GONE);
		}

		String strTime = session.getmLastMsgTime();
		if (isAt) {
			strTime = EmMainActivity.emDraftList.get(id).getDate();
		}
		long longTime;
		// If the time does not parse, the exception is caught and the time text is not set on this
		// bind.
		try {
			longTime = Long.parseLong(strTime);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(longTime);
			strTime = EmChatContent.getCurrentShowTime(null, cal, true);
			vh.sessionTime.setText(strTime);
		} catch (Exception e) {
			e.printStackTrace();
		}

		int iSessionType = session.getSessionType();
		// For yunapp person sessions, the content line shows the session title in place of the
		// last message.
		if (RECORDTYPE.PERSON.ordinal() == iSessionType && callType != null
				&& callType.equals("yunapp") && strxml != null) {
			strxml = EmChatContent.convertXmlStr(strxml);
			strxml = EmChatContent.getChatContent(strxml, true);
			spannableString = EmChatContent
					.CommonString2SpannableStringBycallType(
							(int) (EmPlatFormFunction.getWidthPixs() / 800f * 29),
							strxml, callType);
			vh.sessioncontent.setText(spannableString);
		}

		PersonInfo info;
		// Session types are compared by enum ordinal, so reordering Message.Type or RECORDTYPE
		// changes which branch a stored session takes.
		if (Type.chat.ordinal() == iSessionType) {
			// ivblock is looked up only for group and discussion rows. A recycled view may still
			// hold it, so it is hidden here.
			if (vh.ivblock != null) {
				vh.ivblock.setVisibility(View.GONE);
			}

			info = EmMainActivity.mapRoster.get(id);
			// If the contact is not in the roster map, the row is built from the stored roster
			// item as OFFLINE and cached, so later binds find it.
			if (info == null) {
				RosterPacket.Item recItem = EmChatHistoryDbAdapter.getInstance()
						.getRosterItem(id);
				if (recItem != null) {
					info = new PersonInfo(id, recItem.getName(),
							recItem.getMobile(), recItem.getTelephone(), null,
							STATETYPE.OFFLINE, recItem.getItemTop());
					info.setHeaderPinYin(hz2py.utf8_to_headpinyin(recItem
							.getName()));
					info.setPinYin(hz2py.utf8_to_pinyin(recItem.getName()));
					EmMainActivity.mapRoster.put(id, info);
				}
			}

			if ("friend@263em.com".equals(id)) {
				vh.stateview.setVisibility(View.INVISIBLE);
				vh.iv.setImageResource(R.drawable.icon_session_add_friend);
				vh.iv.setTag(null);
			} else {
				if (callType != null && callType.equals("yunapp")) {
					vh.stateview.setVisibility(View.INVISIBLE);
					if (vh.iv.getTag() == null
							|| !vh.iv.getTag().equals(id)) {
						ImageLoaderUtil.getInstance().displayAppImage(id,
								vh.iv, new ImageLoadingListener() {
									@Override
									public void onLoadingStarted(
											String imageUri, View view) {
									}

									@Override
									public void onLoadingFailed(
											String imageUri, View view,
											FailReason failReason) {
										vh.iv.setTag(null);
									}

									@Override
									public void onLoadingComplete(
											String imageUri, View view,
											Bitmap loadedImage) {
										vh.iv.setTag(id);
									}

									@Override
									public void onLoadingCancelled(
											String imageUri, View view) {
										vh.iv.setTag(null);
									}
								});
					}
				} else if (info != null) {
					vh.sessionname.setText(info.getName());
					if (info.getState() == STATETYPE.ONLINE) {
						vh.stateview.setVisibility(View.INVISIBLE);
					} else if (info.getState() == STATETYPE.OFFLINE) {
						vh.stateview.setVisibility(View.INVISIBLE);
					} else if (info.getState() == STATETYPE.BUSY) {
						vh.stateview.setVisibility(View.VISIBLE);
						vh.stateview.setImageResource(R.drawable.img_state_busy);
					} else if (info.getState() == STATETYPE.AWAY) {
						vh.stateview.setVisibility(View.VISIBLE);
						vh.stateview.setImageResource(R.drawable.img_state_away);
					} else if (info.getState() == STATETYPE.MOBILE) {
						vh.stateview.setVisibility(View.VISIBLE);
						vh.stateview
								.setImageResource(R.drawable.img_state_mobile);
					} else if (info.getState() == STATETYPE.SMSONLINE) {
						vh.stateview.setVisibility(View.VISIBLE);
						vh.stateview
								.setImageResource(R.drawable.img_state_smsonline);
					}

					if (id.equals("erliusanem#net263.com@263em.com")) {
						vh.iv.setImageResource(R.drawable.oapush);
						vh.iv.setTag(null);
						vh.iv.setTag(R.string.tag_session_state, null);
					} else {
						final STATETYPE state = info.getState();
						if (state != STATETYPE.OFFLINE) {
							// The image view's tags record which id and state its current picture
							// belongs to. A recycled row reloads only when either differs. Failure
							// or cancel clears the id tag, so the next bind tries again.
							if (!id.equals(vh.iv.getTag())
									|| !state.equals(vh.iv
											.getTag(R.string.tag_session_state))) {
								ImageLoaderUtil.getInstance()
										.displayAvatarImage(id, vh.iv,
												new ImageLoadingListener() {
													@Override
													public void onLoadingStarted(
															String imageUri,
															View view) {
													}

													@Override
													public void onLoadingFailed(
															String imageUri,
															View view,
															FailReason failReason) {
														vh.iv.setTag(null);
														vh.iv.setTag(
																R.string.tag_session_state,
																state);
													}

													@Override
													public void onLoadingComplete(
															String imageUri,
															View view,
															Bitmap loadedImage) {
														vh.iv.setTag(id);
														vh.iv.setTag(
																R.string.tag_session_state,
																state);
													}

													@Override
													public void onLoadingCancelled(
															String imageUri,
															View view) {
														vh.iv.setTag(null);
														vh.iv.setTag(
																R.string.tag_session_state,
																state);
													}
												});
							}
							// The vCard is fetched only when none is cached. addTask further
							// limits this to visible rows.
							if (info.getVCard() == null) {
								addTask(info.getJid(), position);
							}
						} else {
							if (!id.equals(vh.iv.getTag())
									|| !state.equals(vh.iv
											.getTag(R.string.tag_session_state))) {
								ImageLoaderUtil.getInstance()
										.displayAvatarImage(id, vh.iv,
												new ImageLoadingListener() {
													@Override
													public void onLoadingStarted(
															String imageUri,
															View view) {
													}

													@Override
													public void onLoadingFailed(
															String imageUri,
															View view,
															FailReason failReason) {
														vh.iv.setTag(null);
														vh.iv.setTag(
																R.string.tag_session_state,
																state);
													}

													@Override
													public void onLoadingComplete(
															String imageUri,
															View view,
															Bitmap loadedImage) {
														vh.iv.setTag(id);
														vh.iv.setTag(
																R.string.tag_session_state,
																state);
														// Offline avatars are shown in grey by setting
														// saturation to 0. mutate() gives this drawable its
														// own state, so the filter does not reach other
														// drawables built from the same image.
														BitmapDrawable mBitmapDrawable = new BitmapDrawable(
																loadedImage);
														mBitmapDrawable
																.mutate();
														ColorMatrix cm = new ColorMatrix();
														cm.setSaturation(0);
														ColorMatrixColorFilter cf = new ColorMatrixColorFilter(
																cm);
														mBitmapDrawable
																.setColorFilter(cf);
														vh.iv.setImageDrawable(mBitmapDrawable);
													}

													@Override
													public void onLoadingCancelled(
															String imageUri,
															View view) {
														vh.iv.setTag(null);
														vh.iv.setTag(
																R.string.tag_session_state,
																state);
													}
												});
							}
							if (info.getVCard() == null) {
								addTask(info.getJid(), position);
							}
						}
					}
				} else {
					ImageLoaderUtil.getInstance().displayAvatarImage(id,
							vh.iv, new ImageLoadingListener() {
								@Override
								public void onLoadingStarted(String imageUri,
										View view) {
								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {
									vh.iv.setTag(null);
									vh.iv.setTag(R.string.tag_session_state,
											null);
								}

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {
									vh.iv.setTag(id);
									vh.iv.setTag(R.string.tag_session_state,
											null);
								}

								@Override
								public void onLoadingCancelled(String imageUri,
										View view) {
									vh.iv.setTag(null);
									vh.iv.setTag(R.string.tag_session_state,
											null);
								}
							});
				}
			}
		} else if (Type.groupchat.ordinal() == iSessionType) {
			ImageLoaderUtil.getInstance().displayGroupAvatar(vh.iv);
			vh.iv.setTag(null);
			vh.iv.setTag(R.string.tag_session_state, null);
			vh.stateview.setVisibility(View.INVISIBLE);
			vh.ivblock = (ImageView) convertView.findViewById(R.id.block);
			try {
				GroupInfo group = EmMainActivity.mapGroup.get(id);

				if (group != null) {
					String groupGetMsgSetting = group.getRcvMsgSet();
					// The block icon is hidden only when group messages are enabled globally and
					// the group's setting is null or OPT_RECV_AND_SHOW. It is also hidden when the
					// group is unknown.
					if (IndividualSetting.getInstance().getGroupMsg()) {
						if (groupGetMsgSetting == null
								|| "OPT_RECV_AND_SHOW"
										.equals(groupGetMsgSetting)) {
							vh.ivblock.setVisibility(View.INVISIBLE);
						} else {
							vh.ivblock.setVisibility(View.VISIBLE);
						}
					} else {
						vh.ivblock.setVisibility(View.VISIBLE);
					}
				} else {
					vh.ivblock.setVisibility(View.INVISIBLE);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (Type.discussion.ordinal() == iSessionType) {
			ImageLoaderUtil.getInstance().displayDiscussAvatar(vh.iv);
			vh.iv.setTag(null);
			vh.iv.setTag(R.string.tag_session_state, null);
			vh.stateview.setVisibility(View.INVISIBLE);
			vh.ivblock = (ImageView) convertView.findViewById(R.id.block);
			try {
				DiscussItem discuss = EmMainActivity.mapDiscuss.get(id);

				if (discuss != null) {
					// A receive flag of 0 hides the block icon. Any other value shows it.
					if (discuss.getRecvflag() == 0) {
						vh.ivblock.setVisibility(View.INVISIBLE);
					} else {
						vh.ivblock.setVisibility(View.VISIBLE);
					}
				} else {
					vh.ivblock.setVisibility(View.INVISIBLE);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (RECORDTYPE.MULT.ordinal() == iSessionType) {
			// Clearing the id tag makes a later reuse of this view as a chat row reload its
			// avatar.
			vh.iv.setTag(null);
			vh.stateview.setVisibility(View.INVISIBLE);
			vh.iv.setImageResource(R.drawable.meetingssession);
		}

		return convertView;
	}

	static class ViewHolder_session {
		TextView sessionname;
		TextView sessioncontent;
		ImageView iv;
		TextView msgnum;
		TextView sessionTime;
		ImageView stateview;
		ImageView ivblock;
	}

	static class ViewHolder_session_edit {
		TextView sessionname;
		ImageView iv;
		TextView sessioncontent;
		TextView msgnum;
		ImageView imgcheck;
		ImageView stateview;
	}

	static class ViewHolder_session_mobile {
		TextView tvname;
		TextView tvmsg;
		ImageView ivsession;
		TextView msgnum;
		TextView sessionTime;
		TextView mobiletext;
	}

	static class ViewHolder_session_mobile_edit {
		TextView tvname;
		TextView tvmsg;
		ImageView ivsession;
		TextView msgnum;
		ImageView imgcheck;
		TextView mobiletext;
	}

}
