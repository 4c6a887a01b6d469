/*
 * Stand-in for com.gpudb.Type of the database's own client library, which is not taken from a registry here:
 * a table's columns, each with a name, a Java type and its properties, as the planner reads them.
 */
package com.gpudb;

import java.util.List;

public class Type {

    public static class Column {
        private final String name;
        private final Class<?> type;
        private final List<String> properties;

        public Column(String name, Class<?> type, String... properties) {
            this.name = name;
            this.type = type;
            this.properties = List.of(properties);
        }

        public String getName() {
            return name;
        }

        public Class<?> getType() {
            return type;
        }

        public List<String> getProperties() {
            return properties;
        }
    }

    private final List<Column> columns;

    public Type(List<Column> columns) {
        this.columns = List.copyOf(columns);
    }

    public int getColumnCount() {
        return columns.size();
    }

    public Column getColumn(int index) {
        return columns.get(index);
    }
}
