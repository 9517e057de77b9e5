package com.obdenix.spirit.um.client;

import com.obdenix.spirit.um.util.ThreadLocalRegister;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Puts the web request and response into ThreadLocalRegister for the UM client, which keeps the
 * current UM session id in the HTTP session (and, when the user keeps signed in, in a cookie).
 * Ends the UM session access the request began and clears the thread's register afterwards.
 */
public class UMClientFilter implements Filter {

	public static final String REQUEST = "com.obdenix.spirit.um.client.request";

	public static final String RESPONSE = "com.obdenix.spirit.um.client.response";

	public void init(FilterConfig filterConfig) throws ServletException {
	}

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		ThreadLocalRegister.destroy();
		ThreadLocalRegister.setAttribute(REQUEST, request);
		ThreadLocalRegister.setAttribute(RESPONSE, response);
		try {
			chain.doFilter(request, response);
		} finally {
			try {
				UMFactory.getUMClient().endRequest();
			} finally {
				ThreadLocalRegister.destroy();
			}
		}
	}

	public void destroy() {
	}
}
