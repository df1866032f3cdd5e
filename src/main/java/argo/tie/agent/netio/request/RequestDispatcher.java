package argo.tie.agent.netio.request;

import argo.common.data.pack.Pack;
import argo.tie.agent.Logger;
import argo.tie.agent.netio.request.anotation.RequestHandler;
import argo.tie.agent.netio.request.handle.AgentJmx;
import argo.tie.agent.netio.request.handle.AgentThread;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands each command to the method whose @RequestHandler value it is. The key is the
 * annotation's value: AgentJmx and AgentThread both have a method named threadList.
 */
public class RequestDispatcher {
	private final Map<String, Method> handlers = new HashMap<String, Method>();
	private final Map<String, Object> targets = new HashMap<String, Object>();

	public RequestDispatcher() {
		register(new AgentJmx());
		register(new AgentThread());
	}

	private void register(Object target) {
		for (Method method : target.getClass().getMethods()) {
			RequestHandler handler = method.getAnnotation(RequestHandler.class);
			if (handler != null) {
				handlers.put(handler.value(), method);
				targets.put(handler.value(), target);
			}
		}
	}

	/**
	 * The handler's reply; null when no handler has the command or the handler failed.
	 */
	public Pack handle(String command, Pack param) {
		Method method = handlers.get(command);
		if (method == null) {
			Logger.println("TIE-AGENT", "no handler for " + command, null);
			return null;
		}
		try {
			return (Pack) method.invoke(targets.get(command), param);
		} catch (Exception e) {
			Logger.println("TIE-AGENT", command + " failed :", e);
			return null;
		}
	}
}
