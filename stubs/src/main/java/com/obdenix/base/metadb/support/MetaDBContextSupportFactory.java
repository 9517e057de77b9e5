// Stand-in for the maker's MetaDB library (com.obdenix.base.metadb): written from this project's callers.
package com.obdenix.base.metadb.support;

import com.obdenix.base.metadb.IMetaDBContext;
import com.obdenix.base.metadb.IMetaDBTemplateExecutor;
import com.obdenix.base.metadb.MetaDBTemplate;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Hands out the implementation configured for an interface, one instance per interface. The
 * configuration is a classpath XML file:
 * <pre>
 * &lt;context-supports&gt;
 *   &lt;context-support interface="a.b.SomeApi" class="a.b.impl.SomeApiImpl"/&gt;
 * &lt;/context-supports&gt;
 * </pre>
 * The instance is wrapped in a proxy of the interface that runs each call in one MetaDB
 * transaction (joining the thread's transaction if there is one): committed when the call
 * returns, rolled back when it throws; the exception reaches the caller unchanged.
 */
public class MetaDBContextSupportFactory {
	private final Map<String, String> implementations = new HashMap<String, String>();
	private final Map<Class<?>, Object> instances = new HashMap<Class<?>, Object>();

	public synchronized void registConfigFile(String configFile) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		InputStream in = (loader != null ? loader : getClass().getClassLoader()).getResourceAsStream(configFile);
		if (in == null) {
			throw new IllegalArgumentException("no context support file " + configFile);
		}
		try {
			Document document = new SAXReader().read(in);
			for (Element element : (List<Element>) document.getRootElement().elements("context-support")) {
				implementations.put(element.attributeValue("interface"), element.attributeValue("class"));
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot read context support file " + configFile, e);
		} finally {
			try {
				in.close();
			} catch (java.io.IOException e) {
				// closing a classpath resource
			}
		}
	}

	public synchronized Object getContextSupport(Class<?> type) {
		Object instance = instances.get(type);
		if (instance == null) {
			String className = implementations.get(type.getName());
			if (className == null) {
				throw new IllegalArgumentException("no context support configured for " + type.getName());
			}
			try {
				ClassLoader loader = type.getClassLoader();
				final Object target = Class.forName(className, true, loader).newInstance();
				instance = Proxy.newProxyInstance(loader, new Class<?>[] { type }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						return inTransaction(target, method, args);
					}
				});
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("cannot create " + className, e);
			}
			instances.put(type, instance);
		}
		return instance;
	}

	private static Object inTransaction(final Object target, final Method method, final Object[] args) throws Throwable {
		final Object[] result = new Object[1];
		try {
			new MetaDBTemplate().callExecutor(new IMetaDBTemplateExecutor() {
				public void doInTransaction(IMetaDBContext context) {
					try {
						result[0] = method.invoke(target, args);
					} catch (InvocationTargetException e) {
						throw new Failure(e.getCause());
					} catch (IllegalAccessException e) {
						throw new Failure(e);
					}
				}
			});
		} catch (Failure e) {
			throw e.getCause();
		}
		return result[0];
	}

	/** Carries the call's exception through callExecutor, which rolls back on it. */
	private static class Failure extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Failure(Throwable cause) {
			super(cause);
		}
	}
}
