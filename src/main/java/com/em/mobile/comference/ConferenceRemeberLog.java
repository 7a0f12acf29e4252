/*
 * Shows the members of one recorded conference. onCreate reads a guid extra, fetches that record
 * through EmChatHistoryDbAdapter.getTelItem, splits its comma-separated nos field into phone
 * numbers, and member2List turns each into a ConferencePerson, taking the name from the roster,
 * the phone contacts or the number itself. Without a guid the screen closes at once. Tapping a row
 * forwards the tap to that row's photo view. EmVCardResultImpl copies an arriving contact card
 * into the roster's cached vCard and refreshes the shared static adapter.
 */
package com.em.mobile.comference;

import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.aidl.EmVCard;
import com.em.mobile.comference.adapter.ConferenceMemberAdapter;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.provider.DBProvider;
import com.em.mobile.service.EmNetManager;
import com.em.mobile.service.aidl.EmVCardInterface;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmChatHistoryDbAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 参加会议的人员
 */
public class ConferenceRemeberLog extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "ConferenceRemeberLog";
	public final static String KEY_TIME = "time";
	public final static String KEY_SIZE = "size";

	Button left;
	ListView mList;
	TextView center;
	View right;
	/**
	 * Static and replaced by member2List, so the vCard callback refreshes whichever adapter was
	 * set last.
	 */
	public static ConferenceMemberAdapter adapter;
	String time;
	String size;
	List<ConferencePerson> data;
	View emptyView;
	Cursor mCursor;
	/**
	 * Set in onCreate and cleared by the back button and onDestroy; getInstance returns null while
	 * no screen is alive.
	 */
	private static ConferenceRemeberLog instance;
	public static ConferenceRemeberLog getInstance() {
		return instance;
	}
	public EmVCardResultImpl impl = new EmVCardResultImpl();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		data = new ArrayList<ConferencePerson>();
		setContentView(R.layout.conferece_layout);
		// initView must run before setListener and member2List, which use left, mList and center.
		initView();
		setListener();
		
        String userid = getIntent().getStringExtra("guid");


		if (userid != null) {
			Log.d("JDOE", "guid="+userid);
			HashMap<String, Object> item = EmChatHistoryDbAdapter.getInstance().getTelItem(userid);
			if(item!=null){
			String  time2=(String) item.get("nos");
			 
				// The nos value must be non-null whenever the item exists. Example: "111,,222,"
				// splits into "111", "" and "222", because split drops trailing empty strings, and
				// member2List skips the empty entry.
				String[] timearray = time2.split(",");
					member2List(timearray);
			}

		}else{
			finish();
		}
		
		
	}
	
	 private void initView(){
		 center = (TextView)findViewById(R.id.center);
		 View  top = findViewById(R.id.top);
		 left = (Button) top.findViewById(R.id.left);
		 right = top.findViewById(R.id.right);
		 right.setVisibility(View.GONE);
		 View layout = findViewById(R.id.launch_parent);
		 layout.setVisibility(View.GONE);
		 mList = (ListView) findViewById(R.id.list_call_log);
		 
		 adapter=new ConferenceMemberAdapter(getApplicationContext(),data);
		 mList.setAdapter(adapter);
		findViewById(R.id.nocall_log_textview_ll).setVisibility(View.GONE);
		findViewById(R.id.nocall_log_textview_ll_2).setVisibility(View.GONE);
	}
	 
	 /**
	  * Per number: if mapMobileNumber maps it to a jid, the roster PersonInfo gives the name and
	  * the type is 0, so that jid must be in mapRoster. Otherwise, for a phone contact the name
	  * comes from itemsunion and stays null if no entry's phone matches, and for any other number
	  * the number itself is the name; both cases get type 1.
	  */
	 private void member2List(String[] canjiazhe){
			for (String tel : canjiazhe) {
				if (tel == null || tel.equals("")) {
					continue;
				}
				
				ConferencePerson conferencePerson = new ConferencePerson();
				String jid = EmMainActivity.mapMobileNumber.get(tel);
				String name = null;
				if (null != jid) {
					PersonInfo info = EmMainActivity.mapRoster.get(jid);
					conferencePerson.setJid(jid);
					conferencePerson.setName(info.getName());
					conferencePerson.setPhoneNumber(tel);
					conferencePerson.setType(0);
				} else {
					String  phonename= (String) EmMainActivity.mapMobileContact.get(tel);
					if (phonename != null) {
						// itemsunion is locked while it is scanned; the loop does not stop at a
						// match, so the last matching entry wins.
						synchronized (EmMainActivity.itemsunion) {
							for (Iterator<HashMap<String, Object>> it = EmMainActivity.itemsunion.iterator(); it.hasNext();) {
								HashMap<String, Object> obj = (HashMap<String, Object>) it.next();
								String phonenum = (String) obj.get("phone");
								if (phonenum!= null) {
									if ((phonenum != null) && phonenum.equals(tel)) {
										 name = (String) obj.get("name");
										
									}
								}
							}
						}
					} else {
						name = tel;
					}
					
					conferencePerson.setType(1);
					conferencePerson.setName(name);
					conferencePerson.setPhoneNumber(tel);
				}
				data.add(conferencePerson);
			}
			   // A new adapter replaces the one from initView and the static field, and the title
			   // shows the count, e.g. three valid numbers give the member title followed by
			   // "(3)".
			   adapter=new ConferenceMemberAdapter(ConferenceRemeberLog.this,data);
				 mList.setAdapter(adapter);
			 size=""+data.size();
			 String cjztitle = this.getResources().getString(R.string.conference_memeber_title)+"("+size+")";
			 center.setText(cjztitle);
	}

	 private void setListener(){
		 this.left.setOnClickListener(this);
		 mList.setOnItemClickListener(this);
	 }


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Clears the static reference before finish so getInstance stops returning this screen at
		// once.
		case R.id.left:
			instance = null;
			finish();
			break;
		}
	}
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		String jid = EmApplication.getInstance().getUserId_2();
		return new CursorLoader(getApplicationContext(), DBProvider.CONFERENCEPERSONLOG_URI,
				new String[] { "person_jid", "person_name", "person_number",
				 "type" }, "jid=? and time=?",
				new String[] { jid, time }, null);
	}
	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor arg1) {
		changeCursor(arg1);

	}
	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		changeCursor(null);

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
		getSupportLoaderManager().destroyLoader(0);
	}
	public void changeCursor(Cursor cursor){
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Each row's tag must be the adapter's ViewHolder; the row tap becomes a click on its
		// headPhoto view, so that view's own click handler decides what happens.
		ConferenceMemberAdapter.ViewHolder item = (ConferenceMemberAdapter.ViewHolder) view.getTag();
		item.headPhoto.performClick();
	}
	
	public class EmVCardResultImpl extends EmVCardInterface.Stub
	{
		EmVCardResultImpl() {
		}

		/**
		 * For a user in mapRoster, copies the card into the cached vCard, creating one if absent:
		 * desc is always copied, the other fields only when data is non-null. Users not in
		 * mapRoster are left untouched. In both cases it then unregisters this callback for that
		 * user, ignoring RemoteException, and refreshes the static adapter.
		 */
		@Override
		public void HandleVCardInfo(EmVCard vcard,
				String data) {

			final String userid = vcard.userid;
			String cjzjid = EmApplication.getInstance().getUserId_2();
			final String name = vcard.name;
			final String email = vcard.email;
			final String unit = vcard.unit;
			final String desc = vcard.desc;
			final String voice = vcard.voice;
			final String cell = vcard.cell;
			final String title = vcard.title;
			final String pic_ver = vcard.pic_ver;
			final PersonInfo selImi;

			selImi = EmMainActivity.mapRoster
					.get(userid);
			if (selImi != null) {
				PersonInfo.EMVCARD emvCard = selImi.getVCard();
				if (emvCard == null) {
					emvCard = new PersonInfo.EMVCARD();
					selImi.setVCard(emvCard);
				}
				emvCard.desc = desc;
				if(data != null)
				{
					emvCard.name = name;
					emvCard.email = email;
					emvCard.unit = unit;
					emvCard.voice = voice;
					emvCard.cell = cell;
					emvCard.title = title;
					emvCard.pic_ver = pic_ver;
				}
			}

			try {
				EmNetManager.getInstance().removeVCardInterface(this, userid);
			} catch (RemoteException e1) {
			}
			adapter.refresh();
		}

	}

}
