/*
 * Declares typed accessors for a private message record on top of the meta-object interface.
 * ENTITY_NAME gives the entity that implementations look up. Message type, addressee and reciver
 * have setters only, so they can be written through this interface but not read back.
 */
package com.obdenix.spirit.web.message;

import com.obdenix.base.metadb.IMetaObjectImpl;

import java.util.Date;

/**
 * 收信箱中的信（SPRT_PRIMESSAGE）；公共信的副本以PublicMsgId指向原公共信
 */
public interface IPrivateMessage extends IMetaObjectImpl {
	public static final String ENTITY_NAME = "SPRT_PRIMESSAGE";

	public String getTitle();
	public void setTitle(String value);
	public String getContent();
	public void setContent(String value);
	public Boolean getReadflag();
	public void setReadflag(Boolean value);
	public Date getReleasedate();
	public void setReleasedate(Date value);
	public void setMessagetype(String value);
	public String getAddresser();
	public void setAddresser(String value);
	public void setAddressee(String value);
	public Boolean getAddresseedel();
	public void setAddresseedel(Boolean value);
	public Boolean getAddresserdel();
	public void setAddresserdel(Boolean value);
	public String getSender();
	public void setSender(String value);
	public void setReciver(String value);
	public Integer getPublicMsgId();
	public void setPublicMsgId(Integer value);
}
