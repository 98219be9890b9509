/*
 * Builds one shared session factory from jdbc.properties when the class loads, and opens sessions
 * from it.
 */
package com.velletro.commons.jdbc;

public class DbHelper {

	private static SqlSessionFactory factory;
	
	static {
		SqlSessionFactoryBuilder builder = new SqlSessionFactoryBuilder();
		factory = builder.build("jdbc.properties");
	}
	
	public static SqlSession getSession() {
		return factory.openSession();
	}
	
}
