package mivivik.qa;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * one run of a suite (src/test/resources/suites) through TestRunner.main, in a JVM of its own,
 * and what it wrote: summary.xml as text, report.xml as its decoded text
 */
public class Run
{
	public File home;
	public Process process;
	public String summary;
	public String report;

	public Run(String suite, String props) throws Exception
	{
		this(suite, props, System.getenv("DISPLAY"));
	}

	/** @param display the runner's DISPLAY */
	public Run(String suite, String props, String display) throws Exception
	{
		// This makes a fresh folder under target, prefixed with the suite name, so concurrent runs
		// never share results.
		home = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), suite).toFile();
		File runProps = new File(home, "run.properties");
		// HOME_DIR comes first, so a HOME_DIR in props overrides it: the later key wins in
		// Properties.load.
		Files.write(runProps.toPath(), ("HOME_DIR=" + home + "\n" + props).getBytes());
		// The runner uses this JVM and classpath. The suite file is resolved in
		// target/test-classes/suites, and all output goes to runner.log.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"mivivik.qa.TestRunner", suite + ".xml", runProps.getPath())
				.directory(new File("target/test-classes/suites")).redirectErrorStream(true).redirectOutput(new File(home, "runner.log"));
		// When display is null, the runner keeps whatever DISPLAY it inherits.
		if (display != null)
			pb.environment().put("DISPLAY", display);
		process = pb.start();
	}

	public Run await() throws Exception
	{
		// The test fails if the runner is still alive after 10 minutes.
		assertTrue("the runner did not end", process.waitFor(10, TimeUnit.MINUTES));
		summary = read("results/summary.xml");
		// Text content drops all tags and decodes entities, so &amp; becomes &.
		report = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(home, "results/report.xml")).getDocumentElement().getTextContent();
		return this;
	}

	public String read(String path) throws Exception
	{
		return new String(Files.readAllBytes(new File(home, path).toPath()));
	}

	/** @return the result of a test in summary.xml, null when it is absent */
	public String result(String test)
	{
		// test is used as part of a regex, and only the first match counts. For example, <test
		// name="testPass" result="Passed" gives Passed.
		Matcher m = Pattern.compile("<test name=\"" + test + "\" result=\"(\\w+)\"").matcher(summary);
		return m.find() ? m.group(1) : null;
	}

	/** @return start and end of a test in summary.xml, in millisec */
	public long[] times(String test) throws Exception
	{
		// starttimestamp must come before endtimestamp in the same tag. The times carry a zone
		// offset such as +0100.
		Matcher m = Pattern.compile("<test name=\"" + test + "\" [^>]*starttimestamp=\"([^\"]+)\" endtimestamp=\"([^\"]+)\"").matcher(summary);
		assertTrue(test + " is not in the summary", m.find());
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z");
		return new long[]{df.parse(m.group(1)).getTime(), df.parse(m.group(2)).getTime()};
	}
}
