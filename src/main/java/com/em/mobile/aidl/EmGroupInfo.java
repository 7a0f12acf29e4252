/*
 * Parcelable description of one group: id, name, member count, public notice and a list of
 * EmGroupItem members. The no-arg constructor sets the count to 0 and starts an empty list.
 * addItem appends to that list, getItem finds a member by jid, and all five fields travel through
 * the parcel in one shared order.
 */
package com.em.mobile.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class EmGroupInfo implements Parcelable{
	
	public String gid;
	public String name;
	public Integer join_sum;
	public String groupPublic = "";
	public List<EmGroupItem> mylist;
	
	private EmGroupInfo(Parcel source){
		readFromParcel(source);
	}

	public EmGroupInfo()
	{
		// join_sum is a boxed Integer that writeToParcel unboxes with writeInt, so it starts at 0
		// instead of null.
		this.join_sum = 0;
		mylist = new ArrayList<EmGroupItem>();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(gid);
		dest.writeString(name);
		dest.writeInt(join_sum);
		dest.writeString(groupPublic);
		dest.writeList(mylist);
	}
		
	
	public void readFromParcel(Parcel source) {
		gid = source.readString();
		name = source.readString();
		join_sum = source.readInt();
		groupPublic = source.readString();
		mylist = source.readArrayList(EmGroupItem.class.getClassLoader());
	}
	
	public static final Creator<EmGroupInfo> CREATOR = new Creator<EmGroupInfo>() {
		
		@Override
		public EmGroupInfo createFromParcel(Parcel source) {
			return new EmGroupInfo(source);
		}
		
		@Override
		public EmGroupInfo[] newArray(int size) {
			return new EmGroupInfo[size];
		}
	};
	
	public String getGroupPublic() {
		return groupPublic;
	}

	public void setGroupPublic(String _public) {
		this.groupPublic = _public;
	}
	
	public void setGid(String id)
	{
		this.gid=id;
	}
	
	public String getGid()
	{
		return(gid);
	}
	
	public void setName(String _name)
	{
		this.name=_name;
	}
	
	public String getName()
	{
		return(name);
	}
	
	public void setSum(Integer _sum)
	{
		this.join_sum =_sum;
	}
	
	public Integer getSum()
	{
		return(join_sum);
	}
	
	public void addItem(EmGroupItem item)
	{
		mylist.add(item);
	}
	
	/**
	 * Returns the first member whose jid equals the argument, with null matching only a null jid;
	 * for members a, b, b, getItem("b") gives the first b and getItem("z") gives null.
	 */
	public EmGroupItem getItem(String jid)
	{
		for(EmGroupItem item : mylist)
		{
			if(jid == null ? item.getJid() == null : jid.equals(item.getJid()))
			{
				return item;
			}
		}
		return null;
	}
	
	public List<EmGroupItem> getList()
	{
		return(mylist);
	}
}
