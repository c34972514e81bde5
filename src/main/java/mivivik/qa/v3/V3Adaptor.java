/*
 * Adapts a Selenium WebDriver to the Adaptor lifecycle: start does nothing, stop closes the
 * browser, and every openURL overload leads to the four-argument version. That version may close
 * the previous browser, then makes up to five attempts through DriverFactory, deleting cookies and
 * loading the page each time, and accepts a Firefox or Chrome launch only when a session id
 * exists. closeBrowser closes each window, quits the driver and clears the shared driver field,
 * which getSelenium returns.
 */
package mivivik.qa.v3;

import mivivik.qa.Adaptor;
import mivivik.qa.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openqa.selenium.Cookie;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.remote.RemoteWebDriver;

public class V3Adaptor extends Adaptor {

	/**
	 * Null while no browser is open; set by openURL and reset to null by closeBrowser once quit
	 * succeeds.
	 */
	protected WebDriver driver = null;
	private final static String MAXIMIZE_BROWSER_WINDOW = "if (window.screen) {window.moveTo(0, 0);window.resizeTo(window.screen.availWidth," + "window.screen.availHeight);};";

	@Override
	public void start() throws Exception{
	}
	
	
	@Override
	public void stop() throws Exception{
		closeBrowser();
	}
	
	
	@Override
	public Object openURL(String url) {
		// The one-argument form asks for a new Firefox profile and closes any open browser.
		return openURL(url, null, true);
	}

	/* Open URL with firefox profile template requested */
	public Object openURL(String url, boolean new_profile ){
		return openURL(url, null, new_profile);
	}
	
	/* Open URL with cookies, without requesting a new firefox profile */
	@Override
	public Object openURL(String url, Map cookies) {
		// The cookie form reuses the existing Firefox profile instead of copying a new one.
		return openURL(url, cookies, false);
	}
	
	/* Open URL with firefox profile */
	public Object openURL(String url, Map cookies, boolean new_profile ) {
		return openURL(url, cookies, new_profile, true);
	}
	
	/* Open URL with firefox profile */
	@Override
	public Object openURL(String url, Map cookies, boolean new_profile, boolean close_previous ) {

		// Skipping the close leaves the old driver running, but its reference in the field is
		// overwritten by the new launch.
		if ( close_previous ) closeBrowser();

		// Verbose logging when debug mode is enabled
		if ("true".equals(System.getProperty("debugmode"))) {
			Logger logger = Logger.getLogger("");
			logger.setLevel(Level.FINEST);
		}
		
		int i = 0;
		// After five failed attempts the loop ends and the current driver value is returned,
		// normally null because closeBrowser clears it after each failure.
		for (i = 0; i < 5; i++) {
			int index = -1;
			if (i > 0){
				// Attempts are logged as 1-based numbers, so the second pass (i = 1) reads
				// "Attempt 2" and the first has no number.
				index = i + 1;
				Util.writeLog("Launching browser [Attempt " + index + "]: " + url);
			} else {
				Util.writeLog("Launching browser: " + url);
			}
			
			try {
				driver = DriverFactory.getInstance(prop, new_profile);
				driver.manage().timeouts().implicitlyWait(10, TimeUnit.SECONDS);
				driver.manage().deleteAllCookies();

				if (cookies != null) {
					// a W3C browser takes a cookie only on a page of its domain
					driver.get(url);
					// Keys and values must be Strings; any other type fails the cast, and that
					// attempt counts as a failed launch.
					String[] ks = (String[]) cookies.keySet().toArray(new String[0]);
					for (String k : ks) {
						String v = (String) cookies.get(k);
						driver.manage().addCookie(new Cookie(k, v));
					}
				}
				// With cookies, this second load resends the page so the request carries the
				// cookies just added.
				driver.get(url);
			} catch (Exception ex) {
				Util.writeLog("Got Exception when launching browser");
				Util.writeLog(ex);
				closeBrowser();
				continue;
			}
			
			// A driver without a session id is treated as a failed launch and closed, and the loop
			// tries again.
			if ( driver instanceof FirefoxDriver ){
				if (((FirefoxDriver) driver).getSessionId() != null) {
					break;
				} else {
					Util.writeLog("Got null session id when launching Firefox");
					closeBrowser();
				}
			} else if (driver instanceof ChromeDriver){
				if (((ChromeDriver)driver).getSessionId() != null){
					if (i > 0){
						Util.writeLog("Launched Chrome browser [Attempt " + index + "]: " + url);
					} else {
						Util.writeLog("Launched Chrome browser: " + url);
					}
					Util.writeLog("Chrome browser session ID: " + ((ChromeDriver)driver).getSessionId());
					break;
				} else {
					if (i > 0){
						Util.writeLog("Got null session id when launching Chrome browser [Attempt " + index + "]: " + url);
					} else {
						Util.writeLog("Got null session id when launching browser: " + url);
					}
					closeBrowser();					
				}
			} else {
				// No session check for other browsers; the launch succeeded
				break;
			}
		}
		return driver;
	}
	
	
	/* Close the browser */
	@Override
	public void closeBrowser() {
		// With the grabhttp system property on, the browser is sent to a special address carrying
		// a temp file path, and the lines then read from that file are copied to the log.
		if ("true".equals(System.getProperty("grabhttp")) && driver != null) {
			Util.writeLog("Dump HTTP traffics to system log:");
			try {
				File tmpfile = File.createTempFile("http","dump");
				driver.get("http://dumprequest/" + tmpfile.getAbsolutePath());
				try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(tmpfile)))) {
					String line = null;
					while ((line = br.readLine()) != null) {
						Util.writeLog(line);
					}
				}
				tmpfile.delete();
			} catch (Exception ex) {
				Util.writeLog("Dumping HTTP traffics is failed.");
				Util.writeLog(ex);
			}
		}
        
		Util.writeLog("CloseBrowser is called on " + driver);
		
		try {
			Util.writeLog("Checking page readiness...");
			if (driver != null && driver instanceof RemoteWebDriver) { }
		} catch (Exception ex1) {
			Util.writeLog(ex1);
        }
		
		Util.writeLog("Checked page readiness");

		try {
			if (driver != null) {
				// Every window is switched to and closed in turn with a five-second pause each;
				// failures are logged rather than thrown, so quit below is still attempted.
				Iterator iterator = driver.getWindowHandles().iterator();
				while (iterator.hasNext()) {
					String handle = (String) iterator.next();
					driver.switchTo().window(handle);
					String title = driver.getTitle();
					Util.writeLog("Closing browser with title: " + title);
					driver.close();
					Util.writeLog("Closed browser with title: " + title);
					Thread.sleep(5000L);
				}
			}
		} catch (Exception ex2) {
			Util.writeLog("Closing out browser failed.");
			Util.writeLog(ex2);
		}
		
		try {
			if (driver != null) {
				Util.writeLog("Starting driver.quit...");
				driver.quit();
				Util.writeLog("End of driver.quit");
				Thread.sleep(5000L);
			}
			// Reached only if quit did not throw, so a failed quit leaves the old reference in
			// place.
			driver = null;
		} catch (Exception ex3) {
			Util.writeLog("Quitting driver failed.");
			Util.writeLog(ex3);
		}
	
	}
	
	
	@Override
	public Object getSelenium(){
		return driver;
	}
	
	
	/**
	 * The driver must implement JavascriptExecutor, or the cast fails.
	 */
	private static Object executeJavascript(WebDriver driver, String script) {
		JavascriptExecutor js = (JavascriptExecutor) driver;
		return js.executeScript(script);
	}

	
	/**
	 * The script runs only when window.screen exists and moves the window to 0,0, then resizes it
	 * to the screen's available width and height.
	 */
	public static Object maximizeBrowserWindow(WebDriver driver) {
		return executeJavascript(driver, MAXIMIZE_BROWSER_WINDOW);
	}
	
	
}
