/*
 * Keeps a per-thread service context so that nested service calls share the outermost call's
 * logger and serial number. Each setLogger pushes a function code, and each removeLogger with the
 * same code pops it, so calls must pair in last-in-first-out order; the context is dropped once
 * the stack empties. Without a context, getLogger returns a shared logger and getSerialNo returns
 * a random serial.
 */
package com.obdenix.spirit.service.core.logger;

import java.util.Stack;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ServiceLoggerInfo {
    private static final String DEFAULT_SERIAL_NO = "DEFAULT_SERIAL_MISS-";
    private static final Logger LOGGER = Logger.getLogger(ServiceLogger.class);

    private static final ThreadLocal<ServiceLogger> LOGGER_CONTAINER = new ThreadLocal<>();

    public static Logger getLogger() {
        // Falls back to the shared logger when the thread has no context and also when the
        // context's logger is null.
        if (LOGGER_CONTAINER.get() != null && LOGGER_CONTAINER.get().getLogger() != null) {
            return LOGGER_CONTAINER.get().getLogger();
        } else {
            return LOGGER;
        }
    }

    public static void setLogger(Logger logger, String functionCode, String serialNo) {
        ServiceLogger serviceLogger = LOGGER_CONTAINER.get();
        // Only the first call on a thread creates the context, so the serialNo passed by later
        // nested calls is ignored.
        if (serviceLogger == null) {
            serviceLogger = new ServiceLogger(serialNo);
            LOGGER_CONTAINER.set(serviceLogger);
        }

        Stack<String> serviceFunctionCodeStack = serviceLogger.getServiceFunctionCodeStack();
        // For example, setLogger(L, "A", "s1") followed by setLogger(M, "B", "s2") leaves logger
        // L, serial s1 and stack [A, B].
        if (serviceFunctionCodeStack.isEmpty()) {
            LOGGER.debug("为服务入口" + functionCode + ", 设置 服务日志");
            serviceLogger.setLogger(logger);
        } else {
            LOGGER.debug("服务" + functionCode + ", 沿用之前服务的日志");
        }
        serviceFunctionCodeStack.push(functionCode);
    }


    public static void removeLogger(String functionCode) {
        ServiceLogger serviceLogger = LOGGER_CONTAINER.get();
        if (serviceLogger == null) {
            // 木有服务, 直接退出就行
            return;
        }
        Stack<String> serviceFunctionCodeStack = serviceLogger.getServiceFunctionCodeStack();
        String outerFunctionCode = serviceFunctionCodeStack.peek();
        // Only the innermost code can be popped: with stack [A, B], removeLogger("A") only warns
        // and leaves both entries.
        if (StringUtils.isNotBlank(functionCode) && functionCode.equals(outerFunctionCode)) {
            serviceFunctionCodeStack.pop();
            if (serviceFunctionCodeStack.isEmpty()) {
                LOGGER.debug("服务流程完成，清空日志");
                serviceLogger.setLogger(null);
                LOGGER_CONTAINER.remove();
            }
        } else {
            LOGGER.warn("请不要乱调用接口，谢谢");
        }
    }

    public static String getSerialNo() {
        return LOGGER_CONTAINER.get() == null ?
            DEFAULT_SERIAL_NO + UUID.randomUUID() :
            LOGGER_CONTAINER.get().getSerialNo();
    }

    private static class ServiceLogger {
        ServiceLogger(String serialNo) {
            this.serialNo = serialNo;
        }

        private Stack<String> serviceFunctionCodeStack = new Stack<>();
        private String serialNo;
        private Logger logger;

        public Stack<String> getServiceFunctionCodeStack() {
            return serviceFunctionCodeStack;
        }

        public Logger getLogger() {
            return logger;
        }

        public void setLogger(Logger logger) {
            this.logger = logger;
        }

        public String getSerialNo() {
            return serialNo;
        }
    }
}
