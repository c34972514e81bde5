/*
 * Snapshots itself and restores the snapshot, then uses the restored case's monitor, log and
 * report calls. It checks that unreadable snapshot files are left closed, and it persists or
 * restores the dependency table across two suite runs.
 */
package mivivik.qa.cases;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import mivivik.qa.Depend;
import mivivik.qa.Monitor;
import mivivik.qa.RunAfter;
import mivivik.qa.TestCase;

public class SnapshotCase extends TestCase
{
	private String file(String name) { return getProperty("HOME_DIR") + File.separator + name; }

	public void testSnapshot() throws Exception
	{
		createSnapshot(file("snapshot.ser"));
		TestCase restored = restoreFromSnapshot(file("snapshot.ser"));
		Monitor m = new Monitor() { public void execute() {} };
		restored.addMonitor(m);
		restored.removeMonitor(m);
		restored.writeLog("logged by the restored test case");
		restored.reportWarning("reported by the restored test case");
	}

	public void testBrokenSnapshot() throws Exception
	{
		// an empty file, and one that holds no test case
		Files.write(Paths.get(file("empty.ser")), new byte[0]);
		persistDependencyTable(file("table.ser"));
		for (String name : new String[]{"empty.ser", "table.ser"})
		{
			// Each restore is expected to throw; the check only needs the file to be closed
			// afterwards.
			try { restoreFromSnapshot(file(name)); } catch (Exception ex) {}
			assertTrue(!MainCase.isOpen(name), name + " is left open");
		}
	}

	public void testDoStep() { doStep("open the login page"); }

	public void testFirstRun() { reportPass("first run"); }

	@RunAfter("testFirstRun")
	public void testPersist() throws Exception { persistDependencyTable(file("dependencies.ser")); }

	public void testRestore() throws Exception { restoreDependencyTable(getProperty("dependency_table")); }

	@Depend("testFirstRun")
	public void testNeedsFirstRun() { reportPass("testFirstRun passed in an earlier run"); }
}
