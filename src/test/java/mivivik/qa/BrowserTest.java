/*
 * Runs the browser suite in two JVMs against Chromium. One run uses a chromedriver path that does
 * not exist and must report the failure in its runner log. The other must pass title and cookie
 * tests and leave no recorded chromedriver process alive.
 */
package mivivik.qa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class BrowserTest
{
	private static Run run, noDriver;

	@BeforeClass
	public static void runSuite() throws Exception
	{
		// Both runs start before either is awaited, so they run side by side.
		noDriver = new Run("browser", "browser=chrome\nchrome_binary=/usr/bin/chromium\nchrome_driver=/nonexistent/chromedriver\n");
		run = new Run("browser", "browser=chrome\nchrome_binary=/usr/bin/chromium\nchrome_driver=/usr/bin/chromedriver\n"
				+ "chrome.options=--disable-background-networking --disable-component-update --no-first-run --disable-sync\n").await();
		noDriver.await();
	}

	@Test
	public void opensPagesInChromiumWithAndWithoutCookies() throws Exception
	{
		assertEquals("Passed", run.result("testTitle"));
		assertEquals("Passed", run.result("testCookies"));
	}

	@Test
	public void reportsAChromedriverThatFailsToStart() throws Exception
	{
		assertEquals("Failed", noDriver.result("testTitle"));
		assertTrue(noDriver.read("runner.log").contains("Chrome driver failed to start"));
	}

	@Test
	public void leavesNoChromedriverBehind() throws Exception
	{
		assertEquals("Passed", run.result("testLeaveOpen"));
		for (String pid : run.read("chromedriver.pids").trim().split("\n"))
			assertFalse("chromedriver " + pid + " outlived the run", ProcessHandle.of(Long.parseLong(pid)).isPresent());
	}
}
