/*
 * Each test follows a failure path: a two-second timeout around a ten-second sleep, a retry that
 * passes only once attempts exceeds 1, and a dependency on a test that does not exist.
 */
package mivivik.qa.cases;

import mivivik.qa.Depend;
import mivivik.qa.TestCase;
import mivivik.qa.Timeout;

public class ErrorsCase extends TestCase
{
	private int attempts = 0;

	@Timeout(2)
	public void testTimeout() throws Exception { Thread.sleep(10000); reportPass("BODY RAN"); }

	public void testRetry() { attempts++; assertTrue(attempts > 1, "the first attempt fails"); }

	@Depend("noSuchTest")
	public void testUnknownDependency() { reportPass("BODY RAN"); }
}
