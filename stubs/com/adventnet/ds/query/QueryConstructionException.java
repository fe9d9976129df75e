// Stand-in for the host platform class com.adventnet.ds.query.QueryConstructionException: not the vendor code. Raised when a query cannot be built.
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {

    private static final long serialVersionUID = 1L;

    public QueryConstructionException(String message) {
        super(message);
    }

    public QueryConstructionException(String message, Throwable cause) {
        super(message, cause);
    }
}
