// Stand-in for the host platform class com.adventnet.persistence.DataAccessException: not the vendor code. Persistence failure (wraps SQLExceptions).
package com.adventnet.persistence;

public class DataAccessException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
