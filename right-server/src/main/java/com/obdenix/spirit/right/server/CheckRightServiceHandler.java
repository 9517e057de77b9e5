/*
 * Answers whether an organisation object holds a right of a given type, returned as the boolean
 * auth parameter of a success response. For OBJECT_KEY definitions it loads the grants for one
 * object key. For other definitions it first tests the definition's filter string as a SQL
 * condition against the submitted object, using a throwaway table in an in-memory HSQLDB database,
 * then loads all grants of that definition and type. In both cases grants are scanned with
 * rejecting ones first, and the first grant whose org or org expression covers the target decides;
 * with no such grant the answer is false. Temporary tables get random names reserved in a
 * lock-guarded set; buildTempTable creates and fills them, isMatch queries them and
 * destroyTempTable drops them.
 */
package com.obdenix.spirit.right.server;

import com.obdenix.base.common.BaseException;
import com.obdenix.ds.core.service.AbstractServiceHandler;
import com.obdenix.ds.core.service.IServiceCoreRequest;
import com.obdenix.ds.core.service.IServiceResponse;
import com.obdenix.ds.core.service.SimpleServiceResponse;
import com.obdenix.spirit.org.client.OrgFactory;
import com.obdenix.spirit.org.core.IOrgFinder;
import com.obdenix.spirit.org.core.IOrgObject;
import com.obdenix.spirit.right.core.AuthType;
import com.obdenix.spirit.right.core.utils.StringSerializableUtils;
import com.obdenix.spirit.right.server.entity.IRightAuth;
import com.obdenix.spirit.right.server.entity.IRightDefine;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;

/**
 * <p>Description: 权限检测服务处理器</p>
 */
public class CheckRightServiceHandler extends AbstractServiceHandler {
    /**
     * Static connection pool shared by all handler instances, pointing at an in-memory HSQLDB
     * database named tempdb. Every connection reaches the same database, so a table created on one
     * connection is visible to the query run on the next.
     */
    public static final BasicDataSource TEMP_DB = new BasicDataSource();
    static {
        TEMP_DB.setDriverClassName("org.hsqldb.jdbc.JDBCDriver");
        TEMP_DB.setUsername("SA");
        TEMP_DB.setPassword("");
        TEMP_DB.setUrl("jdbc:hsqldb:mem:tempdb");
    }

    /**
     * Names of temp tables currently in use; every read and write goes through TABLE_NAMES_LOCK,
     * so two calls can't reserve the same name.
     */
    private static final HashSet<String> TABLE_NAMES = new HashSet<String>();
    private static final ReentrantLock TABLE_NAMES_LOCK = new ReentrantLock();

    /**
     * Unlike the grant handler, a missing right definition is not an error here and simply yields
     * auth=false. Unresolvable orgs and object keys still throw RightServerException.
     */
    @SuppressWarnings("unchecked")
    @Override
    public IServiceResponse handle(IServiceCoreRequest request)
            throws BaseException {

        String orgId = request.getString("orgid").trim();

        IOrgFinder finder = OrgFactory.getOrgFinder();
        // An unknown target org fails with code 0002 before any grant is read.
        IOrgObject targetObject = finder.getOrgObject(orgId);
        if (targetObject == null) {
            throw new RightServerException("0002", new Object[]{orgId});
        }

        String rightDefineKey = request.getString("rightdefinekey").trim();
        String rightType = request.getString("righttype").trim();
        String objectString = StringUtils.trimToNull(request.getString("objectstr"));
        String objectKey = StringUtils.trimToNull(request.getString("objectkey"));

        IRightDefine rightDefine = getMetaDBContext().get(IRightDefine.class, "rightdefinekey", rightDefineKey);
        if (rightDefine == null) {
            logger.info("找不到权限类型定义[" + rightDefineKey + "]");
            SimpleServiceResponse response = SimpleServiceResponse.createSuccessResponse("无权限定义[" + rightDefineKey + "]");
            response.addParam("auth", false);
            return response;
        }

        if (rightDefine.getRightAuthType() == AuthType.OBJECT_KEY) {
            logger.debug("权限类型[" + rightDefineKey + "]为点数据权限");
            // An explicit objectkey wins; otherwise the key is read from objectstr under the
            // property named by the filter string (Id when blank), and having neither fails with
            // code 0004.
            if(objectKey == null) {
                if (objectString == null) {
                    logger.info(new StringBuilder().append("点权限类型[").append(rightDefineKey).append("]下")
                            .append("objectkey和objectstr同时为空").toString());
                    throw new RightServerException("0004", new Object[]{rightDefineKey});
                }

                Map<String, Object> dataObject = StringSerializableUtils.convertFromString(objectString);
                String propertyName = rightDefine.getFilterString();
                if (StringUtils.isBlank(propertyName)) {
                    propertyName = "Id";
                }

                Object keyValue = dataObject.get(propertyName);
                // A missing value, or one that is blank after trimming, fails with code 0001.
                objectKey = keyValue == null ? null : keyValue.toString().trim();
                if (objectKey == null || StringUtils.isBlank(objectKey)) {
                    throw new RightServerException("0001", new Object[]{propertyName});
                }
            }

            // The values travel as named parameters, so no quoting is needed. Descending
            // RejectFlag puts rejecting grants ahead of granting ones, so a matching rejection
            // wins over a matching grant.
            String hql = "ObjectKey=:key and RightDefineKey=:rightDefineKey and RightType=:rightType order by RejectFlag desc";
            Map<String, Object> paramMap = new HashMap<String, Object>();
            paramMap.put("key", objectKey);
            paramMap.put("rightType", rightType);
            paramMap.put("rightDefineKey", rightDefineKey);
            List<IRightAuth> auths = getMetaDBContext().query(IRightAuth.class, hql, paramMap);

            SimpleServiceResponse response = SimpleServiceResponse.createSuccessResponse("权限检查成功");
            for (IRightAuth auth : auths) {
                // Grants whose AuthOrgId no longer resolves to an org are skipped.
                IOrgObject from = finder.getOrgObject(auth.getAuthOrgId());
                if (from != null) {
                    // Without an expression a grant covers only the org it names, compared by id.
                    // With an expression, the org finder decides whether the target falls under it
                    // relative to the granting org.
                    if (StringUtils.isBlank(auth.getAuthOrgExp())) {
                        if (targetObject.getId().equals(from.getId())) {
                            // The answer is the inverse of the reject flag: a rejecting grant
                            // gives false, a normal one true.
                            response.addParam("auth", !auth.getRejectFlag());
                            return response;
                        }
                    }
                    else {
                        if (finder.isMatch(from, auth.getAuthOrgExp(), targetObject)) {
                            response.addParam("auth", !auth.getRejectFlag());
                            return response;
                        }
                    }
                }
            }
            // No grant covered the target, so the answer defaults to false.
            response.addParam("auth", false);
            return response;
        }
        else {
            logger.debug("权限类型[" + rightDefineKey + "]为面数据权限");

            // Area rights test the object itself against the definition's filter before any grant
            // is consulted.
            Map<String, Object> dataObject = StringSerializableUtils.convertFromString(objectString);
            String filterString = rightDefine.getFilterString();

            if (isMatch(dataObject, filterString)) {
                // Grants are not narrowed by object key or org here: every grant of this
                // definition and type is scanned, in the same order and under the same rules as
                // above.
                StringBuilder hql = new StringBuilder();
                hql.append("RightDefineKey = '").append(rightDefineKey.replaceAll("'", "''")).append("'");
                hql.append(" and RightType = '").append(rightType.replaceAll("'", "''")).append("'");
                hql.append(" order by RejectFlag desc");

                List<IRightAuth> auths = getMetaDBContext().query(IRightAuth.class, hql.toString(), Collections.EMPTY_MAP);
                SimpleServiceResponse response = SimpleServiceResponse.createSuccessResponse("权限检查成功");
                for (IRightAuth auth : auths) {
                    IOrgObject from = finder.getOrgObject(auth.getAuthOrgId());

                    if (from != null) {
                        if (StringUtils.isBlank(auth.getAuthOrgExp())) {
                            if (targetObject.getId().equals(from.getId())) {
                                response.addParam("auth", !auth.getRejectFlag());
                                return response;
                            }
                        }
                        else {
                            if (finder.isMatch(from, auth.getAuthOrgExp(), targetObject)) {
                                response.addParam("auth", !auth.getRejectFlag());
                                return response;
                            }
                        }
                    }
                }
                response.addParam("auth", false);
                return response;
            }
            else {
                // An object outside the definition's filter gets auth=false without looking at any
                // grant.
                logger.info("面权限类型定义[" + rightDefineKey + ", " + filterString + "]不匹配");
                SimpleServiceResponse response = SimpleServiceResponse.createSuccessResponse("权限定义[" + rightDefineKey + "]不匹配");
                response.addParam("auth", false);
                return response;
            }
        }
    }

    /**
     * Draws random nine-letter names until one is not yet reserved, then reserves and returns it.
     * The lock is held throughout, so the check and the add happen as one step. With 52 letters
     * per position a clash is rare, so the loop normally ends on the first draw.
     */
    private String generateUniqueTableName() {
        TABLE_NAMES_LOCK.lock();
        try {
            for (;;) {
                String tableName = RandomStringUtils.randomAlphabetic(9);
                if (!TABLE_NAMES.contains(tableName)) {
                    TABLE_NAMES.add(tableName);
                    return tableName;
                }
            }
        }
        finally {
            TABLE_NAMES_LOCK.unlock();
        }
    }

    /**
     * Frees a name so it can be drawn again; destroyTempTable calls it after the table is dropped.
     */
    private void removeTableName(String tableName) {
        TABLE_NAMES_LOCK.lock();
        try {
            TABLE_NAMES.remove(tableName);
        }
        finally {
            TABLE_NAMES_LOCK.unlock();
        }
    }

    /**
     * Turns a map into a one-row table. Each entry becomes a column typed after its value's Java
     * type, and its value goes into the single inserted row. E.g. {amount=5, name="ab"} gives
     * columns "AMOUNT" INTEGER and "NAME" VARCHAR(2) with the row (5, 'ab'), in the map's
     * iteration order. The returned name must later be passed to destroyTempTable.
     */
    private String buildTempTable(Map<String, Object> object) {
        StringBuilder create = new StringBuilder("CREATE TABLE ");
        StringBuilder insert = new StringBuilder("INSERT INTO ");

        String tableName = generateUniqueTableName();
        create.append(tableName);
        create.append(" (");
        insert.append(tableName);
        insert.append(" VALUES (");

        Set<String> keySet = object.keySet();
        int i = 0;
        // CREATE and INSERT are built in the same pass over the key set, so the n-th column and
        // the n-th value always belong to the same key.
        for (String key : keySet) {
            create.append(quoteIdentifier(key));
            create.append(" ");
            create.append(getSQLType(object.get(key)));
            insert.append(getSQLValue(object.get(key)));

            // The separator is added after every entry except the last.
            if (i < keySet.size() - 1) {
                create.append(", ");
                insert.append(", ");
            }
            i++;
        }

        create.append(")");
        insert.append(")");

        logger.debug(create.toString());
        logger.debug(insert.toString());

        // Both statements run on one connection, whose close hands it back to the pool; SQL
        // failures surface as an unchecked RuntimeException.
        Connection conn;
        try {
            conn = TEMP_DB.getConnection();
            try {
                Statement stmt = conn.createStatement();
                try {
                    stmt.executeUpdate(create.toString());
                    stmt.executeUpdate(insert.toString());
                }
                finally {
                    stmt.close();
                }
            }
            finally {
                conn.close();
            }
        }
        catch (SQLException sqle) {
            throw new RuntimeException(sqle);
        }

        return tableName;
    }

    /**
     * Quoted identifiers keep their case, while unquoted names in the filter string are folded to
     * upper case. Upper-casing the key lets a filter such as amount > 3 find column "AMOUNT".
     * Locale.ENGLISH keeps the case mapping independent of the default locale, and embedded double
     * quotes are doubled.
     */
    private String quoteIdentifier(String name) {
        return "\"" + name.toUpperCase(Locale.ENGLISH).replace("\"", "\"\"") + "\"";
    }

    /**
     * Drops the table, then releases its name; if the drop throws, the name stays reserved.
     */
    private void destroyTempTable(String tableName) {
        StringBuilder drop = new StringBuilder("DROP TABLE ");
        drop.append(tableName);

        logger.debug(drop.toString());

        Connection conn;
        try {
            conn = TEMP_DB.getConnection();
            try {
                Statement stmt = conn.createStatement();
                try {
                    stmt.executeUpdate(drop.toString());
                }
                finally {
                    stmt.close();
                }
            }
            finally {
                conn.close();
            }
        }
        catch (SQLException sqle) {
            throw new RuntimeException(sqle);
        }

        removeTableName(tableName);
    }

    /**
     * Strings get a VARCHAR as long as the value but at least 1, so "" gives VARCHAR(1). Any type
     * not listed, null included, becomes OTHER.
     */
    private String getSQLType(Object value) {
        if (value instanceof String) {
            String str = (String)value;
            return "VARCHAR(" + Math.max(str.length(), 1) + ")";
        }
        else if (value instanceof Integer) {
            return "INTEGER";
        }
        else if (value instanceof Float) {
            return  "FLOAT";
        }
        else if (value instanceof Double) {
            return "DOUBLE";
        }
        else if (value instanceof Boolean) {
            return "BOOLEAN";
        }
        else if (value instanceof Date) {
            return "TIMESTAMP";
        }
        else {
            return "OTHER";
        }
    }

    /**
     * Renders a value as an INSERT literal. Numbers and booleans appear as their text and null as
     * the keyword null. Dates become a quoted timestamp string; anything else becomes a quoted
     * string with single quotes doubled.
     */
    private String getSQLValue(Object value) {
        if (value instanceof Number || value instanceof Boolean || value == null) {
            return String.valueOf(value);
        }
        else if (value instanceof Date) {
            // A new SimpleDateFormat is made per call because that class is not thread-safe.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            return "'" + dateFormat.format((Date)value) + "'";
        }
        else {
            return "'" + String.valueOf(value).replaceAll("'", "''") + "'";
        }
    }

	/**
	 * Evaluates filterString as a WHERE condition on the one-row table built from the object; a
	 * count above zero means the object satisfies it. A blank filter counts the row
	 * unconditionally, so it matches. E.g. with {amount=5}, "AMOUNT > 3" counts 1 and matches,
	 * while "AMOUNT > 9" counts 0 and does not.
	 */
	private boolean isMatch(Map<String, Object> object, String filterString) {
        String tableName = buildTempTable(object);

        StringBuilder query = new StringBuilder("SELECT COUNT(*) FROM ");
        query.append(tableName);
        if (!StringUtils.isBlank(filterString)) {
            query.append(" WHERE ");
            query.append(filterString);
        }

        logger.debug(query.toString());

        boolean matched;
        Connection conn;
        try {
            conn = TEMP_DB.getConnection();
            try {
                Statement stmt = conn.createStatement();
                try {
                    ResultSet rset = stmt.executeQuery(query.toString());
                    try {
                        // COUNT(*) always yields exactly one row, so the result of next() needs no
                        // check.
                        rset.next();
                        matched = rset.getInt(1) > 0;
                    }
                    finally {
                        rset.close();
                    }
                }
                finally {
                    stmt.close();
                }
            }
            finally {
                conn.close();
            }
        }
        catch (SQLException sqle) {
            throw new RuntimeException(sqle);
        }
        finally {
            // The table is dropped in finally, whether the query succeeded or failed.
            destroyTempTable(tableName);
        }
		return matched;
	}
}
