/*
 * Running context backed by the Adaptor from Adaptor.getInstance: initAdaptor initializes and
 * starts it with a copy of the properties, and cleanup stops it. A flag guarded by this object
 * marks the provider reserved or free.
 */
package mivivik.qa;

import java.util.Properties;

public class LocalRunningContextProvider implements RunningContextProvider {
	private Adaptor adaptor = null;
	private boolean available = true;
	
	
	
	public void initAdaptor(Properties prop) throws Exception {
		adaptor = Adaptor.getInstance();
		Util.writeLog("initAdaptor: Main Thread VNC is opened on " + Integer.toString(getDisplay()));
		// The adaptor is given its own Properties object holding the same entries, rather than the
		// caller's.
		Properties prop_new = new Properties();
		prop_new.putAll(prop);
		adaptor.init(prop_new);
		adaptor.start();
	}
	
	public int getDisplay(){
		int i_display = -1;
		try{
			String z_display = System.getenv("DISPLAY");
			if(z_display==null) return -1;
			// [host]:display[.screen]
			z_display = z_display.substring(z_display.lastIndexOf(":") + 1).split("\\.")[0];
			// For example, localhost:10.0 is cut to 10 before parsing, and an empty or non-numeric
			// part throws and yields -1.
			i_display = Integer.parseInt(z_display);
		}catch(Exception ex){
			i_display = -1;
		}
		return i_display;
	}
	
	public Adaptor getAdaptor(){
		return adaptor;
	}
	
	public void cleanup(){
		try{
			if ( this.adaptor != null) this.adaptor.stop();
		}catch(Exception ex){
			Util.writeLog("Error when stopping adaptor.");
			Util.writeLog(ex);
		}
	}
	
	public boolean isAvailable(){
		synchronized(this){
			return this.available;
		}
	}
	
	public void reserve(){
		synchronized(this){
			this.available = false;
		}
	}
	
	public void release(){
		synchronized(this){
			this.available = true;
		}
	}

	
	
	
}
