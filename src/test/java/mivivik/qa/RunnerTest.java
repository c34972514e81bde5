/*
 * Starts five suite runs in separate JVMs at once, each through Run with its own properties. It
 * checks what their summary, report and side files show about results, ordering, timeouts,
 * retries, lifecycle hooks and termination. The interrupt run uses the default single local
 * context and is destroyed while a test still runs, so its shutdown hook must still write the
 * reports. The other runs use two API contexts, so independent tests can overlap.
 */
package mivivik.qa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class RunnerTest
{
	/**
	 * Two API contexts allow two tests to run at once, which the ordering and overlap checks
	 * depend on.
	 */
	private static final String API = "contexts=2\ncontext.provider=mivivik.qa.APIRunningContextProvider\n";

	private static Run main, errors, lifecycle, interrupted, adf;

	@BeforeClass
	public static void runSuites() throws Exception
	{
		main = new Run("main", API + "screenshot=NONE\nskip_me=yes\ntest.filter=smoke\n");
		errors = new Run("errors", API + "screenshot=NONE\n");
		lifecycle = new Run("lifecycle", API);
		interrupted = new Run("interrupt", "screenshot=NONE\n");
		adf = new Run("adf", API + "screenshot=NONE\n");
		// Twelve seconds lets the interrupt run reach testHangs, which sleeps ten minutes; destroy
		// then sends the signal that starts the runner's shutdown hook, and await reads the
		// reports it wrote.
		Thread.sleep(12000);
		interrupted.process.destroy();
		interrupted.await();
		main.await();
		errors.await();
		lifecycle.await();
		adf.await();
	}

	@Test
	public void reportsEachTestResult() throws Exception
	{
		assertEquals("Passed", main.result("testPass"));
		assertEquals("Failed", main.result("testFail"));
		assertTrue(main.report.contains("expected failure message"));
		assertEquals("Warning", main.result("testWarn"));
		assertEquals("CNR", main.result("testDependsOnFail"));
		assertFalse(main.report.contains("BODY RAN"));
		assertEquals("Passed", main.result("testDatafile"));
		assertEquals("Passed", main.result("testNullEquals"));
		assertEquals("Passed", main.result("testAdfTimeout"));
		assertEquals("Passed", main.result("testCurrentTest"));
		assertEquals("Passed", main.result("testMonitor"));
		assertNull(main.result("testSkipped"));
		// split returns one more piece than there are matches, so a count of 2 means testLoop
		// passed exactly twice.
		assertEquals(2, main.summary.split("<test name=\"testLoop\" result=\"Passed\"").length - 1);
		assertTrue(main.summary.contains("<testcase name=\"Main\" result=\"CNR\">"));
		assertTrue(main.summary.contains("<testcase name=\"Later &amp; last\" result=\"Passed\">"));
		assertTrue(main.report.contains("results, filters & order"));
		assertTrue(main.report.contains("passes <after 2s>"));
	}

	@Test
	public void restoresAdfTimeoutAfterATestThatCouldNotRun() throws Exception
	{
		assertEquals("CNR", adf.result("testDependsOnFail"));
		assertEquals("null", adf.read("adf_timeout.txt"));
	}

	@Test
	public void ordersTestsBySeqRunAfterAndDepend() throws Exception
	{
		// two contexts would run them at once
		assertTrue("seq", main.times("testFail")[0] >= main.times("testPass")[0] + 2000);
		// Each gap of 2000 ms is the sleep of the earlier test, e.g. testRunAfter may start no
		// sooner than testRunFirst's start plus 2000 ms.
		assertTrue("@RunAfter", main.times("testRunAfter")[0] >= main.times("testRunFirst")[0] + 2000);
		assertTrue("depend", main.times("testRunFirst")[0] > main.times("testMonitor")[0]);
	}

	@Test
	public void failsTestsWhoseBeforeAllOrSetupFails() throws Exception
	{
		assertEquals("Failed", errors.result("testFirstNeverRuns"));
		assertEquals("Failed", errors.result("testSecondNeverRuns"));
		// The beforeAll failure is reported once for each test of that case, and BeforeAllFailCase
		// has two.
		assertEquals(2, errors.report.split("CNR due to beforeAll method is failed").length - 1);
		assertEquals("Failed", errors.result("testAfterBadSetup"));
		assertTrue(errors.report.contains("setup broke"));
		assertFalse(errors.report.contains("BODY RAN"));
	}

	@Test
	public void timesOutRetriesAndFailsUnknownDependencies() throws Exception
	{
		assertEquals("Failed", errors.result("testTimeout"));
		assertTrue(errors.report.contains("Case testTimeout timeout!!!"));
		assertEquals("Passed", errors.result("testRetry"));
		assertEquals("CNR", errors.result("testUnknownDependency"));
		assertTrue(errors.report.contains("dependent case(noSuchTest) fail"));
	}

	@Test
	public void runsSetupTeardownAfterAllAndAfterAllSuites() throws Exception
	{
		assertEquals("prepare\ntestAround\ntidy\nafterAll\nafterAllSuites\n", lifecycle.read("trace.txt"));
	}

	@Test
	public void runsIndependentTestsAtTheSameTime() throws Exception
	{
		long[] a = lifecycle.times("testParallelA");
		long[] b = lifecycle.times("testParallelB");
		// Two intervals overlap exactly when each one starts before the other ends, e.g. A at
		// 0..8000 ms and B at 100..8100 ms pass.
		assertTrue(a[0] < b[1] && b[0] < a[1]);
	}

	@Test
	public void reportsWhatRanWhenTerminated() throws Exception
	{
		// A test cut off by termination is counted as CNR but still appears in the report.
		assertEquals("CNR", interrupted.result("testHangs"));
		assertTrue(interrupted.report.contains("testHangs"));
	}
}
