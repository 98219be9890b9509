/*
 * Loads the named JDBC driver class once at construction, keeps the URL and credentials, and opens
 * a new DriverManager connection on each getConnection call.
 */
package com.velletro.commons.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Gives a new JDBC connection for the settings read from the properties file.
 */
public class DataSource {

	private String url;
	private String username;
	private String password;
	
	public DataSource(String driver, String url, String username, String password) {
		try {
			Class.forName(driver);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		this.url = url;
		this.username = username;
		this.password = password;
	}
	
	public Connection getConnection() {
		// Stays null if DriverManager throws, so callers get null instead of an exception.
		Connection conn = null;
		try {
			conn = DriverManager.getConnection(url, username, password);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return conn;
	}
	
}
