// Stand-in for the maker's control-server library (com.obdenix.base.control.server): written from this project's callers.
package com.obdenix.base.control.server;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Socket server: listens on the configured host and port; per connection it reads one serialized
 * request object, runs the configured handler (a Callable built with the request) and writes back the
 * serialized result (or the exception it threw), then closes the connection.
 */
public class ControlServer {

	/**
	 * Serves until the process ends; each connection is handled on a pool thread.
	 */
	public void startServer(ServerConfig config) {
		ExecutorService workers = Executors.newCachedThreadPool();
		ServerSocket serverSocket = null;
		try {
			Class<?> handlerClass = Class.forName(config.getHandlerClass(), true, Thread.currentThread().getContextClassLoader());
			serverSocket = new ServerSocket(config.getPort(), 50, InetAddress.getByName(config.getHost()));
			System.out.println("Socket server started on " + config.getHost() + ":" + serverSocket.getLocalPort());
			while (true) {
				final Socket socket = serverSocket.accept();
				final Class<?> type = handlerClass;
				workers.execute(new Runnable() {
					public void run() {
						serve(socket, type);
					}
				});
			}
		} catch (Exception e) {
			throw new IllegalStateException("socket server failed on " + config.getHost() + ":" + config.getPort(), e);
		} finally {
			workers.shutdown();
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (Exception e) {
					// closing anyway
				}
			}
		}
	}

	private void serve(Socket socket, Class<?> handlerClass) {
		try {
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			Object request = in.readObject();
			Object answer;
			try {
				answer = ((Callable<?>) newHandler(handlerClass, request)).call();
			} catch (Exception e) {
				answer = e;
			}
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(answer);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
				// closing anyway
			}
		}
	}

	private static Object newHandler(Class<?> handlerClass, Object request) throws Exception {
		for (Constructor<?> constructor : handlerClass.getConstructors()) {
			Class<?>[] types = constructor.getParameterTypes();
			if (types.length == 1 && (request == null || types[0].isInstance(request))) {
				return constructor.newInstance(request);
			}
		}
		throw new IllegalArgumentException(handlerClass + " takes no " + (request == null ? null : request.getClass()));
	}
}
