/*
 * Tree node for a department hierarchy, linked first-child/next-sibling. child points to the first
 * member or sub-department, brother to the next node on the same level, and father back up.
 * personlist collects member strings through addPerson, and online and sum are counters that start
 * at zero.
 */
package com.em.mobile.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 节点
 * @参数说明：有上下级关系
 *      ids标识当前部门，
 *      personlist标识下列成员（有可能下列还有成员）
 */

public class Node implements Serializable{
	public String name;// 名称
	public String pinyin;//拼音全拼
	public String headerpinyin;//拼音首字母
	public Integer id;// NODE 用来识别节点是否重复
	public String ids;// 节点的识别号 ids
	public String jids;
	public boolean balwayscontact = false; //是否为我的常用联系人
	
	public Node father = null;// 父部门
	public Node child = null;// 成员/子部门
	public Node brother = null;// 兄弟部门

	public boolean sort = false;// 树的排序
	public int online = 0;//在线人数
	public int sum = 0;//总人数
	
	/**
	 * Created for each node, so addPerson never meets null, and it is serialized along with the
	 * node.
	 */
	public List<String> personlist = new ArrayList<String>();
	
	public void addPerson(String person){
		personlist.add(person);
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getPinYin() {
		return pinyin;
	}

	public void setPinYin(String pinyin) {
		this.pinyin = pinyin;
	}
	
	public String getHeaderPinYin() {
		return headerpinyin;
	}

	public void setHeaderPinYin(String headerpinyin) {
		this.headerpinyin = headerpinyin;
	}
}
