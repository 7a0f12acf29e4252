/*
 * Parcelable envelope for discussion-group data: a request type, version text, group id, a list of
 * EmDiscussItem entries and a list of EmDiscussMember records. The no-arg constructor starts both
 * lists empty so addItem works at once. After unparcelling, both lists are the ArrayList instances
 * built by readArrayList.
 */
package com.em.mobile.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class EmDiscuss implements Parcelable{
	public int emDiscussType;// 0未读取 1取列表 2取指定的消息
	public String publicText;//版本号
	
	public String guid;//组id
	public List<EmDiscussItem> itemList;
	public List<EmDiscussMember> memberList;//@所有人记录的信息
	
	private EmDiscuss(Parcel source){
		readFromParcel(source);
	}

	public EmDiscuss()
	{
		itemList = new LinkedList<EmDiscussItem>();
		memberList = new LinkedList<EmDiscussMember>();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(emDiscussType);
		dest.writeString(publicText);
		dest.writeString(guid);
		dest.writeList(itemList);
		dest.writeList(memberList);
		
	}
		
	
	public void readFromParcel(Parcel source) {
		emDiscussType = source.readInt();
		publicText = source.readString();
		guid= source.readString();
		// The element class's loader is passed so that the Parcelable entries written by writeList
		// can be resolved when they are unparcelled.
		itemList = source.readArrayList(EmDiscussItem.class.getClassLoader());
		memberList = source.readArrayList(EmDiscussMember.class.getClassLoader());
	}
	
	public static final Creator<EmDiscuss> CREATOR = new Creator<EmDiscuss>() {
		
		@Override
		public EmDiscuss createFromParcel(Parcel source) {
			return new EmDiscuss(source);
		}
		
		@Override
		public EmDiscuss[] newArray(int size) {
			return new EmDiscuss[size];
		}
	};
	
	public void setGUID(String guid)
	{
		this.guid=guid;
	}
	
	public String getGUID()
	{
		return(guid);
	}
	
	public void addItem(EmDiscussItem item)
	{
		itemList.add(item);
	}
	
	/**
	 * Returns the first item whose guid equals the argument, with null matching only a null guid;
	 * for items g1, g2, g2, getItem("g2") returns the first g2 and getItem("g9") returns null.
	 */
	public EmDiscussItem getItem(String guid)
	{
		for(EmDiscussItem item : itemList)
		{
			if(guid == null ? item.getGuid() == null : guid.equals(item.getGuid()))
			{
				return item;
			}
		}
		return null;
	}

	public List<EmDiscussItem> getItemList() {
		return itemList;
	}

	public void setItemList(List<EmDiscussItem> itemList) {
		this.itemList = itemList;
	}

	public int getEmDiscussType() {
		return emDiscussType;
	}

	public void setEmDiscussType(int emDiscussType) {
		this.emDiscussType = emDiscussType;
	}
}
