/*
 * Checks screen capture and video on a real X display. ScreenShot run in-process must write a JPEG
 * the size of the screen, and run without DISPLAY it must exit with status 1. Two runs of the
 * video suite, one with a screen number added to DISPLAY, must each list a readable screenshot for
 * the failed test. The plain run must also keep an MP4 for the test recorded always, and nothing
 * for the test recorded only on failure.
 */
package mivivik.qa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import mivivik.qa.util.ScreenShot;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScreenTest
{
	private static Run run, screenNumber;

	@BeforeClass
	public static void runSuite() throws Exception
	{
		// DISPLAY as :display.screen
		screenNumber = new Run("video", "", System.getenv("DISPLAY") + ".0");
		// This run is awaited first, while the screen-number run already goes on beside it.
		run = new Run("video", "").await();
		screenNumber.await();
	}

	@Test
	public void screenShotWritesTheWholeScreen() throws Exception
	{
		File dir = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "shot").toFile();
		ScreenShot.main(new String[]{dir.getPath(), "screen"});
		BufferedImage image = ImageIO.read(new File(dir, "screen.jpg"));
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		assertEquals(screen.width, image.getWidth());
		assertEquals(screen.height, image.getHeight());
	}

	@Test
	public void screenShotFailsWithoutADisplay() throws Exception
	{
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				ScreenShot.class.getName(), "target", "headless").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
		pb.environment().remove("DISPLAY");
		// Exit status 1 is required when DISPLAY is absent; the child's output is discarded.
		assertEquals(1, pb.start().waitFor());
	}

	@Test
	public void keepsVideosByRetention() throws Exception
	{
		File dir = new File(run.home, "results/Video");
		assertTrue(new File(dir, "testRecordedAlways.mp4").exists());
		assertFalse(new File(dir, "testRecordedAlways.mov").exists());
		// ffprobe prints the duration in seconds as a bare number; more than one second for a
		// four-second test shows the MP4 plays, and the .mov must be gone.
		Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", dir + "/testRecordedAlways.mp4").start();
		String duration = new String(probe.getInputStream().readAllBytes()).trim();
		assertEquals(0, probe.waitFor());
		assertTrue("duration " + duration, Double.parseDouble(duration) > 1);
		assertFalse(new File(dir, "testRecordedOnFailure.mp4").exists());
		assertFalse(new File(dir, "testRecordedOnFailure.mov").exists());
	}

	@Test
	public void listsTheScreenshotOfAFailedTest() throws Exception
	{
		assertScreenshot(run);
	}

	@Test
	public void takesScreenshotsOnADisplayWithAScreenNumber() throws Exception
	{
		assertScreenshot(screenNumber);
	}

	private static void assertScreenshot(Run r) throws Exception
	{
		assertEquals("Failed", r.result("testFailsWithScreenshot"));
		// The screenshot page links its image by a numeric file name such as 123.jpg, relative to
		// results/Video.
		Matcher m = Pattern.compile("href='(\\d+\\.jpg)'").matcher(r.read("results/Video/testFailsWithScreenshot_screenshot.html"));
		assertTrue(m.find());
		assertNotNull(ImageIO.read(new File(r.home, "results/Video/" + m.group(1))));
	}
}
