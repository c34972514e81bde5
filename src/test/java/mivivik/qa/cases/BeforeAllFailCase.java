/*
 * beforeAll always throws, so neither test body should run and both tests should be reported
 * failed.
 */
package mivivik.qa.cases;

import mivivik.qa.TestCase;

public class BeforeAllFailCase extends TestCase
{
	public void beforeAll() throws Exception { throw new Exception("beforeAll broke"); }

	public void testFirstNeverRuns() { reportPass("BODY RAN"); }

	public void testSecondNeverRuns() { reportPass("BODY RAN"); }
}
