package kd.bos.db;

import java.io.Serializable;

/**
 * Stand-in for the host's database route. Every route leads to the one H2 database behind DB.
 */
public class DBRoute implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
