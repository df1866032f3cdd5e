/*
 * Stand-in for the collector, the server that commands the agents: it is not rebuilt here. This
 * command line connects to an agent, sends one command with its parameters and prints the reply.
 */
package argo.tie.stubs;

import argo.common.data.pack.MapPack;
import argo.common.data.value.BooleanValue;
import argo.common.data.value.ListValue;
import argo.common.data.value.TextValue;
import argo.common.data.value.Value;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class Collector {
	/**
	 * host port COMMAND [key=value ...]; true and false are sent as BooleanValue, the rest as text.
	 */
	public static void main(String[] args) throws Exception {
		MapPack param = new MapPack();
		for (int i = 3; i < args.length; i++) {
			String key = args[i].substring(0, args[i].indexOf('='));
			String value = args[i].substring(args[i].indexOf('=') + 1);
			boolean flag = value.equals("true") || value.equals("false");
			param.put(key, flag ? new BooleanValue(Boolean.parseBoolean(value)) : new TextValue(value));
		}
		try (Socket socket = new Socket(args[0], Integer.parseInt(args[1]))) {
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(args[2]);
			out.writeObject(param);
			out.flush();
			MapPack reply = (MapPack) new ObjectInputStream(socket.getInputStream()).readObject();
			if (reply == null) {
				System.out.println("no reply: the agent answered null");
				return;
			}
			for (String key : reply.keySet()) {
				Value value = reply.get(key);
				if (value instanceof ListValue) {
					ListValue list = (ListValue) value;
					System.out.println(key + " :");
					for (int i = 0; i < list.size(); i++)
						System.out.println("\t" + list.get(i));
				} else {
					System.out.println(key + " : " + value);
				}
			}
		}
	}
}
