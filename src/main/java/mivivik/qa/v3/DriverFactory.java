/*
 * Builds a Selenium WebDriver for the browser named in a Properties object, choosing Firefox,
 * Internet Explorer, Safari or Chrome by substring match on the "browser" value in that order. For
 * Firefox it copies a profile template into a unique folder and keeps that folder in a static
 * field, so later calls reuse it unless a new profile is requested. On a given X display, it
 * writes a small shell wrapper that exports DISPLAY and then runs the real browser binary, and
 * records the wrapper path back into the same Properties so later calls skip the rewrite. The
 * method is synchronized because the profile field and the passed Properties are shared across
 * calls.
 */
package mivivik.qa.v3;

import mivivik.qa.Util;

import java.awt.Toolkit;
import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.safari.SafariDriver;

public class DriverFactory {
	// firefox profile copied from the template, reused until a new one is asked for
	private static String profileDir = null;

	/**
	 * Mutates prop, setting firefox_binary, FIREFOX_WRAPPED, chrome_binary or CHROME_WRAPPED, so
	 * callers that pass the same Properties again get the wrapper path rather than the original
	 * binary.
	 */
	public static synchronized WebDriver getInstance(Properties prop, boolean new_profile) {
		WebDriver o = null;
		
		/* Firefox */
		if (prop.getProperty("browser") != null && prop.getProperty("browser").indexOf("firefox") > -1) {
			/* 1. setup capablity */
			DesiredCapabilities cap = DesiredCapabilities.firefox();
			
			/* 2. setup firefox profile path */
			if (prop.getProperty("firefoxTemplate") != null && (new_profile || profileDir == null)){
				File fpt = new File(prop.getProperty("firefoxTemplate"));
				if (fpt.exists()){
					try {
						// System.nanoTime gives each copy its own folder under HOME_DIR/results,
						// so a new profile never overwrites an old one.
						profileDir = prop.getProperty("HOME_DIR") + File.separator + "results" + File.separator + "profile" + System.nanoTime();
						Util.copyFiles(prop.getProperty("firefoxTemplate"), profileDir);
					} catch (Exception e){
						Util.writeLog("Fail to create firefox profile");
						Util.writeLog(e);				
					}
				} else {
					Util.writeLog("Can not find firefox profile template" + prop.getProperty("firefoxTemplate"));	
				}
			}			

			/* 3. setup firefox profile */
			if (profileDir != null){
				File pf = new File(profileDir);
				if (pf.exists()){
					FirefoxProfile fpf = new FirefoxProfile( pf );
					// Both certificate flags start as false here and are turned on below only when
					// their property equals "true", ignoring case.
					fpf.setAssumeUntrustedCertificateIssuer(false);
					fpf.setAcceptUntrustedCertificates(false);
					if (prop.getProperty("FPF_PROP") != null){
						// FPF_PROP has the form "key:value;key:value"; an entry that does not
						// split into exactly two parts, such as "a:b:c" or "a", is skipped, and
						// values are always set as strings.
						String[] props = prop.getProperty("FPF_PROP").split(";");
						for (String p : props){
							if (p != null){
								String[] kv = p.split(":");
								if (kv.length == 2){
									fpf.setPreference(kv[0], kv[1]);
								}
							}
						}
					}
					
					if(prop.getProperty("webdriver_assume_untrusted_issuer")!=null&&"true".equalsIgnoreCase(prop.getProperty("webdriver_assume_untrusted_issuer"))){
						fpf.setAssumeUntrustedCertificateIssuer(true);
					}
					
					if(prop.getProperty("webdriver_accept_untrusted_certs")!=null&&"true".equalsIgnoreCase(prop.getProperty("webdriver_accept_untrusted_certs"))){
						fpf.setAcceptUntrustedCertificates(true);
					}
					cap.setCapability("firefox_profile", fpf);
				} else {
					Util.writeLog("Can not find firefox profile " + profileDir);	
				}
				
			}

			/* 4. setup customized firefox wrapper */
			if (prop.getProperty("DISPLAY") != null && prop.getProperty("FIREFOX_WRAPPED") == null){
				// This default is used only as the target of the wrapper when no firefox_binary is
				// configured.
				String firefox_binary = "/usr/bin/firefox";
				if (prop.getProperty("firefox_binary") != null){
					firefox_binary = prop.getProperty("firefox_binary");
				}
				String firefox_wrapper = prop.getProperty("HOME_DIR") + File.separator + "firefox_wrapper" + prop.getProperty("DISPLAY");
				try {
					File fw = new File(firefox_wrapper);
					PrintWriter pw = new PrintWriter(fw);
					pw.println("#!/bin/sh");
					pw.println("export DISPLAY=:" + prop.getProperty("DISPLAY"));
					// "$@" forwards every argument the driver passes to the wrapper on to the real
					// binary.
					pw.println( firefox_binary  + " $@");
					pw.close();
					fw.setExecutable(true, false);
					// From here on, firefox_binary points at the wrapper, so step 5 hands the
					// wrapper to the driver.
					prop.setProperty("firefox_binary",firefox_wrapper);
					prop.setProperty("FIREFOX_WRAPPED", "TRUE");
				} catch (Exception ex){
					ex.printStackTrace();
				}
			}
			
			/* 5. setup the firefox binary */
			if (prop.getProperty("firefox_binary") != null){
				File fb = new File(prop.getProperty("firefox_binary"));
				if (fb.exists()){
					cap.setCapability("firefox_binary", prop.getProperty("firefox_binary"));	
				} else {
					Util.writeLog("Can not find firefox binary" + prop.getProperty("firefox_binary"));	
				}
			}
			
			/* 6. returned the firefox WebDriver */
			o = new FirefoxDriver(cap);
			// The "port" in this message is the DISPLAY value, not a network port.
			Util.writeLog("Open " + o + " at port " + prop.getProperty("DISPLAY") + " using binary " + cap.getCapability("firefox_binary"));
			
		/* Internet Explorer */
		} else if (prop.getProperty("browser") != null && prop.getProperty("browser").indexOf("ie") > -1) {
			DesiredCapabilities cap = DesiredCapabilities.internetExplorer();
			o = new InternetExplorerDriver(cap);
			
		/* Safari */
		} else if (prop.getProperty("browser")!=null && prop.getProperty("browser").indexOf("safari") > -1) {
			o = new SafariDriver();
	
		/* Chrome */
		} else if (prop.getProperty("browser") != null && prop.getProperty("browser").indexOf("chrome") > -1) {
			String chrome_binary = "/usr/bin/google-chrome-stable";
			String chrome_driver = "/usr/local/bin/chromedriver";
				
			if (prop.getProperty("chrome_binary") != null) {
				// On a repeat call after wrapping, this reads the wrapper path; since
				// CHROME_WRAPPED is already set, the wrapper is not regenerated around itself.
				chrome_binary = prop.getProperty("chrome_binary");
			}
			
			if (prop.getProperty("chrome_driver") != null) {
				chrome_driver = prop.getProperty("chrome_driver");
			}
			
			try {
				//Don't rewrite it if already wrapped
				if (prop.getProperty("DISPLAY") != null && prop.getProperty("CHROME_WRAPPED") == null) {
					String chrome_wrapper = prop.getProperty("HOME_DIR") + File.separator + "chrome_wrapper" + prop.getProperty("DISPLAY");
					File fw = new File(chrome_wrapper);
					PrintWriter pw = new PrintWriter(fw);
					pw.println("#!/bin/sh");
					pw.println("export DISPLAY=:" + prop.getProperty("DISPLAY"));
					pw.println(chrome_binary + " $@");
					pw.close();
					fw.setExecutable(true, false);
					prop.setProperty("chrome_binary", chrome_wrapper);
					prop.setProperty("CHROME_WRAPPED", "TRUE");
				}
				
				System.setProperty("webdriver.chrome.driver", chrome_driver);
				//To avoid message "Chrome is being controlled by automated test software"
				//--disable-infobars
				//To remove the security check when login with root privilege
				//--no-sandbox
				ChromeOptions options = new ChromeOptions();
				// Falls back to the local chrome_binary only when the property is absent; after
				// wrapping, the property holds the wrapper path.
				options.setBinary(prop.getProperty("chrome_binary", chrome_binary));
				options.addArguments("disable-infobars");
				options.addArguments("--no-sandbox");
				HashMap<String, Object> prefs = new HashMap<String, Object>();
				// The browser language defaults to "en-us" when no "language" property is set.
				prefs.put("intl.accept_languages", prop.getProperty("language", "en-us"));
				options.setExperimentalOption("prefs", prefs); 
				
				// Splitting on "--" turns, for example, "--headless --window-size=800,600" into
				// "", "headless ", and "window-size=800,600"; the empty piece is skipped and the
				// others are trimmed and re-prefixed with "--".
				String[] opts = prop.getProperty("chrome.options", "").trim().split("--");
				for(String opt : opts) {
					if(opt == null || opt.isEmpty()) continue;
					options.addArguments("--" + opt.trim());
				}
				
				Util.writeLog("Initializing chrome driver...");
				
				o = new ChromeDriver(options);
				// Waits five seconds after launch before placing the window at the origin and
				// sizing it to the full screen size reported by AWT.
				Thread.sleep(5000L);
				Toolkit toolkit = Toolkit.getDefaultToolkit();
				int width = (int) toolkit.getScreenSize().getWidth();
				int height = (int) toolkit.getScreenSize().getHeight();
				Dimension d = new Dimension(width, height);
				o.manage().window().setPosition(new Point(0, 0));
				o.manage().window().setSize(d);
				o.manage().timeouts().implicitlyWait(30, TimeUnit.SECONDS);
			} catch (Exception ex) {
				ex.printStackTrace();
				// An exception after the driver exists, for example during window sizing, is only
				// printed, and the started driver is still returned.
				if (o == null)
					throw new RuntimeException("Chrome driver failed to start", ex);
			}
		} else {
			// Also reached when "browser" is null, since each branch above requires a non-null
			// value.
			throw new RuntimeException("not supported browser");
		}
		return o;
	}
}
