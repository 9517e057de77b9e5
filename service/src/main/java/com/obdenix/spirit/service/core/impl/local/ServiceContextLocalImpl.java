/*
 * In-process service container. The constructor reads every spirit_service_config.xml on the
 * classpath into configMap, keyed by function code, and handleService routes each request by that
 * code. A handler with its logger, interceptors and point cuts is built on first use into a
 * ServiceEntry cached in entryMap. Each call sets up per-call logging, validates parameters, and
 * runs interceptors and point cuts around the handler. Any failure becomes a fail response rather
 * than an exception.
 */
package com.obdenix.spirit.service.core.impl.local;

import com.obdenix.base.common.BaseException;
import com.obdenix.base.common.PropertiesBasedException;
import com.obdenix.spirit.service.core.AdapterFactory_New;
import com.obdenix.spirit.service.core.IParamObject;
import com.obdenix.spirit.service.core.IPointCut;
import com.obdenix.spirit.service.core.IServiceContext;
import com.obdenix.spirit.service.core.IServiceContextInterceptor;
import com.obdenix.spirit.service.core.IServiceHandler;
import com.obdenix.spirit.service.core.IServiceRequest;
import com.obdenix.spirit.service.core.IServiceResponse;
import com.obdenix.spirit.service.core.LoggerWrapper;
import com.obdenix.spirit.service.core.ServiceException;
import com.obdenix.spirit.service.core.SimpleServiceResponse;
import com.obdenix.spirit.service.core.config.IServiceConfigBean;
import com.obdenix.spirit.service.core.config.IServiceParamConfig;
import com.obdenix.spirit.service.core.config.ServiceConfigException;
import com.obdenix.spirit.service.core.config.impl.ServiceConfigBeanImpl;
import com.obdenix.spirit.service.core.config.impl.ServiceParamConfigBuilder;
import com.obdenix.spirit.service.core.logger.ServiceLoggerInfo;
import com.obdenix.spirit.service.core.utils.XmlUtils_New;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * 本地服务容器：从类路径上所有的spirit_service_config.xml读取服务配置，按功能编号调用服务.
 * 服务处理类在首次调用时创建，之后复用.
 */
public class ServiceContextLocalImpl implements IServiceContext {

	private static final long serialVersionUID = 1L;

	/** 服务配置文件，类路径上的每一份都被读取 */
	public static final String CONFIG_FILE = "spirit_service_config.xml";

	private static final Logger LOGGER = Logger.getLogger(ServiceContextLocalImpl.class);

	private static final AtomicLong SEQUENCE = new AtomicLong();

	/**
	 * Kept in order of first sighting; for a function code defined more than once across files,
	 * the first loaded definition wins.
	 */
	Map<String, IServiceConfigBean> configMap = new LinkedHashMap<String, IServiceConfigBean>();

	/**
	 * Cache of built services; every read and write synchronizes on this map.
	 */
	private transient Map<String, ServiceEntry> entryMap = new HashMap<String, ServiceEntry>();

	public ServiceContextLocalImpl() {
		URL url = null;
		try {
			// getResources returns every copy of the file across jars and directories, in the
			// class loader's order.
			Enumeration<URL> urls = getClassLoader().getResources(CONFIG_FILE);
			while (urls.hasMoreElements()) {
				url = urls.nextElement();
				Element root = XmlUtils_New.loadDocument(url).getDocumentElement();
				// Root-level interceptor and pointcut names apply only to the services in the same
				// file.
				List<String> interceptors = ServiceConfigBeanImpl.classNames(root, "interceptor");
				List<String> pointCuts = ServiceConfigBeanImpl.classNames(root, "pointcut");
				for (Element service : ServiceParamConfigBuilder.children(root, "service")) {
					IServiceConfigBean configBean = new ServiceConfigBeanImpl(service, interceptors, pointCuts);
					if (configMap.containsKey(configBean.getFunctionCode())) {
						LOGGER.warn("服务[" + configBean.getFunctionCode() + "]重复配置，忽略" + url);
					} else {
						configMap.put(configBean.getFunctionCode(), configBean);
					}
				}
				LOGGER.info("读取服务配置" + url);
			}
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceConfigException("0014", e, new Object[] { url });
		}
	}

	@Override
	public IServiceResponse handleService(IServiceRequest request) throws ServiceException {
		Date callStartTime = new Date();
		String functionCode = request == null ? null : request.getFunctionCode();
		IServiceConfigBean configBean = functionCode == null ? null : configMap.get(functionCode);
		// Per-call logging is set up only for a non-blank function code; an unknown code logs
		// under this class's own logger.
		boolean logged = StringUtils.isNotBlank(functionCode);
		if (logged) {
			ServiceLoggerInfo.setLogger(configBean == null ? LOGGER : getLogger(configBean), functionCode, createSerialNo());
		}
		// Read after setLogger so it returns the serial number just created; it is copied onto the
		// response below.
		String serialNo = ServiceLoggerInfo.getSerialNo();
		IServiceResponse response;
		try {
			if (configBean == null) {
				throw new ServiceException("0001", new Object[] { functionCode });
			}
			response = invoke(configBean, request);
		} catch (Throwable e) {
			ServiceLoggerInfo.getLogger().error("服务[" + functionCode + "]调用失败", e);
			response = createFailResponse(e);
		} finally {
			if (logged) {
				ServiceLoggerInfo.removeLogger(functionCode);
			}
		}
		if (response instanceof SimpleServiceResponse) {
			((SimpleServiceResponse) response).setSerialNo(serialNo);
		}
		// The start time is taken before lookup, so the recorded span also covers entry creation,
		// validation and hooks.
		response.setCallStartTime(callStartTime);
		response.setCallEndTime(new Date());
		return response;
	}

	private IServiceResponse invoke(IServiceConfigBean configBean, IServiceRequest request) throws Throwable {
		ServiceEntry entry = getEntry(configBean);
		ServiceCoreRequestImpl coreRequest = new ServiceCoreRequestImpl(configBean, request);
		// Validation runs before any interceptor, so a bad parameter stops the call without
		// beforeInvoke being called.
		checkParams(configBean, request, coreRequest);

		// Before-hooks run in list order, interceptors then point cuts, and after-hooks in
		// reverse, nesting like brackets: for [A, B] the order is A.before, B.before, handler,
		// B.after, A.after.
		for (int i = 0; i < entry.interceptors.size(); i++) {
			entry.interceptors.get(i).beforeInvoke(request);
		}
		for (int i = 0; i < entry.pointCuts.size(); i++) {
			entry.pointCuts.get(i).beforeCall(request);
		}
		IServiceResponse response;
		try {
			response = entry.handler.handle(coreRequest);
			if (response == null) {
				throw new ServiceException("0006", new Object[] { configBean.getFunctionCode() });
			}
		} catch (RuntimeException e) {
			BaseException be = e instanceof BaseException ? (BaseException) e
					: new ServiceException("0005", e, new Object[] { configBean.getFunctionCode(), e });
			for (int i = 0; i < entry.pointCuts.size(); i++) {
				entry.pointCuts.get(i).afterThrowing(request, be);
			}
			throw be;
		}
		for (int i = entry.pointCuts.size() - 1; i >= 0; i--) {
			entry.pointCuts.get(i).afterCall(request, response);
		}
		for (int i = entry.interceptors.size() - 1; i >= 0; i--) {
			entry.interceptors.get(i).afterInvoke(request, response);
		}
		return response;
	}

	/**
	 * 按配置检查请求参数及每条记录的参数.
	 */
	private void checkParams(IServiceConfigBean configBean, IServiceRequest request, ServiceCoreRequestImpl coreRequest) {
		IServiceParamConfig[] paramConfigs = configBean.getParamConfigs();
		for (int i = 0; i < paramConfigs.length; i++) {
			paramConfigs[i].checkParamValue(request.getObject(paramConfigs[i].getParamName()));
		}
		IServiceParamConfig[] dataListConfigs = configBean.getParamDataListConfigs();
		// Records are checked only when datalist configs exist; the iterator is reset afterwards
		// so the handler sees the records from the start.
		if (dataListConfigs.length > 0) {
			while (coreRequest.hasNext()) {
				IParamObject record = (IParamObject) coreRequest.next();
				for (int i = 0; i < dataListConfigs.length; i++) {
					dataListConfigs[i].checkParamValue(record.getObject(dataListConfigs[i].getParamName()));
				}
			}
			coreRequest.resetIterator();
		}
	}

	private IServiceResponse createFailResponse(Throwable e) {
		// Properties-based exceptions supply their full code and message, other BaseExceptions
		// their plain code and message, and anything else a fixed fallback code with its toString.
		if (e instanceof PropertiesBasedException) {
			PropertiesBasedException pe = (PropertiesBasedException) e;
			return SimpleServiceResponse.createFailResponse(pe.getFullErrorCode(), pe.getErrorMsg());
		}
		if (e instanceof BaseException) {
			return SimpleServiceResponse.createFailResponse(((BaseException) e).getErrorCode(), e.getMessage());
		}
		return SimpleServiceResponse.createFailResponse("99999999", e.toString());
	}

	private Logger getLogger(IServiceConfigBean configBean) {
		synchronized (entryMap) {
			ServiceEntry entry = entryMap.get(configBean.getFunctionCode());
			// Uses the cached entry's logger once it exists; before that it returns a fresh
			// wrapper that is not stored.
			return entry != null ? entry.logger : new LoggerWrapper(Logger.getLogger(configBean.getLoggerName()));
		}
	}

	/**
	 * 取服务的处理类、拦截器及切入点，首次调用时创建.
	 */
	private ServiceEntry getEntry(IServiceConfigBean configBean) {
		// Creation runs under the lock, so concurrent first calls build a service only once; a
		// failure stores nothing, so the next call retries, and the error is wrapped as 0002.
		synchronized (entryMap) {
			ServiceEntry entry = entryMap.get(configBean.getFunctionCode());
			if (entry != null) {
				return entry;
			}
			try {
				entry = new ServiceEntry();
				entry.logger = new LoggerWrapper(Logger.getLogger(configBean.getLoggerName()));
				entry.handler = createHandler(configBean.getServiceClass(), entry.logger, configBean.getHandlerParams());
				for (String className : configBean.getInterceptorClasses()) {
					entry.interceptors.add((IServiceContextInterceptor) newInstance(className));
				}
				for (String className : configBean.getPointCutClasses()) {
					entry.pointCuts.add((IPointCut) newInstance(className));
				}
			} catch (Exception e) {
				throw new ServiceException("0002", e, new Object[] { configBean.getFunctionCode(), configBean.getServiceClass() });
			}
			entryMap.put(configBean.getFunctionCode(), entry);
			return entry;
		}
	}

	/**
	 * 创建服务处理类：非IServiceHandler的处理类(如com.obdenix.ds.core.service.IServiceHandler)
	 * 由spirit_service_adapter_config.xml中按其类型配置的适配器包装.
	 */
	private IServiceHandler createHandler(String className, Logger logger, Properties params) throws Exception {
		Object instance = newInstance(className);
		IServiceHandler handler = null;
		if (instance instanceof IServiceHandler) {
			handler = (IServiceHandler) instance;
		} else {
			// Adapters are tried in the map's iteration order; the first whose key class accepts
			// the instance wraps it.
			for (Map.Entry<String, String> adapter : AdapterFactory_New.getInstance().getAdapterDocument().entrySet()) {
				if (Class.forName(adapter.getKey(), true, getClassLoader()).isInstance(instance)) {
					// The wrapped instance gets its logger and params reflectively, then is handed
					// to the adapter's constructor through HANDLER_CONTAINER, which is cleared in
					// finally so it does not stay set.
					instance.getClass().getMethod("setLogger", Logger.class).invoke(instance, logger);
					instance.getClass().getMethod("setParams", Properties.class).invoke(instance, params);
					HandlerAdapterImpl.HANDLER_CONTAINER.set(instance);
					try {
						handler = (IServiceHandler) newInstance(adapter.getValue());
					} finally {
						HandlerAdapterImpl.HANDLER_CONTAINER.remove();
					}
					break;
				}
			}
			if (handler == null) {
				throw new ClassCastException(className + "不是服务处理类");
			}
		}
		// The returned handler, whether direct or an adapter, always receives the logger and
		// params.
		handler.setLogger(logger);
		handler.setParams(params);
		return handler;
	}

	private Object newInstance(String className) throws Exception {
		// Needs an accessible no-argument constructor; Class.newInstance lets any exception thrown
		// by that constructor propagate, checked ones included.
		return Class.forName(className, true, getClassLoader()).newInstance();
	}

	private static ClassLoader getClassLoader() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return loader != null ? loader : ServiceContextLocalImpl.class.getClassLoader();
	}

	/**
	 * 流水号: 时间(毫秒) + 6位序号.
	 */
	private static String createSerialNo() {
		// Milliseconds plus the counter modulo one million, padded to six digits: counter 1234567
		// gives "234567".
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())
				+ String.format("%06d", Long.valueOf(SEQUENCE.incrementAndGet() % 1000000));
	}

	private static class ServiceEntry {
		private Logger logger;
		private IServiceHandler handler;
		private List<IServiceContextInterceptor> interceptors = new ArrayList<IServiceContextInterceptor>();
		private List<IPointCut> pointCuts = new ArrayList<IPointCut>();
	}
}
