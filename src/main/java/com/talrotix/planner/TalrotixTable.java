/*
 * Presents a table to Calcite from its Type and a fixed row estimate. getRowType turns each
 * column, in order, into a field whose SQL type comes from the column's Java class, and
 * getStatistic reports the row count that the planner's row estimates start from.
 */
package com.talrotix.planner;

import com.gpudb.Type;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.schema.Statistic;
import org.apache.calcite.schema.Statistics;
import org.apache.calcite.schema.impl.AbstractTable;
import org.apache.calcite.sql.type.SqlTypeName;

/** A database table as Calcite sees it: its columns from the table's {@link Type}, and its row count. */
public class TalrotixTable extends AbstractTable {

    /** SQL type of a column by its Java type. */
    private static final Map<Class<?>, SqlTypeName> SQL_TYPES = Map.of(Integer.class, SqlTypeName.INTEGER,
            Long.class, SqlTypeName.BIGINT, Float.class, SqlTypeName.REAL, Double.class, SqlTypeName.DOUBLE,
            String.class, SqlTypeName.VARCHAR, ByteBuffer.class, SqlTypeName.VARBINARY);

    private final Type tableType;

    /**
     * Estimated rows, for example 20,000,000 for the sales table; getStatistic reports it
     * unchanged.
     */
    private final double rowCount;

    public TalrotixTable(Type tableType, double rowCount) {
        this.tableType = tableType;
        this.rowCount = rowCount;
    }

    public Type getTableType() {
        return tableType;
    }

    /**
     * Field i of the row type is column i of the Type, so field and column indices agree; column
     * properties such as "timestamp" or "char32" play no part here, so a Long timestamp column
     * becomes BIGINT like any other Long.
     */
    @Override public RelDataType getRowType(RelDataTypeFactory typeFactory) {
        var builder = typeFactory.builder();
        for (int i = 0; i < tableType.getColumnCount(); i++) {
            Type.Column column = tableType.getColumn(i);
            builder.add(column.getName(), SQL_TYPES.get(column.getType()));
        }
        return builder.build();
    }

    /**
     * Declares no unique keys, only the row count.
     */
    @Override public Statistic getStatistic() {
        return Statistics.of(rowCount, List.of());
    }
}
