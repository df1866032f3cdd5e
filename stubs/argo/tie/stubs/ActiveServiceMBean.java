/*
 * Stand-in for the tracer's active-service MBean (the product's tracer is not to be had here).
 */
package argo.tie.stubs;

import java.util.List;

public interface ActiveServiceMBean {
	List getActiveServiceList();
}
