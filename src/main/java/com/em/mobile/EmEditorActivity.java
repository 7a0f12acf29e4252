/*
 * Text editor screen reused for several edits, chosen by the "edittype" extra: a group
 * announcement, a group name, a name for a new discussion, or a discussion name. Extras supply the
 * starting text, the title, the jid, a length limit and the caller's roster type. MEMBER gets a
 * read-only view with no OK button, delete button or counter. On OK, changed announcement or name
 * text is sent through EmGroupStateManager, and the screen waits for a matching
 * groupStateChangeGroupPublic or groupStateChangeGroupName callback before returning. Results go
 * back through finishResult as "newContent" with RESULT_OK, while cancel and the back key return
 * RESULT_CANCELED.
 */
package com.em.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.em.mobile.aidl.EmVCard;
import com.em.mobile.common.EmActivity;
import com.em.mobile.common.GroupInfo;
import com.em.mobile.common.IndividualSetting;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.interfaceimpl.modle.EmGroupStateImpInterface;
import com.em.mobile.interfaceimpl.modle.EmGroupStateManager;
import com.em.mobile.interfaceimpl.modle.EmVCardImpInterface;
import com.em.mobile.interfaceimpl.modle.EmVCardManager;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.NumberUtils;
import com.umeng.analytics.MobclickAgent;

public class EmEditorActivity extends EmActivity implements View.OnClickListener, View.OnTouchListener, TextWatcher,
		View.OnKeyListener, EmVCardImpInterface, EmGroupStateImpInterface
{
	/**
	 * Values of the "edittype" extra that choose what OK does.
	 */
	public static final int SETGROUPPUBLIC = 1;
	public static final int SETGROUPNAME = 2;
	public static final int CREATE_GROUP_DISCUSS = 3;
	public static final int SETDISCUSSNAME = 4;
	boolean enable = true;
	/**
	 * Maximum text length. It is enforced by the LengthFilter and shown as the counter's
	 * denominator.
	 */
	int limit = 0;
	/**
	 * Starting text. Comparing against it lets an unchanged edit return without a server request.
	 */
	String content;
	int editType = -1;
	String jid;
	/**
	 * If the extra holds no roster type, the cast gives null, which is not MEMBER, so the editing
	 * controls are shown.
	 */
	private GroupInfo.ROSTERTYPE ownerRosterType = GroupInfo.ROSTERTYPE.MEMBER;
	private Handler uiHandler;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit);

		Bundle bundle = this.getIntent().getExtras();

		// Registered for vCard updates until onDestroy.
		EmVCardManager.getInstance().registerInterface(this);

		content = bundle.getString("content");
		ownerRosterType = (GroupInfo.ROSTERTYPE) bundle.get("ownerRosterType");
		String title = bundle.getString("title");
		jid = bundle.getString("jid");
		limit = bundle.getInt("limit");
		editType = bundle.getInt("edittype");

		TextView limitTextView = (TextView) findViewById(R.id.showlimit);

		if (!TextUtils.isEmpty(content))
		{
			// The counter is capped at the limit. For example, 30 starting characters with limit
			// 20 show "20/20".
			int lenght = content.length();
			limitTextView
					.setText(String.format("%d/%d", lenght > limit ? limit : content.length(), limit));
		}
		else
		{
			limitTextView.setText(String.format("%d/%d", 0, limit));
		}
		TextView info = (TextView) findViewById(R.id.edittitle);
		info.setText(title);

		EditText editor = (EditText) findViewById(R.id.editsign);

		editor.setFilters(new InputFilter[] { new InputFilter.LengthFilter(limit) });

		editor.addTextChangedListener(this);
		editor.setOnKeyListener(this);
		// uiHandler is still null when this setText reaches the watcher, so the counter set above
		// stays until the first edit.
		editor.setText(content);
		editor.requestFocus();

		ImageButton del = (ImageButton) findViewById(R.id.deletesign);
		del.setOnTouchListener(this);
		del.setOnClickListener(this);
		String check = editor.getText().toString();
		if (check == null || check.length() == 0)
		{
			del.setVisibility(View.INVISIBLE);
		}
		else
		{
			del.setVisibility(View.VISIBLE);
		}

		// Members can only read. The delete button and the counter are removed, and below the
		// keyboard is hidden and OK removed.
		if (ownerRosterType == GroupInfo.ROSTERTYPE.MEMBER)
		{
			del.setVisibility(View.GONE);
			limitTextView.setVisibility(View.GONE);
		}

		Button ok = (Button) findViewById(R.id.btnsignok);
		ok.setOnClickListener(this);
		ok.setOnTouchListener(this);

		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (ownerRosterType == GroupInfo.ROSTERTYPE.MEMBER)
		{
			ok.setVisibility(View.GONE);
			editor.setFocusable(false);
			inputManager.hideSoftInputFromWindow(editor.getWindowToken(), 0); // 隐藏键盘
		}
		else
		{
			editor.setFocusable(true);
			ok.setVisibility(View.VISIBLE);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			inputManager.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);// 显示键盘
		}

		Button cancel = (Button) findViewById(R.id.btnsigncanel);
		cancel.setOnClickListener(this);
		cancel.setOnTouchListener(this);
		
		EmGroupStateManager.getInstance().registerInterface(this);
		// Created in onCreate, so it runs on the main looper. It recounts the whole text after
		// each change, keeping the counter and the delete button in step with the editor.
		uiHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				TextView limitTextView = (TextView) findViewById(R.id.showlimit);
				EditText editor = (EditText) findViewById(R.id.editsign);
				String newText = editor.getText().toString();
				int lenght = newText.length();
				limitTextView.setText(String.format("%d/%d", lenght, limit));
				ImageButton imgButton = (ImageButton) findViewById(R.id.deletesign);
				if (lenght == 0)
				{
					imgButton.setVisibility(View.INVISIBLE);
				}
				else
				{
					imgButton.setVisibility(View.VISIBLE);
				}
				super.handleMessage(msg);
			}
		};
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Swaps the delete button background on press and release. It returns false so the click
		// still fires.
		int id = v.getId();
		if (id == R.id.deletesign)
		{
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				v.setBackgroundResource(R.drawable.delete_up);
			}
			else if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				v.setBackgroundResource(R.drawable.delete_down);
			}
		}
		return false;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btnsigncanel:
			{
				setResult(RESULT_CANCELED);
				finish();
				break;
			}
			case R.id.btnsignok:
			{
				EditText editor = (EditText) findViewById(R.id.editsign);
				String check = editor.getText().toString();
                
				// Every edit type is checked by isInputRegularForName first. Text that fails shows
				// a toast and keeps the screen open.
				if (!NumberUtils.isInputRegularForName(check))
				{
					Toast.makeText(this, getString(R.string.illegal_character), 2000).show();
					return;
				}
				
				// Offline users are asked to log in again and nothing is sent.
				int status = EmApplication.instance.getOnlineState();
			    if(status == IndividualSetting.IndividualState.OFFLINE.ordinal()){
			    	EmMainActivity.PromptToReLogin(this);
			    	return;
			    }

			    // Returns silently if the user id or the user's own roster entry is missing.
			    // myself is only checked, not used later.
			    String userJid = EmApplication.getInstance().getUserId_2();
			    if (userJid == null)
			    	return;
			    PersonInfo myself = EmMainActivity.mapRoster.get(userJid);
			    if (myself == null)
			    	return;
                                
				if (editType == SETGROUPPUBLIC)
				{
					String publicText = editor.getText().toString();
					// Unchanged text returns at once without contacting the server.
					if (publicText.equals(content))
					{
						finishResult(publicText);
						return;
					}
					
					// senderName stays null when the user's own roster entry is absent, and is
					// sent along with the text.
					String senderName = null;
					userJid = EmApplication.getInstance().getUserId_2();
	    			if (EmMainActivity.mapRoster.get(userJid) != null)
	    				senderName = EmMainActivity.mapRoster.get(userJid).getName();

					// The screen does not finish here. It closes when groupStateChangeGroupPublic
					// reports this jid.
					EmGroupStateManager.getInstance().setGroupPublicText(jid, publicText,senderName);
					
				}
				else if (editType == SETGROUPNAME)
				{
					String groupName = editor.getText().toString();
					if (groupName.equals(content))
					{
						finishResult(groupName);
						return;
					}
					
					String senderName = null;
					userJid = EmApplication.getInstance().getUserId_2();
	    			if (EmMainActivity.mapRoster.get(userJid) != null)
	    				senderName = EmMainActivity.mapRoster.get(userJid).getName();

					EmGroupStateManager.getInstance().setGroupName(jid, groupName,senderName);
				}
				else if (editType == CREATE_GROUP_DISCUSS)
				{
					String passValue = editor.getText().toString();
					// Empty text keeps the screen open for a new discussion name.
					if (!passValue.equals(""))
						finishResult(passValue);
				}
				else
				{
					// Any other edit type, SETDISCUSSNAME included, ends through goBack.
					if (editType == SETDISCUSSNAME)
					{
						String title = editor.getText().toString();
						if (!title.equals(""))
							finishResult(title);
					}
					goBack();
				}
				break;
			}
			case R.id.deletesign:
			{
				EditText editor = (EditText) findViewById(R.id.editsign);
				editor.setText("");
				break;
			}
		}
	}

	/**
	 * Returns the starting content with RESULT_OK, not as a cancel.
	 */
	private void goBack()
	{
		finishResult(content);
		finish();
		overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		EmVCardManager.getInstance().removeInterface(this);
		EmGroupStateManager.getInstance().removeInterface(this);
	}

 

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	 
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
		
	}

	/**
	 * Posts an empty message. The handler ignores its fields and reads the editor again.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		
		Message msg = new Message();
    	if(uiHandler != null)
    		uiHandler.sendMessage(msg);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Home launches the home screen and leaves this one open. Back returns RESULT_CANCELED.
		if (keyCode == KeyEvent.KEYCODE_HOME)
		{
			Intent i = new Intent("android.intent.action.MAIN");
			i.addCategory("android.intent.category.HOME");
			startActivity(i);
			overridePendingTransition(R.anim.forward_enter, R.anim.forward_exit);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		if (v.getId() == R.id.editsign)
		{
			// Key code 66 pressed in the editor is consumed, so it never reaches the text.
			if (keyCode == 66)
			{
				return true;
			}
		}
		return false;
	}

	 @Override
	    protected void onResume()
	    {
	        super.onResume();

	        MobclickAgent.onResume(this);

	    }

	    @Override
	    protected void onPause()
	    {
	        super.onPause();
	        MobclickAgent.onPause(this);
	    }
	    
	    	/**
	    	 * Copies a received card into the cached roster entry keyed by card.userid, creating
	    	 * an empty EMVCARD if there is none. desc is set first, and the other fields only when
	    	 * source is non-null. Cards for users not in the roster are ignored.
	    	 */
	    	@Override
	public void handleVCardInfo(EmVCard card, String source)
	{
		String bareJid = card.name;//名字
		String org = card.email;
		String email = card.unit;//机构
		String userFriendlyAddress = card.desc;
		String address = card.voice;
		String phone = card.cell;
		String web = card.userid;
		String birthday = card.title;
		String pic_ver = card.pic_ver;
		
		EmMainActivity mainInstance = EmMainActivity.instance;
		PersonInfo info;
		info = EmMainActivity.mapRoster.get(web);
		if (info != null)
		{
			PersonInfo.EMVCARD vcard = info.getVCard();
			if (vcard == null)
			{
				vcard = new PersonInfo.EMVCARD();
				info.setVCard(vcard);
			}
			 
			vcard.desc = userFriendlyAddress;
			
			if (source == null)
				return;

			vcard.name = bareJid;
			vcard.email = org;
			vcard.unit = email;
			vcard.voice = address;
			vcard.cell = phone;
			vcard.title = birthday;
			vcard.pic_ver = pic_ver;
		}
		
	}
	
	
	@Override
	public void groupStateNewMemberJoinGroup(String arg0, String arg1, String arg2, String arg3)
	{
		
	}
	
	
	@Override
	public void groupStateMemberLeaveGroup(String arg0, String arg1)
	{
		
	}
	
	
	@Override
	public void groupStateDoEnd(String arg0)
	{
		
	}
	
	@Override
	public void groupStateDoTicked(String arg0)
	{
		
	}
	
	
	@Override
	public void groupStateChangeNickName(String arg0, String arg1, String arg2)
	{
		
	}
	
	@Override
	public void groupStateChangeGroupPublic(String groupId, String publicText) {
		// Only a change for this screen's jid closes it, returning the new announcement.
		if(groupId == null)
       	 return;
		
		if(jid == null || (!jid.equals(groupId)))
			return;

		finishResult(publicText);
	}
	
	@Override
	public void groupStateChangeGroupName(String groupId, String groupName) {
		if(groupId == null)
        	 return;
        	
        if(jid == null || (!jid.equals(groupId)))
        	return;
        
        // Updates the cached group's name in mapGroup before returning the new name.
        GroupInfo mapValue = EmMainActivity.mapGroup.get(groupId);
		if(mapValue != null)
		{
			mapValue.setName(groupName);
			EmMainActivity.mapGroup.replace(groupId, mapValue);
		}
		finishResult(groupName);
	}
	
	/**
	 * Removes the group-state registration before finishing. onDestroy removes it again along with
	 * the vCard registration.
	 */
	private void  finishResult(String content)
	{
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putString("newContent", content);
		i.putExtras(b);
		setResult(RESULT_OK, i);
		EmGroupStateManager.getInstance().removeInterface(this);
		finish();
	}

}
