/*
 * Starts each remote entry point inside the test JVM and calls it through its client path: the RMI
 * server with the client factory in rmi mode, the socket server with raw Java serialization, the
 * session bean by direct call, and the JSON web service helper. Servers read their settings from a
 * temporary file that a custom class loader serves ahead of the classpath copy. Ports are chosen
 * free at run time. System properties and the current thread's class loader are changed inside try
 * blocks and restored in finally, so later tests see local mode.
 */
package com.obdenix.spirit.service.core.impl.rmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obdenix.spirit.service.core.IParamObject;
import com.obdenix.spirit.service.core.IServiceContext;
import com.obdenix.spirit.service.core.IServiceResponse;
import com.obdenix.spirit.service.core.SimpleServiceRequest;
import com.obdenix.spirit.service.core.client.ServiceContextClientFactory;
import com.obdenix.spirit.service.core.client.rmi.RMIServiceContextProxy;
import com.obdenix.spirit.service.core.impl.ejb.ServiceContextBean;
import com.obdenix.spirit.service.core.impl.local.ServiceContextFactory;
import com.obdenix.spirit.service.core.impl.socket.SocketServiceMain;
import com.obdenix.spirit.service.core.impl.webserviceforclient.StringConverter;
import com.obdenix.spirit.service.core.impl.webserviceforclient.WebServiceCallHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The client factory in rmi mode against RMIServiceMain, SocketServiceMain on ControlServer,
 * the JSON web service as Axis calls it and the session bean, called the way the container
 * would, all on free localhost ports.
 */
public class RemoteTransportsTest {

	@Test
	public void rmiServerAndClientFactory() throws Exception {
		int port = freePort();
		// RMI stubs handed to clients carry this host name, so the client reaches the server
		// through localhost.
		System.setProperty("java.rmi.server.hostname", "localhost");
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		// While init runs, the swapped loader supplies the temporary rmiserver_config.properties,
		// carrying the free port and the service name.
		Thread.currentThread().setContextClassLoader(settings("com/obdenix/spirit/service/core/impl/rmi/rmiserver_config.properties",
				"host=localhost\nport=" + port + "\nserviceName=TestSpiritService\n"));
		try {
			RMIServiceMain.init();
		} finally {
			Thread.currentThread().setContextClassLoader(old);
		}

		// Without service.mode the client factory hands out the local context itself, the very
		// same instance, so this is checked before rmi mode is switched on.
		assertTrue(ServiceContextClientFactory.getServiceContext() == ServiceContextFactory.getInstance().getContext());
		// These properties make the client factory return an RMI proxy for the free port and
		// service name; they are cleared in finally so other tests get the local context again.
		System.setProperty("service.mode", "rmi");
		System.setProperty("rmi.port", String.valueOf(port));
		System.setProperty("rmi.serviceName", "TestSpiritService");
		try {
			IServiceContext context = ServiceContextClientFactory.getServiceContext();
			assertTrue(context instanceof RMIServiceContextProxy);
			assertTrue(codes(context.handleService(new SimpleServiceRequest("sprtservice_01"))).contains("sprtservice_02"));
			// the deprecated ds client works over the same context
			assertTrue(com.obdenix.ds.core.service.client.ServiceContextClientFactory.getServiceContext()
					.handleService(new com.obdenix.ds.core.service.SimpleServiceRequest("sprtservice_00")).isSuccess());
		} finally {
			System.clearProperty("service.mode");
			System.clearProperty("rmi.port");
			System.clearProperty("rmi.serviceName");
		}
	}

	@Test
	public void socketServer() throws Exception {
		int port = freePort();
		// The server thread gets a loader serving this socketserver_config.xml, which names the
		// free port and ServiceTask as the handler.
		final ClassLoader loader = settings("socketserver_config.xml", "<server><host>localhost</host><port>" + port
				+ "</port><handler>com.obdenix.spirit.service.core.impl.ejb.ServiceTask</handler></server>");
		Thread server = new Thread() {
			public void run() {
				SocketServiceMain.main(new String[0]);
			}
		};
		server.setContextClassLoader(loader);
		// Daemon, so the listening server thread does not keep the JVM alive after the tests.
		server.setDaemon(true);
		server.start();

		Socket socket = null;
		// Retries until the server listens. There are up to 101 waits of 50 ms, about five
		// seconds, before the ConnectException is rethrown.
		for (int i = 0; socket == null; i++) {
			try {
				socket = new Socket("localhost", port);
			} catch (java.net.ConnectException e) {
				if (i > 100) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
		try {
			// The request goes out as a serialized object and is flushed before the
			// ObjectInputStream is opened, since that constructor blocks until the server's stream
			// header arrives.
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(new SimpleServiceRequest("sprtservice_01"));
			out.flush();
			IServiceResponse response = (IServiceResponse) new ObjectInputStream(socket.getInputStream()).readObject();
			assertTrue(codes(response).contains("sprtservice_00"));
		} finally {
			socket.close();
		}
	}

	@Test
	public void sessionBean() throws Exception {
		// Called directly without a container, the bean still answers sprtservice_00 successfully.
		assertTrue(new ServiceContextBean().handleService(new SimpleServiceRequest("sprtservice_00")).isSuccess());
	}

	@Test
	public void jsonWebServiceKeepsRecordsAndKeys() throws Exception {
		// The answer is StringConverter's semicolon text, and "[{functioncode:" shows that
		// catalogue records survive the conversion.
		assertTrue(WebServiceCallHelper.callService("{\"functioncode\":\"sprtservice_01\"}").contains("[{functioncode:"));
		// The two datalist entries reach test_typed as two records, so the answer ends with
		// records:2; count "1" satisfies the required param.
		String answer = WebServiceCallHelper.callService("{\"functioncode\":\"test_typed\",\"count\":\"1\",\"datalist\":[{\"id\":\"a\"},{\"id\":\"b\"}]}");
		assertTrue(answer, answer.startsWith("code:0000000;") && answer.endsWith("records:2;"));
		// convertResponse lowercases top-level keys, so "Total" is read back as "total" holding
		// Integer 2, and "DataList" becomes one record.
		IServiceResponse response = StringConverter.convertResponse("{\"code\":\"0000000\",\"message\":\"ok\",\"Total\":2,\"DataList\":[{\"id\":\"1\"}]}");
		assertEquals(2, response.getObject("total"));
		assertEquals(1, response.getRecordCount());
	}

	private static Set<String> codes(IServiceResponse response) throws Exception {
		// Asserts success first, with the message as assertion text, then drains the record
		// iterator to collect each functioncode.
		assertTrue(response.getReturnMessage(), response.isSuccess());
		Set<String> codes = new HashSet<String>();
		while (response.hasNext()) {
			codes.add(((IParamObject) response.next()).getString("functioncode"));
		}
		return codes;
	}

	private static int freePort() throws Exception {
		// Binding port 0 lets the system pick a free port; the socket is closed at once and the
		// number is used by the server started next.
		ServerSocket socket = new ServerSocket(0);
		try {
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}

	/**
	 * A class loader whose given resource (written to a temporary folder) wins over the classpath's.
	 */
	private static ClassLoader settings(String resource, String text) throws Exception {
		File dir = Files.createTempDirectory("settings").toFile();
		File file = new File(dir, resource);
		// mkdirs creates the folders of a nested resource path, such as the rmi settings file,
		// before the file is written.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		file.deleteOnExit();
		// URLClassLoader normally asks its parent first. This override checks the temporary folder
		// with findResource before falling back, so the written file wins over any copy on the
		// classpath.
		return new URLClassLoader(new URL[] { dir.toURI().toURL() }, RemoteTransportsTest.class.getClassLoader()) {
			public URL getResource(String name) {
				URL url = findResource(name);
				return url != null ? url : super.getResource(name);
			}
		};
	}
}
