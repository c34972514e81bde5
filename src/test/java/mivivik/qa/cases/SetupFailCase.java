/*
 * setup always throws, so testAfterBadSetup should fail without its body running.
 */
package mivivik.qa.cases;

import mivivik.qa.TestCase;

public class SetupFailCase extends TestCase
{
	public void setup() throws Exception { throw new Exception("setup broke"); }

	public void testAfterBadSetup() { reportPass("BODY RAN"); }
}
