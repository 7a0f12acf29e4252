/*
 * Lists incoming friend requests, and each row shows the inviter's avatar, name and comment plus a
 * pass button. While a request's status is "invite", the button accepts it. If the inviter is
 * already a friend in the local database, the message is marked "deal", stored and answered at
 * once. Otherwise a background task checks splitUp and, for another domain, also needs a confirm
 * request then a subscribe request to succeed. Once those pass, it posts the "deal" status update
 * to the UI thread, sends the "deal" reply and sends two new-friend notices. The context must be
 * an EmActivity, because the code casts it to Activity and to EmActivity.
 */
package com.em.mobile.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.em.mobile.R;
import com.em.mobile.aidl.EmMessage;
import com.em.mobile.common.EmActivity;
import com.em.mobile.file.FileUpload;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.EmServiceDbAdapter;
import com.em.mobile.thread.ThreadExecutorFactory;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.ImageLoaderUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;

public class FriendMsgListAdapter extends BaseAdapter{
private ArrayList<EmMessage> messages;
	
	private Context mContext;
	
	public FriendMsgListAdapter(Context context){
		mContext = context;
	}

	public void setMessages(ArrayList<EmMessage> messages) {
		this.messages = messages;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return (messages == null) ? 0 : messages.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// holder is final so that the load listener and the click handlers can reach this row's
		// views.
		final ViewHolder holder;
		
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.friend_msg_list_item, null);
			
			holder = new ViewHolder();
			
			holder.avatar = (ImageView) convertView.findViewById(R.id.image_friend_avatar);
			holder.name = (TextView) convertView.findViewById(R.id.tv_friend_name);
			holder.comment = (TextView) convertView.findViewById(R.id.tv_friend_comment);
			holder.btnPass = (TextView) convertView.findViewById(R.id.btn_friend_pass);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		final EmMessage message = messages.get(position);

		//头像Tag与当前jid不一致时才重新加载头像
		if(!message.getInviteJid().equals(holder.avatar.getTag())){
			ImageLoaderUtil.getInstance().displayAvatarImage(message.getInviteJid(), holder.avatar, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					//当图片加载失败的时候，清空Tag，下次会重新加载
					holder.avatar.setTag(null);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					holder.avatar.setTag(message.getInviteJid());
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
		}

		if (TextUtils.isEmpty(message.getInviteName())) {
			holder.name.setText("");
		} else {
			holder.name.setText(message.getInviteName());
		}

		if (TextUtils.isEmpty(message.getComment())) {
			holder.comment.setText("");
		} else {
			holder.comment.setText(message.getComment());
		}

		// Any status other than "invite", including "deal", shows the added text with the button
		// disabled.
		if ("invite".equals(message.getInviteStatus())) {
			holder.btnPass.setText(R.string.pass_invite);
			holder.btnPass.setEnabled(true);
			// The listener is replaced on every bind, so a recycled button acts on this row's
			// message.
			holder.btnPass.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					final String jid = message.getInviteJid();
					// Inviter is already a friend in the local database: no network confirmation
					// is needed. The work runs on the UI thread, and the button is updated
					// directly rather than through notifyDataSetChanged.
					if (EmServiceDbAdapter.getInstance(mContext).isFriend(jid)) {
						message.setInviteStatus("deal");
						EmServiceDbAdapter.getInstance(mContext)
								.insertAddFriendMsg(
										EmApplication.getInstance()
												.getUserId_2(), message);
						holder.btnPass.setText(R.string.added);
						holder.btnPass.setEnabled(false);

						// The status is already stored and the button already reads as added
						// before this send. A RemoteException shows a toast but leaves the stored
						// status as "deal".
						try {
							EmNetManager.getInstance().sendAddFriendMessage(
									EmApplication.getInstance().getUserId_2(),
									mContext.getString(R.string.add_friend_msg),
									FileUpload.getRadomString(), null,
									mContext.getString(R.string.friend_invite_msg),
									message.getComment(),
									message.getInviteJid(),
									message.getInviteName(), "deal");
						} catch (RemoteException e) {
							((EmActivity) mContext).showToast(R.string.add_friend_failed);
							e.printStackTrace();
						}
					} else {
						// Inviter is not yet a friend: the network calls run off the UI thread,
						// and changes to the message and list are posted back through
						// runOnUiThread.
						ThreadExecutorFactory.getCacheExecutor()
								.runOnBackgroundThread(new Runnable() {

							@Override
							public void run() {
								try {
									boolean isSame = EmServiceDbAdapter.getInstance(mContext).isSameDomamin(jid);
									// If splitUp returns false, nothing is stored and the failed
									// toast is shown.
									if (EmNetManager.getInstance()
										.splitUp(null, message.getInviteName(), jid)){
										if(isSame){
											//如果是相同域
											((Activity)mContext).runOnUiThread(new Runnable() {
												@Override
												public void run() {
													message.setInviteStatus("deal");
													EmServiceDbAdapter.getInstance(mContext)
														.insertAddFriendMsg(EmApplication.getInstance().getUserId_2(), message);
													FriendMsgListAdapter.this.notifyDataSetChanged();
												}
											});

											EmNetManager.getInstance().sendAddFriendMessage(
													EmApplication.getInstance().getUserId_2(),
													mContext.getString(R.string.add_friend_msg),FileUpload.getRadomString(), null,
													mContext.getString(R.string.friend_invite_msg),message.getComment(),message.getInviteJid(),message.getInviteName(),"deal");

											//通知对方
											EmNetManager.getInstance().sendMessageToPeer(message.getInviteJid(), mContext.getString(R.string.new_friend_msg), FileUpload.getRadomString(), null, 0);

											// The same notice is sent again through
											// sendMessageToPeerWithFromJid, with the user's own id
											// first and the inviter's jid as the last argument.
											EmNetManager.getInstance().sendMessageToPeerWithFromJid(EmApplication.getInstance().getUserId_2(),mContext.getString(R.string.new_friend_msg), FileUpload.getRadomString(), null, 0, message.getInviteJid());

										}else{
											//如果不是相同域，向服务器进行确认申请
											boolean result = EmNetManager.getInstance().sendFriendConfirmReq(jid);
											// Subscribe is tried only after the confirm succeeds.
											// result ends false if either call fails; for example,
											// confirm true and subscribe false leads to the failed
											// toast with nothing stored.
											if(result){
												//确认成功后请求订阅
												result = EmNetManager.getInstance().sendSubscribeReq(EmApplication.getInstance().getUserId_2(), jid);
											}

											//都成功了才插库
											if(result){
												((Activity)mContext).runOnUiThread(new Runnable() {
													@Override
													public void run() {
														message.setInviteStatus("deal");
														EmServiceDbAdapter.getInstance(mContext)
																.insertAddFriendMsg(EmApplication.getInstance().getUserId_2(), message);
														FriendMsgListAdapter.this.notifyDataSetChanged();
													}
												});

												EmNetManager.getInstance().sendAddFriendMessage(
														EmApplication.getInstance().getUserId_2(),
														mContext.getString(R.string.add_friend_msg),FileUpload.getRadomString(), null,
														mContext.getString(R.string.friend_invite_msg),message.getComment(),message.getInviteJid(),message.getInviteName(),"deal");

												//通知对方
												EmNetManager.getInstance().sendMessageToPeer(message.getInviteJid(), mContext.getString(R.string.new_friend_msg), FileUpload.getRadomString(), null, 0);
												EmNetManager.getInstance().sendMessageToPeerWithFromJid(EmApplication.getInstance().getUserId_2(),mContext.getString(R.string.new_friend_msg), FileUpload.getRadomString(), null, 0, message.getInviteJid());

											}else{
												((EmActivity) mContext).showToast(R.string.add_friend_failed);
											}
										}
									}else{
										((EmActivity) mContext).showToast(R.string.add_friend_failed);
									}
								} catch (Exception e) {
									((EmActivity) mContext).showToast(R.string.add_friend_failed);
									// Any exception in the task ends with the failed toast. That
									// includes one from a send after the status update was already
									// posted, and a status posted as "deal" stays that way.
									e.printStackTrace();
								}

							}
						});
					}
				}
			});

		} else {
			// Handled requests get the added label and a disabled button, which also disables any
			// listener left from a previous bind of this row.
			holder.btnPass.setText(R.string.added);
			holder.btnPass.setEnabled(false);
		}
		return convertView;
	}

	private static class ViewHolder {
		public ImageView avatar;
		public TextView name, comment, btnPass;
	}

}
