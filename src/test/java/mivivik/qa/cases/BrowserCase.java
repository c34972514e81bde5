/*
 * Serves a page on a loopback port whose title echoes the Cookie header, then opens it in the
 * context's browser. The tests check the title without and with a cookie, and record the
 * chromedriver processes that are alive while the browser is open.
 */
package mivivik.qa.cases;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import mivivik.qa.TestCase;

import org.openqa.selenium.WebDriver;

public class BrowserCase extends TestCase
{
	private static HttpServer server;

	// a loopback page whose title shows the cookies it was sent
	public void beforeAll() throws Exception
	{
		// Port 0 lets the system choose a free port, which page() reads back from the server
		// address; the server is static, so every test of the case shares it.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange ex) throws IOException
			{
				// With no Cookie header, getFirst returns null and the concatenation writes the
				// text null, which gives the title "cookies: null".
				byte[] page = ("<html><title>cookies: " + ex.getRequestHeaders().getFirst("Cookie") + "</title></html>").getBytes();
				ex.getResponseHeaders().set("Content-Type", "text/html");
				ex.sendResponseHeaders(200, page.length);
				ex.getResponseBody().write(page);
				ex.close();
			}
		});
		server.start();
	}

	private String page() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/page"; }

	private String title() { return ((WebDriver) driver()).getTitle(); }

	public void testTitle() { openURL(page()); assertEquals(title(), "cookies: null", "title: " + title()); }

	public void testCookies()
	{
		HashMap cookies = new HashMap();
		cookies.put("session", "abc");
		openURL(page(), cookies);
		assertEquals(title(), "cookies: session=abc", "title: " + title());
	}

	public void testLeaveOpen() throws Exception
	{
		openURL(page());
		StringBuilder pids = new StringBuilder();
		// Collects each descendant of this JVM whose command mentions chromedriver and writes the
		// pids to HOME_DIR/chromedriver.pids; the browser is not closed here, so BrowserTest can
		// check later that those pids are gone.
		for (Object p : ProcessHandle.current().descendants().toArray())
			if (((ProcessHandle) p).info().command().orElse("").contains("chromedriver"))
				pids.append(((ProcessHandle) p).pid()).append('\n');
		Files.write(Paths.get(getProperty("HOME_DIR"), "chromedriver.pids"), pids.toString().getBytes());
		assertTrue(pids.length() > 0, "no chromedriver is running");
	}
}
