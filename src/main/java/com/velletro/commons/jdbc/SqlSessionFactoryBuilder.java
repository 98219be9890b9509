/*
 * Reads a properties file from the classpath and caches it by file name in this builder. It then
 * turns four db.* entries into a DataSource for a new SqlSessionFactory. getProperty only sees
 * what loadNewProperty has put in the map, so the load must come first. A file that fails with an
 * IOException is printed and not cached, and every setting then reads as null.
 */
package com.velletro.commons.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 1、配置文件的读取与解释
 * 2、数据源转换
 * 3、SqlSessionFactory的打开
 * 
 */
public class SqlSessionFactoryBuilder {

	private Map<String, Properties> propertiesMap;
	
	public SqlSessionFactory build(String configName) {
		if(null == propertiesMap) {
			propertiesMap = new HashMap<>();
		}
		// Null on the first build for a name, which triggers the load below; later builds reuse
		// the cached copy.
		Properties properties = propertiesMap.get(configName);
		//读取新的property
		loadNewProperty(configName, properties);
		//将property转为DataSource
		DataSource source = castPropertyToDataSource(configName);
		return new SqlSessionFactory(source);
	}

	private void loadNewProperty(String configName,
			Properties properties) {
		if(null == properties) {
			InputStream config;
			try {
				properties = new Properties();
				config = SqlSessionFactoryBuilder.class.
						getClassLoader().getResourceAsStream(configName);
				try {
					properties.load(config);
				} finally {
					config.close();
				}
				propertiesMap.put(configName, properties);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private DataSource castPropertyToDataSource(String configName) {
		String driver = getProperty(configName, "db.driver_class");
		String url = getProperty(configName, "db.url");
		String username = getProperty(configName, "db.username");
		String password = getProperty(configName, "db.password");
		return new DataSource(driver, url, username, password);
	}

	private String getProperty(String config, String key) {
		String val = null;
		if(propertiesMap.containsKey(config)) {
			Properties properties = propertiesMap.get(config);
			val = properties.getProperty(key);
		}
		return val;
	}
	
}
