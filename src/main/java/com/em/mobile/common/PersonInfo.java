/*
 * Holds one contact's data: jid, name, phone numbers, signature, presence state, itemtop,
 * department, pinyin strings, an optional EMVCARD and a parent node of type EmMainActivity.NODE.
 * Values come in through one of three constructors and later through setters, and are read back
 * through plain getters; nothing is validated or derived. jid, name and itemtop have no setters,
 * so they stay as the constructor set them.
 */
package com.em.mobile.common;

import com.em.mobile.EmMainActivity;

import java.util.HashMap;

public class PersonInfo {
	/**
	 * Plain holder of vCard text; every field is public, starts null and is neither parsed nor
	 * checked here.
	 */
	public static class EMVCARD {
		public String avatar;
		public String cell;
		public String desc;
		public String email;
		public String name;
		public String pic_ver;
		public String title;
		public String unit;
		public String voice;
	}
	    public String getResource() {
	        return resource;
	    }

	    public void setResource(String resource) {
	        this.resource = resource;
	    }

	    public void setMobile(String mobile) {

	        this.mobile = mobile;
	    }

	    /**
	     * Presence values stored in state; every constructor takes one as an argument, and that
	     * argument may be null.
	     */
	    public enum STATETYPE {
		ONLINE, AWAY, BUSY, OFFLINE, MOBILE, SMSONLINE,
	}

	/**
	 * Public and mutable, so callers add or remove group entries directly; each instance starts
	 * with its own empty map.
	 */
	public HashMap<String, String> mapGroup = new HashMap<String, String>();
	/**
	 * The OFFLINE initializer never survives construction, because each constructor assigns state
	 * from its argument.
	 */
	STATETYPE state = STATETYPE.OFFLINE;
	String mobile;
	String telephone;
	String jid;
	String name;
	String sign;
	String itemtop;
    String resource;
    String department;
    String pinyin;
    String headerpinyin;
    EMVCARD card;
     EmMainActivity.NODE parentnode;

	/**
	 * Leaves mobile, telephone and every other unlisted field null until their setters run.
	 */
	public PersonInfo(String jid, String name, String sign, STATETYPE state,
			String itemtop) {
		this.jid = jid;
		this.name = name;
		this.sign = sign;
		this.state = state;
		this.itemtop = itemtop;
	}

	/**
	 * Leaves itemtop null, so getItemTop returns null for contacts built this way.
	 */
	public PersonInfo(String jid, String name, String mobile, String tele,
			String sign, STATETYPE state) {
		this.jid = jid;
		this.name = name;
		this.mobile = mobile;
		this.telephone = tele;
		this.sign = sign;
		this.state = state;
	}

    public PersonInfo(String jid, String name, String mobile, String tele,
                      String sign, STATETYPE state, String top) {
        this.jid = jid;
        this.name = name;
        this.mobile = mobile;
        this.telephone = tele;
        this.sign = sign;
        this.state = state;
        this.itemtop = top;
    }

     public EmMainActivity.NODE getParentNode(){
        return parentnode;
    }
     public void setParentNode(EmMainActivity.NODE node){
        this.parentnode = node;
    }
     public String getDepartment(){
        return  department;
    }
     public void setDepartment(String department){
        this.department = department;
    }
     public String getPinYin(){
        return  pinyin;
    }
     public void setPinYin(String pinyin){
        this.pinyin = pinyin;
    }
     public String getHeaderPinYin(){
        return  headerpinyin;
    }
     public void setHeaderPinYin(String pinyin){
        this.headerpinyin = pinyin;
    }
     public void setVCard(EMVCARD card){
        this.card = card;
    }
     public EMVCARD getVCard(){
        return card;
    }
     public  String getMobile(){return  mobile;}
     public void setTelephone(String tel){
        this.telephone = tel;
    }
     public String getTelephone(){
        return  telephone;
    }
     public String getJid() {
		return jid;
	}

     public String getName() {
		return name;
	}

     public String getSign() {
		return sign;
	}

     public void setSign(String sign) {
		this.sign = sign;

	}

     public STATETYPE getState() {
		return state;
	}

     public void setState(STATETYPE state) {
		this.state = state;
	}

     public String getItemTop() {
		return itemtop;
	}

}
