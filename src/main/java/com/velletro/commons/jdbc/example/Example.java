/*
 * Demonstrates the session API on a freshly recreated example_student table: it batch-inserts
 * three rows, inserts one more and reads its generated key, maps rows with age over 18 into
 * Student objects, then counts, deletes two ids and counts again.
 */
package com.velletro.commons.jdbc.example;

import com.velletro.commons.jdbc.DbHelper;
import com.velletro.commons.jdbc.annotations.Column;

import java.util.Arrays;
import java.util.List;

/**
 * Runs the library's jobs on a table it creates in the database that jdbc.properties names.
 */
public class Example {

	public static class Student {
		private Long id;
		/**
		 * Only name needs a mapping; id and age are left to match columns by their field names.
		 */
		@Column("student_name")
		private String name;
		private int age;
	}
	
	public static void main(String[] args) {
		DbHelper.getSession().executeUpdate("create or replace table example_student("
				+ "id bigint auto_increment primary key, student_name varchar(50), age int)");
		List<Object[]> rows = Arrays.asList(new Object[] {"Li Lei", 18},
				new Object[] {"Han Meimei", 19}, new Object[] {"Lin Tao", 20});
		// The identity function passes each Object[] straight through as the statement parameters,
		// in placeholder order.
		List<Integer> counts = DbHelper.getSession().batchInsert(row -> row, rows,
				"insert into example_student(student_name, age) values(?, ?)");
		System.out.println("batchInsert counts: " + counts);
		Long id = DbHelper.getSession().insertReturnId(
				"insert into example_student(student_name, age) values(?, ?)", "Wei Hua", 21);
		System.out.println("insertReturnId: " + id);
		List<Student> students = DbHelper.getSession().queryList(Student.class,
				"select id, student_name, age from example_student where age > ? order by id", 18);
		for(Student student : students) {
			System.out.println("queryList: " + student.id + " " + student.name + " " + student.age);
		}
		Long size = DbHelper.getSession().dataSize("select count(*) from example_student");
		System.out.println("dataSize: " + size);
		// With true, ids 1 and the id just returned are appended as the delete's where condition.
		int removed = DbHelper.getSession().batchRemove("delete from example_student", "id",
				true, new Object[] {1L, id});
		System.out.println("batchRemove: " + removed);
		System.out.println("dataSize after batchRemove: "
				+ DbHelper.getSession().dataSize("select count(*) from example_student"));
	}
	
}
