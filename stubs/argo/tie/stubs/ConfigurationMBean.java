/*
 * Stand-in for the tracer's configuration MBean (the product's tracer is not to be had here).
 */
package argo.tie.stubs;

import java.io.IOException;

public interface ConfigurationMBean {
	String getConfiguration() throws IOException;

	String getApplicationConfiguration() throws IOException;
}
