/*
 * Starts the agent at JVM start by opening the request listener on the port in system property
 * tie.agent.port, 6100 when unset. The listener runs on a daemon thread, so it never keeps the JVM
 * alive.
 */
package argo.tie.agent;

import argo.tie.agent.netio.RequestListener;

import java.io.IOException;
import java.lang.instrument.Instrumentation;

/**
 * The agent's start: the JVM calls premain before the server's main.
 */
public class Agent {
	public static void premain(String agentArgs, Instrumentation inst) throws IOException {
		RequestListener listener = new RequestListener(Integer.getInteger("tie.agent.port", 6100));
		Thread thread = new Thread(listener, "TIE-AGENT-LISTENER");
		thread.setDaemon(true);
		thread.start();
		Logger.println("TIE-AGENT", "listening on port " + listener.getPort(), null);
	}
}
