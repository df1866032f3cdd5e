/*
 * Answers agent requests that report on the JVM's threads and on the entries of the
 * "Argo:type=ActiveService" MBean, and writes and deletes dump files on the server. Handlers
 * marked with RequestHandler read the platform MBean server (ThreadMXBean, the ActiveServiceList
 * attribute, and Catalina, Tomcat or Hikari MBeans) and return their results in a MapPack.
 * threadDump and activeServiceDump both call statusDump before writing their own text, so each
 * saved dump has a fileName.status partner in the same folder. Dump files sit under dump.home,
 * else log.home, else ./logs, in tdump or sdump, and isInside checks every write and delete.
 */
package argo.tie.agent.netio.request.handle;

import argo.common.data.pack.MapPack;
import argo.common.data.pack.Pack;
import argo.common.data.value.BooleanValue;
import argo.common.data.value.ListValue;
import argo.common.data.value.MapValue;
import argo.common.data.value.TextValue;
import argo.common.util.DateFormatUtil;
import argo.common.util.DumpUtil;
import argo.tie.agent.Logger;
import argo.tie.agent.netio.request.anotation.RequestHandler;
import argo.tie.agent.proxy.ToolsMainFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeDataSupport;

public class AgentThread {
	/**
	 * Suffix the delete handlers add when the requested name lacks it: "a" becomes "a.txt", while
	 * "a.txt" is left as is.
	 */
	private String fileExt = ".txt";

	/**
	 * Builds one map per live thread from ThreadMXBean, then joins it with the ActiveServiceList
	 * entry that has the same id, so threads serving a request also carry txid, elapsed and
	 * service. Any failure is printed and null is returned.
	 */
	@RequestHandler("OBJECT_THREAD_LIST")
	public Pack threadList(Pack param) {
		try {
			MapPack pack = new MapPack();
			MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
			ThreadMXBean tmb = ManagementFactory.newPlatformMXBeanProxy(mbeanServer, "java.lang:type=Threading", ThreadMXBean.class);
			long[] threadIds = tmb.getAllThreadIds();
			ListValue list = new ListValue();
			for (int i = 0; i < threadIds.length; i++) {
				// getThreadInfo returns null for a thread that ended after getAllThreadIds was
				// taken. Such a thread is left out of the list.
				ThreadInfo threadInfo = tmb.getThreadInfo(threadIds[i]);
				// The first call carries no stack frames; this second call asks for up to 500
				// frames, which feed stackTrace.
				ThreadInfo stackInfo = tmb.getThreadInfo(threadIds[i], 500);
				if (threadInfo == null || stackInfo == null)
					continue;

				MapValue activeService = new MapValue();
				activeService.put("id", threadInfo.getThreadId());
				activeService.put("name", threadInfo.getThreadName());
				activeService.put("stat", threadInfo.getThreadState().toString());
				// Nanoseconds become whole milliseconds: 2,500,000 ns gives "2". When CPU timing
				// is off or the thread has died, getThreadCpuTime returns -1, and -1/1000000 gives
				// "0".
				activeService.put("cpu", String.valueOf((tmb.getThreadCpuTime(threadIds[i])/1000000L)));

				activeService.put("threadCpuTime",  String.valueOf((tmb.getThreadCpuTime(threadIds[i])/1000000L)));
				activeService.put("threadUserTime", String.valueOf((tmb.getThreadUserTime(threadIds[i])/1000000L)));
				activeService.put("blockedCount", threadInfo.getBlockedCount());
				activeService.put("blockedTime", threadInfo.getBlockedTime());
				activeService.put("waitedCount", threadInfo.getWaitedCount());
				activeService.put("waitedTime", threadInfo.getWaitedTime());

				activeService.put("lockOwnerId", threadInfo.getLockOwnerId());
				activeService.put("lockName", threadInfo.getLockName()!=null? threadInfo.getLockName(): "");
				activeService.put("lockOwnerName", threadInfo.getLockOwnerName()!=null ? threadInfo.getLockOwnerName(): "");
				activeService.put("threadName", threadInfo.getThreadName()!= null ? threadInfo.getThreadName(): "");

				activeService.put("stackTrace", getStackTrace(stackInfo.getStackTrace()).toString() != null ?  getStackTrace(stackInfo.getStackTrace()).toString(): "");
				activeService.put("state", threadInfo.getThreadState().toString() != null ? threadInfo.getThreadState().toString(): "");

				list.add(activeService);
			}

			// The attribute is cast to a List of Maps whose values are read as Strings, both here
			// and in the other handlers.
			ObjectName mbeanName = new ObjectName("Argo:type=ActiveService");
			List activeServiceList = (List) mbeanServer.getAttribute(mbeanName, "ActiveServiceList");

			for(int i = 0 ; i < list.size() ; i++) {
				MapValue mv = (MapValue)list.get(i);
				boolean findFlag  = false;
				for(int j = 0 ; j < activeServiceList.size() ; j++) {
					Map activeServiceMap = (Map)activeServiceList.get(j);
					// The id was stored as the long thread id, so its text form, such as "42", is
					// compared with the entry's string id. No break follows a match, so when
					// several entries share an id, the last one's values stay.
					String id = mv.get("id").toString();
					if(id.equalsIgnoreCase((String)activeServiceMap.get("id"))) {
						mv.put("txid"   , (String)activeServiceMap.get("txid"));
						mv.put("elapsed", (String)activeServiceMap.get("elapsed"));
						mv.put("service", (String)activeServiceMap.get("service"));
						findFlag = true;
					}
				}
				// Unmatched threads get empty strings, so every row has the same keys.
				if(!findFlag) {
					mv.put("txid"   , "");
					mv.put("elapsed", "");
					mv.put("service", "");
				}
				list.set(i, mv);
			}

			pack.put("threadList", list);
			return pack;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Joins each non-null frame's toString, each followed by the platform line separator. A null
	 * or empty array gives "".
	 */
	private String getStackTrace(StackTraceElement[] se) {
		String CRLF = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer();
		if (se != null) {
			for (int i=0; i<se.length ; i++ ) {
				if( se[i] != null) {
					sb.append(se[i].toString()).append(CRLF);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test. The separator is
	 * added so "/logs/tdump2/x" does not count as inside "/logs/tdump". An IOException yields
	 * false, which every caller treats as a refusal.
	 */
	private static boolean isInside(String folder, File file) {
		try {
			String base = new File(folder).getCanonicalPath();
			if (!base.endsWith(File.separator))
				base = base + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Copies twelve named fields from each ActiveServiceList entry into a MapValue, in list order.
	 * A value that is not a String causes a ClassCastException, which is caught and turned into a
	 * null result.
	 */
	@RequestHandler("OBJECT_ACTIVE_SERVICE_LIST")
	public Pack activeThreadList(Pack param) {
		try {
			MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
			ObjectName mbeanName = new ObjectName("Argo:type=ActiveService");
			List activeServiceList = (List) mbeanServer.getAttribute(mbeanName, "ActiveServiceList");
			ListValue list = new ListValue();

			for(int i = 0 ; i < activeServiceList.size() ; i++) {
				Map activeServiceMap = (Map)activeServiceList.get(i);
				MapValue activeService = new MapValue();
				activeService.put("id", (String)activeServiceMap.get("id"));
				activeService.put("name", (String)activeServiceMap.get("name"));
				activeService.put("stat", (String)activeServiceMap.get("stat"));
				activeService.put("cpu", (String)activeServiceMap.get("cpu"));
				activeService.put("serverName", (String)activeServiceMap.get("serverName"));
				activeService.put("txid", (String)activeServiceMap.get("txid"));
				activeService.put("service", (String)activeServiceMap.get("service"));
				activeService.put("elapsed", (String)activeServiceMap.get("elapsed"));
				activeService.put("sql", (String)activeServiceMap.get("sql"));
				activeService.put("sqlCount", (String)activeServiceMap.get("sqlCount"));
				activeService.put("rsCount", (String)activeServiceMap.get("rsCount"));
				activeService.put("rsTotalCount", (String)activeServiceMap.get("rsTotalCount"));
				list.add(activeService);
			}
			MapPack pack = new MapPack();
			pack.put("activeService", list);
			return pack;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Gathers heap usage, web thread pools and datasource pools into statusInfo, formats it with
	 * DumpUtil.statusDump, and can save it as <base>/<dumpPath>/<fileName>.status. A failure while
	 * gathering is logged, and whatever was gathered before it is still formatted and returned.
	 */
	public Pack statusDump(boolean dumpSaveInServer, String dumpPath, String fileName)  {

		MapPack pack = new MapPack();
		MBeanServer mbeanServer;
		mbeanServer =  ManagementFactory.getPlatformMBeanServer();
		Map<String, Object> statusInfo = new HashMap<String, Object>();
		try {
			//=============================================
			//server managementBean
			//=============================================
			CompositeDataSupport cds = (CompositeDataSupport) mbeanServer.getAttribute(new ObjectName("java.lang:type=Memory"), "HeapMemoryUsage");
			// Values are byte counts from MemoryUsage; max may be -1 when the heap has no defined
			// limit.
			Object maxHeap = cds.get("max");
			Object comHeap = cds.get("committed");
			Object usedHeap = cds.get("used");

			statusInfo.put("maxHeap",   maxHeap.toString());
			statusInfo.put("committedHeap", comHeap.toString());
			statusInfo.put("usedHeap",  usedHeap.toString());

			//thread
			Set<ObjectName> threadNames = mbeanServer.queryNames(new ObjectName("Catalina:type=ThreadPool,*"), null);

			if(threadNames == null || threadNames.size() == 0) {
				// Tomcat's own domain is tried only when the Catalina query finds nothing.
				threadNames = mbeanServer.queryNames(new ObjectName("Tomcat:type=ThreadPool,*"), null);
			}

			if( threadNames != null) {
				// 설치된것마다 모두 표시...
				List<Map> threadList = new ArrayList<Map>();
				for(ObjectName oName : threadNames) {
					Map<String, Object> threadInfo = new HashMap<String, Object>();
					String mbeanName =  oName.getKeyProperty("name");
			    Object maxThreads = mbeanServer.getAttribute(oName, "maxThreads");
				  Object connectionCount;
				  // Some pools lack activeCount. If currentThreadsBusy also fails, the exception
				  // reaches the outer catch and ends all further gathering.
				  try {
						 connectionCount = mbeanServer.getAttribute(oName, "activeCount");
			    } catch(Exception e) {
						  // fall back to the busy-thread attribute
						  connectionCount = mbeanServer.getAttribute(oName, "currentThreadsBusy");
					}
				  // Quoted ObjectName values keep their quotes, so a name such as
				  // "\"http-nio-8080\"" becomes http-nio-8080.
				  mbeanName =  mbeanName.replaceAll("\"","");
				  threadInfo.put("name", mbeanName);
				  threadInfo.put("maxThreads", maxThreads.toString());
				  threadInfo.put("activeCount", connectionCount.toString());
				  threadList.add(threadInfo);
				}
				statusInfo.put("threadList", threadList);
			}

      // datasource
			List<Map> datasourceList = new ArrayList<Map>();

			// Hikari pools are queried only when no Catalina DataSource MBean is found.
			Set<ObjectName> dsNames = mbeanServer.queryNames(new ObjectName("Catalina:type=DataSource,*"), null);
			if(dsNames != null  && dsNames.size() > 0) {
			  for(ObjectName oName : dsNames) {
			  	Map<String, Object> datasourceInfo = new HashMap<String, Object>();
    			String name   = oName.getKeyProperty("name");
          String mbeanName = name.replaceAll("\"","");
          String context   = oName.getKeyProperty("context");
          context = (context==null? "" : context);

          datasourceInfo.put("name", mbeanName);
          datasourceInfo.put("context", context);

          // If any attribute read fails, the entry is still added, with only name and context.
          try {
          	Object active =  mbeanServer.getAttribute(oName, "numActive");
						Object idle   =  mbeanServer.getAttribute(oName, "numIdle");
					  Object max    =  mbeanServer.getAttribute(oName, "maxActive");
					  datasourceInfo.put("maxActive",  max.toString());
				    datasourceInfo.put("numIdle",    idle.toString());
					  datasourceInfo.put("numActive",  active.toString());
	        } catch(Exception e) {
	        }
					datasourceList.add(datasourceInfo);
	      }
			} else {
				// Hikari ----------------------------------------------------------
				dsNames = mbeanServer.queryNames(new ObjectName("com.zaxxer.hikari:type=Pool (*,*"), null);

				if(dsNames != null) {
				  for(ObjectName oName : dsNames) {
				  	Map<String, Object> datasourceInfo = new HashMap<String, Object>();
						String type = oName.getKeyProperty("type");
						// The pool name lies between the parentheses of the type key, so "Pool
						// (HikariPool-1)" gives "HikariPool-1". That name then locates the
						// matching PoolConfig MBean for the maximum size.
						String poolName = type.substring(type.indexOf("(")+1, type.indexOf(")"));
						datasourceInfo.put("name", poolName);
	          datasourceInfo.put("context", "");
	          try {
						   Object active =  mbeanServer.getAttribute(oName, "ActiveConnections");
						   Object idle   =  mbeanServer.getAttribute(oName, "IdleConnections");

						   Object max = mbeanServer.getAttribute(new ObjectName("com.zaxxer.hikari:type=PoolConfig ("+poolName+")"),  "MaximumPoolSize");

						   datasourceInfo.put("maxActive",  max.toString());
					     datasourceInfo.put("numIdle",    idle.toString());
						   datasourceInfo.put("numActive",  active.toString());
		        } catch(Exception e) {
		        }
						datasourceList.add(datasourceInfo);
		      }
				}
			}
			statusInfo.put("datasourceList", datasourceList);
		} catch(Exception e) {
			Logger.println("TIE-AGENT-THREAD" , "status dump failed :", e);
		}
		// Runs even after a gathering failure, so the pack always holds statusDump text.
		String status = DumpUtil.statusDump(statusInfo);
		pack.put("statusDump", status);
		if (dumpSaveInServer) {
			// With neither property set and dumpPath "tdump", this gives "./logs/tdump".
			String path = System.getProperty("dump.home", System.getProperty("log.home", "./logs")) + "/" + dumpPath;
			PrintWriter pw = null;
			try {
				File parentDir = new File(path);
				if (!parentDir.exists())
					parentDir.mkdirs();

				File dumpFile = new File(path, fileName+".status");
				// The check comes before any file is created, so a name such as "../x" is only
				// logged and nothing is written. PrintWriter(File) truncates an existing file, so
				// a repeated name is overwritten.
				if (!isInside(path, dumpFile)) {
					throw new IOException("invalid dump file name : " + fileName);
				}
				if (!dumpFile.exists()) {
					dumpFile.createNewFile();
				}
				pw = new PrintWriter(dumpFile);
				pw.print(status);
				pw.flush();
			} catch (IOException e) {
				Logger.println("TIE-AGENT-THREAD" , "service dump to failed :", e);
			} finally {
				if (pw != null)
					pw.close();
			}
		}
		return pack;
	}

	/**
	 * Takes the thread dump from ToolsMainFactory, adds the status text, and joins the threadDump
	 * list into one string that may be saved in tdump under fileName. On any failure it prints the
	 * error and returns null.
	 */
	@RequestHandler("OBJECT_THREAD_DUMP")
	public Pack threadDump(Pack param) {
		try {
			String dumpPath = "tdump";
			MapPack p = (MapPack) param;
			String fileName = p.getText("fileName");
			boolean dumpSaveInServer = p.getBoolean("dumpSaveInServer");
			MapPack pack = (MapPack) ToolsMainFactory.threadDump(param);

			// The status file is written first, as tdump/fileName.status, whether or not the
			// thread dump file is written after it.
			MapPack statusPack = (MapPack) statusDump(dumpSaveInServer, dumpPath, fileName);
			pack.put("statusDump", statusPack.getText("statusDump"));

			String dumpStr = null;
			if (pack != null) {
				ListValue tdumpListValue = pack.getList("threadDump");
				StringBuilder sb = new StringBuilder();
				// Entries are appended in list order with no separator added between them.
				for (int i = 0; i < tdumpListValue.size(); i++) {
					sb.append(tdumpListValue.get(i));
				}
				dumpStr = sb.toString();
			}
			if (dumpSaveInServer) {
				String path = System.getProperty("dump.home", System.getProperty("log.home", "./logs")) + "/" + dumpPath;
				PrintWriter pw = null;
				try {
					File parentDir = new File(path);
					if (!parentDir.exists())
						parentDir.mkdirs();

					// The name is used exactly as given, with no extension added, while the delete
					// handler adds ".txt" to names that lack it.
					File dumpFile = new File(path, fileName);
					if (!isInside(path, dumpFile)) {
						throw new IOException("invalid dump file name : " + fileName);
					}
					if (!dumpFile.exists()) {
						dumpFile.createNewFile();
					}
					pw = new PrintWriter(dumpFile);
					pw.print(dumpStr);
					pw.flush();
				} catch (IOException e) {
					Logger.println("TIE-AGENT-THREAD", "service dump to failed :", e);
				} finally {
					if (pw != null)
						pw.close();
				}
			}

			return pack;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Resolves delfileName inside tdump, adds ".txt" if it is missing, and reports the outcome as
	 * a success flag and a message, not as an exception.
	 */
	@RequestHandler("OBJECT_DELETE_THREAD_DUMP")
	public Pack deleteThreadDump(Pack param) {
		String folderName = System.getProperty("dump.home", System.getProperty("log.home", "./logs")) + "/tdump";
		String fileName = ((MapPack)param).getText("delfileName");
		if(!fileName.endsWith(fileExt))
			fileName = fileName.concat(fileExt);

		File delFile = new File(folderName + "/" + fileName);
		// A name that leaves the folder and a file that does not exist both get the same "is not
		// exist" reply.
		if(!isInside(folderName, delFile) || !delFile.exists()) {
			MapPack p = new MapPack();
			p.put("success", new BooleanValue(false));
			p.put("msg", "file '"+ delFile.getName() +"' is not exist...");
			return p;
		}
		// delete can return false, for example when permissions block it, and that is reported as
		// success false.
		boolean deleted = delFile.delete();
		MapPack p = new MapPack();
		p.put("success", new BooleanValue(deleted));
		p.put("msg", deleted ? "Successfully deleted..." : "file '"+ delFile.getName() +"' is not deleted...");
		return p;
	}

	/**
	 * Formats the ActiveServiceList entries as text rows, with fields separated by " | " in the
	 * header's column order and a dashed line after each row. It returns that text with the status
	 * text and can save it in sdump. On any failure it prints the error and returns null.
	 */
	@RequestHandler("OBJECT_ACTIVE_SERVICE_DUMP")
	public Pack activeServiceDump(Pack param) {
		try {
			MapPack p = (MapPack) param;
			String fileName = p.getText("fileName");
			boolean dumpSaveInServer = p.getBoolean("dumpSaveInServer");

			String dumpPath = "sdump";
			MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
			ObjectName mbeanName = new ObjectName("Argo:type=ActiveService");
			List activeServiceList = (List) mbeanServer.getAttribute(mbeanName, "ActiveServiceList");

			StringBuilder activeServiceAtr = new StringBuilder();
			// The timestamp is the first line of the saved text.
			activeServiceAtr.append("time: " + DateFormatUtil.timestamp() + "\n");
			activeServiceAtr.append("[ID][Name][State][Cpu][ObjHash][Txid][Service][Elalsed][Sql][sqlCount][rsCount][rsTotalCount]\n");
			activeServiceAtr.append("---------------------------------------------------------------------------------------------\n");
			for (int i = 0; i < activeServiceList.size(); i++) {
				Map activeServiceMap = (Map) activeServiceList.get(i);
				activeServiceAtr
						.append((String) activeServiceMap.get("id")).append(" | ")
						.append((String) activeServiceMap.get("name")).append(" | ")
						.append((String) activeServiceMap.get("stat")).append(" | ")
						.append((String) activeServiceMap.get("cpu")).append(" | ")
						.append((String) activeServiceMap.get("serverName")).append(" | ")
						.append((String) activeServiceMap.get("txid")).append(" | ")
						.append((String) activeServiceMap.get("service")).append(" | ")
						.append((String) activeServiceMap.get("elapsed")).append(" | ")
						.append((String) activeServiceMap.get("sql")).append(" | ")
						.append((String) activeServiceMap.get("sqlCount")).append(" | ")
						.append((String) activeServiceMap.get("rsCount")).append(" | ")
						.append((String) activeServiceMap.get("rsTotalCount")).append(" | ")
						.append("\n")
						.append("---------------------------------------------------------------------------------------------\n");
			}

			MapPack pack = new MapPack();
			pack.put("activeServiceDump", new TextValue(activeServiceAtr.toString()));

			// Writes sdump/fileName.status when saving is on, before the table itself is written.
			MapPack statusPack = (MapPack) statusDump(dumpSaveInServer, dumpPath, fileName);
			pack.put("statusDump", statusPack.getText("statusDump"));
			if (dumpSaveInServer) {
				String path = System.getProperty("dump.home", System.getProperty("log.home", "./logs")) + "/" + dumpPath;
				PrintWriter pw = null;
				try {
					File parentDir = new File(path);
					if (!parentDir.exists())
						parentDir.mkdirs();

					File dumpFile = new File(path, fileName);
					if (!isInside(path, dumpFile)) {
						throw new IOException("invalid dump file name : " + fileName);
					}
					if (!dumpFile.exists()) {
						dumpFile.createNewFile();
					}
					pw = new PrintWriter(dumpFile);
					// Only the table is written to this file; the status text goes to the .status
					// file and into the returned pack.
					pw.print(activeServiceAtr.toString());
					pw.flush();

				} catch (IOException e) {
					Logger.println("TIE-AGENT-THREAD" , "service dump to failed :", e);
				} finally {
					if (pw != null)
						pw.close();
				}
			}
			return pack;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Does the same as deleteThreadDump, but inside sdump: it adds ".txt" if missing, refuses
	 * names outside the folder or files that do not exist, and reports the delete result.
	 */
	@RequestHandler("OBJECT_DELETE_SERVICE_DUMP")
	public Pack deleteServiceDump(Pack param) {
		String folderName = System.getProperty("dump.home", System.getProperty("log.home", "./logs")) + "/sdump";
		String fileName = ((MapPack)param).getText("delfileName");
		if(!fileName.endsWith(fileExt))
			fileName = fileName.concat(fileExt);

		File delFile = new File(folderName + "/" + fileName);
		if(!isInside(folderName, delFile) || !delFile.exists()) {
			MapPack p = new MapPack();
			p.put("success", new BooleanValue(false));
			p.put("msg", "file '"+ delFile.getName() +"' is not exist...");
			return p;
		}
		boolean deleted = delFile.delete();
		MapPack p = new MapPack();
		p.put("success", new BooleanValue(deleted));
		p.put("msg", deleted ? "Successfully deleted..." : "file '"+ delFile.getName() +"' is not deleted...");
		return p;
	}

}
