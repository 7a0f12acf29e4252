/*
 * Builds a department tree for a contact list. Each node holds child departments and person keys
 * that are looked up in a roster map shared by all nodes. getSum and getOnlineSum walk the tree
 * recursively to count people.
 */
package com.em.mobile.common;

import java.util.ArrayList;
import java.util.HashMap;

public class DepartmentInfo
{
	ArrayList<DepartmentInfo> memberlist = new ArrayList<DepartmentInfo>();
	ArrayList<String> personlist = new ArrayList<String>();
	String name;
	HashMap<String,PersonInfo> mapRoster;
	boolean bsorted = false;
	
	public DepartmentInfo(String strName, HashMap<String,PersonInfo> mapRoster)
	{
		this.name = strName;
		this.mapRoster = mapRoster;
	}
	public void setSort(boolean sorted)
	{
		
	}
	
	public boolean getSort()
	{
		return bsorted;
	}
	public ArrayList<DepartmentInfo> getDepartmentList()
	{
		return memberlist;
	}
	public ArrayList<String> getPersonList()
	{
		return personlist;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public void addSubMember(DepartmentInfo member)
	{
		memberlist.add(member);
	}
	public void addPerson(String node)
	{
		personlist.add(node);
	}
	/**
	 * Searches direct children only, compares names with a null-safe equals, and returns the first
	 * match or null.
	 */
	public DepartmentInfo findMember(String strName)
	{
		for(DepartmentInfo member:memberlist)
		{
			if(member.name == null ? strName == null : member.name.equals(strName))
			{
				return member;
			}
		}
		return null;
	}
	/**
	 * Counts each person whose roster state is anything other than OFFLINE, plus the same count
	 * from every subdepartment.
	 */
	public int getOnlineSum()
	{
		int sum = 0;
		for(DepartmentInfo member:memberlist)
		{
			sum += member.getOnlineSum();
		}
		for(String info:personlist)
		{
			PersonInfo pi = mapRoster.get(info);
			
			if(pi.state!=PersonInfo.STATETYPE.OFFLINE)
			{
				sum++;
			}
		}
		return sum;
	}
	
	/**
	 * Counts people, not departments: a node with two persons and one child holding three returns
	 * 5.
	 */
	public int getSum()
	{
		int sum = 0;
		for(DepartmentInfo member:memberlist)
		{
			sum += member.getSum();
		}
		
		sum += personlist.size();
			
		return sum;
	}
}
