/*
 * Wraps one JDBC connection and runs statements through nested callbacks. The query helpers map
 * rows onto objects by reflection and feed executeQuery, which hands a prepared statement to
 * execute, which runs inside work. Each layer closes what it opened in a finally block: the result
 * set, then the statement, then, in work, the connection. So a session serves one call, and a
 * fresh one is needed for the next. SQLExceptions are printed rather than thrown, and the caller
 * gets null, or -1 in insertReturnId and batchRemove.
 */
package com.velletro.commons.jdbc;

import com.velletro.commons.jdbc.Interface.DataToSQLArguments;
import com.velletro.commons.jdbc.Interface.DoExecute;
import com.velletro.commons.jdbc.Interface.DoWork;
import com.velletro.commons.jdbc.Interface.ResultSetTo;
import com.velletro.commons.jdbc.annotations.Column;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SqlSession {

	/**
	 * Closed by each call to work, which every statement-running method here goes through.
	 */
	private Connection conn;
	
	public SqlSession(Connection conn) {
		this.conn = conn;
	}
	
	/**
	 * 关闭所有使用过的相关资源，Statement、Connection、ResultSet为null时忽略
	 * @param stmt
	 * @param conn
	 * @param rsArr
	 */
	private void close(Statement stmt, Connection conn,
			ResultSet...rsArr) {
		// Closes the result sets first, then the statement, then the connection; a failure on one
		// is printed and the rest are still closed.
		if(rsArr.length > 0) {
			for(ResultSet rs : rsArr) {
				if(null == rs) {
					continue;
				}
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		if(null != stmt) {
			try {
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		if(null != conn) {
			try {
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 把针对数据库的任何操作，封装在一个工作方法体内，
	 * 使用work方法进行工作，方法体实现DoWork接口，并
	 * 且work方法会自动关闭链接，无需开发者手动关闭
	 * @param worker
	 * @return
	 */
	public <T> T work(DoWork<T> worker) {
		T result = null;
		try {
			// Any SQLException from the worker, including one raised inside batchInsert, is
			// printed and leaves result null.
			result = worker.work(conn);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// The connection is closed even on success, so later calls on this session meet a
			// closed connection.
			close(null, conn);
		}
		return result;
	}

	/**
	 * 使用给定的预处理执行操作和需要转换的sql语句，
	 * 执行与查询相关的操作
	 * @param executor
	 * @param sql
	 * @param args
	 * @return
	 */
	public <T> T execute(DoExecute<T> executor, String sql,
			Object... args) {
		DoWork<T> worker = conn -> {
			T subResult = null;
			PreparedStatement pstmt = null;
			try {
				pstmt = conn.prepareStatement(sql);
				if(args.length > 0) {
					for(int i = 0; i < args.length; i++) {
						// JDBC parameters start at 1, so args[0] binds to the first placeholder.
						pstmt.setObject(i + 1, args[i]);
					}
				}
				subResult = executor.execute(pstmt);
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				// Only the statement is closed here; work closes the connection after this lambda
				// returns.
				close(pstmt, null);
			}
			return subResult;
		};
		return work(worker);
	}
	
	/**
	 * 执行更新删除操作，给定更新删除sql语句,
	 * 返回受影响的行数
	 * @param sql
	 * @param args
	 * @return
	 */
	public Integer executeUpdate(String sql, Object...args) {
		// Gives the affected row count, or null if the statement failed.
		return execute(pstmt -> pstmt.executeUpdate(), sql, args);
	}
	
	/**
	 * 执行select查询操作，给定处理结果集和需要
	 * 执行的sql语句，返回处理结果集后的相关结果
	 * @param resultSetTo
	 * @param sql
	 * @param args
	 * @return
	 */
	public <T> T executeQuery(ResultSetTo<T> resultSetTo,
			String sql, Object... args) {
		DoExecute<T> executor = pstmt -> {
			T subResult = null;
			ResultSet rs = null;
			try {
				rs = pstmt.executeQuery();
				// The result set is closed right after cast returns, so cast must read everything
				// it needs before returning.
				subResult = resultSetTo.cast(rs);
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				close(null, null, rs);
			}
			return subResult;
		};
		T result = execute(executor, sql, args);
		return result;
	}
	
	/**
	 * 使用select查询语句，多条记录返回的查找
	 * @param clazz
	 * @param sql
	 * @param args
	 * @return
	 */
	public <T> List<T> queryList(Class<T> clazz, String sql, Object... args) {
		ResultSetTo<List<T>> castor = rs -> {
			List<T> datas = new ArrayList<>();
			List<String> columns = getColumnNamesWithResultSet(rs);
			// getDeclaredFields covers only fields declared on clazz itself, not inherited ones.
			Field[] fields = clazz.getDeclaredFields();
			// Types besides primitives that setFieldValue can fill: the wrappers, String and
			// java.util.Date.
			List<Class<?>> classes = Arrays.asList(Byte.class, Short.class,
					Integer.class, Long.class, Float.class, Double.class,
					Boolean.class, Character.class, String.class, Date.class);
			while(rs.next()) {
				try {
					// A row whose object cannot be created or set is printed and skipped, and the
					// remaining rows still load.
					T data = instanceObjectAndValueSet(clazz, rs, columns, fields, classes);
					datas.add(data);
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
			return datas;
		};
		List<T> results = executeQuery(castor, sql, args);
		return results;
	}
	
	/**
	 * 使用select查询语句，单条记录返回的查找
	 * @param clazz
	 * @param sql
	 * @param args
	 * @return
	 */
	public <T> T querySingle(Class<T> clazz, String sql, Object... args) {
		ResultSetTo<T> castor = rs -> {
			T data = null;
			List<String> columns = getColumnNamesWithResultSet(rs);
			Field[] fields = clazz.getDeclaredFields();
			List<Class<?>> classes = Arrays.asList(Byte.class, Short.class,
					Integer.class, Long.class, Float.class, Double.class,
					Boolean.class, Character.class, String.class, Date.class);
			// Every row is mapped and each one overwrites data, so the last row wins; no rows
			// gives null.
			while(rs.next()) {
				try {
					data = instanceObjectAndValueSet(clazz, rs, columns, fields, classes);
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
			return data;
		};
		T result = executeQuery(castor, sql, args);
		return result;
	}
	
	/**
	 * 获取sql语句的返回数据总行数
	 * @param sql
	 * @return
	 */
	public Long dataSize(String sql, Object... args) {
		return executeQuery(rs -> {
			// Reads the first column of the first row as a long, as a count query returns it; an
			// empty result gives -1 and a failed query gives null.
			if(rs.next()) {
				return rs.getLong(1);
			}
			return -1l;
		}, sql, args);
	}
	
	/**
	 * 把可变参数转为数组
	 * @param args
	 * @return
	 */
	public Object[] argsToArray(Object... args) {
		// Varargs already arrive as an array, so this returns that array unchanged.
		return args;
	}
	
	/**
	 * 批量插入数据，并且返回所有的作用的行数列表
	 * @param castor 数据转arguments
	 * @param datas 数据列表
	 * @param sql 相关sql语句
	 * @return 影响的数据条目
	 */
	public <T>List<Integer> batchInsert(DataToSQLArguments<T> castor, List<T> datas, String sql) {
		// A null or empty list returns null without touching the connection.
		if(null != datas && datas.size() > 0) {
			DoWork<List<Integer>> worker = conn -> {
				List<Integer> results = new ArrayList<>();
				// Auto-commit is off so that all chunks land in the single commit at the end.
				conn.setAutoCommit(false);
				PreparedStatement pstmt = null;
				// Rows are sent in chunks of 100: with 250 rows, batches run after rows 100 and
				// 200, and the last 50 run after the loop.
				int buff = 100;
				try {
					pstmt = conn.prepareStatement(sql);
					int addCount = 0;
					for(T data : datas) {
						Object[] args = castor.cast(data);
						for(int i = 0; i < args.length; i++) {
							pstmt.setObject(i + 1, args[i]);
						}
						pstmt.addBatch();
						
						if(++addCount % buff == 0) {
							int[] bresult = pstmt.executeBatch();
							pstmt.clearBatch();
							// Clearing resets the statement for the next chunk; results gets one
							// count per row, in input order.
							pstmt.clearParameters();
							for(int i : bresult) {
								results.add(i);
							}
						}
						
					}
					// Skipped when the size is an exact multiple of 100, because the loop already
					// sent the final chunk; for 200 rows nothing is left over.
					if(datas.size() % buff != 0) {
						int[] bresult = pstmt.executeBatch();
						pstmt.clearBatch();
						pstmt.clearParameters();
						for(int i : bresult) {
							results.add(i);
						}
					}
					// An SQLException anywhere above skips this commit and reaches work, which
					// prints it and returns null.
					conn.commit();
				} finally {
					close(pstmt, null);
				}
				return results;
			};
			return work(worker);
		}
		return null;
	}
	
	/**
	 * Appends an IN filter on IdName to sql and runs it as an update, binding args first and then
	 * the ids. For example, sql "delete from t where a=?", IdName "id", logicAnd true and three
	 * ids give "delete from t where a=? and id in (?,?,?)".
	 */
	public int batchRemove(String sql, String IdName, Boolean logicAnd, Object[] ids, Object... args) {
		StringBuilder sqlApend = new StringBuilder(sql);
		
		// Matches "where" anywhere in the text regardless of case; logicAnd chooses between and
		// and or to join the new filter to the existing condition.
		if(sql.toLowerCase().contains("where")) {
			sqlApend.append(logicAnd ? " and " : " or ");
		} else {
			sqlApend.append(" where ");
		}
		sqlApend.append(IdName);
		sqlApend.append(" in (");
		// One placeholder per id, with commas only between them.
		for(int i = 0; i < ids.length; i++) {
			sqlApend.append("?");
			if(i < ids.length - 1) {
				sqlApend.append(",");
			}
		}
		sqlApend.append(")");
		List<Object> fullArgs = new ArrayList<>();
		// Order matters: args fill the placeholders already in sql, which come before the IN list.
		for(Object arg : args) {
			fullArgs.add(arg);
		}
		for(Object id : ids) {
			fullArgs.add(id);
		}
		// A failing delete gives -1, as insertReturnId does.
		Integer row = executeUpdate(sqlApend.toString(), fullArgs.toArray());
		return null == row ? -1 : row;
	}
	
	
	/**
	 * Creates one object through the no-argument constructor and fills each declared field whose
	 * column name is among the result labels; a field with no matching column is reported on
	 * stderr and keeps its default.
	 */
	private <T> T instanceObjectAndValueSet(Class<T> clazz, ResultSet rs,
			List<String> columns, Field[] fields,
			List<Class<?>> classes) 
					throws InstantiationException, IllegalAccessException,
					SQLException {
		T data = clazz.newInstance();
		for(Field field : fields) {
			String preColumnName = getFieldColumnName(field);
			// Matching is an exact, case-sensitive comparison against the labels.
			if(columns.contains(preColumnName)) {
				Class<?> fieldType = field.getType();
				setFieldValue(rs, classes, data, 
						field, preColumnName, fieldType);
			} else {
				System.err.println("column name " +
						preColumnName +
						" not in table columns");
			}
		}
		return data;
	}

	private String getFieldColumnName(Field field) {
		String preColumnName = field.getName();
		Column column = field.getAnnotation(Column.class);
		if(null != column) {
			if(!"".equals(column.value())) {
				preColumnName = column.value();
			}
		}
		return preColumnName;
	}

	private <T> void setFieldValue(ResultSet rs,
			List<Class<?>> classes, T data, Field field,
			String preColumnName, Class<?> fieldType)
					throws SQLException {
		// Only primitives and the listed types are read; fields of any other type are left
		// untouched.
		if(fieldType.isPrimitive() ||
				classes.contains(fieldType)) {
			try {
				// Allows private fields to be written; access is switched back off after the
				// write.
				field.setAccessible(true);
				Object valToSet = null;
				boolean isPrimitive = fieldType.isPrimitive();
				if(byte.class == fieldType || 
						Byte.class == fieldType) {
					byte val = rs.getByte(preColumnName);
					//判断这个对象是否是简单类型
					if(isPrimitive) {
						field.setByte(data, val);
					} else {
						// Wrapper fields are boxed here and written once, below, through
						// field.set.
						valToSet = val;
					}
				} else if(short.class == fieldType ||
						Short.class == fieldType) {
					short val = rs.getShort(preColumnName);
					if(isPrimitive) {
						field.setShort(data, val);
					} else {
						valToSet = val;
					}
				} else if(int.class == fieldType ||
						Integer.class == fieldType) {
					int val = rs.getInt(preColumnName);
					if(isPrimitive) {
						field.setInt(data, val);
					} else {
						valToSet = val;
					}
				} else if(long.class == fieldType ||
						Long.class == fieldType) {
					long val = rs.getLong(preColumnName);
					if(isPrimitive) {
						field.setLong(data, val);
					} else {
						valToSet = val;
					}
				} else if(float.class == fieldType ||
						Float.class == fieldType) {
					float val = rs.getFloat(preColumnName);
					if(isPrimitive) {
						field.setFloat(data, val);
					} else {
						valToSet = val;
					}
				} else if(double.class == fieldType ||
						Double.class == fieldType) {
					double val = rs.getDouble(preColumnName);
					if(isPrimitive) {
						field.setDouble(data, val);
					} else {
						valToSet = val;
					}
				} else if(boolean.class == fieldType ||
						Boolean.class == fieldType) {
					boolean val = rs.getBoolean(preColumnName);
					if(isPrimitive) {
						field.setBoolean(data, val);
					} else {
						valToSet = val;
					}
				} else if(char.class == fieldType ||
						Character.class == fieldType) {
					// A null or empty column gives 0, as the other getters do for SQL NULL.
					String text = rs.getString(preColumnName);
					char val = null == text || text.isEmpty() ? 0 : text.charAt(0);
					if(isPrimitive) {
						field.setChar(data, val);
					} else {
						valToSet = val;
					}
				} else if(String.class == fieldType) {
					valToSet = rs.getString(preColumnName);
				} else if(Date.class == fieldType) {
					// getTimestamp keeps the time of day, which getDate would drop.
					valToSet = rs.getTimestamp(preColumnName);
				}
				// A null String or date leaves the field at its default instead of writing null.
				if(null != valToSet) {
					field.set(data, valToSet);
				}
				field.setAccessible(false);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		} else {
			if(null != fieldType.getPackage() && fieldType.getPackage().getName()
					.equals("com.xuetnag9.commons.beans")) {
				
			}
			if(fieldType.isArray()) {
				
			}
			if(fieldType.isAssignableFrom(Collection.class)) {
				
			} else if(fieldType.isAssignableFrom(Map.class)) {
				
			}
		}
	}
	
	/**
	 * Collects column labels in column order; labels carry any AS alias, and JDBC column indexes
	 * start at 1.
	 */
	private List<String> getColumnNamesWithResultSet(ResultSet rs) 
			throws SQLException {
		List<String> columns = new ArrayList<>();
		ResultSetMetaData columnMeta = rs.getMetaData();
		int columnCount = columnMeta.getColumnCount();
		for(int i = 0; i < columnCount; i++) {
			String columnLabel = columnMeta.getColumnLabel(i + 1);
			columns.add(columnLabel);
		}
		return columns;
	}
	
	/**
	 * 保存实体对象，同时返回id值，如果操作，失败返回-1
	 * sql：insert into student(studentName) values(?)
	 * @param sql
	 * @param args
	 * @return
	 */
	public Long insertReturnId(String sql, Object... args) {
		// Returns the first column of the first generated-key row; -1 remains when the driver
		// reports no key or the insert fails.
		DoWork<Long> worker = conn -> {
			Long insertId = -1L;
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			try {
				pstmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
				for(int i = 0; i < args.length; i++) {
					pstmt.setObject(i + 1, args[i]);
				}
				pstmt.executeUpdate();
				rs = pstmt.getGeneratedKeys();
				if(rs.next()) {
					insertId = rs.getLong(1);
				}
			} catch(SQLException sqle) {
				sqle.printStackTrace();
			} finally {
				close(pstmt, null, rs);
			}
			return insertId;
		};
		return work(worker);
	}
	
}
