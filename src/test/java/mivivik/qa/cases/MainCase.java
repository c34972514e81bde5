/*
 * Covers one runner feature per test: pass, fail, warning, a dependency on a failed test, datafile
 * properties, ADF timeout, the current-test key, monitors, looping and @RunAfter ordering. destroy
 * records ADF_TIMEOUT once the case has ended.
 */
package mivivik.qa.cases;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import mivivik.qa.ADFTimeout;
import mivivik.qa.Depend;
import mivivik.qa.Monitor;
import mivivik.qa.RunAfter;
import mivivik.qa.TestCase;
import mivivik.qa.configuration.RuntimeSharing;

public class MainCase extends TestCase
{
	public void testPass() throws Exception { Thread.sleep(2000); reportPass("all good"); }

	public void testFail() { assertTrue(false, "expected failure message"); }

	public void testWarn() { reportWarning("a warning"); }

	@Depend("testFail")
	public void testDependsOnFail() { reportPass("BODY RAN"); }

	public void testDatafile() throws Exception
	{
		assertEquals(getProperty("from_datafile"), "yes", "datafile property not read");
		assertTrue(!isOpen("data.properties"), "data.properties is left open");
	}

	public void testNullEquals() { assertEquals(getProperty("no_such_property"), null, "null differs from null"); }

	@ADFTimeout(77)
	public void testAdfTimeout() { assertEquals(System.getProperty("ADF_TIMEOUT"), "77", "ADF_TIMEOUT is " + System.getProperty("ADF_TIMEOUT")); }

	public void testCurrentTest() { assertEquals((String) RuntimeSharing.getSharedDataForCurrentThread("_Current_Test"), "testCurrentTest"); }

	public void testMonitor() throws Exception
	{
		// The count is kept in an array, so the anonymous Monitor can change it.
		final int[] runs = {0};
		Monitor m = new Monitor() { public void execute() { runs[0]++; } };
		addMonitor(m);
		// Removing the monitor after three seconds and then waiting 2.5 more checks that it ran at
		// least once and never ran again, e.g. 3 runs and then still 3.
		Thread.sleep(3000);
		removeMonitor(m);
		int seen = runs[0];
		Thread.sleep(2500);
		assertTrue(seen > 0 && runs[0] == seen, "monitor ran " + seen + " times, then " + runs[0]);
	}

	public void testSkipped() { reportFail("BODY RAN"); }

	public void testLoop() { reportPass("loop"); }

	@RunAfter("testRunFirst")
	public void testRunAfter() { reportPass("after testRunFirst"); }

	public void testRunFirst() throws Exception { Thread.sleep(2000); }

	// ADF_TIMEOUT once no test runs
	public void destroy() throws Exception
	{
		super.destroy();
		// String.valueOf writes the text null when the property is unset, which the adf run
		// expects.
		Files.write(Paths.get(getProperty("HOME_DIR"), "adf_timeout.txt"), String.valueOf(System.getProperty("ADF_TIMEOUT")).getBytes());
	}

	/** @return whether this JVM holds a file of that name open */
	public static boolean isOpen(String name) throws Exception
	{
		// Resolves each descriptor link under /proc/self/fd, which exists on Linux; e.g. an open
		// /x/data.properties matches the name data.properties.
		for (File fd : new File("/proc/self/fd").listFiles())
			if (fd.getCanonicalPath().endsWith(File.separator + name))
				return true;
		return false;
	}
}
