/*
 * Callback that uses a given PreparedStatement and returns a T, letting SQLException propagate.
 */
package com.velletro.commons.jdbc.Interface;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface DoExecute<T> {
    T execute(PreparedStatement st) throws SQLException;
}
