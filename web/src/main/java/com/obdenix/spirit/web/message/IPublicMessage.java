/*
 * Declares typed accessors for a public message record: addresser, sender, title, content, a
 * release date and a start and end date. ENTITY_NAME gives the entity that implementations look
 * up.
 */
package com.obdenix.spirit.web.message;

import com.obdenix.base.metadb.IMetaObjectImpl;

import java.util.Date;

/**
 * 公共信（SPRT_PUBMESSAGE）
 */
public interface IPublicMessage extends IMetaObjectImpl {
	public static final String ENTITY_NAME = "SPRT_PUBMESSAGE";

	public String getAddresser();
	public void setAddresser(String value);
	public String getTitle();
	public void setTitle(String value);
	public String getContent();
	public void setContent(String value);
	public Date getReleastdate();
	public void setReleastdate(Date value);
	public Date getStartdate();
	public void setStartdate(Date value);
	public Date getEnddate();
	public void setEnddate(Date value);
	public String getSender();
	public void setSender(String value);
}
