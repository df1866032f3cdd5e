/*
 * Stand-in for the monitored application server: a real embedded Tomcat and a real HikariCP pool
 * over in-memory H2, with their MBeans, and the tracer's stand-in MBeans. The servlet at /service
 * is the application's service: GET /service?ms=N&sql=Q runs Q on a pooled connection, counts
 * the rows, holds the connection for N ms and answers the row count.
 */
package argo.tie.stubs;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

public class AppServer {
	public static void main(String[] args) throws Exception {
		start(Integer.getInteger("server.port", 8080)).getServer().await();
	}

	/**
	 * Starts the server on the port (0: any free one) and registers the tracer's MBeans.
	 */
	public static Tomcat start(int port) throws Exception {
		HikariConfig config = new HikariConfig();
		config.setJdbcUrl("jdbc:h2:mem:app");
		config.setRegisterMbeans(true);
		HikariDataSource dataSource = new HikariDataSource(config);

		ActiveService activeService = new ActiveService();
		MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
		mbeanServer.registerMBean(activeService, new ObjectName("Argo:type=ActiveService"));
		mbeanServer.registerMBean(new Configuration(), new ObjectName("Argo:type=Configuration"));

		Tomcat tomcat = new Tomcat();
		tomcat.setPort(port);
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		Context context = tomcat.addContext("", null);
		Tomcat.addServlet(context, "service", new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
				String sql = req.getParameter("sql");
				ActiveService.Trace trace = activeService.begin(req.getServerName(), req.getRequestURI(), sql);
				try (Connection connection = dataSource.getConnection();
						Statement statement = connection.createStatement();
						ResultSet rs = statement.executeQuery(sql)) {
					trace.sqlCount++;
					while (rs.next())
						trace.rows++;
					Thread.sleep(Long.parseLong(req.getParameter("ms")));
					resp.getWriter().print(trace.rows);
				} catch (SQLException | InterruptedException e) {
					throw new ServletException(e);
				} finally {
					activeService.end(trace);
				}
			}
		});
		context.addServletMappingDecoded("/service", "service");
		tomcat.getConnector();
		tomcat.start();
		return tomcat;
	}
}
