package argo.tie.agent.netio;

import argo.common.data.pack.Pack;
import argo.tie.agent.Logger;
import argo.tie.agent.netio.request.RequestDispatcher;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts the collectors' connections. On each, until the peer closes it, a request is the
 * command (String) then the parameter Pack, and the reply is the Pack the handler returns.
 */
public class RequestListener implements Runnable {
	private final ServerSocket serverSocket;
	private final RequestDispatcher dispatcher = new RequestDispatcher();

	public RequestListener(int port) throws IOException {
		serverSocket = new ServerSocket(port);
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void run() {
		while (true) {
			try {
				final Socket socket = serverSocket.accept();
				Thread thread = new Thread(() -> serve(socket), "TIE-AGENT-REQUEST");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				Logger.println("TIE-AGENT", "accept failed :", e);
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			while (true) {
				String command = (String) in.readObject();
				Pack param = (Pack) in.readObject();
				out.writeObject(dispatcher.handle(command, param));
				out.flush();
			}
		} catch (EOFException e) {
			// the peer closed the connection
		} catch (Exception e) {
			Logger.println("TIE-AGENT", "connection failed :", e);
		}
	}
}
