/*
 * Turns one value of type T into an array of arguments.
 */
package com.velletro.commons.jdbc.Interface;

public interface DataToSQLArguments<T> {
    Object[] cast(T data);
}
