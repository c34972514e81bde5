/*
 * Runs the snapshot suite with two API contexts. It checks that a restored test case logs and
 * reports to the test that restored it, that doStep text reaches the test log, and that a
 * persisted dependency table lets a later run's dependent test pass.
 */
package mivivik.qa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SnapshotTest
{
	private static final String API = "contexts=2\ncontext.provider=mivivik.qa.APIRunningContextProvider\n";

	private static Run first;

	@BeforeClass
	public static void runSuite() throws Exception
	{
		first = new Run("snapshot1", API).await();
	}

	@Test
	public void restoredTestCaseLogsAndReportsToItsMethod() throws Exception
	{
		assertEquals("Warning", first.result("testSnapshot"));
		assertTrue(first.report.contains("reported by the restored test case"));
		assertTrue(first.read("results/Snapshot/testSnapshot.log").contains("logged by the restored test case"));
	}

	@Test
	public void brokenSnapshotIsClosed() throws Exception
	{
		assertEquals("Passed", first.result("testBrokenSnapshot"));
	}

	@Test
	public void doStepIsLogged() throws Exception
	{
		assertTrue(first.read("results/Snapshot/testDoStep.log").contains("open the login page"));
	}

	@Test
	public void dependencyTableCarriesStatusesToALaterRun() throws Exception
	{
		assertEquals("Passed", first.result("testPersist"));
		// The second run reads dependencies.ser from the first run's home through
		// dependency_table, so it starts only after the first run has ended.
		Run second = new Run("snapshot2", API + "dependency_table=" + first.home + "/dependencies.ser\n").await();
		assertEquals("Passed", second.result("testRestore"));
		assertEquals("Passed", second.result("testNeedsFirstRun"));
	}
}
