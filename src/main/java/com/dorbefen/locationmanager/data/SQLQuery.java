package com.dorbefen.locationmanager.data;

/** A query on time-stamped records: [start, end] in ms since epoch (0 = open), order, limit (0 = all). */
public final class SQLQuery {
    public static final int ORDER_ASC = 1;
    public static final int ORDER_DESC = -1;

    private long start;
    private long end;
    private int order = ORDER_ASC;
    private int limit;

    public static SQLQuery create() { return new SQLQuery(); }

    public SQLQuery setStart(long start) { this.start = start; return this; }
    public SQLQuery setEnd(long end) { this.end = end; return this; }
    public SQLQuery setOrder(int order) { this.order = order; return this; }
    public SQLQuery setLimit(int limit) { this.limit = limit; return this; }

    /** WHERE clause on {@code column}, or null when open. */
    public String where(String column) {
        // A bound of 0 or less counts as open, and both bounds are inclusive. Example: start 1000
        // and end 2000 give "ts BETWEEN 1000 AND 2000".
        if (start > 0 && end > 0) return column + " BETWEEN " + start + " AND " + end;
        if (start > 0) return column + " >= " + start;
        if (end > 0) return column + " <= " + end;
        return null;
    }

    /**
     * Any order other than ORDER_DESC sorts ascending.
     */
    public String orderBy(String column) { return column + (order == ORDER_DESC ? " DESC" : " ASC"); }

    /**
     * A limit of 0 or less gives null, which means no LIMIT clause and so every row.
     */
    public String limit() { return limit > 0 ? String.valueOf(limit) : null; }
}
