// Stand-in for the maker's MetaDB library (com.obdenix.base.metadb): written from this project's callers.
package com.obdenix.base.metadb;

import com.obdenix.base.enumsupport.EnumItemContext;
import com.obdenix.base.enumsupport.IEnumItem;
import com.obdenix.base.metadb.cache.IMetaDBCacheContext;
import com.obdenix.base.metadb.cache.MetaDBCacheContextImpl;
import com.obdenix.base.metadb.cache.ObjectOperateType;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;


/**
 * The MetaDB runtime: the JDBC database named by metadb.properties (key jdbc.url; the system
 * property metadb.jdbc.url wins), set up on first use when empty by creating the metadb tables
 * and running every classpath copy of metadb/metadb-init.sql; entity definitions; the transaction
 * of the current thread; the cache context.
 */
public class MetaDBContextFactory {
	/** MetaDBTemplate mode: callExecutor always runs its own transaction, never joins the thread's one. */
	public static final int CREATE_ONLY = 1;

	private static final String INIT_SCRIPT = "metadb/metadb-init.sql";

	private static MetaDBContextFactory instance;

	private final String url;
	private final Map<String, IEntity> entities = new ConcurrentHashMap<String, IEntity>();
	private final MetaDBCacheContextImpl cacheContext = new MetaDBCacheContextImpl();
	private final ThreadLocal<Transaction> current = new ThreadLocal<Transaction>();

	public static synchronized MetaDBContextFactory getInstance() {
		if (instance == null) {
			instance = new MetaDBContextFactory();
		}
		return instance;
	}

	private MetaDBContextFactory() {
		Properties settings = new Properties();
		InputStream in = classLoader().getResourceAsStream("metadb.properties");
		try {
			if (in != null) {
				settings.load(in);
				in.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot read metadb.properties", e);
		}
		url = System.getProperty("metadb.jdbc.url", settings.getProperty("jdbc.url", "jdbc:hsqldb:mem:spirit"));
		initDatabase();
	}

	static ClassLoader classLoader() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return loader != null ? loader : MetaDBContextFactory.class.getClassLoader();
	}

	public IMetaDBContext createContext() {
		return new MetaDBContextImpl(this);
	}

	public IMetaDBCacheContext getCacheContext() {
		return cacheContext;
	}

	/** The entity of that name (case ignored); IllegalArgumentException when none is defined. */
	public IEntity getEntity(final String entityName) {
		IEntity entity = entities.get(entityName.toUpperCase());
		if (entity == null) {
			entity = withConnection(new Work<IEntity>() {
				public IEntity run(Transaction tx) throws SQLException {
					return readEntity(tx.connection, entityName);
				}
			});
			entities.put(entityName.toUpperCase(), entity);
		}
		return entity;
	}

	IEntity getEntity(Class<?> type) {
		try {
			return getEntity((String) type.getField("ENTITY_NAME").get(null));
		} catch (NoSuchFieldException e) {
			throw new IllegalArgumentException(type.getName() + " has no ENTITY_NAME", e);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(type.getName() + " has no ENTITY_NAME", e);
		}
	}

	// ---------------------------------------------------------------- set-up

	private void initDatabase() {
		withConnection(new Work<Object>() {
			public Object run(Transaction tx) throws SQLException {
				ResultSet rs = tx.connection.getMetaData().getTables(null, null, "METADB_ENTITY", null);
				boolean exists = rs.next();
				rs.close();
				if (!exists) {
					runScript(tx.connection, OWN_TABLES, "metadb tables");
					try {
						Enumeration<URL> scripts = classLoader().getResources(INIT_SCRIPT);
						while (scripts.hasMoreElements()) {
							URL script = scripts.nextElement();
							runScript(tx.connection, read(script), script.toString());
						}
					} catch (java.io.IOException e) {
						throw new IllegalStateException("cannot read " + INIT_SCRIPT, e);
					}
				}
				return null;
			}
		});
	}

	private static final String OWN_TABLES = "create table metadb_entitycatalog(catalogkey varchar(50) primary key, catalogname varchar(200));\n"
			+ "create table metadb_entity(entityname varchar(100) primary key, catalogkey varchar(50), entityinfo varchar(200), "
			+ "tablename varchar(100), implclass varchar(300), idcacheflag int default 0, idcachesize int default 0, enableflag int default 1);\n"
			+ "create table metadb_property(entityname varchar(100), propertyname varchar(100), propertytype varchar(20), "
			+ "enumclass varchar(300), ord int);\n";

	private static String read(URL url) throws java.io.IOException {
		StringBuilder text = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
		try {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				text.append(line).append('\n');
			}
		} finally {
			reader.close();
		}
		return text.toString();
	}

	/** Statements end with ";" at the end of a line; lines starting with "--" are comments. */
	private static void runScript(Connection connection, String script, String name) throws SQLException {
		StringBuilder sql = new StringBuilder();
		Statement statement = connection.createStatement();
		try {
			for (String line : script.split("\r?\n")) {
				String trimmed = line.trim();
				if (trimmed.startsWith("--") || trimmed.length() == 0) {
					continue;
				}
				sql.append(line).append('\n');
				if (trimmed.endsWith(";")) {
					String text = sql.toString().trim();
					sql.setLength(0);
					try {
						// ids start at 1 as with the usual sequences (0 means "none", e.g. ParentId=0)
						statement.execute(text.substring(0, text.length() - 1)
								.replaceAll("(?i)as\\s+identity(?!\\s*\\()", "AS IDENTITY (START WITH 1)"));
					} catch (SQLException e) {
						throw new SQLException(name + ": " + e.getMessage() + " in: " + text, e);
					}
				}
			}
		} finally {
			statement.close();
		}
	}

	private static IEntity readEntity(Connection connection, String entityName) throws SQLException {
		PreparedStatement ps = connection.prepareStatement(
				"select entityname, tablename, implclass from metadb_entity where upper(entityname) = ?");
		EntityImpl entity;
		try {
			ps.setString(1, entityName.toUpperCase());
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				throw new IllegalArgumentException("no MetaDB entity " + entityName);
			}
			entity = new EntityImpl(rs.getString(1), rs.getString(2), rs.getString(3));
		} finally {
			ps.close();
		}
		ps = connection.prepareStatement("select propertyname, propertytype, enumclass from metadb_property "
				+ "where upper(entityname) = ? order by ord");
		try {
			ps.setString(1, entityName.toUpperCase());
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				entity.add(new PropertyImpl(rs.getString(1), PropertyType.valueOf(rs.getString(2).trim().toUpperCase()),
						rs.getString(3)));
			}
		} finally {
			ps.close();
		}
		return entity;
	}

	// ---------------------------------------------------------------- connections and transactions

	interface Work<R> {
		R run(Transaction tx) throws SQLException;
	}

	static final class Transaction {
		final Connection connection;
		final List<IEntity> entities = new ArrayList<IEntity>();
		final List<Integer> ids = new ArrayList<Integer>();
		final List<ObjectOperateType> operations = new ArrayList<ObjectOperateType>();

		Transaction(Connection connection) {
			this.connection = connection;
		}

		void touched(IEntity entity, Integer id, ObjectOperateType operation) {
			entities.add(entity);
			ids.add(id);
			operations.add(operation);
		}
	}

	private Connection open() throws SQLException {
		return DriverManager.getConnection(url, "SA", "");
	}

	/** Runs the work on the thread's transaction, or alone on its own auto-commit connection. */
	<R> R withConnection(Work<R> work) {
		try {
			Transaction tx = current.get();
			if (tx != null) {
				return work.run(tx);
			}
			Transaction own = new Transaction(open());
			R result;
			try {
				result = work.run(own);
			} finally {
				own.connection.close();
			}
			afterCommit(own);
			return result;
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Runs the work in one transaction: commit when it returns, rollback when it throws (the
	 * exception goes on). Joins the thread's transaction unless createOnly.
	 */
	<R> R inTransaction(boolean createOnly, Callable<R> work) throws Exception {
		Transaction outer = current.get();
		if (outer != null && !createOnly) {
			return work.call();
		}
		Transaction tx = new Transaction(open());
		R result;
		try {
			tx.connection.setAutoCommit(false);
			current.set(tx);
			try {
				result = work.call();
				tx.connection.commit();
			} catch (Exception e) {
				tx.connection.rollback();
				throw e;
			} catch (Error e) {
				tx.connection.rollback();
				throw e;
			}
		} finally {
			current.set(outer);
			tx.connection.close();
		}
		afterCommit(tx);
		return result;
	}

	private void afterCommit(Transaction tx) {
		if (!tx.entities.isEmpty()) {
			int[] ids = new int[tx.ids.size()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = tx.ids.get(i) == null ? 0 : tx.ids.get(i);
			}
			cacheContext.afterTransactionCommit(tx.entities.toArray(new IEntity[0]), ids,
					tx.operations.toArray(new ObjectOperateType[0]));
		}
	}

	// ---------------------------------------------------------------- reading and writing rows

	/** A new, unsaved object of the entity's implementation class. */
	MetaObjectImpl newObject(IEntity entity) {
		if (entity.getImplClass() == null || entity.getImplClass().trim().length() == 0) {
			return new MetaObjectImpl(entity);
		}
		try {
			Class<?> type = Class.forName(entity.getImplClass().trim(), true, classLoader());
			return (MetaObjectImpl) type.getConstructor(IEntity.class).newInstance(entity);
		} catch (Exception e) {
			throw new IllegalStateException("cannot create " + entity.getImplClass(), e);
		}
	}

	/** Rows of the entity (where may be blank; it may end with "order by"), as objects. */
	<T> List<T> select(final IEntity entity, String where, Map<String, ?> params, String orderBy) {
		StringBuilder sql = new StringBuilder("select * from ").append(entity.getTableName());
		if (where != null && where.trim().length() > 0) {
			sql.append(" where ").append(where);
		}
		if (orderBy != null) {
			sql.append(" order by ").append(orderBy);
		}
		final List<Object> values = new ArrayList<Object>();
		final String statement = bind(sql.toString(), params, values);
		return withConnection(new Work<List<T>>() {
			@SuppressWarnings("unchecked")
			public List<T> run(Transaction tx) throws SQLException {
				List<T> rows = new ArrayList<T>();
				PreparedStatement ps = prepare(tx.connection, statement, values);
				try {
					ResultSet rs = ps.executeQuery();
					while (rs.next()) {
						MetaObjectImpl object = newObject(entity);
						object.setId(rs.getInt("objid"));
						object.setState(toDate(rs.getTimestamp("createtime")), toDate(rs.getTimestamp("updatetime")),
								(Integer) rs.getObject("version"));
						for (IProperty property : entity.getProperties()) {
							object.put(property.getPropertyName(), fromColumn(property, rs.getObject(property.getPropertyName())));
						}
						rows.add((T) object);
					}
				} finally {
					ps.close();
				}
				return rows;
			}
		});
	}

	/** Rows of a plain SQL query as maps keyed by lower-case column label. */
	List<Map<String, Object>> selectSql(String sql, Map<String, ?> params, String orderBy) {
		final List<Object> values = new ArrayList<Object>();
		final String statement = bind(orderBy == null ? sql : sql + " order by " + orderBy, params, values);
		return withConnection(new Work<List<Map<String, Object>>>() {
			public List<Map<String, Object>> run(Transaction tx) throws SQLException {
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				PreparedStatement ps = prepare(tx.connection, statement, values);
				try {
					ResultSet rs = ps.executeQuery();
					ResultSetMetaData meta = rs.getMetaData();
					while (rs.next()) {
						Map<String, Object> row = new HashMap<String, Object>();
						for (int i = 1; i <= meta.getColumnCount(); i++) {
							Object value = rs.getObject(i);
							row.put(meta.getColumnLabel(i).toLowerCase(), value instanceof Timestamp ? toDate((Timestamp) value) : value);
						}
						rows.add(row);
					}
				} finally {
					ps.close();
				}
				return rows;
			}
		});
	}

	/** Inserts the object when it has no id (or its row is gone), else updates its row. */
	void save(final MetaObjectImpl object) {
		withConnection(new Work<Object>() {
			public Object run(Transaction tx) throws SQLException {
				IEntity entity = object.getEntity();
				Timestamp now = new Timestamp(System.currentTimeMillis());
				List<Object> values = new ArrayList<Object>();
				StringBuilder columns = new StringBuilder();
				for (IProperty property : entity.getProperties()) {
					columns.append(property.getPropertyName()).append(", ");
					values.add(toColumn(object.get(property)));
				}
				if (object.getId() != null) {
					int version = object.getVersion() == null ? 1 : object.getVersion() + 1;
					String sql = "update " + entity.getTableName() + " set "
							+ columns.toString().replace(", ", " = ?, ") + "updatetime = ?, version = ? where objid = ?";
					values.addAll(java.util.Arrays.<Object>asList(now, version, object.getId()));
					PreparedStatement ps = prepare(tx.connection, sql, values);
					try {
						if (ps.executeUpdate() > 0) {
							object.setState(object.getCreateTimestamp(), toDate(now), version);
							tx.touched(entity, object.getId(), ObjectOperateType.UPDATE);
							return null;
						}
					} finally {
						ps.close();
					}
					values.subList(values.size() - 3, values.size()).clear();
					columns.append("objid, ");
					values.add(object.getId());
				}
				values.addAll(java.util.Arrays.<Object>asList(now, now, 1));
				StringBuilder marks = new StringBuilder();
				for (int i = 0; i < values.size(); i++) {
					marks.append(i == 0 ? "?" : ", ?");
				}
				String sql = "insert into " + entity.getTableName() + " (" + columns + "createtime, updatetime, version) values ("
						+ marks + ")";
				PreparedStatement ps = tx.connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
				try {
					setValues(ps, values);
					ps.executeUpdate();
					if (object.getId() == null) {
						ResultSet keys = ps.getGeneratedKeys();
						keys.next();
						object.setId(keys.getInt(1));
					}
				} finally {
					ps.close();
				}
				object.setState(toDate(now), toDate(now), 1);
				tx.touched(entity, object.getId(), ObjectOperateType.INSERT);
				return null;
			}
		});
	}

	void delete(final MetaObjectImpl object) {
		withConnection(new Work<Object>() {
			public Object run(Transaction tx) throws SQLException {
				PreparedStatement ps = prepare(tx.connection, "delete from " + object.getEntity().getTableName()
						+ " where objid = ?", Collections.<Object>singletonList(object.getId()));
				try {
					ps.executeUpdate();
				} finally {
					ps.close();
				}
				tx.touched(object.getEntity(), object.getId(), ObjectOperateType.DELETE);
				return null;
			}
		});
	}

	// ---------------------------------------------------------------- values and parameters

	/** Replaces each :name outside quotes by ? and adds its value; a name missing from params fails. */
	static String bind(String sql, Map<String, ?> params, List<Object> values) {
		StringBuilder out = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < sql.length(); i++) {
			char ch = sql.charAt(i);
			if (ch == '\'') {
				quoted = !quoted;
			}
			if (ch != ':' || quoted || i + 1 >= sql.length() || !Character.isJavaIdentifierStart(sql.charAt(i + 1))) {
				out.append(ch);
				continue;
			}
			int end = i + 1;
			while (end < sql.length() && Character.isJavaIdentifierPart(sql.charAt(end))) {
				end++;
			}
			String name = sql.substring(i + 1, end);
			values.add(toColumn(parameter(params, name)));
			out.append('?');
			i = end - 1;
		}
		return out.toString();
	}

	private static Object parameter(Map<String, ?> params, String name) {
		if (params != null) {
			if (params.containsKey(name)) {
				return params.get(name);
			}
			for (Map.Entry<String, ?> e : params.entrySet()) {
				if (name.equalsIgnoreCase(e.getKey())) {
					return e.getValue();
				}
			}
		}
		throw new IllegalArgumentException("no value for parameter :" + name);
	}

	private static PreparedStatement prepare(Connection connection, String sql, List<Object> values) throws SQLException {
		PreparedStatement ps = connection.prepareStatement(sql);
		setValues(ps, values);
		return ps;
	}

	private static void setValues(PreparedStatement ps, List<Object> values) throws SQLException {
		for (int i = 0; i < values.size(); i++) {
			ps.setObject(i + 1, values.get(i));
		}
	}

	/** Booleans as '1'/'0', dates as timestamps, enumeration items as their value. */
	static Object toColumn(Object value) {
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue() ? "1" : "0";
		}
		if (value instanceof Date && !(value instanceof Timestamp)) {
			return new Timestamp(((Date) value).getTime());
		}
		if (value instanceof IEnumItem) {
			return ((IEnumItem) value).getEnumItemValue();
		}
		return value;
	}

	private static Object fromColumn(IProperty property, Object value) {
		if (value == null) {
			return null;
		}
		switch (property.getPropertyType()) {
		case STRING:
			return value.toString();
		case INTEGER:
			return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
		case LONG:
			return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
		case DOUBLE:
			return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
		case BOOLEAN:
			return "1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim());
		case DATE:
			return toDate((Date) value);
		case ENUM:
			int item = value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
			return EnumItemContext.getInstance().getEnumItem(property.getEnumClass(), item);
		default:
			return value;
		}
	}

	private static Date toDate(Date value) {
		return value == null ? null : new Date(value.getTime());
	}

	// ---------------------------------------------------------------- definitions

	static final class EntityImpl implements IEntity {
		private final String entityName;
		private final String tableName;
		private final String implClass;
		private final List<IProperty> properties = new ArrayList<IProperty>();

		EntityImpl(String entityName, String tableName, String implClass) {
			this.entityName = entityName;
			this.tableName = tableName;
			this.implClass = implClass;
		}

		void add(IProperty property) {
			properties.add(property);
		}

		public String getEntityName() {
			return entityName;
		}

		public String getTableName() {
			return tableName;
		}

		public String getImplClass() {
			return implClass;
		}

		public List<IProperty> getProperties() {
			return Collections.unmodifiableList(properties);
		}

		public IProperty getProperty(String propertyName) {
			for (IProperty property : properties) {
				if (property.getPropertyName().equalsIgnoreCase(propertyName)) {
					return property;
				}
			}
			return null;
		}

		@Override
		public String toString() {
			return entityName;
		}
	}

	static final class PropertyImpl implements IProperty {
		private final String propertyName;
		private final PropertyType propertyType;
		private final String enumClass;

		PropertyImpl(String propertyName, PropertyType propertyType, String enumClass) {
			this.propertyName = propertyName;
			this.propertyType = propertyType;
			this.enumClass = enumClass;
		}

		public String getPropertyName() {
			return propertyName;
		}

		public PropertyType getPropertyType() {
			return propertyType;
		}

		public PropertyDBType getPropertyDBType() {
			return PropertyDBType.of(propertyType);
		}

		public String getEnumClass() {
			return enumClass;
		}
	}
}
