/*
 * Forwards each service request to a remote handler that is looked up over RMI, connecting lazily
 * on the first request. The first call to handleService runs init under the instance lock: init
 * looks up the handler, checks it with a test call, and, when checking is enabled, starts a
 * background timer that probes the handler and looks it up again after a failure. Request threads
 * and the timer thread share serviceHandler, where null means there is no usable connection. Call
 * failures are wrapped in ServiceClientException together with the host, port and service name.
 */
package com.obdenix.spirit.service.core.client.rmi;

import com.obdenix.spirit.service.core.IServiceContext;
import com.obdenix.spirit.service.core.IServiceRequest;
import com.obdenix.spirit.service.core.IServiceResponse;
import com.obdenix.spirit.service.core.ServiceException;
import com.obdenix.spirit.service.core.client.ServiceClientException;
import com.obdenix.spirit.service.core.impl.rmi.IRMIServiceHandler;

import java.rmi.Naming;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class RMIServiceContextProxy implements IServiceContext {
	private String host;
	private String port;
	private String serviceName;
	private int checkTime;
	private boolean checkFlag;
	private boolean initFlag = false;
	private IRMIServiceHandler serviceHandler;
	private static final Logger LOGGER = Logger
			.getLogger(RMIServiceContextProxy.class);

	/**
	 * 用于建立RMI连接模式下的client端的一个接口桩
	 * 
	 * @param host
	 *            String
	 * @param port
	 *            String
	 * @param serviceName
	 *            String
	 * @param checkTime
	 *            int
	 * @param checkFlag
	 *            boolean
	 */
	public RMIServiceContextProxy(String host, String port, String serviceName,
			int checkTime, boolean checkFlag) {
		this.host = host;
		this.port = port;
		this.serviceName = serviceName;
		this.checkTime = checkTime;
		this.checkFlag = checkFlag;
	}

	/**
	 * handleService
	 * 
	 * @param request
	 *            IServiceRequest
	 * @return IServiceResponse
	 * @throws ServiceException
	 */
	public IServiceResponse handleService(IServiceRequest request)
			throws ServiceException {
		// If init throws, initFlag stays false, so the next request tries init again.
		if (!initFlag) {
			synchronized (this) {
				if (!initFlag) {
					init();
					initFlag = true;
				}
			}
		}
		// The timer clears the handler after a failed probe. If reconn also fails, the handler
		// stays null and the call below fails into the same wrapped exception.
		if (serviceHandler == null) {
			synchronized (this) {
				if (serviceHandler == null) {
					reconn();
				}
			}
		}
		try {
			return serviceHandler.handleService(request);
		} catch (Exception ex) {
			throw new ServiceClientException("0009", ex, new Object[] { host,
					port, serviceName });
		}
	}

	private void init() throws ServiceClientException {
		IRMIServiceHandler remoteHandler = createRemoteObject();
		try {
			// The stub is stored only after a test call reaches the server, so an unreachable
			// service fails here and not on the first real request.
			remoteHandler.testCall();
		} catch (Exception ex) {
			throw new ServiceClientException("9999", ex);
		}
		this.serviceHandler = remoteHandler;
		if (this.checkFlag) {
			// This is a daemon timer. checkTime is used as both the first delay and the period, in
			// milliseconds.
			Timer timer = new Timer(true);
			TimerTask task = new TimerTask() {
				public void run() {
					if (serviceHandler != null) {
						try {
							serviceHandler.testCall();
							LOGGER.debug("测试调用远程对象成功");
						} catch (Exception ex) {
							LOGGER.error("测试调用远程对象失败", ex);
							// The handler must be cleared first, because createRemoteObject
							// returns an existing non-null handler instead of looking it up again.
							serviceHandler = null;
							reconn();
						}
					} else {
						reconn();
					}
				}
			};
			timer.schedule(task, this.checkTime, this.checkTime);
		}
	}

	private void reconn() {
		LOGGER.debug("尝试重新获取远程对象");
		try {
			// reconn only logs lookup failures, so callers must check serviceHandler afterwards.
			this.serviceHandler = this.createRemoteObject();
		} catch (Exception e) {
			LOGGER.error("尝试重新获取远程对象失败", e);
		}
	}

	private IRMIServiceHandler createRemoteObject() {
		try {
			IRMIServiceHandler remoteHandler = null;
			synchronized (this) {
				remoteHandler = (serviceHandler == null) ? (IRMIServiceHandler) Naming
						.lookup("rmi://" + this.host + ":" + this.port + "/"
								+ this.serviceName)
						: serviceHandler;
			}
			LOGGER.info("获取远程对象成功");
			return remoteHandler;
		} catch (Exception ex) {
			throw new ServiceClientException("0010", ex, new Object[] { host,
					port, serviceName });
		}
	}
}
