/*
 * Stand-in for the tracer's configuration MBean, Argo:type=Configuration (the product's tracer
 * is not to be had here). Each attribute is "NAME = {json}": the properties file that a system
 * property names, as {section: {key: value}}, the section being the part of a key before its
 * first dot.
 */
package argo.tie.stubs;

import com.google.gson.Gson;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class Configuration implements ConfigurationMBean {
	public String getConfiguration() throws IOException {
		return attribute("Configuration", System.getProperty("argo.config"));
	}

	public String getApplicationConfiguration() throws IOException {
		return attribute("ApplicationConfiguration", System.getProperty("argo.app.config"));
	}

	private static String attribute(String name, String file) throws IOException {
		Properties properties = new Properties();
		try (Reader reader = new FileReader(file)) {
			properties.load(reader);
		}
		Map<String, Map<String, String>> sections = new TreeMap<String, Map<String, String>>();
		for (String key : properties.stringPropertyNames()) {
			int dot = key.indexOf('.');
			sections.computeIfAbsent(key.substring(0, dot), section -> new TreeMap<String, String>())
					.put(key.substring(dot + 1), properties.getProperty(key));
		}
		return name + " = " + new Gson().toJson(sections);
	}
}
