/*
 * Binds rows of a cursor of conference members to list items that show a name, a phone number and
 * an avatar. newView inflates the row layout and keeps its child views in a ViewHolder stored as
 * the view's tag. bindView reads that tag and fills the row from the person_jid, person_name and
 * person_number columns. The avatar comes from a bitmap cache keyed by jid, or falls back to the
 * default icon.
 */
package com.em.mobile.comference.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.em.mobile.R;
import com.em.mobile.bean.VCardView;
import com.em.mobile.comference.ConferenceUtils;
import com.em.mobile.util.ConferenceCacheUtils;

public class ConferenceMemeberAdapter extends CursorAdapter {

	
    public ConferenceMemeberAdapter(Context context, Cursor c) {
            // Registers a content observer on the cursor, so onContentChanged runs when the
            // cursor's data changes.
            super(context, c, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();

            // A recycled view without a holder is left unfilled rather than failing on a null
            // field.
            if(holder == null){
            	return;
            }
            
            // The cursor must hold all three columns, since getColumnIndex returns -1 for a
            // missing one.
            String jid = cursor.getString(cursor.getColumnIndex("person_jid"));
            String name = cursor.getString(cursor.getColumnIndex("person_name"));
            String number = cursor.getString(cursor.getColumnIndex("person_number"));
            name = ConferenceUtils.filterName(name);
            holder.nameTv.setText(name);
        	holder.telephoneTv.setText(number);
        	
            Bitmap bitmap = null;
        	// With no jid there is no cache key, so bitmap stays null and the default avatar is
        	// set here and again below.
        	if(jid == null){
        		holder.headPhoto.setImageResource(R.drawable.icon_default_avatar);
        	}else{
            	bitmap = ConferenceCacheUtils.bitmapCache.get(jid);
        	}
            // A cache miss also shows the default avatar.
            if(bitmap !=null){
            	holder.headPhoto.setImageBitmap(bitmap);
            }else{
            	holder.headPhoto.setImageResource(R.drawable.icon_default_avatar);
                    VCardView vcard = new VCardView();
                    vcard.jid = jid;
					  vcard.isOnline = true;
                    vcard.headView = holder.headPhoto;

            }
            
            // Every bind hides all three indicators, which also clears any visibility a recycled
            // row kept.
            holder.voiceState.setVisibility(View.INVISIBLE);
        	holder.conferenceState.setVisibility(View.INVISIBLE);
        	holder.conferenceLeftState.setVisibility(View.INVISIBLE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(
                        R.layout.list_conference_item, null);

        ViewHolder holder = new ViewHolder();
        holder.nameTv = (TextView) view.findViewById(R.id.name);
        holder.telephoneTv = (TextView) view.findViewById(R.id.telephone_number);
        holder.headPhoto = (ImageView) view.findViewById(R.id.head_photo);
        holder.voiceState = view.findViewById(R.id.voice_state);
        holder.conferenceState = view.findViewById(R.id.conference_state);
        holder.conferenceLeftState = view.findViewById(R.id.conference_left_state);
        view.setTag(holder);

        return view;
   }

    /**
     * Holds the row's child views, so bindView skips a findViewById lookup on each bind.
     */
    private static class ViewHolder {

    	TextView nameTv;
    	
    	TextView telephoneTv;
    	
    	ImageView headPhoto;
    	
    	View voiceState;
    	
    	View conferenceState;
    	
    	View conferenceLeftState;
    }
}
