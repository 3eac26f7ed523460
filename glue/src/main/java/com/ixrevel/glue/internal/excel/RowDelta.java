/*
 * Holds one row change decoded from JSON. JsonCodec picks the subclass from the "action" tag, and
 * Jackson fills the fields through the setters. The index fields stay 0 when the JSON does not
 * contain them.
 */
package com.ixrevel.glue.internal.excel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class RowDelta {
    private Map<Object, Object> row;
    public Map<Object, Object> getRow() {
        return row;
    }
    /**
     * Takes the row as a JSON array and stores it as a map keyed by each position as a string,
     * skipping nulls: [5, null, "x"] becomes {"0"=5, "2"="x"}. A value that is not a List fails
     * the cast.
     */
    public void setRow(final Object row) {
        final Map<Object, Object> rowMap = new HashMap<>();
        final List<Object> rowList = (List<Object>) row;
        for ( int i = 0; i < rowList.size(); ++i) {
            final Object val = rowList.get(i);
            if ( null != val) {
                rowMap.put(String.valueOf(i), val);
            }
        }

        this.row = rowMap;
    }

    private Map<Integer, Object> rowAfter;
    public Map<Integer, Object> getRowAfter() {
        return rowAfter;
    }
    public void setRowAfter(final Map<Integer, Object> rowAfter) {
        this.rowAfter = rowAfter;
    }

    private int rowAfterIndex;
    public int getRowAfterIndex() {
        return rowAfterIndex;
    }
    public void setRowAfterIndex(final int rowAfterIndex) {
        this.rowAfterIndex = rowAfterIndex;
    }

    private Map<Integer, Object> rowBefore;
    public Map<Integer, Object> getRowBefore() {
        return rowBefore;
    }
    public void setRowBefore(final Map<Integer, Object> rowBefore) {
        this.rowBefore = rowBefore;
    }

    private int rowBeforeIndex;
    public int getRowBeforeIndex() {
        return rowBeforeIndex;
    }
    public void setRowBeforeIndex(final int rowBeforeIndex) {
        this.rowBeforeIndex = rowBeforeIndex;
    }

    //region Different types of row delta

    static final class Unchanged extends RowDelta {}

    static final class Modified extends RowDelta {
        @Override
        public void setRow(Object row) {
            // For modified rows the row arrives as a JSON object, so it is copied as a map without
            // re-keying or dropping nulls.
            super.row = new HashMap<>((Map<Object, Object>)row);
        }
    }

    static final class Inserted extends RowDelta {}

    static final class Deleted extends RowDelta {}
    //endregion


    @Override
    public String toString() {
        return getClass().getSimpleName() +
                "{row=" + row +
                ", rowAfter=" + rowAfter +
                ", rowAfterIndex=" + rowAfterIndex +
                ", rowBefore=" + rowBefore +
                ", rowBeforeIndex=" + rowBeforeIndex +
                '}';
    }
}
