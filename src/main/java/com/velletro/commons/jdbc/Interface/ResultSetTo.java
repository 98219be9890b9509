/*
 * Maps a JDBC ResultSet to a value of type T; SQLException may propagate.
 */
package com.velletro.commons.jdbc.Interface;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultSetTo<T> {
    T cast(ResultSet set) throws SQLException;
}
