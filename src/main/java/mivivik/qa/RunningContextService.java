/*
 * Schedules queued test cases onto a pool of running-context providers. init builds the pool and
 * starts a daemon loop in run that, every five seconds, gives each ready queued Method a free
 * provider and launches it on a Worker thread. readyForRun feeds the static case queue, which is
 * guarded by its own monitor, while getAvailableProvider reserves providers under the class lock.
 * cleanup cleans up every provider and ends the loop.
 */
package mivivik.qa;

import mivivik.qa.configuration.RuntimeSharing;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public class RunningContextService implements Runnable{
	
	
	/**
	 * Filled only by init, whose first entry is a LocalRunningContextProvider.
	 */
	private static ArrayList runningContexts = new ArrayList();
	/**
	 * Cases waiting to be launched; callers add to it and the scheduler removes launched ones.
	 */
	private static ArrayList case_queue = new ArrayList();
	
	RunningContextService service = null;
	/**
	 * Set by cleanup to end the scheduler loop, and cleared by init before a new loop starts.
	 */
	private static boolean stopped = false;
	
	public static void init(int size,String providerName,Properties prop) throws Exception{
		RunningContextProvider context = new LocalRunningContextProvider();
		context.initAdaptor(prop);
		runningContexts.add(context);
		// Post-decrement runs this size-1 times, so the pool totals size providers when all load:
		// size 3 gives the local one plus two of providerName, and size 1 or less gives only the
		// local one.
		while(size --> 1){
			try{
				Util.writeLog("Initializing "+providerName);
				context = (RunningContextProvider)Class.forName(providerName).newInstance();
				context.initAdaptor(prop);
				runningContexts.add(context);
			}catch(Exception ex){
				// A provider that fails to load or initialize is left out, so the pool may be
				// smaller than size.
				Util.writeLog("Error when initializing "+providerName+". Skip it.");
				Util.writeLog(ex);
			}
		}
		
		stopped = false;
		Thread rct = new Thread(new RunningContextService());
		rct.setDaemon(true);
		rct.start();
	}
	
	public static void cleanup(){
		Iterator iterator = runningContexts.iterator();
		while(iterator.hasNext()){
			RunningContextProvider context = (RunningContextProvider)iterator.next();
			context.cleanup();
		}
		// The loop notices this only after its current five-second sleep.
		stopped = true;
	}
	
	
	/**
	 * The class lock makes the check and the reserve one step, so two callers of this method
	 * cannot reserve the same provider; returns the first free one in pool order, or null.
	 */
	public static synchronized RunningContextProvider getAvailableProvider(){
		Iterator iterator = runningContexts.iterator();
		while(iterator.hasNext()){
			RunningContextProvider provider = (RunningContextProvider)iterator.next();
			if(provider.isAvailable()){
				provider.reserve();
				return provider;
			}
		}
		return null;
	}
	

	
	
	public static  void readyForRun(Method m){
		synchronized(case_queue){
			case_queue.add(m);
		}
	}
	
	public void run()
	{
	    int idle = 0;
	    while (!stopped)
	    {
	        ArrayList torun = new ArrayList();
	        
	        // TestCase.afterAll reads this flag to decide whether afterAllSuites runs; it is true
	        // when fewer than two cases are waiting.
	        if(case_queue.size() < 2)
	        {
                RuntimeSharing.setSharedData("enable_after_suite", true);
	            
	        }
	        else
	        {
	            RuntimeSharing.setSharedData("enable_after_suite", false);
	        }
	        
	        synchronized (case_queue)
	        {
	            Iterator iterator = case_queue.iterator();
	            while (iterator.hasNext()){
	                Method m = (Method)iterator.next();
	                if(m.isReady()){
	                    // A ready case with no free provider stays queued and is tried again on
	                    // the next pass.
	                    RunningContextProvider provider = getAvailableProvider();
	                    if(provider != null){
	                        m.bindRunningContextProvider(provider);
	                        Thread wt = new Worker(m);
	                        wt.setDaemon(true);
	                        wt.start();
	                        
	                        // Launched cases are removed only after the loop, because removing
	                        // them from the list mid-iteration would break the iterator.
	                        torun.add(m);
	                    }
	                }
	            }
	            // remove launched cases from queue
	            case_queue.removeAll(torun);
	            
	            // cross check case status once no provider has been busy for a while
	            iterator = runningContexts.iterator();
	            while(iterator.hasNext()){
	                RunningContextProvider provider = (RunningContextProvider)iterator.next();
	                if(!provider.isAvailable())
	                    idle = 0;
	            }
	            
	            // Any reserved provider resets idle to 0. Because of the post-increment, the
	            // crosscheck first runs on the fifth pass in a row with every provider free (idle
	            // values 0 to 3 fail, 4 passes), which is about 20 seconds, and then on each
	            // further idle pass.
	            if(idle++ > 3)
	            {
	                crosscheckCaseStatus();
	            }

	        }
	        
	        try{
	            Thread.currentThread().sleep(5000);
	        }catch(Exception ex){}
	    }
	}

	/**
	 * Called inside the case_queue lock. Any dependency of a queued case that has no recorded
	 * status and does not name another queued case is marked FAIL, so it gets a definite status
	 * instead of staying unknown.
	 */
	private void crosscheckCaseStatus()
	{
	    ArrayList casenames = new ArrayList();
	    Iterator iterator = case_queue.iterator();
	    while(iterator.hasNext())
	    {
	        Method m = (Method)iterator.next();
	        casenames.add(m.getName());
	    }
	    
	    iterator = case_queue.iterator();
	    while(iterator.hasNext())
	    {
	        Method m = (Method)iterator.next();
	        ArrayList deps = m.getDepenency();
	        Iterator it = deps.iterator();
	        while(it.hasNext())
	        {
	            String dep = (String)it.next();
	            if(TestRunner.getCaseStatus(dep) == null)
	            {
	                if(casenames.contains(dep))
	                {
	                    // should in dependency waiting queue
	                }
	                else
	                {
	                    // mark as failed
	                    TestRunner.setCaseStatus(dep, "FAIL");
	                    Util.writeLog(dep+" is neither in waiting queue nor in finished case list. We are not able to decide its status. Mark as FAIL");
	                }
	            }
	        }
	    }
	}
	
	/**
	 * Runs on a daemon thread. Each attempt is recorded and run with its timeout, and the attempts
	 * repeat while the case asks for a retry. The bound provider is kept across attempts and
	 * released after the last one.
	 */
	private class Worker extends Thread{
		private Method method = null;
		public Worker(Method m){
			this.method = m;
		}
		
		public void run(){
			do{
				method.startRecording();
				method.runWithTimeout();
				method.stopRecording();

			}while(method.needRetry());
			method.releaseRunningContextProvider();
		}
		
	}
}
