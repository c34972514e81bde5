/*
 * Declares the browser lifecycle a running context drives. getInstance builds a new V3Adaptor on
 * each call, and init keeps the run properties in prop. Subclasses start and stop the browser,
 * open URLs with optional cookies and profile handling, close it and expose the driver object.
 */
package mivivik.qa;

import java.util.Map;
import java.util.Properties;

/**
 * the browser behind a running context
 */
public abstract class Adaptor
{
	protected Properties prop = null;

	/**
	 * each running context has its own browser
	 */
	public static Adaptor getInstance()
	{
		return new mivivik.qa.v3.V3Adaptor();
	}

	public void init(Properties prop)
	{
		this.prop = prop;
	}

	public abstract void start() throws Exception;

	public abstract void stop() throws Exception;

	public abstract Object openURL(String url);

	public abstract Object openURL(String url, Map cookies);

	public abstract Object openURL(String url, Map cookies, boolean new_profile, boolean close_previous);

	public abstract void closeBrowser();

	public abstract Object getSelenium();
}
