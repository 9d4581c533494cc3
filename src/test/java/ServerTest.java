/*
 * JUnit tests that build a small site in a temporary directory, compile two classes into it, and
 * check the raw replies of ServerThread and Server.main to HTTP requests. The helper ask binds a
 * loopback socket on a free port, hands the accepted connection to a ServerThread rooted at home,
 * and reads the reply until the server closes it. The tests cover content types, directory
 * indexes, includes, running compiled classes with query or POST parameters as arguments, and
 * error pages.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ServerTest {
	
	@TempDir
	static Path dir;
	static Path home;
	
	@BeforeAll
	static void makeHome() throws Exception {
		home = Files.createDirectories(dir.resolve("www"));
		// The secret file sits in dir, outside home, so tests can check that neither a request
		// path nor an include with ".." reaches it.
		Files.writeString(dir.resolve("secret.html"), "secret");
		Files.writeString(home.resolve("style.css"), "body { color: red }");
		Files.writeString(home.resolve("data.xyz"), "some data");
		Files.createDirectories(home.resolve("a"));
		Files.writeString(home.resolve("a/index.html"), "index of a");
		Files.createDirectories(home.resolve("b"));
		Files.writeString(home.resolve("b/index.shtml"), "index of b");
		Files.writeString(home.resolve("part.html"), "the part");
		// There are three includes: one inside home, one leaving home, and one missing file; the
		// test expects only the first to produce text.
		Files.writeString(home.resolve("page.shtml"), "before <!--#include virtual=\"part.html\" --> middle"
			+ " <!--#include virtual=\"../secret.html\" --> after <!--#include virtual=\"gone.html\" --> end");
		Files.writeString(home.resolve("Hello.java"), "public class Hello { public static void main(String[] args) {"
			+ " System.out.println(\"Content-type: text/plain\\n\"); System.out.print(java.util.Arrays.toString(args)); } }");
		Files.writeString(home.resolve("NoMain.java"), "public class NoMain { }");
		// The classes are compiled straight into home so the server finds Hello.class and
		// NoMain.class there; the compiler returns 0 on success, and NoMain has no main method.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", home.toString(),
			home.resolve("Hello.java").toString(), home.resolve("NoMain.java").toString()));
	}
	
	// Sends the request to a ServerThread serving home and returns all it answers.
	static String ask(String request) throws Exception {
		// Port 0 picks any free port; the backlog of 1 lets the client connect before accept is
		// called, so accept returns at once.
		try (ServerSocket serv = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
			 Socket client = new Socket(serv.getInetAddress(), serv.getLocalPort())) {
			new ServerThread(serv.accept(), home.toString()).start();
			return send(client, request);
		}
	}
	
	static String send(Socket client, String request) throws Exception {
		// readAllBytes waits for the server to close, so the timeout makes a hanging server fail
		// the test after 5 seconds.
		client.setSoTimeout(5000);
		client.getOutputStream().write(request.getBytes());
		return new String(client.getInputStream().readAllBytes());
	}
	
	static String get(String path) throws Exception {
		return ask("GET " + path + " HTTP/1.0\r\n\r\n");
	}
	
	@Test
	void serverMainServesHomePage() throws Exception {
		Thread t = new Thread(() -> Server.main(new String[0]));
		t.setDaemon(true);
		t.start();
		String answer = null;
		// Server.main is retried up to 50 times at 100 ms; if it never accepts, answer stays null
		// and the assertion below throws.
		for (int i = 0; answer == null && i < 50; i++) {
			try (Socket client = new Socket("127.0.0.1", 1234)) {
				answer = send(client, "GET / HTTP/1.0\r\n\r\n");
			} catch (java.net.ConnectException ex) {
				Thread.sleep(100);
			}
		}
		assertTrue(answer.startsWith("HTTP/1.1 200 OK\nContent-type: text/html\n\n"), answer);
		// The expected page is read relative to the working directory, not from home.
		assertTrue(answer.endsWith(Files.readString(Path.of("www/index.html"))), answer);
	}
	
	@Test
	void staticFilesWithTheirType() throws Exception {
		assertEquals("HTTP/1.1 200 OK\nContent-type: text/css\n\nbody { color: red }", get("/style.css"));
		// An unknown extension such as .xyz is served as text/plain.
		assertEquals("HTTP/1.1 200 OK\nContent-type: text/plain\n\nsome data", get("/data.xyz"));
	}
	
	@Test
	void directoryIndex() throws Exception {
		assertEquals("HTTP/1.1 200 OK\nContent-type: text/html\n\nindex of a", get("/a"));
		// Shtml output ends with two added newlines.
		assertEquals("HTTP/1.1 200 OK\nContent-type: text/html\n\nindex of b\n\n", get("/b/"));
	}
	
	@Test
	void includesInsideHomeOnly() throws Exception {
		assertEquals("HTTP/1.1 200 OK\nContent-type: text/html\n\nbefore the part middle  after  end\n\n", get("/page.shtml"));
	}
	
	@Test
	void classPageGetsQuery() throws Exception {
		// Hello prints its own Content-type line, so the reply after the status line is the
		// class's output; the query a=1&b=2 becomes args [a=1, b=2].
		assertEquals("HTTP/1.1 200 OK\nContent-type: text/plain\n\n[a=1, b=2]", get("/Hello.class?a=1&b=2"));
		String answer = get("/NoMain.class");
		assertTrue(answer.startsWith("HTTP/1.1 500 Internal Server Error"), answer);
		assertTrue(answer.contains("</title></head><body><h1>500 Internal Server Error</h1>java.lang.NoSuchMethodException"), answer);
	}
	
	@Test
	void classPageGetsPostBody() throws Exception {
		assertEquals("HTTP/1.1 200 OK\nContent-type: text/plain\n\n[x=1, y=2]",
			ask("POST /Hello.class HTTP/1.0\r\nHost: localhost\r\nContent-Length: 7\r\n\r\nx=1&y=2"));
		// Query parameters come before body parameters in args.
		assertEquals("HTTP/1.1 200 OK\nContent-type: text/plain\n\n[a=1, x=1, y=2]",
			ask("POST /Hello.class?a=1 HTTP/1.0\r\nContent-Length: 7\r\n\r\nx=1&y=2"));
	}
	
	@Test
	void errorPages() throws Exception {
		String answer = ask("PUT /style.css HTTP/1.0\r\n\r\n");
		assertTrue(answer.startsWith("HTTP/1.1 501 Not Implemented"), answer);
		assertTrue(answer.contains("<title>501 Not Implemented</title></head><body><h1>501 Not Implemented</h1>"), answer);
		assertTrue(get("/nope.html").startsWith("HTTP/1.1 404 Not Found"));
		assertTrue(get("/../secret.html").startsWith("HTTP/1.1 404 Not Found"));
	}
	
}
