/*
 * Stand-in for the tracer's active-service MBean, Argo:type=ActiveService (the product's tracer
 * is not to be had here): one row a request in flight on the stand-in server's servlet, computed
 * when the list is read.
 */
package argo.tie.stubs;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ActiveService implements ActiveServiceMBean {
	public static class Trace {
		final Thread thread = Thread.currentThread();
		final long start = System.currentTimeMillis();
		final long txid;
		final String serverName;
		final String service;
		final String sql;
		volatile int sqlCount;
		volatile int rows;

		Trace(long txid, String serverName, String service, String sql) {
			this.txid = txid;
			this.serverName = serverName;
			this.service = service;
			this.sql = sql;
		}
	}

	private final AtomicLong lastTxid = new AtomicLong();
	private final Map<Long, Trace> traces = new ConcurrentHashMap<Long, Trace>();

	/**
	 * Starts tracing the current thread's request.
	 */
	public Trace begin(String serverName, String service, String sql) {
		Trace trace = new Trace(lastTxid.incrementAndGet(), serverName, service, sql);
		traces.put(trace.txid, trace);
		return trace;
	}

	public void end(Trace trace) {
		traces.remove(trace.txid);
	}

	public List getActiveServiceList() {
		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Trace trace : traces.values()) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("id", String.valueOf(trace.thread.getId()));
			row.put("name", trace.thread.getName());
			row.put("stat", trace.thread.getState().toString());
			row.put("cpu", String.valueOf(threads.getThreadCpuTime(trace.thread.getId()) / 1000000L));
			row.put("serverName", trace.serverName);
			row.put("txid", String.valueOf(trace.txid));
			row.put("service", trace.service);
			row.put("elapsed", String.valueOf(System.currentTimeMillis() - trace.start));
			row.put("sql", trace.sql);
			row.put("sqlCount", String.valueOf(trace.sqlCount));
			// one statement a request, so its result set's rows are also the request's total
			row.put("rsCount", String.valueOf(trace.rows));
			row.put("rsTotalCount", String.valueOf(trace.rows));
			list.add(row);
		}
		return list;
	}
}
