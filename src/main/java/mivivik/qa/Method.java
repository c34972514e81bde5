/*
 * Runs one test method of a TestCase object by reflection and records its outcome. The constructor
 * resolves timeouts, dependency names and video retention from annotations and properties.
 * runWithTimeout runs beforeAll, checks dependencies and starts a daemon thread whose run()
 * performs setup, annotated setup methods, the test, teardown methods and cleanup, while the
 * caller polls once a second against the timeout. Outcomes are shared through TestRunner's case
 * status table and through the report list, which the report methods fill and getOverallResult,
 * GenerateSummary and GenerateReport read. needRetry resets per-run state so the same object can
 * run again.
 */
package mivivik.qa;

import mivivik.qa.configuration.RuntimeSharing;

import com.google.common.xml.XmlEscapers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
   generic test method class, stands for a test case
   normally, a testcase object contains multiple Method. Each method presents one test case
*/
public class Method implements Runnable
{

    /**
       constructor
     */
    public Method(String casename, String name, String desc, 
				  String home_dir, TestCase testcaseobj, int retry) throws Exception
    {
		this.casename = casename;
		this.name     = name;
		this.desc     = desc;
		this.home_dir = home_dir;
		// Per-method debug log path; for example, home_dir "/runs/c1" and name "testLogin" give
		// "/runs/c1/testLogin.log" on Unix. dumpLogs appends to it.
		this.logFile  = home_dir + File.separator + name + ".log";
		this.testcaseobj = testcaseobj; 
		this.retry 		 = retry;
		
		// A class-level Timeout sets caseTimeout; otherwise defaultCaseTimeout (600) is used.
		// getMethodTimeout recomputes this on each run.
		Timeout to = testcaseobj.getClass().getAnnotation(Timeout.class);
		if (to != null)
			caseTimeout = to.value();
		else
			caseTimeout = defaultCaseTimeout;
		
		// ADF timeout precedence is the class ADFTimeout annotation, then the ADF_TIMEOUT system
		// property, then defaultADFTimeout. The property text must parse as an int, or the
		// constructor throws NumberFormatException.
		ADFTimeout adfto = testcaseobj.getClass().getAnnotation(ADFTimeout.class);
		if (adfto != null)
			adfTimeout = adfto.value();
		else
			adfTimeout = Integer.parseInt(System.getProperty("ADF_TIMEOUT") == null? "" + defaultADFTimeout : System.getProperty("ADF_TIMEOUT"));
		
		// Declared methods are tried first, so non-public methods of the class itself are found;
		// public inherited ones fall back to getMethod. A NoSuchMethodException thrown by
		// getMethod leaves the constructor directly, because the sibling catch does not cover it.
		// The test method must take no parameters.
		try
		{
			testMethod = testcaseobj.getClass().getDeclaredMethod(name);
		}
		catch(NoSuchMethodException ex)
		{
			testMethod = testcaseobj.getClass().getMethod(name);
		}
		catch (Exception ex)
		{
			throw new Exception("Can't instantiate " + name + ". Make sure the method name is spelled correctly:" + ex);
		}
		
		// Names are semicolon separated; for example, "login;search" adds "login" and "search" to
		// deps, and isReady waits on them.
		Depend d = testMethod.getAnnotation(Depend.class);
		if (d != null)
		{
			String   d_v     = d.value();
			String[] d_names = d_v.split(";");
			for (String d_name : d_names)
			{
				deps.add(d_name);	
			}	
		}
		
		// RunAfter names also go into deps, so they delay readiness. checkDependency reads only
		// Depend, so a failed RunAfter target does not block this case.
		RunAfter ra = testMethod.getAnnotation(RunAfter.class);
		if (ra != null)
		{
			String   ra_v     = ra.value();
			String[] ra_names = ra_v.split(";");
			for (String ra_name : ra_names)
			{
				deps.add(ra_name);	
			}	
		}

		Video va = testMethod.getAnnotation(Video.class);
		String va_v = null;
		if (va != null)
		{
			va_v = va.value(); 
		}

		//get video retention from the test case properties
		if (testcaseobj.getProperty("video") != null)
		{
			// A video property on the test case replaces the default "NONE".
			video_retention = testcaseobj.getProperty("video");
		}
		// if video_retention come from test case annotation, it should have higher priority than the property
		if (va_v != null)
		{
			// The method's Video annotation, applied last, overrides the property.
			video_retention = va_v;
		}

		// Any value other than NONE, in any case, enables video; for example, "FAIL" or "ALL".
		// GenerateReport later compares the value with the case status.
		if (!"NONE".equalsIgnoreCase(video_retention))
		{
			video_enabled = true;
		}
    }
    
    /**
       get name of this method
     */
    public String getName()
    {
        return name;
    }

    /**
       set dependency
       @param dep name of the method this one depends on
     */
    public void addDependency(String dep)
    {
	deps.add(dep);	
    }
    
    /**
       add depencency
       @param deps a ArrayList of dependencies
    */
    public void addDependency(ArrayList deps)
    {
		// Entries are appended as given, so duplicates are kept.
		this.deps.addAll(deps);
    }
    
    /**
       get the actually start time
       @return start time in millisec
     */
    public long getStartTime()
    {
		return starttime;
    }
    
    /**
       get end time
       @return end time in millisec
     */
    public long getEndTime()
    {
		return endtime;
    }
    
    /**
     * terminate the test 
     * @param t terminate time
     */
    public void terminateTest(long t)
    {
    	// A case stopped before it started gets starttime equal to endtime, so its elapsed time is
    	// 0.
    	if (starttime == 0)
    		starttime = t;
    	endtime = t;
    	TestRunner.setCaseStatus(name, "FAIL");
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //Report Handling
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
       mark this test failed
     */
    public void markFailed()
    {
	failed = true;
    }

    /**
       write debug logs
       @param msg Message to write
     */
    public void writeLog(String msg)
    {		
		// Lines accumulate in memory until the buffer passes 1000 chars. They are then appended to
		// logFile and the buffer is replaced, so earlier chunks stay in the file.
		log.append(Util.getCurrentTime() + "[Thread " + Thread.currentThread().getId() +"] - " + msg + "\n");
	    if(log.length() > 1000)
	    	{
                dumpLogs();
                log = new StringBuilder(1000);
	    	}
    }
    
    /**
       write report. Like Pass, Fail
       @param msg Message to write
     */
    public void writeReport(String msg)
    {
		// Entries carry a PASS:, FAIL:, WARN: or CNR: prefix, which getOverallResult and
		// GenerateReport use to classify them.
		report.add(msg);
    }
	
    /**
       add pass statement to report
     */
    public void reportPass(String msg)
    {
    	writeReport("PASS:" + msg);
    	// The screenshot property must be set, because equals is called on it. ALL captures on
    	// pass. FAIL captures unless the value is NONE. WARN captures for ALL or WARN.
    	if(testcaseobj.getProperty("screenshot").equals("ALL"))
		{
    		captureScreen();
		}
    }
    
    /**
       add fail statement to report
     */
    public void reportFail(String msg)
    {
		writeReport("FAIL:" + msg);
		if(!testcaseobj.getProperty("screenshot").equals("NONE"))
		{
			captureScreen();
		}
		// failed is read by run() after the test method returns, so a reported failure yields
		// status FAIL even when no exception was thrown.
		markFailed();
    }
	
    /**
       add warning statement to report
     */
    public void reportWarning(String msg)
    {
    	writeReport("WARN:" + msg);
    	if(testcaseobj.getProperty("screenshot").equals("ALL") || testcaseobj.getProperty("screenshot").equals("WARN"))
		{										
    		captureScreen();
		}		
    }

    /**
       add Could not run statement to report
     */
    public void reportCNR(String msg)
    {
    	// Records a could-not-run entry and marks the method failed; no screenshot is taken.
    	writeReport("CNR:" + msg);
    	if(testcaseobj.getProperty("screenshot").equals("NONE"))
		{
		}
		markFailed();
    }

	/**
       add fail statement to report, with backtrace
       @param ex Exception
     */
    public void reportFail(String msg, Throwable ex)
    {
		// The full stack trace is rendered to text and stored after the message on a new line.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		writeReport("FAIL:" + msg + "\n" + sw.toString());
		if(!testcaseobj.getProperty("screenshot").equals("NONE"))
		{
			captureScreen();
		}
		markFailed();
    }

	/**
       add warning statement to report, with backtrace
       @param ex Exception
     */
    public void reportWarning(String msg, Throwable ex)
    {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
    	writeReport("WARN:" + msg + "\n" + sw.toString());
    	if(testcaseobj.getProperty("screenshot").equals("ALL") || testcaseobj.getProperty("screenshot").equals("WARN"))
		{										
    		captureScreen();
		}		
    }

	/**
       add Could not run statement to report
     */
    public void reportCNR(String msg, Throwable ex)
    {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
    	writeReport("CNR:" + msg + "\n" + sw.toString());
    	if(testcaseobj.getProperty("screenshot").equals("NONE"))
		{
		}
		markFailed();
    }

	/**
	 * check the dependency status, return true if dependency is ok.
	 * @param fail_when_notrun  mark this case failed when dependent case not run
	 * @return false if a dependent case failed or (when requested) was not executed
	 */
	 public boolean checkDependency(boolean fail_when_notrun)
	 {
		 // Reads the Depend annotation again rather than deps, so names added through
		 // addDependency or RunAfter are not checked here.
		 Depend d = testMethod.getAnnotation(Depend.class);
		 if (d != null)
		 {
			 String d_v = d.value();
			 String[] d_names = d_v.split(";");
			 for (String d_name : d_names)
			 {
				 // A null status means the dependency has not run, which blocks only when
				 // fail_when_notrun is true. For example, if "login" has status FAIL, this case
				 // gets a CNR entry, status FAIL, and false is returned.
				 if (TestRunner.getCaseStatus(d_name) == null && fail_when_notrun)
				 {
					 reportCNR("Case " + name + " can not run due to dependent case(" + d_name + ") was not executed");
					 // Setting both times keeps the elapsed time at 0 for a case that never
					 // started, and endtime > 0 lets isDone return true.
					 endtime = new Date().getTime();
					 if (starttime == 0)
					 	starttime = endtime;
					 TestRunner.setCaseStatus(name, "FAIL");
					 return false;
				 }
				 if ("FAIL".equals(TestRunner.getCaseStatus(d_name)))
				 {
					 reportCNR("Case " + name + " can not run due to dependent case(" + d_name + ") fail");
					 endtime = new Date().getTime();
					 if (starttime == 0)
					 	starttime = endtime;
					 TestRunner.setCaseStatus(name, "FAIL");
					 return false;
				 }
			 }
			 return true;
		 }
		 return true;
	 }

	 /**
	  * return all dependency for case
	  */
	 public ArrayList getDepenency()
    {
    	return deps;
    }
	
	/**
	 * check whether every dependency already has a status
	 */
	public boolean isReady()
	{
		// True once every name in deps has any status, pass or fail; an empty deps list is ready
		// immediately.
		Iterator iterator = deps.iterator();
		while (iterator.hasNext())
		{
			String dep = (String)iterator.next();
			if (TestRunner.getCaseStatus(dep) == null)
				return false;
		}
		return true;
	}
	
	public boolean isDone()
	{
		// Done requires both a recorded status and a nonzero endtime.
		if (TestRunner.getCaseStatus(name) != null && endtime > 0)
			return true;
		else
			return false;
	}

	public void bindRunningContextProvider(RunningContextProvider provider)
	{
		// The provider supplies the adaptor and display used by run, captureScreen and
		// startRecording, so it must be bound before running. An API provider turns video off.
		runningContextProvider = provider;
		if (runningContextProvider instanceof APIRunningContextProvider)
		{
			//no video when call API directly
			video_enabled = false;
		}
	}

	public void releaseRunningContextProvider()
	{
		// Requires a bound provider; afterwards captureScreen does nothing until another is bound.
		runningContextProvider.release();
		runningContextProvider = null;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//Execution handling
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private int getMethodTimeout()
	{
		// The class-level value, or the default, is stored in caseTimeout. A method-level Timeout
		// changes only the returned value; for example, class 600 and method 120 return 120 and
		// leave caseTimeout at 600. The units are seconds, as runWithTimeout multiplies by 1000.
		int timeout = 0;
		Timeout to = testcaseobj.getClass().getAnnotation(Timeout.class);
		if (to != null)
			timeout = to.value();
		else
			timeout = defaultCaseTimeout;
		caseTimeout = timeout;

		to = testMethod.getAnnotation(Timeout.class);
		if (to != null)
			timeout = to.value();
		return timeout;
	}

	public boolean needRetry()
	{
		// Each true result uses up one retry, so retry 2 allows two more attempts. run and
		// runWithTimeout write a final status only when retry is 0, so a failed attempt with
		// retries left leaves the status unset.
		if(retry > 0 )
		{
			//resetup
			reset();
			Util.writeLog("Test is failed. Going to retry "+retry+ " times");
			retry = retry - 1;
			return true;
		}
		else
		{
			return false;
		}
	}

	private void reset()
	{
		// Clears per-run results and times but keeps deps, testMethod and the bound provider. It
		// then pauses one second before the next attempt.
		log = new StringBuilder(1000);
		report = new ArrayList();
		screenshots = new ArrayList();
		starttime = 0;
		endtime = 0;
		runned = false;
		failed = false;
		skipped = false;
		video_proc = null;
		try
		{
			Thread.sleep(1000);
		}
		catch(InterruptedException ex)
		{}
	}

	/**
	 * run the test
	 */
    public void runWithTimeout()
    {
		//set this testcase as the current case. Other module can access all test case related objects
		//though RuntimeSharing.getSharedDataForCurrentThread
		RuntimeSharing.setSharedDataForCurrentThread("_Current_TestCase", testcaseobj);
		// Both starttime and the timeout base s are taken before beforeAll, so its duration counts
		// toward elapsed time and the timeout.
		starttime = new Date().getTime();
		Util.writeLog("running method " + name);
		
		Date s = new Date();	
		testcaseobj.runBeforeAll();
	    
		Throwable bfex = testcaseobj.getBeforeAllError();
		if (bfex != null)
		{
			// The entry is stored with a FAIL: prefix, so getOverallResult reports Failed, not
			// CNR, despite the message text.
			reportFail("CNR due to beforeAll method is failed", bfex);	
			endtime = new Date().getTime();
	    	TestRunner.setCaseStatus(name, "FAIL");
	    	return;
		}

		// Also refreshes caseTimeout before the dependency check.
		int methodTimeout = getMethodTimeout();

		//based on this case prefer setting, change ADF_TIMOUT value
		int methodADFTimeout = adfTimeout;
		ADFTimeout adfto = testMethod.getAnnotation(ADFTimeout.class);
		if (adfto != null)
			methodADFTimeout = adfto.value();

		//check the dependency
		if (!checkDependency(true))
		{
			// checkDependency has already set the status and times, and ADF_TIMEOUT is not yet
			// changed, so there is nothing to restore.
			return;
		}
		
		// setProperty returns the previous value, which is restored at the end. The property is
		// JVM wide, so other threads see this value meanwhile.
		String oldADFTimeout = System.setProperty("ADF_TIMEOUT", "" + methodADFTimeout);

		// The test body runs in run() on a daemon thread while this thread polls its state.
		Thread mt = new Thread(this);
		mt.setDaemon(true);
    	mt.start();

		while(mt.getState() != Thread.State.TERMINATED)
		{
			try{Thread.sleep(1000);}catch(Exception ex){}
			
			// Elapsed milliseconds since s are compared with the timeout in milliseconds; for
			// example, 600 gives 600000. With one-second polling, the check fires up to about a
			// second late.
			if(new Date().getTime() - s.getTime() > methodTimeout * 1000)
			{					
				Util.writeLog("method " + name + "timeout!!!. Terminating...");
				mt.stop();
				reportFail("Case " + name + " timeout!!!");
				try
        		{
        			// Waits 60 seconds after stopping the thread before recording the end time.
        			Thread.sleep(60000);
        		}
        		catch(Exception ex)
        		{
        		}
				// With retries left, the status stays null so needRetry can run the method again.
				if (retry == 0)
	    	    	TestRunner.setCaseStatus(name, "FAIL");
				break;
			}
		}
			
    	// runned stops getOverallResult from adding its "CNR:time out!" entry.
    	endtime = new Date().getTime();
    	runned = true;

		//check the test status
		if (TestRunner.getCaseStatus(name) == null && retry == 0)
	    	TestRunner.setCaseStatus(name, "FAIL");

		Util.writeLog("finish running method " + name);
		// With no earlier value the property is cleared, since setProperty rejects a null value.
		if (oldADFTimeout != null)
			System.setProperty("ADF_TIMEOUT", oldADFTimeout);
		else
			System.clearProperty("ADF_TIMEOUT");
    }
    
    /**
     * test thread body: setup, test method, teardown and cleanup
     */
    public void run()
    {
		// Repeated from runWithTimeout because this body runs on the new thread, and the data is
		// stored for the current thread.
		RuntimeSharing.setSharedDataForCurrentThread("_Current_TestCase", testcaseobj);
		RuntimeSharing.setSharedDataForCurrentThread("_Current_Test", name);
		// The adaptor is null in API mode, so it is shared only when present.
		if (runningContextProvider.getAdaptor() != null) //non-api calling mode, set adaptor object as shared data
			RuntimeSharing.setSharedDataForCurrentThread("_Current_Adaptor", runningContextProvider.getAdaptor());

		String status = null;	
		// The context gives the test case access to this Method and the adaptor.
		HashMap context = new HashMap();
		context.put("method", this);
		context.put("adaptor", runningContextProvider.getAdaptor());
		testcaseobj.attachContext(context);
		
		boolean setup_ok = true;
		
		try
		{
			// afterAll runs without the common setup and, below, without cleanup.
			if (!"afterAll".equalsIgnoreCase(name))
			{
				Util.writeLog("invoking setup method ");
				testcaseobj.setup();
			}
		}
		catch(Throwable setupEx)
		{
			// A setup failure skips the test method, but teardown methods and cleanup still run.
			Util.writeLog("exception in setup method " + setupEx);
			testcaseobj.reportFail("exception in setup method", setupEx);
			status = "FAIL";
			setup_ok = false;
		}
		
		
		// Setup and teardown names are semicolon separated, no-argument methods declared on the
		// class itself (getDeclaredMethod, not inherited). Each one runs even if an earlier one
		// failed.
		SetupTeardown anno = testMethod.getAnnotation(SetupTeardown.class);
		if ( anno != null)
		{
	    	String anno_s = anno.setup();
	    	if (anno_s != null && !"".equals(anno_s))
	    	{
				String[] s_names = anno_s.split(";");
				for (String s_name : s_names)
				{
					try
					{
						Util.writeLog("invoking setup method " + s_name);
						java.lang.reflect.Method sm = testcaseobj.getClass().getDeclaredMethod(s_name);
						sm.invoke(testcaseobj);
					}
					catch(Throwable ignore)
					{
						Util.writeLog("exception when invoke method " + s_name + ignore);
						setup_ok = false;
						testcaseobj.reportFail("Setup method failed", ignore);
						status = "FAIL";
					}
				}
			}
		}
		
		if (setup_ok)
		{
			try
			{
				Util.writeLog("invoking test method " + name);
				Util.writeLog("Method: " + name + " is running at PORT " + runningContextProvider.getDisplay());
				// Exceptions thrown by the test arrive wrapped by reflection and are handled by
				// the Throwable catch below.
				testMethod.invoke(testcaseobj);
							
				Util.writeLog("orgnize steps of test method " + name);
				orgnizeSteps();

				if (failed)
					status = "FAIL";
				else
					status = "PASS";
			}
	    	catch(Throwable testEx)
	    	{
	    		//make sure the test cases get handled.
				testcaseobj.reportFail("Case "+ name +" failed" ,testEx);
				// onError runs only for exceptions from the test method or orgnizeSteps.
				testcaseobj.onError();
	    		status = "FAIL";
	    	}
		}
		
		if (anno != null)
		{		
			// Teardown failures are only logged and do not change the status.
			String anno_t = anno.teardown();
			if (anno_t != null && !"".equals(anno_t))
			{
				String[] t_names = anno_t.split(";");		
				for (String t_name : t_names)		
				{		
					try		
					{		
						Util.writeLog("invoking teardown method " + t_name);
						java.lang.reflect.Method tm = testcaseobj.getClass().getDeclaredMethod(t_name);		
						tm.invoke(testcaseobj);		
					}		
					catch(Throwable ignore)		
					{		
						Util.writeLog("exception when invoke method " + t_name + ignore);
					}
				}
			}	
		}
		if (status != null)
		{
			// PASS clears remaining retries, so it is always final. FAIL with retries left writes
			// no status; for example, retry 1 and FAIL leave the status null until the next
			// attempt.
			if("PASS".equals(status)) {
				retry = 0;
			}
			if(retry == 0) {
				TestRunner.setCaseStatus(name, status);
			}
		}
		// Cleanup failures are only logged.
		try
		{
			 // afterAll method and cleanup shouldn't be same.
			if(!"afterAll".equalsIgnoreCase(name)){
				Util.writeLog("invoking cleanup method ");
				testcaseobj.cleanup();
			}
		}
		catch(Throwable cleanupEx)
		{
			Util.writeLog("exception when invoke cleanup method " + cleanupEx);
		}
    }
    
	/**
       clear the report and request garbage collection
     */
    public void gc()
    {
		report.clear();
		System.gc();
    }
    
    /**
       organize testing steps. Like merge / reordering. Can be overwriten
    */
    public void orgnizeSteps()
    {
    }
    
    /**
       cache log to file
     */
    public void dumpLogs()
    {
    	try
    	{
            // Opened in append mode, so each flush adds to the file. println adds a newline after
            // each chunk.
            PrintWriter pw = new PrintWriter(new FileOutputStream(logFile, true));
            pw.println(log.toString());
            pw.close();
        }
        catch(Exception ex)
        {
			Util.writeLog(ex);
        }
    }
	
	/**
       generate summary
     */
    public void GenerateSummary(PrintWriter pw)
    {
		// Timestamps include milliseconds and zone offset. Elapsed time is in whole seconds; for
		// example, 2500 ms gives 2.
		SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS Z" );	  
		String starttimestamp = df.format(new Date(starttime));
		String endtimestamp   = df.format(new Date(endtime));   	
		pw.println("<test name=\"" + name + "\" result=\"" + getOverallResult() + "\" starttimestamp=\"" + starttimestamp + 
				   "\" endtimestamp=\"" + endtimestamp + "\" elapsed=\"" + (endtime - starttime)/1000 + "\"/>" );
	}

    /**
       generate final report
     */
    public void GenerateReport(PrintWriter pw)
    {
    	// Recordings shorter than 3 seconds are deleted. Longer ones are converted to mp4 and
    	// listed when retention is ALL or equals the case status, otherwise deleted. For example,
    	// retention "FAIL", status "PASS" and 10 s delete the .mov. The case status must be set
    	// here.
    	if (video_enabled)
    	{
    		Util.writeLog("=== STATUS: " + TestRunner.getCaseStatus(name));
    		//video keeps less than 3 seconds will be removed
    		if ((endtime - starttime)/1000 >= 3)
    		{
    			if ("ALL".equalsIgnoreCase(video_retention) ||
						TestRunner.getCaseStatus(name).equalsIgnoreCase(video_retention))
				{
					convert2mp4();
					screenshots.add(name + ".mp4");
				}
				else
				{
					File videoFile = null;
					try
					{
						Util.writeLog("=== DELETE: " + home_dir + File.separator + name + ".mov");
						videoFile = new File( home_dir + File.separator + name + ".mov");
						videoFile.delete();
					}
					catch (Exception e)
					{

					}

				}
			}
    		else
			{
				File videoFile = null;
				try
				{
					Util.writeLog("=== DELETE: " + home_dir + File.separator + name + ".mov");
					videoFile = new File( home_dir + File.separator + name + ".mov");
					videoFile.delete();
				}
				catch (Exception e)
				{

				}
			}
    	}

		// Report entries are split into regular output (msg) and failure text (err).
		String msg = "";
		String err = "";

		//output log
		dumpLogs();

		//generate the screenshot preview page
		generateScreenshot();
	
		pw.println("<test timestamp=\"" 
				   + Util.getCurrentTime(starttime) + "\" elapsed=\"" 
				   + (endtime - starttime)/1000 + "\" result=\"" 
				   + getOverallResult() + "\">");

		pw.println("<name>" + name + "</name>");
		// The description is escaped for XML content; the name is written as is.
		pw.println("<desc>" + XmlEscapers.xmlContentEscaper().escape(desc) + "</desc>");
		pw.println("<level></level>");
		pw.println("<type></type>");
		
		for (int i=0; i<report.size(); i++)
		{
			String line = (String) report.get(i);
            
            // convert to hex character references
            StringBuilder ConvertedLog = new StringBuilder(line.length() * 7);
            // Every character becomes a hex character reference, so "OK" becomes "&#x4f;&#x4b;",
            // and report text cannot break the surrounding XML.
            for (int j = 0;  j < line.length();  j++)
            {
                ConvertedLog.append("&#x");
                ConvertedLog.append(Integer.toHexString(line.charAt(j)));
                ConvertedLog.append(";");
            }            
	    	
	    	// FAIL and CNR entries go to the error element; PASS, WARN and any others go to
	    	// output.
	    	if (line.startsWith("FAIL:") || line.startsWith("CNR"))
	    	{
	    		err += ConvertedLog.toString() + "\n";
	    	}
	    	else
	    	{
	    		msg += ConvertedLog.toString() + "\n";
	    	}
		}
		
		pw.println("<output>");
		pw.println(msg);
		pw.println("</output>");
		// The error element appears only when at least one failing or CNR entry exists.
		if (err.length() != 0)
		{		
			pw.println("<error failure=\"true\" type=\"failure\">");
			pw.println(err);
			pw.println("</error>");
		}
		// Links are relative to the case directory's last path part; for example, "/runs/c1" gives
		// "c1/testLogin.log".
		String casedir = XmlEscapers.xmlAttributeEscaper().escape(new File(home_dir).getName());						   	
		pw.println("<system-out href=\"" + casedir + "/" + name + ".log\">log</system-out>");
		pw.println("<screenshot href=\"" + casedir + "/" + name + "_screenshot.html\">screenshot</screenshot>");
		pw.println("</test>");
		pw.flush();
    }
    
	/**
       check the pass, fail status of this testcase
     */
    public String getOverallResult()
    {	
		// A method that never ran and reported nothing gets a "CNR:time out!" entry, which changes
		// the report and possibly endtime. Any CNR entry wins at once; otherwise any FAIL gives
		// Failed, then any WARN gives Warning. For example, [PASS:a, WARN:b, FAIL:c] gives Failed.
		// Matching uses contains, not a prefix test.
		if (runned == false && report.size() == 0)
		{
			report.add("CNR:time out!");
			if (starttime > 0)
				endtime = new Date().getTime();
		}
		
		String ret = "Passed";
		
		for (int i = 0; i < report.size(); i++)
		{
			String line  = (String) report.get(i);
			//a test that was blocked and could not run is reported as CNR
			if (line.contains("CNR:"))
			{
				return "CNR";
			}				
			else if(line.contains("FAIL:"))
			{
				ret = "Failed";
			}
			else if (line.contains("WARN:") && ret.equals("Passed"))
			{
				ret = "Warning";
			}
		}		
		return ret;	
    }
    
    /**
       capture screen shot
     */
    public void captureScreen()
    {
    	// Without a bound provider there is no display, so no screenshot is taken.
    	if (runningContextProvider  == null)
    		return;
		try
		{
			// The file is named after the current epoch milliseconds and captured by a separate
			// JVM on the provider's display. Both output streams are drained on threads while
			// waitFor blocks. The name is listed after the process exits, whatever its exit code.
			String fn = new Date().getTime() + ".jpg";
			String javahome = System.getProperty("java.home");
			String classpath = testcaseobj.getProperty("classpath");
			String[] cmd = new String[]{javahome + "/bin/java", "mivivik.qa.util.ScreenShot", home_dir, fn};
			String[] env = new String[]{"DISPLAY=:" + runningContextProvider.getDisplay(), "CLASSPATH=.:" + classpath};
			Process p = Runtime.getRuntime().exec(cmd, env);
			new Thread(new OutputReader(p.getErrorStream())).start();
			new Thread(new OutputReader(p.getInputStream())).start();
	    	p.waitFor();
			screenshots.add(fn);
	    }
	    catch (Exception ex)
	    {
	    	Util.writeLog(ex);
	    }
    }

	/**
       capture screen shot
     */
    public void captureScreen(String fname)
    {
		// Only records an existing file name for the preview page; nothing is captured.
		screenshots.add(fname);
    }

    /**
       generate the screenshot preview page in the case directory
     */
    public void generateScreenshot()
    {
		try
		{
	    	String content = "<html><title>Screenshot Preview Page for Test Case - " + name;		    
	    	content += "</title><body><b><Strong>Screen shots for test case: " + name;
	    	content += "</Strong></b><table BORDER='0' WIDTH='100%' cellspacing='1' cellpadding='0'>";
		    	
	    	for(int i=0; i<screenshots.size(); i++)
			{
				String fn = (String)screenshots.get(i);
										
				content += "<TR bgcolor='White'>";
				content += "<TD align='center'>";
				// Names ending in .mp4 are embedded as video; all others are embedded as images.
				if (fn.endsWith(".mp4")) //video
				{
					content += "<a href='" + fn + "'><video width=200 height=150 controls><source src='" + fn + "' type='video/mp4'>" +
							   "Your browser does not support video tag.</video></a> </TD> </TR>";
				}
				else
				{
					content += "<a href='" + fn + "'><img src='" + fn + "'" + "width=200 height=150/></a> </TD> </TR>";
				}

				
			}
			content += "</table></body></html>";		    		
		    // The preview page is rewritten on each call.
		    PrintWriter pw = new PrintWriter(new FileOutputStream(home_dir + File.separator + name +"_screenshot.html"));
		    pw.println(content);
		    pw.close();
		}
		catch(Exception ex)
		{
	    	Util.writeLog(ex);
		}
    }
	
	/**
       start recording
     */
    public void startRecording()
    {
		// Recording runs in a separate JVM on the provider's display. If it fails to start, video
		// is disabled, so GenerateReport skips all video handling.
		if (video_enabled)
		{
			String javahome = System.getProperty("java.home");
			String classpath = testcaseobj.getProperty("classpath");
			String[] cmd = new String[]{javahome + "/bin/java", "mivivik.qa.Recording", home_dir, name};
			String[] env = new String[]{"DISPLAY=:" + runningContextProvider.getDisplay(), "CLASSPATH=.:" + classpath};
			try
			{
				video_proc = Runtime.getRuntime().exec(cmd, env);
				new Thread(new OutputReader(video_proc.getErrorStream())).start();
				new Thread(new OutputReader(video_proc.getInputStream())).start();
			}
			catch (IOException ioe)
			{
				Util.writeLog(ioe);
				video_enabled = false;
			}
		}
    }
    
    /**
       stop recording
     */
    public void stopRecording()
    {
		// Does nothing if video is off or recording never started.
		if (video_enabled && video_proc != null)
		{
	    	video_proc.destroy();
		}
    }
	
	public void convert2mp4()
	{
		VideoConverter converter = null;
		String videoFileName = home_dir + File.separator + name;
		File videoFile = null;
		try
		{
			videoFile = new File(videoFileName + ".mov");
			// Converts only an existing .mov, waits while the file is unreadable, then deletes the
			// original after encoding.
			if(videoFile.exists())
			{
				//wait until the file can be read
				while (!videoFile.canRead()){}
				converter = new VideoConverter(videoFileName + ".mov", videoFileName + ".mp4");
				converter.encode();
				//wait until the file can be read
				while (!videoFile.canRead()){}
				videoFile.delete();
			}
		}
		catch(Exception ex)
		{
			Util.writeLog("====" + ex.toString());
		}
	}

	public void setLaunchedBrowser()
	{
		launched_browser = true;
	}


    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //DEBUG
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void doStep(String str, long time)
    {        
		// Each step is kept in steps and also written to the log with a STEP: prefix.
		String step = Util.getCurrentTime(time) + " " + str;
		steps.add(step);
		writeLog("STEP: " + step);
    }    

    //parent testcase id
    private String casename = "";
    //test case id
    private String name = "";
    //test case description
    private String desc = "";
    //base dir of the class
    private String home_dir = "";
    //debug logs
    private String logFile = "";    
    //run time log collector
    private StringBuilder log = new StringBuilder(1000);
    //report_log collector
    private ArrayList report = new ArrayList();
    //screen shot collector
    private ArrayList screenshots = new ArrayList();
    //test case object
    private TestCase testcaseobj = null;    
    //test method timeout
    public static int defaultCaseTimeout = 600;
	public static int defaultADFTimeout  = 210;
    /**
     * Holds the class-level timeout, refreshed by getMethodTimeout.
     */
    public int caseTimeout;
	public int adfTimeout;
    //actual start running tieme
    private long starttime = 0;
    //actual end running time
    private long endtime = 0;
    //if this method has been executed
    private boolean runned = false;  
    private boolean failed = false;
    private boolean skipped = false;    
	private boolean video_enabled = false;
	/**
	 * NONE disables video; ALL keeps every recording; any other value keeps recordings whose case
	 * status matches it.
	 */
	private String video_retention = "NONE";
	/**
	 * Set by startRecording, destroyed by stopRecording and cleared by reset.
	 */
	private Process video_proc = null;
	private boolean launched_browser = false;
    private java.lang.reflect.Method testMethod = null;	
    /**
     * Names from Depend, RunAfter and addDependency, awaited by isReady.
     */
    private ArrayList deps = new ArrayList();
    private RunningContextProvider runningContextProvider = null;
    /**
     * Remaining retries, decremented by needRetry and zeroed by a pass.
     */
    int retry = 0;

    ///////////////////
    //Runtime Like Step
    private ArrayList steps = new ArrayList();
}
