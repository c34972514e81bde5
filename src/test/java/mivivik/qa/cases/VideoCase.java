/*
 * One four-second test is recorded always and one only on failure, and a failing test leaves a
 * screenshot.
 */
package mivivik.qa.cases;

import mivivik.qa.TestCase;
import mivivik.qa.Video;

public class VideoCase extends TestCase
{
	@Video("ALL")
	public void testRecordedAlways() throws Exception { Thread.sleep(4000); }

	@Video("FAIL")
	public void testRecordedOnFailure() throws Exception { Thread.sleep(4000); }

	public void testFailsWithScreenshot() { assertTrue(false, "fails for a screenshot"); }
}
