package com.em.mobile.bean;

/**
 * A person found by phone number: jid is set for a roster member, contactId for a phone-book
 * contact.
 */
public class SearchPerson {

    private String contactId;
    private String name;
    private String jid;

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }
}
