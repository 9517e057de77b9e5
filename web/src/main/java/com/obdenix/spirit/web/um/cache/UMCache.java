/*
 * Keeps the last saved user helper in memory and mirrors it into the SPRT_USERINFO and
 * SPRT_USERPROPERTY records through MetaDBTemplate. save takes the write lock, stores the helper,
 * then either updates the user record and rewrites its property records, or, for a helper without
 * a user name, deletes both. load never touches the database; it only returns the in-memory helper
 * under the read lock. getReadLock and getWriteLock expose that same lock, so a caller such as
 * SimpleCachedLoader can hold it across a load and a save.
 */
package com.obdenix.spirit.web.um.cache;

import com.obdenix.base.metadb.IMetaDBContext;
import com.obdenix.base.metadb.IMetaDBTemplateExecutor;
import com.obdenix.base.metadb.MetaDBTemplate;
import com.obdenix.spirit.web.um.IUserInfo;
import com.obdenix.spirit.web.um.IUserInfoProperty;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 人员缓存
 */

public class UMCache implements Cache<UMCacheHelper> {

	/**
	 * In-memory copy only, the helper of the last save (without a user name when the user is
	 * absent at the source). null until the first save, and load then throws CacheMissException.
	 */
	private UMCacheHelper data = null;

	// 读写锁
	private ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();

	// 将缓存数据保存到数据库
	@Override
	public void save(UMCacheHelper data) throws IOException {
		// The lock is reentrant, so a caller that already holds the write lock, as
		// SimpleCachedLoader does after a miss, can call save without blocking itself.
		rwl.writeLock().lock();
		new MetaDBTemplate();
		try {
			// The helper is stored before any database work, so later loads return it even when
			// the updates below fail, because those failures are printed and swallowed inside the
			// helper methods.
			this.data = data;
			// A helper without a user name marks a user absent at the source (see UMLoader). The
			// user's records are then deleted.
			if (data.getUserName() != null) {
				String userID = data.getUserID();
				String username = data.getUserName();
				boolean lock = data.getLock();
				String password = data.getPassword();
				Map<String, String> propertyMap = data.getPropertyMap();
				// 更新用户的基本信息
				updateUserInfo(userID, username, password, lock);
				// 更新用户的属性
				updateUserProperty(propertyMap, userID);
			} else {
				// Only the user ID is needed here; the user record goes first, then every property
				// record with that user ID.
				String userID = data.getUserID();
				deleteUserInfo(userID);
				deleteUserProperty(userID);
			}
		} finally {
			rwl.writeLock().unlock();
		}
	}

	@Override
	public UMCacheHelper load() throws CacheMissException, IOException {
		// A thread holding the write lock may still take the read lock, so this works when called
		// from inside SimpleCachedLoader's write section.
		rwl.readLock().lock();
		try {
			new MetaDBTemplate();
			// 当程序被调用的时候，从缓存中load
			if (data == null) {
				// data is null only before the first save; SimpleCachedLoader treats this as a
				// miss and fetches from the loader.
				throw new CacheMissException();
			}
			return data;
		} finally {
			rwl.readLock().unlock();
		}
	}

	@Override
	public Lock getReadLock() {
		return rwl.readLock();
	}

	@Override
	public Lock getWriteLock() {
		return rwl.writeLock();
	}

	// 修改关于用户的基本信息
	private void updateUserInfo(String userID, String username, String password,
			final boolean lock) {
		MetaDBTemplate template = new MetaDBTemplate();
		try {
			// Any exception from the lookup or the save is caught below and printed, so save still
			// goes on to the properties.
			final IUserInfo user = (IUserInfo) template.load("SPRT_USERINFO",
					"userid", userID);
			user.setUsername(username);
			user.setLockflag(lock);
			template.callExecutor(new IMetaDBTemplateExecutor() {
				@Override
				public void doInTransaction(IMetaDBContext iMetaDBContext) {
					user.save();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 修改属性
	private void updateUserProperty(Map<String, String> propertyMap,
			final String userID) {
		MetaDBTemplate template = new MetaDBTemplate();
		try {
			// A null map throws here and is caught below, so no property record changes.
			Set<String> propertyKey = propertyMap.keySet();
			Collection<String> propertyValue = propertyMap.values();
			Map paramMap = new HashMap<>();
			paramMap.put("userID", userID);
			List<IUserInfoProperty> list = template.query("SPRT_USERPROPERTY",
					"userid=:userID", paramMap);
			// 先依次改写已有的属性记录，已有记录不够时新增属性
			if (propertyKey != null && propertyKey.size() > 0) {
				Iterator<String> key = propertyKey.iterator();
				Iterator<String> value = propertyValue.iterator();
				Iterator<IUserInfoProperty> iterator = list.iterator();
				while (key.hasNext() && value.hasNext()) {
					if (iterator.hasNext()) {
						final IUserInfoProperty property = iterator.next();
						property.setName(key.next());
						property.setValue(value.next());
						template.callExecutor(new IMetaDBTemplateExecutor() {
							@Override
							public void doInTransaction(
									IMetaDBContext iMetaDBContext) {
								property.save();
							}
						});
					} else if (!iterator.hasNext()) {
						// A new record also needs the user ID, which reused records already carry.
						final IUserInfoProperty property = (IUserInfoProperty) template
								.createNewMetaObject("SPRT_USERPROPERTY");
						property.setName(key.next());
						property.setValue(value.next());
						property.setUserid(userID);
						template.callExecutor(new IMetaDBTemplateExecutor() {
							@Override
							public void doInTransaction(
									IMetaDBContext iMetaDBContext) {
								property.save();
							}
						});
					}
				}
			}
			// 已有记录多于属性时，删除多余的旧记录
			for (int i = propertyKey.size(); i < list.size(); i++) {
				// Records beyond the map size are removed. Example: two entries and five records
				// delete the records at indexes 2, 3 and 4.
				final IUserInfoProperty property = list.get(i);
				template.callExecutor(new IMetaDBTemplateExecutor() {
					@Override
					public void doInTransaction(IMetaDBContext iMetaDBContext) {
						property.delete();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void deleteUserInfo(String userID) {
		MetaDBTemplate template = new MetaDBTemplate();
		try {
			final IUserInfo user = (IUserInfo) template.get("SPRT_USERINFO",
					"userid", userID);
			template.callExecutor(new IMetaDBTemplateExecutor() {
				@Override
				public void doInTransaction(IMetaDBContext iMetaDBContext) {
					user.delete();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void deleteUserProperty(String userID) {
		MetaDBTemplate template = new MetaDBTemplate();
		try {
			Map map = new HashMap<>();
			map.put("userID", userID);
			List<IUserInfoProperty> properties = template.query(
					"SPRT_USERPROPERTY", "userid=:userID", map);
			Iterator<IUserInfoProperty> iterator = properties.iterator();
			while (iterator.hasNext()) {
				// Each record is deleted in its own executor call; an exception ends the loop,
				// leaving later records in place.
				final IUserInfoProperty property = iterator.next();
				template.callExecutor(new IMetaDBTemplateExecutor() {
					@Override
					public void doInTransaction(IMetaDBContext iMetaDBContext) {
						property.delete();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
