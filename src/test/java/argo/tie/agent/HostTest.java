/*
 * Checks the commands that read the monitored server, with the agent started through AgentTest and
 * AppServer running in the same JVM. One request to /service is started before the tests and held
 * for 8 seconds. The tests therefore see it as the only active service: its row, its thread's
 * txid, its held pooled connection and its saved dump. Configuration reads go to the
 * Argo:type=Configuration MBean.
 */
package argo.tie.agent;

import static argo.tie.agent.AgentTest.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import argo.common.data.pack.MapPack;
import argo.common.data.value.BooleanValue;
import argo.common.data.value.ListValue;
import argo.common.data.value.MapValue;
import argo.tie.stubs.AppServer;

import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import javax.management.ObjectName;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The commands that read the monitored server: the agent and the server stand-in in this JVM, with one
 * slow request in flight.
 */
public class HostTest {
	/**
	 * H2's SYSTEM_RANGE(1, 3) yields the rows 1, 2 and 3, so the service counts 3 rows.
	 */
	static final String SQL = "SELECT X FROM SYSTEM_RANGE(1, 3)";
	static Tomcat tomcat;

	@BeforeAll
	static void start() throws Exception {
		AgentTest.start();
		// These paths are relative to the working directory; the Configuration MBean reads the
		// named file again at each attribute read.
		System.setProperty("argo.config", "stubs/config.properties");
		System.setProperty("argo.app.config", "stubs/app-config.properties");
		tomcat = AppServer.start(0);
		// Spaces become + in the query, giving sql=SELECT+X+FROM+SYSTEM_RANGE(1,+3). ms holds the
		// request and its connection for 8 seconds, and the tests that need the active service
		// must run within that window.
		String query = "ms=8000&sql=" + SQL.replace(" ", "+");
		HttpClient.newHttpClient().sendAsync(HttpRequest.newBuilder(
				URI.create("http://localhost:" + tomcat.getConnector().getLocalPort() + "/service?" + query)).build(),
				HttpResponse.BodyHandlers.ofString());
		ObjectName activeService = new ObjectName("Argo:type=ActiveService");
		// Polls up to 100 times at 50 ms, about 5 seconds, until the request is registered; if it
		// never is, the loop just ends and activeService's size check fails.
		for (int i = 0; i < 100 && ((List) ManagementFactory.getPlatformMBeanServer().getAttribute(activeService, "ActiveServiceList")).isEmpty(); i++)
			Thread.sleep(50);
	}

	@AfterAll
	static void stop() throws Exception {
		AgentTest.stop();
		tomcat.stop();
	}

	/**
	 * Exactly one request is in flight, so the list must hold one row.
	 */
	static MapValue activeService() throws Exception {
		ListValue list = request("OBJECT_ACTIVE_SERVICE_LIST").getList("activeService");
		assertEquals(1, list.size());
		return (MapValue) list.get(0);
	}

	@Test
	void activeServiceList() throws Exception {
		MapValue service = activeService();
		assertEquals("/service", service.get("service").toString());
		assertEquals(SQL, service.get("sql").toString());
		assertEquals("3", service.get("rsCount").toString());
	}

	@Test
	void threadListJoinsTheActiveService() throws Exception {
		MapValue service = activeService();
		ListValue threads = request("OBJECT_THREAD_LIST").getList("threadList");
		int joined = 0;
		for (int i = 0; i < threads.size(); i++) {
			MapValue thread = (MapValue) threads.get(i);
			// Only the thread running the service carries its txid; every other thread's txid must
			// be empty.
			if (thread.get("id").toString().equals(service.get("id").toString())) {
				assertEquals(service.get("txid").toString(), thread.get("txid").toString());
				joined++;
			} else {
				assertEquals("", thread.get("txid").toString());
			}
		}
		assertEquals(1, joined);
	}

	@Test
	void threadListWhileThreadsEnd() throws Exception {
		// Keeps starting threads that park for 1 ms and end, so threads die while the agent builds
		// its list. Each of the 20 replies must still hold a non-empty list.
		Thread starter = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted())
				new Thread(() -> LockSupport.parkNanos(1000000)).start();
		});
		starter.start();
		try {
			for (int i = 0; i < 20; i++)
				assertTrue(request("OBJECT_THREAD_LIST").getList("threadList").size() > 0);
		} finally {
			// The interrupt and join sit in finally so the starter stops even when an assertion
			// fails.
			starter.interrupt();
			starter.join();
		}
	}

	@Test
	void activeServiceDumpIsSaved() throws Exception {
		MapValue service = activeService();
		MapPack reply = request("OBJECT_ACTIVE_SERVICE_DUMP", "dumpSaveInServer", new BooleanValue(true), "fileName", "service.txt");
		String row = service.get("id") + " | " + service.get("name");
		assertTrue(reply.getText("activeServiceDump").contains(row));
		String status = reply.getText("statusDump");
		assertTrue(status.contains("name=http-nio-"));
		// The service holds its pooled connection while sleeping, so the first Hikari pool shows
		// one active connection.
		assertTrue(status.lines().anyMatch(line -> line.contains("name=HikariPool-1") && line.contains("numActive=1")));

		Path dumpHome = Path.of(System.getProperty("dump.home"));
		assertTrue(Files.readString(dumpHome.resolve("sdump/service.txt")).contains(row));
		// The saved status file must equal the reply's status text exactly.
		assertEquals(status, Files.readString(dumpHome.resolve("sdump/service.txt.status")));
	}

	@Test
	void deleteServiceDump() throws Exception {
		Path sdump = Files.createDirectories(Path.of(System.getProperty("dump.home"), "sdump"));
		Path dump = Files.writeString(sdump.resolve("old.txt"), "dump");

		// A service dump is deleted by its full file name, old.txt, unlike the thread dump, which
		// is deleted as "old".
		assertEquals("true", request("OBJECT_DELETE_SERVICE_DUMP", "delfileName", "old.txt").getText("success"));
		assertFalse(Files.exists(dump));
		assertEquals("false", request("OBJECT_DELETE_SERVICE_DUMP", "delfileName", "old.txt").getText("success"));
	}

	static MapValue section(String command, String attribute, String section) throws Exception {
		MapPack reply = request(command, "objectName", "Argo:type=Configuration", "attribute", attribute);
		// The reply holds a map of sections under the attribute's name, each a map of keys.
		// Configuration splits each property key at its first dot, so server.name becomes section
		// "server", key "name".
		return (MapValue) ((MapValue) reply.get(attribute)).get(section);
	}

	@Test
	void configuration() throws Exception {
		assertEquals("app-1", section("OBJECT_CONFIG", "Configuration", "server").get("name").toString());
		assertEquals("100", section("OBJECT_CONFIG", "Configuration", "trace").get("sampling").toString());
	}

	@Test
	void applicationConfiguration() throws Exception {
		assertEquals("30000", section("OBJECT_APP_CONFIG", "ApplicationConfiguration", "service").get("timeout").toString());
	}

	@Test
	void attributeWithoutConfigurationAnswersNull() throws Exception {
		// An attribute of an MBean other than Argo:type=Configuration must get a null reply.
		assertNull(request("OBJECT_CONFIG", "objectName", "java.lang:type=Runtime", "attribute", "VmName"));
	}
}
