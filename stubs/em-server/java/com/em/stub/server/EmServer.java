/*
 * Stand-in for the company's IM server (test and development use only).
 * Starts the XMPP listener and the HTTP services on two ports over one in-memory store.
 *
 *   java -cp CLASSES com.em.stub.server.EmServer [xmppPort] [httpPort] [dataFile] [host] [domain]
 *
 * Defaults: 5222, 8080, stubs/em-server/users.txt, 127.0.0.1 (the host the HTTP URLs handed to
 * the client name), chat.example (the JID domain, whatever host a stream names). Port 0 picks a free
 * port. Tests start it in-process with new EmServer(...).start() and read xmppPort()/httpPort().
 */
package com.em.stub.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EmServer {
	final Store store;
	final Router router;
	final String host;
	final String domain;
	final Path dataDir;
	private final int wantXmpp, wantHttp;
	private ServerSocket xmppSocket;
	private com.sun.net.httpserver.HttpServer http;
	private java.util.concurrent.ExecutorService httpPool;
	volatile boolean quiet;

	public EmServer(int xmppPort, int httpPort, Path dataFile, String host, String domain) throws IOException {
		this.store = Store.load(dataFile);
		this.dataDir = dataFile.toAbsolutePath().getParent();
		this.host = host;
		this.domain = domain;
		this.wantXmpp = xmppPort;
		this.wantHttp = httpPort;
		this.router = new Router(this);
	}

	public EmServer(int xmppPort, int httpPort, Path dataFile) throws IOException {
		this(xmppPort, httpPort, dataFile, "127.0.0.1", "chat.example");
	}

	public EmServer start() throws IOException {
		http = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress(wantHttp), 0);
		new HttpApi(this).install(http);
		httpPool = java.util.concurrent.Executors.newCachedThreadPool();
		http.setExecutor(httpPool);
		http.start();
		xmppSocket = new ServerSocket();
		xmppSocket.setReuseAddress(true);
		xmppSocket.bind(new InetSocketAddress(wantXmpp));
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!xmppSocket.isClosed()) {
					try {
						Socket s = xmppSocket.accept();
						s.setTcpNoDelay(true);
						Thread c = new Thread(new XmppSession(EmServer.this, s), "xmpp-" + s.getPort());
						c.setDaemon(true);
						c.start();
					} catch (IOException e) {
						// closed
					}
				}
			}
		}, "xmpp-accept");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public void stop() {
		try {
			xmppSocket.close();
		} catch (IOException e) {
			// ignore
		}
		router.closeAll();
		http.stop(0);
		httpPool.shutdown();
	}

	public int xmppPort() {
		return xmppSocket.getLocalPort();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public Store store() {
		return store;
	}

	/** Whether the user (login name or JID) has a session bound now. */
	public boolean isOnline(String user) {
		Store.User u = store.user(user);
		synchronized (router) {
			return u != null && router.online.containsKey(u.local);
		}
	}

	/** host:port of the HTTP side, as handed to the client. */
	String httpHostPort() {
		return host + ":" + httpPort();
	}

	String httpBase() {
		return "http://" + httpHostPort();
	}

	void log(String s) {
		if (!quiet) {
			System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + s);
		}
	}

	static String url(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		int xp = args.length > 0 ? Integer.parseInt(args[0]) : 5222;
		int hp = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		Path data = Paths.get(args.length > 2 ? args[2] : "stubs/em-server/users.txt");
		String host = args.length > 3 ? args[3] : "127.0.0.1";
		String dom = args.length > 4 ? args[4] : "chat.example";
		EmServer s = new EmServer(xp, hp, data, host, dom).start();
		System.out.println("IM server stand-in: xmpp port " + s.xmppPort() + ", http port " + s.httpPort() + ", data "
				+ data.toAbsolutePath() + ", " + s.store.users.size() + " users");
	}
}
