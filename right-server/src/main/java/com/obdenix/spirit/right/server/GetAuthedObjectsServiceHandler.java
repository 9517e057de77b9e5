/*
 * Finds which object keys an organization holds under a point-type right definition for every
 * requested right type. It either evaluates the stored auth rules or reads back a result cache.
 * Without the cache flag, handle resolves the organization and the definition and walks each
 * type's rules; for each type it rewrites that type's grants into the RightAuthCache table through
 * deleteCache and addCache. With the flag, handle reads that table through queryCache instead.
 * Per-type key sets are intersected, so a key is returned only if every requested type grants it.
 */
package com.obdenix.spirit.right.server;

import com.obdenix.base.common.BaseException;
import com.obdenix.ds.core.service.AbstractServiceHandler;
import com.obdenix.ds.core.service.IServiceCoreRequest;
import com.obdenix.ds.core.service.IServiceResponse;
import com.obdenix.ds.core.service.SimpleParamObject;
import com.obdenix.ds.core.service.SimpleServiceResponse;
import com.obdenix.spirit.org.client.OrgFactory;
import com.obdenix.spirit.org.core.IOrgFinder;
import com.obdenix.spirit.org.core.IOrgObject;
import com.obdenix.spirit.right.core.AuthType;
import com.obdenix.spirit.right.server.entity.IRightAuth;
import com.obdenix.spirit.right.server.entity.IRightDefine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;

/**
 * 服务端根据权限查询对应权限对象服务
 * 
 *
 */
public class GetAuthedObjectsServiceHandler extends AbstractServiceHandler {

	/**
	 * Same data source as CheckRightServiceHandler.TEMP_DB; it holds the cache table, and each
	 * helper below opens and closes its own connection on it.
	 */
	public static final DataSource TEMP_DB;

	private static final String CACHE_TABLE_NAME = "RightAuthCache";

	static {
		// TEMP_DB must be assigned before createCacheTable runs, because that method reads it; an
		// exception from table creation escapes this initializer, so the class fails to load.
		TEMP_DB = CheckRightServiceHandler.TEMP_DB;
		createCacheTable();
	}

	@Override
	public IServiceResponse handle(IServiceCoreRequest request)
			throws BaseException {
		// Each parameter is trimmed as a whole, but split does not trim the pieces: "read, write"
		// gives "read" and " write".
		String orgId = request.getString("orgid").trim();
		String rightDefineKey = request.getString("rightdefinekey").trim();
		String[] rightTypes = request.getString("righttypes").split(",");

		// A missing flag means the rules are evaluated rather than the cache read.
		Boolean cache = request.getBoolean("cache"); // 是否利用缓存
		if (cache == null)
			cache = false;

		// The cache path checks neither the organization nor the definition; it returns whatever
		// earlier non-cache calls stored, so an empty table gives an empty response.
		if (cache) { // 如果是利用缓存
			SimpleServiceResponse response = SimpleServiceResponse
					.createSuccessResponse("授权对象查询成功");
			Set<String> objectKeys = new HashSet<String>();

			for (int i = 0; i < rightTypes.length; i++) {
				List<Cache> caches = queryCache(orgId, rightDefineKey, null,
						rightTypes[i]);

				Set<String> granted = new HashSet<String>();
				for (Iterator<Cache> it = caches.iterator(); it.hasNext();) {
					Cache c = it.next();
					granted.add(c.objectKey);
				}

				// The first type seeds the set and later types intersect it: if read grants {A,B}
				// and write grants {B,C}, "read,write" returns {B}, and any type granting nothing
				// empties the result.
				if (i == 0) {
					objectKeys.addAll(granted);
				} else {
					objectKeys.retainAll(granted);
				}
			}

			for (Iterator<String> it = objectKeys.iterator(); it.hasNext();) {
				SimpleParamObject data = new SimpleParamObject();
				String objectKey = it.next();
				data.addParam("objectkey", objectKey);
				response.addRecord(data);
			}

			return response;
		} else {
			IOrgFinder finder = OrgFactory.getOrgFinder();

			IOrgObject targetObject = finder.getOrgObject(orgId);
			if (targetObject == null) {
				// An unknown organization fails with code 0002, with its id as the message
				// parameter.
				throw new RightServerException("0002", new Object[] { orgId });
			}

			IRightDefine rightDefine = getMetaDBContext().get(
					IRightDefine.class, "rightdefinekey", rightDefineKey);
			if (rightDefine == null) {
				logger.info("找不到权限类型定义[" + rightDefineKey + "]");
				throw new RightServerException("0003",
						new Object[] { rightDefineKey });
			}

			// Only point (object-key) definitions can be listed; filter-type ones fail with code
			// 0005.
			if (rightDefine.getRightAuthType() == AuthType.OBJECT_FILTER) {
				logger.info("不支持面数据权限类型[" + rightDefineKey + "]");
				throw new RightServerException("0005",
						new Object[] { rightDefineKey });
			} else {
				logger.debug("权限类型[" + rightDefineKey + "]为点数据权限");
				SimpleServiceResponse response = SimpleServiceResponse
						.createSuccessResponse("授权对象查询成功");
				Set<String> objectKeys = new HashSet<String>();

				StringBuilder hql = new StringBuilder();
				hql.append("RightDefineKey = :rightDefineKey ");
				hql.append("and RightType = :rightType ");
				// Sorting by key and then RejectFlag descending places a key's reject rows before
				// its grant rows, so a matching rejection is seen before any grant of that key.
				hql.append("order by ObjectKey asc, RejectFlag desc");

				Map<String, Object> paramMap = new HashMap<String, Object>();
				paramMap.put("rightDefineKey", rightDefineKey);
				for (int i = 0; i < rightTypes.length; i++) {
					// Clears this organization, definition and type's cache rows first, so the
					// table ends up holding exactly the grants found in this run.
					this.deleteCache(orgId, rightDefineKey, null, rightTypes[i]);
					paramMap.put("rightType", rightTypes[i]);

					List<IRightAuth> auths = getMetaDBContext().query(
							IRightAuth.class, hql.toString(), paramMap);

					Set<String> granted = new HashSet<String>();
					Set<String> rejected = new HashSet<String>();

					for (Iterator<IRightAuth> it = auths.iterator(); it
							.hasNext();) {
						IRightAuth auth = it.next();
						// Once a key is decided for this type, later rows for it are skipped; this
						// also keeps addCache from inserting the same key twice for one type.
						if (rejected.contains(auth.getObjectKey()))
							continue;
						if (granted.contains(auth.getObjectKey()))
							continue;

						// Rules whose authorizing organization no longer resolves are ignored.
						IOrgObject from = finder.getOrgObject(auth
								.getAuthOrgId());
						if (from == null)
							continue;

						// Without an org expression, the rule applies only to the authorizing
						// organization itself; with one, the finder decides whether the target
						// matches the expression relative to that organization.
						if (StringUtils.isBlank(auth.getAuthOrgExp())) {
							if (!targetObject.getId().equals(from.getId()))
								continue;
						} else {
							if (!finder.isMatch(from, auth.getAuthOrgExp(),
									targetObject))
								continue;
						}

						// Only grants are cached; a rejection just blocks later grants of the same
						// key in this loop.
						if (auth.getRejectFlag()) {
							rejected.add(auth.getObjectKey());
						} else {
							granted.add(auth.getObjectKey());
							addCache(orgId, rightDefineKey,
									auth.getObjectKey(), rightTypes[i]);
						}
					}

					if (i == 0) {
						objectKeys.addAll(granted);
					} else {
						objectKeys.retainAll(granted);
					}
				}

				for (Iterator<String> it = objectKeys.iterator(); it.hasNext();) {
					SimpleParamObject data = new SimpleParamObject();
					String objectKey = it.next();
					data.addParam("objectkey", objectKey);
					response.addRecord(data);
				}

				return response;
			}
		}
	}

	/**
	 * Creates four VARCHAR columns in the order that addCache inserts and Cache mirrors; a
	 * SQLException is rethrown unchecked.
	 */
	private static void createCacheTable() {
		StringBuilder createSql = new StringBuilder();
		createSql.append("CREATE TABLE ").append(CACHE_TABLE_NAME);
		createSql.append(" (");
		createSql.append("OrgId VARCHAR(30), ");
		createSql.append("RightDefineKey VARCHAR(100), ");
		createSql.append("ObjectKey VARCHAR(200), ");
		createSql.append("RightType VARCHAR(60)");
		createSql.append(")");

		try {
			Connection conn = TEMP_DB.getConnection();
			try {
				Statement stmt = conn.createStatement();
				try {
					stmt.executeUpdate(createSql.toString());
				} finally {
					stmt.close();
				}
			} finally {
				conn.close();
			}
		} catch (SQLException sqle) {
			throw new RuntimeException(sqle);
		}
	}

	/**
	 * Inserts one row per call, in the order OrgId, RightDefineKey, ObjectKey, RightType.
	 */
	private void addCache(String orgId, String rightDefineKey,
			String objectKey, String rightType) {
		StringBuilder insertSql = new StringBuilder();
		insertSql.append("INSERT INTO ").append(CACHE_TABLE_NAME);
		insertSql.append(" VALUES (?, ?, ?, ?)");

		try {
			Connection conn = TEMP_DB.getConnection();
			try {
				PreparedStatement stmt = conn
						.prepareStatement(insertSql.toString());
				try {
					stmt.setString(1, orgId);
					stmt.setString(2, rightDefineKey);
					stmt.setString(3, objectKey);
					stmt.setString(4, rightType);
					stmt.executeUpdate();
				} finally {
					stmt.close();
				}
			} finally {
				conn.close();
			}
		} catch (SQLException sqle) {
			throw new RuntimeException(sqle);
		}
	}

	/**
	 * A null argument drops that filter, and the "1 = 1" base lets every filter begin with AND;
	 * parameters are added in placeholder order. handle passes a null objectKey, so every key for
	 * the organization, definition and type is removed.
	 */
	private void deleteCache(String orgId, String rightDefineKey,
			String objectKey, String rightType) {
		StringBuilder deleteSql = new StringBuilder();
		List<String> params = new ArrayList<String>();

		deleteSql.append("DELETE FROM ").append(CACHE_TABLE_NAME);
		deleteSql.append(" WHERE 1 = 1");
		if (orgId != null) {
			deleteSql.append(" AND OrgId = ?");
			params.add(orgId);
		}
		if (rightDefineKey != null) {
			deleteSql.append(" AND RightDefineKey = ?");
			params.add(rightDefineKey);
		}
		if (objectKey != null) {
			deleteSql.append(" AND ObjectKey = ?");
			params.add(objectKey);
		}
		if (rightType != null) {
			deleteSql.append(" AND RightType = ?");
			params.add(rightType);
		}

		logger.debug(deleteSql.toString());

		try {
			Connection conn = TEMP_DB.getConnection();
			try {
				PreparedStatement stmt = conn
						.prepareStatement(deleteSql.toString());
				try {
					for (int i = 0; i < params.size(); i++) {
						stmt.setString(i + 1, params.get(i));
					}
					stmt.executeUpdate();
				} finally {
					stmt.close();
				}
			} finally {
				conn.close();
			}
		} catch (SQLException sqle) {
			throw new RuntimeException(sqle);
		}
	}

	/**
	 * Builds filters the same way as deleteCache: queryCache("o1", "k", null, "read") adds three
	 * AND clauses, bound in order to o1, k and read.
	 */
	private List<Cache> queryCache(String orgId, String rightDefineKey,
			String objectKey, String rightType) {
		StringBuilder querySql = new StringBuilder();
		List<String> params = new ArrayList<String>();

		querySql.append("SELECT * FROM ").append(CACHE_TABLE_NAME);
		querySql.append(" WHERE 1 = 1");
		if (orgId != null) {
			querySql.append(" AND OrgId = ?");
			params.add(orgId);
		}
		if (rightDefineKey != null) {
			querySql.append(" AND RightDefineKey = ?");
			params.add(rightDefineKey);
		}
		if (objectKey != null) {
			querySql.append(" AND ObjectKey = ?");
			params.add(objectKey);
		}
		if (rightType != null) {
			querySql.append(" AND RightType = ?");
			params.add(rightType);
		}

		logger.debug(querySql.toString());

		try {
			Connection conn = TEMP_DB.getConnection();
			try {
				PreparedStatement stmt = conn
						.prepareStatement(querySql.toString());
				try {
					for (int i = 0; i < params.size(); i++) {
						stmt.setString(i + 1, params.get(i));
					}
					ResultSet rset = stmt.executeQuery();
					try {
						List<Cache> caches = new LinkedList<Cache>();

						while (rset.next()) {
							Cache cache = new Cache();
							cache.orgId = rset.getString("OrgId");
							cache.rightDefineKey = rset
									.getString("RightDefineKey");
							cache.objectKey = rset.getString("ObjectKey");
							cache.rightType = rset.getString("RightType");
							
							caches.add(cache);
						}

						// The list is complete before the finally blocks close the result set, the
						// statement and the connection.
						return caches;
					} finally {
						rset.close();
					}
				} finally {
					stmt.close();
				}
			} finally {
				conn.close();
			}
		} catch (SQLException sqle) {
			throw new RuntimeException(sqle);
		}
	}

	
	/**
	 * One RightAuthCache row; handle reads only objectKey.
	 */
	private class Cache {
		String orgId;
		String rightDefineKey;
		String objectKey;
		String rightType;
	}
}
