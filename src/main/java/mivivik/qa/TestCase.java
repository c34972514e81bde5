/*
 * Base class for test cases: subclasses override the empty lifecycle hooks and call the assertion,
 * reporting, logging and browser helpers. The helpers find the Adaptor and the owning Method in a
 * per-thread map set by attachContext, and on a thread without that map they print to standard
 * output or do nothing. The screenshot property decides when reports capture screenshots. A
 * background thread polls the registered monitors. Java serialization saves and restores both the
 * case itself and TestRunner's case-status table.
 */
package mivivik.qa;

import mivivik.qa.configuration.RuntimeSharing;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class TestCase implements Runnable, Serializable {
	
	protected Properties prop = new Properties();
	
	/**
	 * Transient fields are skipped by serialization, and restoreFromSnapshot rebuilds monitors and
	 * context.
	 */
	private transient volatile boolean stop = false;
	
	private transient List monitors = Collections.synchronizedList(new ArrayList());
	
	
	private transient Thread m_t = null;
	
	/**
	 * Each thread sees its own map, so the adaptor and parent are visible only on threads that
	 * called attachContext.
	 */
	private transient ThreadLocal context = new ThreadLocal();

    private String screenshot_switch = null;
    
    /**
     * Holds whatever beforeAll threw; the error is stored here instead of being thrown.
     */
    private Throwable bfex = null;
    
    
    private boolean beforeAllExecuted = false;
    public synchronized Throwable getBeforeAllError()
    {
        return bfex;
    }
    
    /**
     * The flag is set before the call and under the instance lock, so beforeAll runs at most once
     * per instance, even if it throws or several threads call this.
     */
    public synchronized void runBeforeAll()
    {
        try
        {
            if(!beforeAllExecuted)
            {
                beforeAllExecuted = true;
                this.beforeAll();
            }
        }
        catch(Throwable ex)
        {
            bfex = ex;
        }
    }
    
	
	public void attachContext(HashMap context){
		this.context.set(context);
	}
	
	private Adaptor adaptor(){
		HashMap _context = (HashMap)context.get();
		return _context != null ? (Adaptor) _context.get("adaptor") : null;
	}
	
	private Method parent(){
		HashMap _context = (HashMap)context.get();
		return _context != null ? (Method) _context.get("method") : null;
	}
	
	public void setDefaultCaseTimeout(int timeout){
		// Writes a static field of Method, so it changes the default for every case, not only this
		// one.
		mivivik.qa.Method.defaultCaseTimeout = timeout;
	}
	
	public Object openURL(String url) {
		Object o = null;
		if(adaptor() != null){
			// One retry: if the second attempt also fails, that exception is not caught and
			// reaches the caller.
			try{
				o = adaptor().openURL(url);
			}catch(Exception ex){
				Util.writeLog("Fail to open browser, trying again...");
				Util.writeLog(ex);
				o = adaptor().openURL(url);
			}
		}
		return o;
	}
	
	public Object openURL(String url,Map cookies) {
		Object o = null;
		if(adaptor() != null){
			
			try{
				o = adaptor().openURL(url,cookies);
			}catch(Exception ex){
				Util.writeLog("Fail to open browser, trying again...");
				o = adaptor().openURL(url,cookies);
			}
		}
		return o;
	}
	
	public void closeBrowser() {
		if(adaptor() != null){
			adaptor().closeBrowser();
		}
		
	}
	
	public Object getSelenium() {
		if(adaptor() != null){
			return adaptor().getSelenium();
		}else{
			return null;
		}
		
	}
	
	public Object driver(){
		return getSelenium();
	}
	
	public void fail(String msg) throws AssertionError{
		throw new AssertionError(msg);
	}
	
	public void verifyTrue(boolean test){
		verifyTrue(test,"verifyTrue is passed","verifyTrue is failed");
	}
	
	/**
	 * Reports and carries on, unlike assertTrue, which throws and ends the test.
	 */
	public void verifyTrue(boolean test,String trueMsg,String falseMsg){
		if(test)
			reportPass(trueMsg);
		else
			reportFail(falseMsg);
		
	}
	
	public void assertTrue(boolean test) throws AssertionError{
		assertTrue(test,"assertTrue is failed");
	}
	
	public void assertTrue(boolean test,String falseMsg) throws AssertionError{
		if(!test){
			throw new AssertionError(falseMsg);
		}
	}
	
	public void assertEquals(String s1,String s2) throws AssertionError{
		assertEquals(s1,s2,"assertEquals is failed");
	}
	
	public void assertEquals(String s1,String s2,String falseMsg) throws AssertionError{
		// Null-safe: two nulls count as equal, while a null and a non-null string do not.
		if(s1 == null ? s2 != null : !s1.equals(s2) )
			throw new AssertionError(falseMsg);
	}
	
	
	public void writeLog(String msg){
		if(parent() != null)
			parent().writeLog(msg);
		else
			System.out.println(msg);
		
	}
	
	public void writeLog(Throwable ex){
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		if(parent() != null)
			parent().writeLog(sw.toString());
		else
			System.out.println(sw.toString());
	}
		
	// test logic reporting
	public void reportPass(String msg) {
		// Nothing is reported without a parent. Screenshot policy: PASS captures only on ALL, WARN
		// captures on ALL or WARN, and FAIL and CNR capture on anything but NONE. The property is
		// compared directly, so it must be set while a parent is attached.
		if(parent() != null){
			parent().writeReport("PASS:"+msg);
            if(getProperty("screenshot").equals("ALL") )
                captureScreen();
		}
	}
	
	public void reportFail(String msg) {
		if(parent() != null){
			parent().writeReport("FAIL:"+msg);
			if(! getProperty("screenshot").equals("NONE")  )
				captureScreen();
			// FAIL and CNR mark the owning Method failed; PASS and WARN leave it alone.
			parent().markFailed();
		}
	}
	
	public void reportWarning(String msg) {
		if(parent() != null){
			parent().writeReport("WARN:"+msg);
			if( getProperty("screenshot").equals("ALL") || getProperty("screenshot").equals("WARN") )
				captureScreen();
		}
	}
	
	public void reportCNR(String msg) {
		if(parent() != null){
			parent().writeReport("CNR:"+msg);
			if(! getProperty("screenshot").equals("NONE")  )
				captureScreen();
			parent().markFailed();
		}
	}
	
	public void reportFail(String msg,Throwable ex) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		if(parent() != null){
			parent().writeReport("FAIL:"+msg+"\n"+sw.toString());
			if(! getProperty("screenshot").equals("NONE")  )
				captureScreen();
			parent().markFailed();
		}
	}
	
	public void reportWarning(String msg,Throwable ex) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		if(parent() != null){
			parent().writeReport("WARN:"+msg+"\n"+sw.toString());
			if( getProperty("screenshot").equals("ALL") || getProperty("screenshot").equals("WARN") )
				captureScreen();
		}
	}
	
	public void reportCNR(String msg,Throwable ex) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		if(parent() != null){
			parent().writeReport("CNR:"+msg+"\n"+sw.toString());
			if(! getProperty("screenshot").equals("NONE")  )
				captureScreen();
			parent().markFailed();
		}
	}
	
	public void captureScreen(){
		if(parent() != null)
			parent().captureScreen();
	}
	
	public void captureScreen(String fname){
		if(parent() != null)
			parent().captureScreen(fname);
	}
	
	public void enableScreenshot(boolean enabled){
        synchronized (prop)
        {
            // The first call remembers the current setting so that enabling can restore it: with
            // screenshot=FAIL, disabling sets NONE and a later enable brings back FAIL.
            if(screenshot_switch == null)
            {
                screenshot_switch = prop.getProperty("screenshot");
            }

            if(enabled){
                prop.setProperty("screenshot",screenshot_switch);
            }else{
                prop.setProperty("screenshot","NONE");
            }
        }
	}
	
	public void setPropeties(Properties prop){
		synchronized(this.prop){
			// Merges the two sets: given keys override existing ones, and all other keys remain.
			this.prop.putAll(prop);
		}
	}
	
	public void setup() throws Exception {

	}

	public void cleanup() throws Exception {

	}
	
	public void beforeAll() throws Exception{
		
	}
	
	public void afterAll() throws Exception{
        // afterAllSuites runs only when the scheduler last saw fewer than two queued cases.
        if (RuntimeSharing.getSharedBoolean("enable_after_suite"))
            this.afterAllSuites();
	}
 
    public void afterAllSuites() {}
	
	public void onError(){
		
	}
	
	public void addMonitor(Monitor m){
		// Adds the newest monitor first. The polling thread starts with the first monitor, and
		// removeMonitor stops it when the list empties.
		monitors.add(0,m);
		if(monitors.size() == 1)
			startMonitor();
	}
	

	public void removeMonitor(Monitor m){
		monitors.remove(m);
		if(monitors.size() == 0)
			stopMonitor();
	}
	
	
	public void run() {
		while(!stop){
			// Works on a copy, so monitors can be added or removed while a round runs.
			Object[] ms = monitors.toArray();
			for(int i=0;i<ms.length;i++){
				Monitor m = (Monitor)ms[i];
				m.execute();
			}
			try{
				Thread.currentThread().sleep(2000);
			}catch(Exception ex) {}
		}
		
	}
			
	
	private void startMonitor(){
		if( m_t == null){
			stop = false;
			m_t = new Thread(this);
			m_t.start();
		}
	}
	
	private void stopMonitor(){
		try{
			stop = true;
			if( m_t!= null){
				// Blocks until the polling thread sees stop, which can take up to one two-second
				// sleep plus any monitor still running.
				m_t.join();
				m_t = null;
			}
		}catch(Exception ex) {}
	}

	public  void destroy() throws Exception {
		this.stopMonitor();
		this.closeBrowser();
	}
	
	public String getProperty(String key)
	{
		synchronized(prop){
			return prop.getProperty(key);
		}
		
	}
	
	public void createSnapshot(String filename) throws Exception{
		// Transient fields are not written, and every other field of the runtime class must be
		// serializable or the write throws.
		try (FileOutputStream out = new FileOutputStream(filename); ObjectOutputStream oos = new ObjectOutputStream(out)) {
			oos.writeObject(this);
		}
	}
	
	public TestCase restoreFromSnapshot(String filename) throws Exception{
		TestCase obj;
		try (FileInputStream in = new FileInputStream(filename); ObjectInputStream ois = new ObjectInputStream(in)) {
			obj = (TestCase) ois.readObject();
		}
		// Deserialization leaves the transient fields null. They are rebuilt, and the calling
		// thread's adaptor and Method are attached, so the restored case reports through the same
		// parent.
		obj.context = new ThreadLocal();
		obj.monitors = Collections.synchronizedList(new ArrayList());
		HashMap context = new HashMap();
		context.put("adaptor", this.adaptor());
		context.put("method", this.parent());
		obj.attachContext(context);
		return obj;
	}
	
	public void persistDependencyTable(String filename) throws Exception{
		try (FileOutputStream out = new FileOutputStream(filename); ObjectOutputStream oos = new ObjectOutputStream(out)) {
			oos.writeObject(TestRunner.caseStatus);
		}
	}
	
	
	public void restoreDependencyTable(String filename)  throws Exception{
		try (FileInputStream in = new FileInputStream(filename); ObjectInputStream ois = new ObjectInputStream(in)) {
			// Merges into the live table: loaded entries overwrite matching names, and all other
			// entries stay.
			TestRunner.caseStatus.putAll((Map) ois.readObject());
		}
	}
	
	public void doStep(String step){
		if(parent() != null){
			// Passes the current wall-clock time in milliseconds as the step's start time.
			long starttime = new Date().getTime();
			parent().doStep(step, starttime);
		}
	}
	
	
}
