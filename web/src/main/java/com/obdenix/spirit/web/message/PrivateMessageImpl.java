/*
 * Implements the private message accessors over MetaObjectImpl. Each getter reads one named
 * attribute through the inherited get and casts it, and each setter writes it through put. The
 * no-argument constructor resolves the entity by ENTITY_NAME from the MetaDB context singleton, so
 * that context must be ready first. The other constructor takes an entity directly.
 */
package com.obdenix.spirit.web.message;

import com.obdenix.base.metadb.IEntity;
import com.obdenix.base.metadb.MetaDBContextFactory;
import com.obdenix.base.metadb.MetaObjectImpl;

import java.util.Date;

public class PrivateMessageImpl extends MetaObjectImpl implements IPrivateMessage {

	public PrivateMessageImpl() {
		this(MetaDBContextFactory.getInstance().getEntity(ENTITY_NAME));
	}

	public PrivateMessageImpl(IEntity entity) {
		super(entity);
	}

	/**
	 * Each getter casts the stored value, so a value of another type under the key throws
	 * ClassCastException.
	 */
	public String getTitle() {
		return (String) this.get("title");
	}

	public void setTitle(String value) {
		this.put("title", value);
	}

	public String getContent() {
		return (String) this.get("content");
	}

	public void setContent(String value) {
		this.put("content", value);
	}

	public Boolean getReadflag() {
		return (Boolean) this.get("readflag");
	}

	public void setReadflag(Boolean value) {
		this.put("readflag", value);
	}

	public Date getReleasedate() {
		return (Date) this.get("releasedate");
	}

	public void setReleasedate(Date value) {
		this.put("releasedate", value);
	}

	public void setMessagetype(String value) {
		this.put("messagetype", value);
	}

	public String getAddresser() {
		return (String) this.get("addresser");
	}

	public void setAddresser(String value) {
		this.put("addresser", value);
	}

	public void setAddressee(String value) {
		this.put("addressee", value);
	}

	public Boolean getAddresseedel() {
		return (Boolean) this.get("addresseedel");
	}

	public void setAddresseedel(Boolean value) {
		this.put("addresseedel", value);
	}

	public Boolean getAddresserdel() {
		return (Boolean) this.get("addresserdel");
	}

	public void setAddresserdel(Boolean value) {
		this.put("addresserdel", value);
	}

	public String getSender() {
		return (String) this.get("sender");
	}

	public void setSender(String value) {
		this.put("sender", value);
	}

	public void setReciver(String value) {
		this.put("reciver", value);
	}

	/**
	 * The key is the camel-case publicMsgId, unlike the all-lower-case keys above.
	 */
	public Integer getPublicMsgId() {
		return (Integer) this.get("publicMsgId");
	}

	public void setPublicMsgId(Integer value) {
		this.put("publicMsgId", value);
	}
}
