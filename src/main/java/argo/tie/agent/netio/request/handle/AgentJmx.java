/*
 * Answers agent requests with data about the running JVM, packed into MapPack replies built from
 * ListValue and MapValue entries. One handler reports the JVM arguments and system properties. The
 * other three cast the request to MapPack and branch on which keys it holds. An "attribute" key
 * reads one MBean attribute, an "objectName" key describes that MBean's attributes and operations,
 * and otherwise the reply lists every registered MBean name. No state is shared: each call fetches
 * the platform MBean server again, and the three JMX handlers print any throwable and return null.
 */
package argo.tie.agent.netio.request.handle;

import argo.common.data.pack.MapPack;
import argo.common.data.pack.Pack;
import argo.common.data.value.ListValue;
import argo.common.data.value.MapValue;
import argo.tie.agent.netio.request.anotation.RequestHandler;

import com.google.gson.Gson;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class AgentJmx {
	
	/**
	 * Ignores its argument; it has no try block, so any exception from the runtime bean reaches
	 * the caller instead of becoming null.
	 */
	@RequestHandler("OBJECT_SYSTEM_ENV")
	public Pack getSystemEnvironment(final Pack p) {
		final MapPack mapPack = new MapPack();
		
		final RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean ();
		
		// These are the options given to the JVM itself, not the application's main arguments,
		// kept in the order the bean returns them.
		final List<String> args = bean.getInputArguments();
		final ListValue argsList = new ListValue();
		for (String arg : args) {
			argsList.add(arg);
		}
		mapPack.put("jvmArgs", argsList);
		
		final Map<String, String> sys = bean.getSystemProperties();
		final Set<String> keys = sys.keySet();
		final ListValue props = new ListValue();
		// Each property is flattened to one "key=value" string, so property a with value b becomes
		// "a=b"; list order follows the map's key iteration, not a sorted order.
		for (String key : keys) {
			props.add(key+"="+sys.get(key));
		}
		mapPack.put("systemProps", props);
		
		return mapPack;
	}
	
	/**
	 * "attribute" is tested before "objectName", so a request carrying both reads a single
	 * attribute rather than describing the whole MBean.
	 */
	@RequestHandler("OBJECT_JMX")
	public Pack browseJmx (final Pack p) {
		try {
			MapPack ret = new MapPack();
			
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			
			// Assumes every request here is a MapPack; any other Pack throws ClassCastException,
			// which the catch below turns into a null reply.
			MapPack param = (MapPack) p;
			if (param.containsKey("attribute")) {
				String target = param.getText("objectName");
				String attribute = param.getText("attribute");
				
				ObjectName name = new ObjectName(target);
				
				Object attr = mbs.getAttribute(name, attribute);
				
				// A null attribute is stored as the text "null" so the reply always contains the
				// requested key.
				if (attr != null) {
					ret.put (attribute, attr.toString());
				} else {
					ret.put (attribute, "null");
				}
			} else if (! param.containsKey("operation")) {
				if (param.containsKey("objectName")) {
					String target = param.getText("objectName");
					ObjectName name = new ObjectName(target);
					
					// Attribute descriptors are flattened into plain name/type/description maps so
					// the reply carries no JMX classes.
					MBeanAttributeInfo[] attrList = mbs.getMBeanInfo(name).getAttributes();
					ListValue retAttr = new ListValue();
					
					for (MBeanAttributeInfo info : attrList) {
						MapValue v = new MapValue();
						v.put("name", info.getName());
						v.put("type", info.getType());
						v.put("description", info.getDescription());
						retAttr.add(v);
					}
					
					ret.put("attrList", retAttr);
					
					MBeanOperationInfo[] operationList = mbs.getMBeanInfo(name).getOperations();
					ListValue retOper = new ListValue();
					
					for (MBeanOperationInfo info : operationList) {
						MapValue v = new MapValue();
						v.put("name", info.getName());
						v.put("returnType", info.getReturnType());
						v.put("description", info.getDescription());
						
						// Each operation's signature becomes a nested list, so a two-argument
						// operation yields a paramList of two maps in declared order.
						MBeanParameterInfo[] paramList = info.getSignature();
						ListValue retParam = new ListValue();
						
						for (MBeanParameterInfo paramInfo : paramList) {
							MapValue paramVal = new MapValue();
							paramVal.put("name", paramInfo.getName());
							paramVal.put("type", paramInfo.getType());
							paramVal.put("description", paramInfo.getDescription());
							retParam.add(paramVal);
						}
						
						v.put("paramList", retParam);
						retOper.add(v);
					}
					
					ret.put("operationList", retOper);
					
				} else {
					// A null pattern and null query match every registered MBean; canonical names
					// put key properties in lexical order, giving one stable string per bean.
					Set<ObjectName> names = mbs.queryNames(null, null);
					
					ListValue bean = new ListValue();
					for (ObjectName n : names) {
						bean.add(n.getCanonicalName());
					}
					ret.put("mbeans", bean);
				}
			}
			return ret;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Routes like browseJmx, except the single-attribute branch expects the attribute's string
	 * form to hold, after " = ", a JSON object whose values are objects, and rebuilds it as nested
	 * MapValues.
	 */
	@RequestHandler("OBJECT_CONFIG")
	public Pack retreiveConfigurationProperties (final Pack p) {
		try {
			MapPack ret = new MapPack();
			
			Gson gson = new Gson();
			
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();			
			MapPack param = (MapPack) p;

			if (param.containsKey("attribute")) {
				String target = param.getText("objectName");
				String attribute = param.getText("attribute");
				
				ObjectName name = new ObjectName(target);
				
				Object attr = mbs.getAttribute(name, attribute);
				
				if (attr != null) {
					// Takes the text between the first and second " = ": "cfg =
					// {\"db\":{\"url\":\"x\"}}" parses to an outer map keyed "db" whose inner map
					// holds url to x; a string without " = " throws here and the method returns
					// null.
					Map<String, Map<String, String>> configurationMap = gson.fromJson(attr.toString().split(" = ")[1], HashMap.class);
					
					MapValue value = new MapValue();
					Iterator<String> iter = configurationMap.keySet().iterator();
					while (iter.hasNext()) {
						String configuration = iter.next();
						Map<String, String> propertiesMap = configurationMap.get(configuration);
						
						Iterator<String> iter2 = propertiesMap.keySet().iterator();
						// Each inner map is copied entry by entry into a fresh MapValue, giving a
						// two-level map of configuration name to property name to value.
						MapValue properties = new MapValue();		
						while (iter2.hasNext()) {
							String property = iter2.next();
							properties.put(property, propertiesMap.get(property));
						}
						
						value.put(configuration, properties);
					}					
					ret.put (attribute, value);
				} else {
					ret.put (attribute, "null");
				}
			} else if (param.containsKey("objectName")) {
					String target = param.getText("objectName");
					ObjectName name = new ObjectName(target);
					
					MBeanAttributeInfo[] attrList = mbs.getMBeanInfo(name).getAttributes();
					ListValue retAttr = new ListValue();
					
					for (MBeanAttributeInfo info : attrList) {
						MapValue v = new MapValue();
						v.put("name", info.getName());
						v.put("type", info.getType());
						v.put("description", info.getDescription());
						retAttr.add(v);
					}
					
					ret.put("attrList", retAttr);
					
					MBeanOperationInfo[] operationList = mbs.getMBeanInfo(name).getOperations();
					ListValue retOper = new ListValue();
					
					for (MBeanOperationInfo info : operationList) {
						MapValue v = new MapValue();
						v.put("name", info.getName());
						v.put("returnType", info.getReturnType());
						v.put("description", info.getDescription());
						
						MBeanParameterInfo[] paramList = info.getSignature();
						ListValue retParam = new ListValue();
						
						for (MBeanParameterInfo paramInfo : paramList) {
							MapValue paramVal = new MapValue();
							paramVal.put("name", paramInfo.getName());
							paramVal.put("type", paramInfo.getType());
							paramVal.put("description", paramInfo.getDescription());
							retParam.add(paramVal);
						}
						
						v.put("paramList", retParam);
						retOper.add(v);
					}
					
					ret.put("operationList", retOper);
					
				} else {
					Set<ObjectName> names = mbs.queryNames(null, null);
					
					ListValue bean = new ListValue();
					for (ObjectName n : names) {
						bean.add(n.getCanonicalName());
					}
					ret.put("mbeans", bean);
			}
			return ret;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Same routing and parsing as retreiveConfigurationProperties with only the variable names
	 * changed, so a change to the " = " JSON format has to be made in both.
	 */
	@RequestHandler("OBJECT_APP_CONFIG")
	public Pack retreiveApplicationConfiguration (final Pack p) {
		try {
			MapPack ret = new MapPack();
			
			Gson gson = new Gson();
			
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();			
			MapPack param = (MapPack) p;

			if (param.containsKey("attribute")) {
				String target = param.getText("objectName");
				String attribute = param.getText("attribute");
				
				ObjectName name = new ObjectName(target);
				
				Object attr = mbs.getAttribute(name, attribute);
				
				if (attr != null) {
					// If any top-level JSON value is not an object, the assignment of its entry to
					// a Map fails with ClassCastException and the method returns null.
					Map<String, Map<String, String>> applicationConfigurationMap = gson.fromJson(attr.toString().split(" = ")[1], HashMap.class);
					
					MapValue value = new MapValue();
					Iterator<String> iter = applicationConfigurationMap.keySet().iterator();
					while (iter.hasNext()) {
						String applicationConfig = iter.next();
						Map<String, String> applicationContentMap = applicationConfigurationMap.get(applicationConfig);
						
						Iterator<String> iter2 = applicationContentMap.keySet().iterator();
						MapValue applicationValue = new MapValue();		
						while (iter2.hasNext()) {
							String key = iter2.next();
							applicationValue.put(key, applicationContentMap.get(key));
						}
						
						value.put(applicationConfig, applicationValue);
					}					
					ret.put (attribute, value);
				} else {
					ret.put (attribute, "null");
				}
			} else if (param.containsKey("objectName")) {
					String target = param.getText("objectName");
					ObjectName name = new ObjectName(target);
					
					MBeanAttributeInfo[] attrList = mbs.getMBeanInfo(name).getAttributes();
					ListValue retAttr = new ListValue();
					
					for (MBeanAttributeInfo info : attrList) {
						MapValue v = new MapValue();
						v.put("name", info.getName());
						v.put("type", info.getType());
						v.put("description", info.getDescription());
						retAttr.add(v);
					}
					
					ret.put("attrList", retAttr);
					
					MBeanOperationInfo[] operationList = mbs.getMBeanInfo(name).getOperations();
					ListValue retOper = new ListValue();
					
					for (MBeanOperationInfo info : operationList) {
						MapValue v = new MapValue();
						v.put("name", info.getName());
						v.put("returnType", info.getReturnType());
						v.put("description", info.getDescription());
						
						MBeanParameterInfo[] paramList = info.getSignature();
						ListValue retParam = new ListValue();
						
						for (MBeanParameterInfo paramInfo : paramList) {
							MapValue paramVal = new MapValue();
							paramVal.put("name", paramInfo.getName());
							paramVal.put("type", paramInfo.getType());
							paramVal.put("description", paramInfo.getDescription());
							retParam.add(paramVal);
						}
						
						v.put("paramList", retParam);
						retOper.add(v);
					}
					
					ret.put("operationList", retOper);
					
				} else {
					Set<ObjectName> names = mbs.queryNames(null, null);
					
					ListValue bean = new ListValue();
					for (ObjectName n : names) {
						bean.add(n.getCanonicalName());
					}
					ret.put("mbeans", bean);
			}
			return ret;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}
}
