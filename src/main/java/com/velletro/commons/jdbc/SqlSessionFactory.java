package com.velletro.commons.jdbc;

/**
 * Opens sessions over connections from its data source.
 */
public class SqlSessionFactory {

	private DataSource source;
	
	/**
	 * Sessions share this source's settings, but each one gets its own connection.
	 */
	public SqlSessionFactory(DataSource source) {
		this.source = source;
	}
	
	/**
	 * Each call returns a new session over a new connection.
	 */
	public SqlSession openSession() {
		return new SqlSession(source.getConnection());
	}
	
}
