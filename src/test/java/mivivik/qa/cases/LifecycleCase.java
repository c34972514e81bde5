/*
 * Appends each lifecycle step to HOME_DIR/trace.txt, so the order of setup, test, teardown,
 * afterAll and afterAllSuites can be checked. Two eight-second tests show parallel runs, and
 * testHangs sleeps ten minutes for the interrupt run.
 */
package mivivik.qa.cases;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import mivivik.qa.RunAfter;
import mivivik.qa.SetupTeardown;
import mivivik.qa.TestCase;

public class LifecycleCase extends TestCase
{
	private void trace(String step)
	{
		// CREATE together with APPEND adds one line per call to the same file; the checked
		// exception is rethrown unchecked.
		try { Files.write(Paths.get(getProperty("HOME_DIR"), "trace.txt"), (step + "\n").getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND); }
		catch (Exception ex) { throw new RuntimeException(ex); }
	}

	public void prepare() { trace("prepare"); }

	public void tidy() { trace("tidy"); }

	@SetupTeardown(setup = "prepare", teardown = "tidy")
	@RunAfter("testParallelA;testParallelB")
	public void testAround() { trace("testAround"); }

	public void testParallelA() throws Exception { Thread.sleep(8000); }

	public void testParallelB() throws Exception { Thread.sleep(8000); }

	public void testHangs() throws Exception { Thread.sleep(600000); }

	public void afterAll() throws Exception { trace("afterAll"); super.afterAll(); }

	public void afterAllSuites() { trace("afterAllSuites"); }
}
