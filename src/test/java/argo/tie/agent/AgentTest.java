/*
 * Runs the agent inside the test JVM and checks its commands end to end over one socket with
 * object streams. The tests cover system properties and JVM arguments, JMX browsing, thread dumps
 * saved to a temporary folder, deletion of saved dumps, a null reply for an unknown command, and
 * refusal of names outside the dump folder. Requests share the static streams, so each request's
 * reply is read before the next request is sent. HostTest reuses start, stop and request.
 */
package argo.tie.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import argo.common.data.pack.MapPack;
import argo.common.data.value.BooleanValue;
import argo.common.data.value.ListValue;
import argo.common.data.value.Value;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the agent as premain does and sends each request over one connection.
 */
public class AgentTest {
	/**
	 * Temporary folder given to the agent as dump.home; thread dumps are expected in its tdump
	 * subfolder and service dumps in sdump.
	 */
	static Path dumpHome;
	static Socket socket;
	static ObjectOutputStream out;
	static ObjectInputStream in;

	@BeforeAll
	static void start() throws Exception {
		dumpHome = Files.createTempDirectory("dump");
		System.setProperty("dump.home", dumpHome.toString());
		// Binding port 0 lets the OS pick a free port, which is closed again and handed to premain
		// through tie.agent.port; for example, 54321 makes the agent listen on 54321.
		try (ServerSocket free = new ServerSocket(0)) {
			System.setProperty("tie.agent.port", String.valueOf(free.getLocalPort()));
		}
		// premain reads neither argument, and its listener thread is a daemon, so it needs no
		// stopping.
		Agent.premain(null, null);
		socket = new Socket("localhost", Integer.getInteger("tie.agent.port"));
		// The agent writes and flushes its stream header as soon as it accepts, so the
		// ObjectInputStream built next can read that header before any request is sent.
		out = new ObjectOutputStream(socket.getOutputStream());
		in = new ObjectInputStream(socket.getInputStream());
	}

	@AfterAll
	static void stop() throws Exception {
		socket.close();
	}

	/**
	 * Sends the command with key, value, key, value ... and returns the reply.
	 */
	static MapPack request(String command, Object... params) throws Exception {
		MapPack pack = new MapPack();
		// Pairs are read two at a time: a Value is put as is, and anything else is cast to String
		// and wrapped as text; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) {
			if (params[i + 1] instanceof Value)
				pack.put((String) params[i], (Value) params[i + 1]);
			else
				pack.put((String) params[i], (String) params[i + 1]);
		}
		out.writeObject(command);
		out.writeObject(pack);
		out.flush();
		// An unknown command gets a null reply, and the cast lets null through.
		return (MapPack) in.readObject();
	}

	static boolean contains(ListValue list, String text) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).toString().contains(text))
				return true;
		}
		return false;
	}

	@Test
	void systemEnvironment() throws Exception {
		MapPack reply = request("OBJECT_SYSTEM_ENV");
		assertTrue(contains(reply.getList("systemProps"), "dump.home=" + dumpHome));
		// The agent shares this JVM, so its jvmArgs list has one entry for each runtime input
		// argument here.
		assertEquals(ManagementFactory.getRuntimeMXBean().getInputArguments().size(), reply.getList("jvmArgs").size());
	}

	@Test
	void jmxBrowsing() throws Exception {
		assertTrue(contains(request("OBJECT_JMX").getList("mbeans"), "java.lang:type=Runtime"));

		MapPack bean = request("OBJECT_JMX", "objectName", "java.lang:type=Threading");
		assertTrue(contains(bean.getList("attrList"), "name=ThreadCount"));
		assertTrue(contains(bean.getList("operationList"), "name=dumpAllThreads"));

		MapPack attribute = request("OBJECT_JMX", "objectName", "java.lang:type=Runtime", "attribute", "VmName");
		assertEquals(System.getProperty("java.vm.name"), attribute.getText("VmName"));
	}

	@Test
	void threadDumpNamesThisThreadAndIsSaved() throws Exception {
		Thread self = Thread.currentThread();
		MapPack reply = request("OBJECT_THREAD_DUMP", "dumpSaveInServer", new BooleanValue(true), "fileName", "saved.txt");
		// The heading the dump gives each thread: quote, name, quote, " #", id. This thread is
		// blocked reading the reply while the dump is taken, so it is still listed.
		String heading = "\"" + self.getName() + "\" #" + self.getId();
		assertTrue(contains(reply.getList("threadDump"), heading));
		assertTrue(reply.getText("statusDump").contains("usedHeap : "));

		assertTrue(Files.readString(dumpHome.resolve("tdump/saved.txt")).contains(heading));
		assertTrue(Files.readString(dumpHome.resolve("tdump/saved.txt.status")).contains("usedHeap : "));
	}

	@Test
	void deleteThreadDump() throws Exception {
		Files.createDirectories(dumpHome.resolve("tdump"));
		Path dump = Files.writeString(dumpHome.resolve("tdump/old.txt"), "dump");

		assertEquals("true", request("OBJECT_DELETE_THREAD_DUMP", "delfileName", "old").getText("success"));
		assertFalse(Files.exists(dump));
		assertEquals("false", request("OBJECT_DELETE_THREAD_DUMP", "delfileName", "old").getText("success"));
	}

	@Test
	void unknownCommandAnswersNull() throws Exception {
		assertNull(request("OBJECT_NONE"));
		assertTrue(request("OBJECT_SYSTEM_ENV").containsKey("systemProps"));
	}

	@Test
	void namesOutsideTheDumpFolderAreRefused() throws Exception {
		// "../escaped.txt" would resolve to dumpHome/escaped.txt, one level above tdump; neither
		// that file nor its .status may appear.
		request("OBJECT_THREAD_DUMP", "dumpSaveInServer", new BooleanValue(true), "fileName", "../escaped.txt");
		assertFalse(Files.exists(dumpHome.resolve("escaped.txt")));
		assertFalse(Files.exists(dumpHome.resolve("escaped.txt.status")));

		Path outside = Files.writeString(dumpHome.resolve("outside.txt"), "keep");
		assertEquals("false", request("OBJECT_DELETE_THREAD_DUMP", "delfileName", "../outside.txt").getText("success"));
		assertTrue(Files.exists(outside));
	}
}
