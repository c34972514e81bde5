import mivivik.qa.Depend;
import mivivik.qa.TestCase;

import org.openqa.selenium.WebDriver;

/**
 * the shortest example: a passing browser test, a failing test and a test that depends on the failing one
 */
public class ExampleTest extends TestCase {

	public void testOpenPage() {
		// A data: URL needs no server, and its title is the "Example" that the next check expects.
		openURL("data:text/html,<title>Example</title><h1>Hello</h1>");
		String title = ((WebDriver) driver()).getTitle();
		assertEquals(title, "Example", "unexpected title: " + title);
		reportPass("page title is " + title);
	}

	public void testFails() {
		assertTrue(false, "this test fails on purpose");
	}

	/**
	 * This test runs only after testFails passes, so here its body never runs.
	 */
	@Depend("testFails")
	public void testDependsOnFailed() {
		reportPass("never runs: its dependency failed");
	}
}
