/*
 * Contract for the adaptor and display used by a run, with reserve, release and cleanup.
 */
package mivivik.qa;

import java.util.Properties;

public interface RunningContextProvider
{
	void initAdaptor(Properties props) throws Exception;
	Adaptor getAdaptor();
	int getDisplay();
	void cleanup();
	boolean isAvailable();
	void reserve();
	void release();
}
