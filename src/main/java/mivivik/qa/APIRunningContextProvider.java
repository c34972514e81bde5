/*
 * Running-context provider with no adaptor: initAdaptor does nothing, so getAdaptor returns null,
 * and availability is a flag that reserve sets false and release sets true.
 */
package mivivik.qa;

import java.util.Properties;

public class APIRunningContextProvider implements RunningContextProvider {
    private Adaptor adaptor = null;
    private boolean available = true;

    public void initAdaptor(Properties prop) throws Exception {
    }

    public Adaptor getAdaptor() {
        return adaptor;
    }

    /**
     * No display is tied to this provider, so -1 is reported.
     */
    public int getDisplay() {
        return -1;
    }

    public void cleanup() {
        // do nothing
    }

    public boolean isAvailable() {
        synchronized (this) {
            return available;
        }
    }

    public void reserve() {
        synchronized (this) {
            available = false;
        }
    }

    public void release() {
        synchronized (this) {
            available = true;
        }
    }

}
