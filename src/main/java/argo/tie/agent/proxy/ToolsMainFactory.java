/*
 * Builds a thread dump of this JVM from the thread MXBean: one text per live thread, in a list
 * under the reply key "threadDump". Each text holds the thread's heading, the lock it waits on,
 * and its stack with each held monitor under the frame that locked it. Its held synchronizers
 * follow the stack.
 */
package argo.tie.agent.proxy;

import argo.common.data.pack.MapPack;
import argo.common.data.pack.Pack;
import argo.common.data.value.ListValue;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;

public class ToolsMainFactory {
	/**
	 * One text a live thread of this JVM in "threadDump", each with its whole stack and the locks
	 * it holds and waits on, and each ending in a blank line.
	 */
	public static Pack threadDump(Pack param) {
		String CRLF = System.getProperty("line.separator");
		ListValue dump = new ListValue();
		// Both flags are true so each ThreadInfo carries its locked monitors and ownable
		// synchronizers; with false the "locked" lines would stay empty.
		for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
			StringBuilder sb = new StringBuilder();
			sb.append('"').append(info.getThreadName()).append("\" #").append(info.getThreadId())
					.append(' ').append(info.getThreadState()).append(CRLF);
			if (info.getLockName() != null) {
				sb.append("\t- waiting on <").append(info.getLockName()).append('>');
				if (info.getLockOwnerName() != null)
					sb.append(" owned by \"").append(info.getLockOwnerName()).append("\" #").append(info.getLockOwnerId());
				sb.append(CRLF);
			}
			StackTraceElement[] stack = info.getStackTrace();
			for (int i = 0; i < stack.length; i++) {
				sb.append("\tat ").append(stack[i]).append(CRLF);
				for (MonitorInfo monitor : info.getLockedMonitors()) {
					// A monitor is printed under frame i when its locked stack depth is i; for
					// example, depth 0 puts it under the top frame.
					if (monitor.getLockedStackDepth() == i)
						sb.append("\t- locked <").append(monitor).append('>').append(CRLF);
				}
			}
			for (LockInfo lock : info.getLockedSynchronizers()) {
				sb.append("\t- locked <").append(lock).append('>').append(CRLF);
			}
			sb.append(CRLF);
			dump.add(sb.toString());
		}
		MapPack pack = new MapPack();
		pack.put("threadDump", dump);
		return pack;
	}
}
