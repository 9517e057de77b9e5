/*
 * Typed view of a SPRT_PUBMESSAGE record. Each getter and setter reads or writes the underlying
 * MetaObjectImpl map under a lower-case key. Getters cast the stored value, so a value of another
 * type under that key fails with ClassCastException.
 */
package com.obdenix.spirit.web.message;

import com.obdenix.base.metadb.IEntity;
import com.obdenix.base.metadb.MetaDBContextFactory;
import com.obdenix.base.metadb.MetaObjectImpl;

import java.util.Date;

public class PublicMessageImpl  extends MetaObjectImpl implements IPublicMessage {

	public PublicMessageImpl() {
		// The no-argument constructor takes the entity definition from the shared
		// MetaDBContextFactory instance.
		this(MetaDBContextFactory.getInstance().getEntity("SPRT_PUBMESSAGE"));
	}

	public PublicMessageImpl(IEntity entity) {
		super(entity);
	}

	public String getAddresser() {
		return (String)this.get("addresser");
	}

	public void setAddresser(String value) {
		this.put("addresser",value);
	}

	public String getTitle() {
		return (String)this.get("title");
	}

	public void setTitle(String value) {
		this.put("title",value);
	}

	public String getContent() {
		return (String)this.get("content");
	}

	public void setContent(String value) {
		this.put("content",value);
	}

	public Date getReleastdate() {
		// The key is spelled releastdate, matching the setter; inbox copies receive this value
		// through setReleasedate.
		return (Date)this.get("releastdate");
	}

	public void setReleastdate(Date value) {
		this.put("releastdate",value);
	}

	public Date getStartdate() {
		return (Date)this.get("startdate");
	}

	public void setStartdate(Date value) {
		this.put("startdate",value);
	}

	public Date getEnddate() {
		return (Date)this.get("enddate");
	}

	public void setEnddate(Date value) {
		this.put("enddate",value);
	}

	@Override
	public String getSender() {
		return (String)this.get("sender");
	}

	@Override
	public void setSender(String value) {
		this.put("sender", value);
	}

}
