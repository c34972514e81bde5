/*
 * Runs a suite file. main loads the optional run properties and fills in defaults, then starts the
 * running contexts. It builds one Case for each testcase element, with that element's test
 * methods, links the cases by their depend lists, runs each Case on its own thread and waits for
 * all of them. finish writes summary.xml and report.xml under HOME_DIR/results and cleans up the
 * contexts. It is reached either after the joins or from the shutdown hook; because it is
 * synchronized and checks the finished flag, only the first call does the work. caseStatus maps
 * test names to PASS or FAIL for other code to read.
 */
package mivivik.qa;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * reads a suite of test cases, runs them on the running contexts and writes their reports
 * usage: java mivivik.qa.TestRunner &lt;suite.xml&gt; [&lt;run.properties&gt;]
 */
public class TestRunner
{
	// status of each test method: PASS or FAIL
	static Hashtable caseStatus = new Hashtable();

	private static boolean finished = false;

	public static void readyForRun(Method m)
	{
		RunningContextService.readyForRun(m);
	}

	public static String getCaseStatus(String name)
	{
		return (String) caseStatus.get(name);
	}

	public static void setCaseStatus(String name, String status)
	{
		caseStatus.put(name, status);
	}

	public static void main(String args[]) throws Exception
	{
		Properties prop = new Properties();
		// The second argument is optional; without it only the defaults below apply, e.g. HOME_DIR
		// becomes the working directory, screenshot becomes FAIL and one local context is used.
		if (args.length > 1)
			prop.load(new FileInputStream(args[1]));
		if (prop.getProperty("HOME_DIR") == null)
			prop.setProperty("HOME_DIR", System.getProperty("user.dir"));
		if (prop.getProperty("screenshot") == null)
			prop.setProperty("screenshot", "FAIL");
		if (prop.getProperty("classpath") == null)
			prop.setProperty("classpath", System.getProperty("java.class.path"));
		final String results = prop.getProperty("HOME_DIR") + File.separator + "results";

		RunningContextService.init(Integer.parseInt(prop.getProperty("contexts", "1")),
				prop.getProperty("context.provider", "mivivik.qa.LocalRunningContextProvider"), prop);

		// Cases are added in document order, so index i in cases matches node i, which the
		// dependency pass below relies on.
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(args[0])).getElementsByTagName("testcase");
		final ArrayList cases = new ArrayList();
		HashMap byName = new HashMap();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Element e = (Element) nodes.item(i);
			Case c = new Case(e.getAttribute("comp"), e.getAttribute("subcomp"), e.getAttribute("area"), e.getAttribute("name"), e.getAttribute("desc"),
					e.getAttribute("class"), e.getAttribute("datafile"), results, prop, "true".equalsIgnoreCase(e.getAttribute("seq")));
			NodeList tests = e.getElementsByTagName("test");
			for (int j = 0; j < tests.getLength(); j++)
				c.addMethod(tests.item(j));
			c.setAfterAllDependency(c.getMethodsName());
			cases.add(c);
			byName.put(c.getName(), c);
		}
		// This is a second pass, so a depend entry may name a case declared later in the file;
		// each name must equal the name of some case. e.g. depend="A;B" adds the method names of
		// both A and B.
		for (int i = 0; i < nodes.getLength(); i++)
		{
			String depend = ((Element) nodes.item(i)).getAttribute("depend");
			if (depend.length() > 0)
				for (String d : depend.split(";"))
					((Case) cases.get(i)).addDependency(((Case) byName.get(d)).getMethodsName());
		}

		// Ctrl-C or SIGTERM: terminate what still runs and report what ran
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{
				finish(cases, results, true);
			}
		});

		// Every case starts at once on its own thread; main waits for each of them before
		// reporting.
		ArrayList threads = new ArrayList();
		for (int i = 0; i < cases.size(); i++)
		{
			Thread t = new Thread((Case) cases.get(i));
			t.start();
			threads.add(t);
		}
		for (int i = 0; i < threads.size(); i++)
			((Thread) threads.get(i)).join();

		// System.exit runs the shutdown hook, whose finish call then returns at once because
		// finished is already true.
		finish(cases, results, false);
		System.exit(0);
	}

	/**
	 * write summary.xml, then report.xml (GenerateReport clears each method's report), then clean up the running contexts
	 */
	private static synchronized void finish(ArrayList cases, String results, boolean terminate)
	{
		if (finished)
			return;
		finished = true;
		try
		{
			// Only the shutdown path ends tests that are still running before it reports them.
			if (terminate)
				for (int i = 0; i < cases.size(); i++)
					((Case) cases.get(i)).terminateTests();

			PrintWriter pw = new PrintWriter(results + File.separator + "summary.xml", "UTF-8");
			pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			pw.println("<summary>");
			for (int i = 0; i < cases.size(); i++)
				((Case) cases.get(i)).GenerateSummary(pw);
			pw.println("</summary>");
			pw.close();

			for (int i = 0; i < cases.size(); i++)
				System.out.println(((Case) cases.get(i)).getName() + ": " + ((Case) cases.get(i)).getOverallResult());

			pw = new PrintWriter(results + File.separator + "report.xml", "UTF-8");
			pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			pw.println("<testsuite>");
			for (int i = 0; i < cases.size(); i++)
				((Case) cases.get(i)).GenerateReport(pw);
			pw.println("</testsuite>");
			pw.close();
		}
		catch (Exception ex)
		{
			// A failure while writing is logged, and the contexts are still cleaned up afterwards.
			Util.writeLog(ex);
		}
		RunningContextService.cleanup();
	}
}
