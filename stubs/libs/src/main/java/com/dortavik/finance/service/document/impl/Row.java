// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.service.document.impl;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * A data row of a delimited file. A column is found by its header name, ignoring case and spaces
 * ({@code "Document Number"} and {@code "documentnumber"} are the same column), or by its index.
 */
@ToString
public class Row {

  /** Line of the file where the row starts (the header is line 1). */
  @Getter
  private final int lineNo;

  private final List<String> columnNames;

  private final List<String> values;

  Row(int lineNo, List<String> columnNames, List<String> values) {
    this.lineNo = lineNo;
    this.columnNames = columnNames;
    this.values = new ArrayList<>(values);
    while (this.values.size() < columnNames.size()) {
      this.values.add("");
    }
  }

  static String columnKey(String columnName) {
    return columnName == null ? null : columnName.replaceAll("\\s", "").toLowerCase();
  }

  /** The value of the named column, or null when the file has no such column. */
  public String getColumnValue(String columnName) {
    return getColumnValue(columnNames.indexOf(columnKey(columnName)));
  }

  /** The value of the column at {@code index} (0 is the first), or null when there is none. */
  public String getColumnValue(int index) {
    return index >= 0 && index < values.size() ? values.get(index) : null;
  }

  public void setColumnValue(String columnName, String value) {
    int index = columnNames.indexOf(columnKey(columnName));
    if (index < 0) {
      throw new IllegalArgumentException("No column " + columnName + " in the file");
    }
    values.set(index, value);
  }
}
