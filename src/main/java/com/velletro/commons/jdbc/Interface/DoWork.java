/*
 * Callback that does work with a JDBC Connection and returns a T; SQLException may propagate.
 */
package com.velletro.commons.jdbc.Interface;

import java.sql.Connection;
import java.sql.SQLException;

public interface DoWork<T> {
    T work(Connection connection) throws SQLException;
}
