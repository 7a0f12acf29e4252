/*
 * Binds the participants of a running conference to list rows, with row 0 laid out as the compere
 * and every later row as a member. Each row resolves a display name from the person, the roster
 * maps and the phone-contact list, then draws its call and mute controls from two static maps in
 * EmConferenceMainUI keyed by phone number. The controls' listeners update those maps and the
 * row's images at once on the UI thread. They then queue the matching IFUtils request (mute,
 * unmute, out-call or hang-up) on the ThreadPoolManager pool under EmConferenceMainUI.mmSessionId.
 * Because getView fills missing map entries with defaults and the listeners overwrite them, any
 * later redraw of the list shows whatever state the maps hold by then.
 */
package com.em.mobile.comference.adapter;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.em.mobile.EmMainActivity;
import com.em.mobile.R;
import com.em.mobile.comference.ConferenceDialog;
import com.em.mobile.comference.ConferencePerson;
import com.em.mobile.comference.ConferenceUtils;
import com.em.mobile.comference.EmConferenceMainUI;
import com.em.mobile.comference.bean.ConferenceInfo;
import com.em.mobile.comference.net.IFUtils;
import com.em.mobile.common.PersonInfo;
import com.em.mobile.util.EmApplication;
import com.em.mobile.util.EmPlatFormFunction;
import com.em.mobile.util.ImageLoaderUtil;
import com.em.mobile.util.ThreadPoolManager;
import com.em.mobile.widget.RoundAngleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConferenceAdpater extends BaseAdapter {

    List<ConferencePerson> conferencePersons;
    LayoutInflater mInflater;
    Activity mContext;
    private static final String TAG = "ConferenceAdpater";
    /**
     * Mute toggle for member rows, where checked means muted. The box's tag holds the phone number
     * set in getView, and the voice-state map stores 0 for muted and 1 for speaking. The request
     * codes passed to IFUtils are the only difference in effect from the compere listener below.
     */
    private CompoundButton.OnCheckedChangeListener voiceControl = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
            final String number = (String) buttonView.getTag();
            final JSONArray jsonArray = createNumberList(number);
            final ConferenceInfo info = ((EmConferenceMainUI) mContext).info;
            final String muteUrl = EmMainActivity.cisUrlHost + "/rest/monitor/changerole";
            if (isChecked) {
                // findViewById searches only below the box's parent, so the status icon must sit
                // inside that same view group as the mute box.
                View view = (View) buttonView.getParent();
                ImageView imageView = (ImageView) view.findViewById(R.id.conference_left_state);
                imageView.setImageResource(R.drawable.conference_be_mute);
                buttonView.setBackgroundResource(R.drawable.silent_on);
                EmConferenceMainUI.conferenceListVoiceStates.put(number, 0);
                // The row shows the new state at once, without waiting for the request's outcome;
                // mmSessionId is read when the task runs, not when it is queued.
                ThreadPoolManager.getInstance().addTask(new Runnable() {

                    @Override
                    public void run() {
                        IFUtils.getInstance().muteVoice(EmConferenceMainUI.mmSessionId, number, "1113");
                    }
                });
            } else {
                View view = (View) buttonView.getParent();
                ImageView imageView = (ImageView) view.findViewById(R.id.conference_left_state);
                imageView.setImageResource(R.drawable.conference_connected);
                buttonView.setBackgroundResource(R.drawable.silent_off);
                EmConferenceMainUI.conferenceListVoiceStates.put(number, 1);
                ThreadPoolManager.getInstance().addTask(new Runnable() {
                    @Override
                    public void run() {
                        IFUtils.getInstance().cancelMuteVoice(EmConferenceMainUI.mmSessionId, number, "1114");
                    }
                });
            }
        }
    };
    /**
     * Same flow as voiceControl, but attached to the compere row (position 0) and sending its own
     * pair of request codes.
     */
    private CompoundButton.OnCheckedChangeListener voiceSupperControl = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
            final String number = (String) buttonView.getTag();
            final JSONArray jsonArray = createNumberList(number);
            final ConferenceInfo info = ((EmConferenceMainUI) mContext).info;
            String muteUrl = EmMainActivity.cisUrlHost + "/rest/monitor/muteMeeting";
            if (isChecked) {
                View view = (View) buttonView.getParent();
                ImageView imageView = (ImageView) view.findViewById(R.id.conference_left_state);
                imageView.setImageResource(R.drawable.conference_be_mute);
                buttonView.setBackgroundResource(R.drawable.silent_on);
                EmConferenceMainUI.conferenceListVoiceStates.put(number, 0);
                ThreadPoolManager.getInstance().addTask(new Runnable() {

                    @Override
                    public void run() {
                        IFUtils.getInstance().muteVoice(EmConferenceMainUI.mmSessionId, number, "1107");
                    }
                });
            } else {
                View view = (View) buttonView.getParent();
                ImageView imageView = (ImageView) view.findViewById(R.id.conference_left_state);
                imageView.setImageResource(R.drawable.conference_connected);
                buttonView.setBackgroundResource(R.drawable.silent_off);
                EmConferenceMainUI.conferenceListVoiceStates.put(number, 1);
                ThreadPoolManager.getInstance().addTask(new Runnable() {
                    @Override
                    public void run() {
                        IFUtils.getInstance().cancelMuteVoice(EmConferenceMainUI.mmSessionId, number, "1108");
                    }
                });
            }
        }
    };
    /**
     * Call toggle shared by every row. The click has already flipped the box, so isChecked() gives
     * the requested state: checked asks to dial the number, unchecked to hang it up. The tag is
     * the PersonHolder built in getView for the row's current position.
     */
    private View.OnClickListener stateControl2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final CompoundButton compoundButton = (CompoundButton) v;
            PersonHolder holder = (PersonHolder) compoundButton.getTag();
            // Without a PersonHolder the click cannot tell which number to act on, so it is
            // dropped.
            if (holder == null) {
                return;
            }
            final String number = holder.number;
            String name = holder.name;
            // The compere row goes to compareCheckedHandle, where unchecking ends the whole
            // conference instead of hanging up one line.
            if (holder.position == 0) {
                compareCheckedHandle(compoundButton, compoundButton.isChecked(), number, name);
                return;
            }
            final ConferenceInfo info = ((EmConferenceMainUI) mContext).info;
            final JSONArray jsonArray = createNumberList(number);
            if (compoundButton.isChecked()) {
                // Call state 3 marks a number that has been dialed out; getView draws it with the
                // hang-up background and the mute box hidden.
                EmConferenceMainUI.conferenceListCallStates.put(number, 3);
                compoundButton.setBackgroundResource(R.drawable.person_state_calling_selector);
                compoundButton.setChecked(true);
                ThreadPoolManager.getInstance().addTask(new Runnable() {
                    @Override
                    public void run() {
                        ConferencePerson conferencePerson = new ConferencePerson();
                        conferencePerson.setPhoneNumber(number);
                        List<ConferencePerson> conferencePersons = new ArrayList<ConferencePerson>();
                        conferencePersons.add(conferencePerson);
                        String content = ConferenceUtils.produceContent4ConferenceOutCall(conferencePersons);
                        // The out-call content is built from a one-person list that holds only the
                        // phone number.
                        IFUtils.getInstance().outLaunch4Conference(EmConferenceMainUI.mmSessionId, content);
                    }
                });

            } else {
                // Hanging up also resets the voice state to 1, so a member who is called again
                // starts unmuted.
                EmConferenceMainUI.conferenceListVoiceStates.put(number, 1);
                EmConferenceMainUI.conferenceListCallStates.put(number, 0);
                compoundButton.setBackgroundResource(R.drawable.person_state_hangup);
                compoundButton.setChecked(false);
                ThreadPoolManager.getInstance().addTask(new Runnable() {
                    @Override
                    public void run() {
                        IFUtils.getInstance().hangUp4Conference(EmConferenceMainUI.mmSessionId, number);
                    }
                });
            }
        }
    };

    /**
     * With this constructor loadRecordMap stays null.
     */
    public ConferenceAdpater(Activity mContext, List<ConferencePerson> conferences) {
        super();
        this.conferencePersons = conferences;
        this.mContext = mContext;
        this.mInflater = LayoutInflater.from(mContext);
    }

    public ConferenceAdpater(Activity mContext, List<ConferencePerson> conferences, String conferenceName) {
        super();
        this.conferencePersons = conferences;
        this.mContext = mContext;
        this.mInflater = LayoutInflater.from(mContext);
        // Field initializers, including loadRecordMap = null further down, run before this body,
        // so the check always passes and the map is always created here.
        if (loadRecordMap == null) {
            loadRecordMap = new HashMap<String, String>();
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty, giving zero rows.
        if (conferencePersons == null) {
            return 0;
        }
        return conferencePersons.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the ConferencePerson; callers index conferencePersons
        // themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The compere row and the member rows differ in layout and mute listener, so the list recycles
     * a row view only for a row of the same type.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each call redraws the row entirely from the person at position and the static state
        // maps, because a recycled view still carries the previous row's texts, images and check
        // states.
        final Holder holder;
        if (convertView == null) {
            if (position == 0) {
                convertView = mInflater.inflate(R.layout.conference_item_compere, null);
            } else {
                convertView = mInflater.inflate(R.layout.list_conference_item, null);
            }
            holder = new Holder();
            holder.conferenceState = (CheckBox) convertView.findViewById(R.id.conference_state);
            holder.voiceState = (CheckBox) convertView.findViewById(R.id.voice_state);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.telephoneNumber = (TextView) convertView.findViewById(R.id.telephone_number);
            holder.headPhoto = (RoundAngleImageView) convertView.findViewById(R.id.head_photo);
            holder.conferenceLeftState = (RoundAngleImageView) convertView.findViewById(R.id.conference_left_state);
            // The mute listener is bound here when the view is created and bound again further
            // down each time the box is redrawn.
            if (position == 0) {
                holder.voiceState.setOnCheckedChangeListener(voiceSupperControl);
            } else {
                holder.voiceState.setOnCheckedChangeListener(voiceControl);
            }
            holder.conferenceState.setOnClickListener(stateControl2);
            // Caps the name at three fifths of what EmPlatFormFunction.getWidthPixs() returns,
            // e.g. 1080 gives 648.
            holder.name.setMaxWidth(EmPlatFormFunction.getWidthPixs() * 3 / 5);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        ConferencePerson conferencePerson = conferencePersons.get(position);
        String name = conferencePerson.getName();
        String telephoneNumber = conferencePerson.getPhoneNumber();
        String jid = null;
        // A person with no name is looked up by phone number: first as a roster user through
        // mapMobileNumber and mapRoster (the roster name, else the user id, plus that user's
        // avatar), then among the phone contacts, and last as the bare number.
        if (TextUtils.isEmpty(name)) {
            String userId = EmMainActivity.mapMobileNumber.get(telephoneNumber);
            if (userId != null) {
                PersonInfo contact = EmMainActivity.mapRoster.get(userId);
                if (contact != null) {
                    name = contact.getName();
                } else {
                    name = userId;
                }
                ImageLoaderUtil.getInstance().displayAvatarImage(userId, holder.headPhoto);
            } else {
                // A number known to mapMobileContact takes its name from the first itemsunion
                // entry whose "phone" matches; if none matches, name keeps its null or empty
                // value.
                String displayName = (String) EmMainActivity.mapMobileContact.get(telephoneNumber);
                if (displayName != null) {
                    holder.headPhoto.setImageResource(R.drawable.icon_default_avatar);
                    // The scan holds the itemsunion lock, so code that changes the list under the
                    // same lock waits until the scan ends.
                    synchronized (EmMainActivity.itemsunion) {
                        for (HashMap<String, Object> contactItem : EmMainActivity.itemsunion) {
                            String thisPhoneNumber = (String) contactItem.get("phone");
                            if (thisPhoneNumber != null) {
                                if (thisPhoneNumber != null && thisPhoneNumber.equals(telephoneNumber)) {
                                    name = (String) contactItem.get("name");
                                    break;
                                }
                            }
                        }
                    }

                } else {
                    holder.headPhoto.setImageResource(R.drawable.icon_default_avatar);
                    name = telephoneNumber;
                }
            }
        } else {
            // A named person's avatar is loaded by jid, and headPhoto is tagged with that same jid
            // further down.
            jid = conferencePerson.getJid();
            ImageLoaderUtil.getInstance().displayAvatarImage(jid, holder.headPhoto);
        }
        // Keeps only the text before the first hyphen, e.g. "Alice-Sales" becomes "Alice".
        if (name != null && name.contains("-")) {
            name = name.substring(0, name.indexOf("-"));
        }
        // A name equal to the number, as the last fallback above produces, is shown as the unknown
        // string rather than repeating the number shown beneath it.
        if (name != null && name.equals(telephoneNumber)) {
            holder.name.setText(EmApplication.mContext.getResources().getString(R.string.unknown));
        } else {
            holder.name.setText(name);
        }
        holder.telephoneNumber.setText(telephoneNumber);
        holder.headPhoto.setTag(conferencePerson.getJid());
        // A fresh PersonHolder on each bind ties the call box to this row's current number, name
        // and position, which stateControl2 reads on click.
        PersonHolder personHolderCompare = new PersonHolder();
        personHolderCompare.number = telephoneNumber;
        personHolderCompare.name = name;
        if (EmConferenceMainUI.conferenceListCallStates.get(telephoneNumber) != null) {
            personHolderCompare.state = EmConferenceMainUI.conferenceListCallStates.get(telephoneNumber);
        }
        personHolderCompare.position = position;
        holder.conferenceState.setTag(personHolderCompare);

        // Overwrites the text set above, so the compere row shows the name itself, even when it
        // equals the number, followed by the compere label in parentheses.
        if (position == 0) {
            holder.name.setText(name + "(" + mContext.getResources().getString(R.string.compere) + ")");
        }

        // Prefixing an empty string turns the static field into text whatever its type; only the
        // value "1" shows the controls, and any other value hides all three.
        if (("" + EmConferenceMainUI.confereceState).equals("1")) {
            holder.conferenceLeftState.setVisibility(View.VISIBLE);
            // The compere row's call box is not made visible here.
            if (position != 0) {
                holder.conferenceState.setVisibility(View.VISIBLE);
            }
            holder.voiceState.setVisibility(View.VISIBLE);
            int callState;
            int conversationState;
            if (EmConferenceMainUI.conferenceListCallStates.get(telephoneNumber) != null) {
                callState = EmConferenceMainUI.conferenceListCallStates.get(telephoneNumber);
            } else {
                // The compere starts as connected, everyone else as hung up
                if (position == 0) {
                    EmConferenceMainUI.conferenceListCallStates.put(telephoneNumber, 1);
                    callState = 1;
                } else {
                    EmConferenceMainUI.conferenceListCallStates.put(telephoneNumber, 0);
                    callState = 0;
                }
            }

            // A number seen for the first time starts unmuted (1), and the default is written back
            // so the listeners and later binds read the same value.
            if (EmConferenceMainUI.conferenceListVoiceStates.get(telephoneNumber) != null) {
                conversationState = EmConferenceMainUI.conferenceListVoiceStates.get(telephoneNumber);
            } else {
                EmConferenceMainUI.conferenceListVoiceStates.put(telephoneNumber, 1);
                conversationState = 1;
            }
            switch (conversationState) {
                case 0:
                    holder.conferenceLeftState.setImageResource(R.drawable.conference_be_mute);
                    holder.voiceState.setBackgroundResource(R.drawable.silent_on);
                    break;
                case 1:
                    holder.voiceState.setBackgroundResource(R.drawable.silent_off);
                    holder.conferenceLeftState.setImageResource(R.drawable.conference_connected);
                    break;
            }
            // The box follows the stored state, with no listener so that no request is sent.
            holder.voiceState.setOnCheckedChangeListener(null);
            holder.voiceState.setChecked(conversationState == 0);
            holder.voiceState.setOnCheckedChangeListener(position == 0 ? voiceSupperControl : voiceControl);
            // Both mute listeners read the phone number from this tag.
            holder.voiceState.setTag(telephoneNumber);
            // The call state sets the final look. 0 (hung up) puts the hangup icon over any mute
            // icon and hides the mute box. 1 (connected) shows the mute or connected icon by voice
            // state. 3 (dialed) shows the connected-person icon and hides the mute box. setChecked
            // on the call box triggers nothing, since that box has only a click listener.
            switch (callState) {
                case 0:
                    holder.conferenceState.setBackgroundResource(R.drawable.person_state_calling_selector);
                    holder.conferenceState.setChecked(false);
                    holder.conferenceLeftState.setImageResource(R.drawable.conference_hangup);
                    holder.voiceState.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    holder.conferenceState.setBackgroundResource(R.drawable.person_state_hangup);
                    holder.conferenceState.setChecked(true);
                    if (conversationState == 0) {
                        holder.conferenceLeftState.setImageResource(R.drawable.conference_be_mute);
                    } else {
                        holder.conferenceLeftState.setImageResource(R.drawable.conference_connected);
                    }
                    holder.voiceState.setVisibility(View.VISIBLE);

                    break;
                case 3:
                    holder.conferenceState.setBackgroundResource(R.drawable.person_state_hangup);
                    holder.conferenceState.setChecked(true);
                    holder.conferenceLeftState.setImageResource(R.drawable.person_state_connected);
                    holder.voiceState.setVisibility(View.INVISIBLE);
                    break;
            }
        } else {
            holder.conferenceLeftState.setVisibility(View.INVISIBLE);
            holder.conferenceState.setVisibility(View.INVISIBLE);
            holder.voiceState.setVisibility(View.INVISIBLE);
        }


        return convertView;
    }

    /**
     * Null unless the three-argument constructor created it.
     */
    public HashMap<String, String> loadRecordMap = null;

    Handler mHandler = new Handler();

    /**
     * View lookups for one row, stored as the row view's tag so that a recycled view skips
     * findViewById.
     */
    class Holder {
        public CheckBox conferenceState;
        public CheckBox voiceState;
        public RoundAngleImageView conferenceLeftState;
        public TextView name;
        public TextView telephoneNumber;
        public RoundAngleImageView headPhoto;
    }

    /**
     * Handles the compere's call box. Checking it marks the compere as dialed (3) and queues an
     * out-call, just as for a member. Unchecking does not hang up at once: it asks for
     * confirmation first.
     */
    private void compareCheckedHandle(final CompoundButton compoundButton, boolean isChecked, final String number, String name) {
        if (isChecked) {
            compoundButton.setChecked(true);
            final ConferenceInfo info = ((EmConferenceMainUI) mContext).info;
            final JSONArray jsonArray = createNumberList(number);
            EmConferenceMainUI.conferenceListCallStates.put(number, 3);
            ThreadPoolManager.getInstance().addTask(new Runnable() {
                @Override
                public void run() {
                    ConferencePerson conferencePerson = new ConferencePerson();
                    conferencePerson.setPhoneNumber(number);
                    List<ConferencePerson> conferencePersons = new ArrayList<ConferencePerson>();
                    conferencePersons.add(conferencePerson);
                    String content = ConferenceUtils.produceContent4ConferenceOutCall(conferencePersons);
                    IFUtils.getInstance().outLaunch4Conference(EmConferenceMainUI.mmSessionId, content);
                }
            });
        } else {
            // The box is set back to checked before the dialog opens, so it keeps showing
            // connected unless onAffrim runs. Only on confirm are the box cleared, the call state
            // set to 0 and the whole conference cancelled through EmConferenceMainUI.instance.
            compoundButton.setChecked(true);
            ConferenceDialog.showifDeleteCompere(mContext, new ConferenceDialog.Affrim() {
                @Override
                public void onAffrim(String text) {
                    compoundButton.setChecked(false);
                    EmConferenceMainUI.conferenceListCallStates.put(number, 0);
                    EmConferenceMainUI.instance.cancelConference();
                }
            }, name);
        }
    }

    /**
     * Tag object for the call box; its private fields are still readable from the adapter because
     * the class is nested in it.
     */
    class PersonHolder {
        private String number;
        private String name;
        private int state;
        private int position;
    }

    /**
     * Wraps one number in a JSON array holding a single object with host 0, e.g. "1001" gives
     * [{"phoneNumber":"1001","host":0}].
     */
    private JSONArray createNumberList(String myNumber) {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("phoneNumber", myNumber);
        jsonObject.put("host", 0);
        jsonArray.add(jsonObject);
        return jsonArray;
    }
}
