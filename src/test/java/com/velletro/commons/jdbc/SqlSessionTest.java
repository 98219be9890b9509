/*
 * Integration tests that run each SqlSession helper against the database named by jdbc.properties,
 * recreating their own tables with create or replace so reruns start empty. The helpers table, ids
 * and idsLeft build a table, seed it with ids tagged odd or even, and read back the remaining ids
 * in order. Failure cases check the sentinel results: null from work, executeUpdate and
 * batchInsert, and -1 from dataSize, batchRemove and insertReturnId.
 */
package com.velletro.commons.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velletro.commons.jdbc.annotations.Column;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class SqlSessionTest {

	public static class Row {
		private int id;
		@Column("full_name")
		private String name;
		private Long score;
		private double ratio;
		private Boolean active;
		private char grade;
		private Date born;
		private String[] tags;
	}
	
	private static void table(String name, String columns) {
		// DDL reports zero affected rows, so 0 shows the statement ran, where a failure would give
		// null.
		assertEquals(Integer.valueOf(0), DbHelper.getSession()
				.executeUpdate("create or replace table " + name + "(" + columns + ")"));
	}
	
	private static void ids(String table, Integer... ids) {
		table(table, "id int primary key, tag varchar(10)");
		for(Integer id : ids) {
			// Tags each id by parity, e.g. 1, 2, 3 become odd, even, odd, which later where
			// clauses filter on.
			DbHelper.getSession().executeUpdate("insert into " + table + " values(?, ?)", id,
					id % 2 == 0 ? "even" : "odd");
		}
	}
	
	private static List<Integer> idsLeft(String table) {
		return DbHelper.getSession().executeQuery(rs -> {
			List<Integer> left = new ArrayList<>();
			while(rs.next()) {
				left.add(rs.getInt(1));
			}
			return left;
		}, "select id from " + table + " order by id");
	}
	
	@Test
	public void sessionOpensFromSettingsAndClosesAfterFirstCall() throws Exception {
		SqlSession session = new SqlSessionFactoryBuilder().build("jdbc.properties").openSession();
		Connection[] used = new Connection[1];
		String database = session.work(conn -> {
			used[0] = conn;
			ResultSet rs = conn.createStatement().executeQuery("select database()");
			rs.next();
			return rs.getString(1);
		});
		assertEquals("test", database);
		// The connection handed to work is already closed once work returns.
		assertTrue(used[0].isClosed());
	}
	
	@Test
	public void workReturnsResultOrNullOnFailure() {
		assertEquals(Integer.valueOf(7), DbHelper.getSession().work(conn -> {
			ResultSet rs = conn.createStatement().executeQuery("select 3 + 4");
			rs.next();
			return rs.getInt(1);
		}));
		// Querying a missing table throws inside the callback, and work turns that into a null
		// result.
		assertNull(DbHelper.getSession().work(conn -> conn.createStatement()
				.executeQuery("select * from no_such_table").next()));
	}
	
	@Test
	public void executeBindsArgsInOrder() {
		assertEquals("ab", DbHelper.getSession().execute(st -> {
			ResultSet rs = st.executeQuery();
			rs.next();
			return rs.getString(1);
		}, "select concat(?, ?)", "a", "b"));
		assertEquals(Integer.valueOf(2), DbHelper.getSession().executeQuery(rs -> {
			rs.next();
			return rs.getInt(1);
		}, "select ? - ?", 5, 3));
	}
	
	@Test
	public void executeUpdateCountsRowsOrGivesNull() {
		ids("update_rows", 1, 2, 3);
		// Ids 2 and 3 exceed 1, so two rows change and then count as big.
		assertEquals(Integer.valueOf(2), DbHelper.getSession()
				.executeUpdate("update update_rows set tag = ? where id > ?", "big", 1));
		assertEquals(Long.valueOf(2), DbHelper.getSession()
				.dataSize("select count(*) from update_rows where tag = ?", "big"));
		assertNull(DbHelper.getSession().executeUpdate("update no_such_table set tag = ?", "x"));
	}
	
	@Test
	public void queryListFillsFieldsByNameAndColumn() {
		table("rows_to_objects", "id int, full_name varchar(20), score bigint, ratio double,"
				+ " active boolean, grade char(1), born datetime");
		DbHelper.getSession().executeUpdate("insert into rows_to_objects values"
				+ "(?, ?, ?, ?, ?, ?, ?), (?, ?, ?, ?, ?, ?, ?)",
				1, "Ann", 90L, 0.5, true, "A", java.sql.Timestamp.valueOf("2000-01-02 03:04:05"),
				2, "Bob", 70L, 1.5, false, null, java.sql.Date.valueOf("2001-03-04"));
		List<Row> rows = DbHelper.getSession().queryList(Row.class,
				"select *, full_name as tags from rows_to_objects order by id");
		assertEquals(2, rows.size());
		Row ann = rows.get(0);
		assertEquals(1, ann.id);
		assertEquals("Ann", ann.name);
		assertEquals(Long.valueOf(90), ann.score);
		assertEquals(0.5, ann.ratio, 0);
		assertEquals(Boolean.TRUE, ann.active);
		assertEquals('A', ann.grade);
		assertEquals(java.sql.Timestamp.valueOf("2000-01-02 03:04:05"), ann.born);
		assertEquals("Bob", rows.get(1).name);
		// Bob's grade was inserted as null, so the char field keeps its default 0.
		assertEquals(0, rows.get(1).grade);
		
		Row bob = DbHelper.getSession().querySingle(Row.class,
				"select * from rows_to_objects where full_name = ?", "Bob");
		assertEquals(2, bob.id);
		assertNull(DbHelper.getSession().querySingle(Row.class,
				"select * from rows_to_objects where id = ?", 3));
	}
	
	@Test
	public void dataSizeCountsOrGivesMinusOne() {
		ids("count_rows", 1, 2, 3, 4);
		assertEquals(Long.valueOf(2), DbHelper.getSession()
				.dataSize("select count(*) from count_rows where tag = ?", "odd"));
		// dataSize reads the first column of the first row; no id exceeds 4, so there is no row
		// and it gives -1.
		assertEquals(Long.valueOf(-1), DbHelper.getSession()
				.dataSize("select id from count_rows where id > ?", 4));
	}
	
	@Test
	public void batchInsertStoresFullBatchesAndRemainder() {
		table("batch_rows", "id int primary key");
		List<Integer> datas = new ArrayList<>();
		for(int i = 1; i <= 250; i++) {
			datas.add(i);
		}
		// All 250 rows are stored, and each reports a count of 1 in insertion order.
		List<Integer> counts = DbHelper.getSession().batchInsert(id -> new Object[] {id},
				datas, "insert into batch_rows values(?)");
		assertEquals(Collections.nCopies(250, 1), counts);
		assertEquals(datas, idsLeft("batch_rows"));
		// A null or empty list gives null, not an empty list of counts.
		assertNull(DbHelper.getSession().batchInsert(id -> new Object[] {id},
				null, "insert into batch_rows values(?)"));
		assertNull(DbHelper.getSession().batchInsert(id -> new Object[] {id},
				new ArrayList<Integer>(), "insert into batch_rows values(?)"));
	}
	
	@Test
	public void batchRemoveAppendsIdsToWhere() {
		SqlSession session = DbHelper.getSession();
		ids("remove_rows", 1, 2, 3, 4, 5, 6);
		// Ids 1 and 2 form the whole where of a plain delete, removing two rows.
		assertEquals(2, session.batchRemove("delete from remove_rows", "id", true,
				session.argsToArray(1, 2)));
		// true joins the ids with and: tag even and id 3 or 4 removes only 4.
		assertEquals(1, DbHelper.getSession().batchRemove("delete from remove_rows where tag = ?",
				"id", true, new Object[] {3, 4}, "even"));
		// false joins them with or: tag even or id 5 removes 5 and 6, leaving only 3.
		assertEquals(2, DbHelper.getSession().batchRemove("delete from remove_rows where tag = ?",
				"id", false, new Object[] {5}, "even"));
		assertEquals(Collections.singletonList(3), idsLeft("remove_rows"));
		assertEquals(-1, DbHelper.getSession().batchRemove("delete from no_such_table", "id",
				true, new Object[] {1}));
	}
	
	@Test
	public void insertReturnIdGivesGeneratedKeyOrMinusOne() {
		table("id_rows", "id bigint auto_increment primary key, name varchar(10)");
		// Inserting id 41 explicitly moves the auto-increment counter, so the next generated key
		// is 42.
		DbHelper.getSession().executeUpdate("insert into id_rows(id, name) values(?, ?)", 41, "a");
		Long id = DbHelper.getSession().insertReturnId("insert into id_rows(name) values(?)", "b");
		assertEquals(Long.valueOf(42), id);
		assertEquals(Long.valueOf(id), DbHelper.getSession()
				.dataSize("select id from id_rows where name = ?", "b"));
		// Reusing id 42 breaks the primary key, so the insert fails and gives -1.
		assertEquals(Long.valueOf(-1), DbHelper.getSession()
				.insertReturnId("insert into id_rows(id, name) values(?, ?)", id, "c"));
	}
	
}
