/*
 * ISysMenu backed by the generic metadb object: every property is stored through get and put under
 * a column name such as "Url" or "ParentId". The no-argument constructor binds to the SPRT_SYSMENU
 * entity, which lets SysMenuMetaDBPlugin build menus from XML. Children and parent are looked up
 * through SysMenuContext by this menu's id.
 */
package com.obdenix.spirit.web.sysmenu;

import com.obdenix.base.metadb.IEntity;
import com.obdenix.base.metadb.MetaDBContextFactory;
import com.obdenix.base.metadb.MetaObjectImpl;

import java.util.List;

public class SysMenuImpl extends MetaObjectImpl implements ISysMenu {

	public SysMenuImpl() {
		this(MetaDBContextFactory.getInstance().getEntity(SysMenuImpl.ENTITY_NAME));
	}

	public SysMenuImpl(IEntity entity) {
		super(entity);
	}

	@Override
	public String getUrl() {
		return (String)get("Url");
	}

	@Override
	public void setUrl(String value) {
		put("Url", value);
	}

	@Override
	public Integer getParentId() {
		return (Integer)get("ParentId");
	}

	@Override
	public void setParentId(Integer value) {
		put("ParentId", value);
	}
	
	@Override
	public String getName() {
		return (String)get("Name");
	}

	@Override
	public void setName(String value) {
		put("Name", value);
	}

	@Override
	public String getDescription() {
		return (String)get("Description");
	}

	@Override
	public void setDescription(String value) {
		put("Description", value);
	}

	@Override
	public Integer getOrd() {
		return (Integer)get("Ord");
	}

	@Override
	public void setOrd(Integer value) {
		put("Ord", value);
	}

	@Override
	public String getSysCode() {
		return (String)get("SysCode");
	}

	@Override
	public void setSysCode(String value) {
		put("SysCode", value);
	}

	@Override
	public List<ISysMenu> getChildren() {
		// Children come from the cached map, so menus built from the XML files with temporary ids
		// are found here too.
		return SysMenuContext.getInstance().getChildren(this.getId());
	}

	@Override
	public ISysMenu getParent() {
		return SysMenuContext.getInstance().getParent(this.getId());
	}

}
