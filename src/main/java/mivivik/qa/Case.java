package mivivik.qa;

import mivivik.qa.configuration.RuntimeSharing;

import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implementation Class of logical test case. Each test case may contain more than one actual test methods.
 * These test methods run sequentially when seq is set.
 */
public class Case implements Runnable {
	private String comp="";		// component
	private String subcomp="";	// subcomponent
	private String area="";		// area
	private String name="";		// name
	private String desc="";		// description
	private String datafile;	// external data file
	private String home_dir="";	// base directory for reports
	private String reportPath = ""; // report directory for this case
	private Properties prop = new Properties();					// properties, includes all defined variables and variables in datafile
	private long timestamp = (new Date()).getTime();				// timestamp at create
	private ArrayList methods = new ArrayList();				// test methods
	private TestCase testcaseobj=null;
	private boolean seq = false;								// whether sequential run test methods or not
	private String lastMethod =null;							// last test method name
	private Method afterAll;									// internal method to be executed after all test methods finished
	
	/** Constructor
	 * @param comp component
	 * @param subcomp subcomponent
	 * @param area area
	 * @param name case name
	 * @param desc description of the case
	 * @param classname test case class to be instantiated
	 * @param datafile external data files, separated by ';'
	 * @param home_dir base directory for reports
	 * @param prop_c default property set
	 * @param seq whether sequential run test methods
	 * @throws Exception if error occurs.
	 */
	public Case (String comp, String subcomp, String area, String name, String desc, String classname,String datafile,String home_dir, Properties prop_c,boolean seq) throws Exception {
		this.comp = comp;
		this.subcomp = subcomp;
		this.area = area;
		this.name = name;
		this.desc=desc;
		this.datafile = datafile;
		this.home_dir = home_dir;
		this.seq = seq;
		
		// Each case reports into home_dir/name, and mkdirs also creates missing parent
		// directories.
		this.reportPath = home_dir+File.separator+name;
		File path = new File(reportPath);
		path.mkdirs();

		// Defaults go in first, then each data file in listed order, so later files override
		// earlier keys and the defaults. Files that do not exist are skipped without notice.
		prop.putAll(prop_c);
		
		if (datafile != null){
			String datafiles[] = datafile.split(";");
			for(String df: datafiles){
				if ( (new File(df)).exists() ){
					Properties tmp = new Properties();
					try (FileInputStream in = new FileInputStream(df)) {
						tmp.load(in);
					}
					prop.putAll(tmp);
				}
			}

		}
		 
		// The class must be a TestCase with a public no-argument constructor, or construction
		// fails here.
		testcaseobj = (TestCase) Class.forName(classname).newInstance();
		testcaseobj.setPropeties(prop);
		// afterAll runs with no retries.
		afterAll = new Method(name,"afterAll","afterAll",reportPath,testcaseobj,0);		
	}
	
	public void setAfterAllDependency(ArrayList deps){
		afterAll.addDependency(deps);
	}

	public String getName(){
		return this.name;
	}
	
	/** add a test method to this case
	 * @param root node for this method
	 * @throws Exception if error occurs.
	 */
	public void addMethod(Node root) throws Exception {
		String name=((Element)root).getAttribute("name");
		String desc=((Element)root).getAttribute("desc");
		String def = ((Element)root).getAttribute("ifdef");
		String ndef = ((Element)root).getAttribute("ifndef");
		String loop = ((Element)root).getAttribute("loop");
		String retry = ((Element)root).getAttribute("retry");
		String tag = ((Element)root).getAttribute("tag");

		// ifndef holds ';'-separated entries. "key=~regex" skips the method when the value matches
		// the whole regex, and a bare "key" skips it when the key is defined at all. One hit is
		// enough to skip.
		if(ndef!=null && !"".equals(ndef)){
			String[] ifndefs=ndef.split(";");
			for(String ifndef:ifndefs){
				 String[] kv = ifndef.split("=~") ;
				 if(kv.length==2) {
					 if( ( prop.getProperty(kv[0]) != null && prop.getProperty(kv[0]).matches(kv[1]))){
						System.out.println("Skip case "+name+" due to ifndef=\""+ifndef+"\" is not honored:"+kv[0]+"="+prop.getProperty(kv[0])) ; 
						return;
					}
				 }else{
					if( ( prop.getProperty(kv[0]) != null )){
						System.out.println("Skip case "+name+" due to ifndef=\""+ifndef+"\" is not honored:"+kv[0]+"="+prop.getProperty(kv[0])) ; 
						return;
					}
				}
			}
		}

		// Every ifdef entry must hold. For example, "os=~lin.*" keeps the method only when os is
		// defined and fully matches lin.*.
		if(def!=null && !"".equals(def)){
			String[] ifdefs=def.split(";");
			for(String ifdef:ifdefs){
				 String[] kv = ifdef.split("=~");
				 if(kv.length==2) {
					 if (!( prop.getProperty(kv[0]) != null && prop.getProperty(kv[0]).matches(kv[1]) ) ){
						System.out.println("Skip case "+name+" due to ifdef=\""+ifdef+"\" is not honored:"+kv[0]+"="+prop.getProperty(kv[0])) ; 
						return;
					}
				 }else{
					if(prop.getProperty(kv[0]) == null ){
						System.out.println("Skip case "+name+" due to ifdef=\""+ifdef+"\" is not honored:"+kv[0]+"="+prop.getProperty(kv[0])) ; 
						return;
					}
				}
			} 
		}
		
		String testfilterstr = prop.getProperty("test.filter");		
		// Filtering applies only when both the tag and test.filter are non-empty. One shared tag
		// is enough: tag "smoke;ui" with filter "ui" is kept.
		if ( tag != null && !"".equals(tag) && (testfilterstr != null && !"".equals(testfilterstr)) ){
			List aFilters=null;
			String testfilters[] = testfilterstr.split(";");
			aFilters = Arrays.asList(testfilters);
			
			String tags[] = tag.split(";");
			boolean found = false;
			for(String onetag: tags){
				if (aFilters.contains(onetag)){
					found = true;
					break;
				}
			}
			if (!found){
				System.out.println("Skip case "+name+" due to its tag=\""+tag+"\" is not listed in filter:"+testfilterstr) ; 				
				return;
			}			
		}

		// Missing attributes come back as "", which fails to parse, so the defaults stay: no
		// retries and one loop. A loop of 0 or less adds nothing.
		int iRetry = 0;
		try{ iRetry = Integer.parseInt(retry); }catch(Exception ex){ System.out.println("The value in retry attribute can not be parsed as an integer: "+retry);}
		int lp = 1;
		try{ lp = Integer.parseInt(loop); }catch(Exception ex){ System.out.println("The value in loop attribute can not be parsed as an integer: "+loop);}

		// With loop=3, three Method entries share one name.
		while(lp-->0){
			Method m = new Method(this.name,name,desc,reportPath,testcaseobj,iRetry);
			// Each copy depends on the method added before this element, so copies from the same
			// loop do not depend on each other here.
			if(seq && lastMethod!=null) m.addDependency(lastMethod);
			this.methods.add(m);
		}
		// Skipped methods return before this line, so the sequential chain links to the last
		// method actually added.
		lastMethod = name;
	}
	
	
	/** get the names of all test methods in this case
	 * @return list of method names
	 */
	public ArrayList getMethodsName() {
		ArrayList ret = new ArrayList();
		for (int i=0;i<this.methods.size();i++) ret.add(((Method)methods.get(i)).getName());
		return ret;
	}

	/** add test methods to depend on
	 * @param deps list of methods to depend on
	 */
	public void addDependency(ArrayList deps) {
		for (int i=0;i<this.methods.size();i++) ((Method)methods.get(i)).addDependency(deps);
	}
	
	/** run the test methods
	 * This method will return once all test methods finished running.
	 */
	public void run() {
		
		// Set on the running thread before any method is scheduled.
		RuntimeSharing.setSharedDataForCurrentThread("_Current_TestCase", this.testcaseobj);
		
		for(int i=0;i<this.methods.size();i++){
			Method m = (Method)this.methods.get(i);
			TestRunner.readyForRun(m);
		}
		try{
			TestRunner.readyForRun(afterAll);
		}catch(Exception e){e.printStackTrace();}
		
		boolean wait = true;
		// Polls every five seconds and returns only when every method and afterAll report done.
		// destroy is then called once, and its errors are only printed.
		while(wait){
			try{Thread.currentThread().sleep(5000);}catch(Exception e){}
			wait = false;
			for(int i=0;i<this.methods.size();i++){
				Method m = (Method)this.methods.get(i);
				if(! m.isDone()) wait = true;
			}
			if(! afterAll.isDone()) wait = true;
		}
		try{ this.testcaseobj.destroy(); }catch(Throwable e){ System.out.println("Exception in destroy method" + e);}
	}
	
	/** get start time of the first methods.
	 * @return time in milliseconds since January 1, 1970.
	 */
	public long getStartTime() {
		// The list is sorted as a clone so the order of methods is kept. With no methods, the
		// current time is returned.
		ArrayList d_methods = (ArrayList)methods.clone();
		Collections.sort(d_methods,new Comparator<Method>() {
			public int compare(Method o1, Method o2) {
				return (int) (o1.getStartTime() - o2.getStartTime());
			}
		});
		long ret = (new Date()).getTime() ;
		if (d_methods.size()>0){
			Method m=(Method)d_methods.get(0);
			ret = m.getStartTime();
		}
		return ret;
	}
	
	/** get end time of the last methods.
	 * @return time in milliseconds since January 1, 1970.
	 */
	public long getEndTime() {
		// The sort is on a clone so methods keeps its order, and the last element has the latest
		// end time.
		ArrayList d_methods = (ArrayList)methods.clone();
		Collections.sort(d_methods,new Comparator<Method>() {
			public int compare(Method o1, Method o2) {
				return (int) (o1.getEndTime() - o2.getEndTime());
			}
		});
		long ret = (new Date()).getTime();
		if (d_methods.size()>0){
			Method m=(Method)d_methods.get(d_methods.size()-1);
			ret = m.getEndTime();			
		}
		return ret;		
	}

	/** generate case summary
	 * @param pw PrintWriter
	 */
	public void GenerateSummary(PrintWriter pw) {
		// A case whose methods were all skipped writes nothing.
		if(this.methods.size()==0) return ;
		pw.println("<testcase name=\""+XmlEscapers.xmlAttributeEscaper().escape(this.name)+"\" result=\""+this.getOverallResult()+"\">");
		for (int i=0;i<this.methods.size();i++) ((Method)this.methods.get(i)).GenerateSummary(pw);
		pw.println("</testcase>");
	}
	
	/** generate overall result for a test case
	 * @return status code .
	 */
	public String getOverallResult() {
		// CNR wins at once, then Failed, then Warning. No methods gives Passed.
		String ret = "Passed";

		for(int i=0;i<this.methods.size();i++){
			String result = ((Method)this.methods.get(i)).getOverallResult();
			if(result.equals("CNR"))
				return "CNR";
			else if(result.equals("Failed"))
				ret = "Failed";
			else if(result.equals("Warning") && ret.equals("Passed"))
				ret = "Warning";
		}
		return ret;
	}

	/** generate case report
	 * @param pw PrintWriter
	 */
	public void GenerateReport(PrintWriter pw) {
		if(this.methods.size()==0) return ;
		Escaper esc = XmlEscapers.xmlContentEscaper();
		pw.println("<testcase>");
		pw.println("<id>mivivik.integration.Testing."+ esc.escape(this.comp)+"."+esc.escape(this.name)+"</id>");
		pw.println("<name>"+esc.escape(this.name)+"</name>");
		pw.println("<exec-file></exec-file>");
		pw.println("<component>"+esc.escape(this.comp)+"</component>");
		pw.println("<subcomponent>"+esc.escape(this.subcomp)+"</subcomponent>");
		pw.println("<area>"+esc.escape(this.area)+"</area>");
		pw.println("<description>"+esc.escape(this.desc)+"</description>");
		// Elapsed time is in whole seconds, truncated: 12,900 ms gives 12.
		pw.println("<elapse>"+((this.getEndTime() - this.getStartTime())/1000)+"</elapse>");
		for (int i=0;i<this.methods.size();i++) {
			((Method)this.methods.get(i)).GenerateReport(pw);
			((Method)this.methods.get(i)).gc();
		}
		pw.println("</testcase>");
	}
	
	/** manually stop test case run
	 * all the test methods in action in this case will be terminated.
	 * @throws Exception if error occurs
	 */
	public void terminateTests() throws Exception{
		// Only unfinished methods are terminated, and all receive the same timestamp.
		for (int i=0;i<this.methods.size();i++){
			if (!((Method)this.methods.get(i)).isDone()){
				((Method)this.methods.get(i)).terminateTest(new Date().getTime());
			}
		}
	}
}
