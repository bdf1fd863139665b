// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.service.document.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Reads a delimited (CSV-like) file. The first record is the header and names the columns; every
 * later record is a {@link Row}. A field may be quoted with {@code "}: it may then hold the
 * delimiter and line breaks, and {@code ""} stands for one quote. Records whose fields are all empty
 * (blank lines) are skipped. Line breaks may be LF or CRLF; a leading UTF-8 byte order mark is dropped.
 */
public class DelimitedFileParser {

  private final InputStream inputStream;

  private final char delimiter;

  public DelimitedFileParser(InputStream inputStream, char delimiter) {
    this.inputStream = inputStream;
    this.delimiter = delimiter;
  }

  /** Reads the whole file and returns its data rows. */
  public RowIterator parse() throws IOException {
    List<String> columnNames = new ArrayList<>();
    List<Row> rows = new ArrayList<>();
    try (Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
      int lineNo = 1;
      int recordLineNo = 1;
      boolean header = true;
      boolean quoted = false;
      boolean fieldStart = true;
      StringBuilder field = new StringBuilder();
      List<String> record = new ArrayList<>();
      int c = reader.read();
      if (c == '\uFEFF') {
        c = reader.read();
      }
      while (c != -1) {
        int next = reader.read();
        if (quoted) {
          if (c == '"' && next == '"') {
            field.append('"');
            next = reader.read();
          } else if (c == '"') {
            quoted = false;
          } else {
            if (c == '\n') {
              lineNo++;
            }
            field.append((char) c);
          }
        } else if (c == '"' && fieldStart) {
          quoted = true;
          fieldStart = false;
        } else if (c == delimiter) {
          record.add(field.toString());
          field.setLength(0);
          fieldStart = true;
        } else if (c == '\r' && next == '\n') {
          // the line feed that follows ends the record
        } else if (c == '\n' || c == '\r') {
          record.add(field.toString());
          header = endRecord(record, recordLineNo, header, columnNames, rows);
          field.setLength(0);
          record = new ArrayList<>();
          fieldStart = true;
          lineNo++;
          recordLineNo = lineNo;
        } else {
          field.append((char) c);
          fieldStart = false;
        }
        c = next;
      }
      record.add(field.toString());
      endRecord(record, recordLineNo, header, columnNames, rows);
    }
    return new RowIterator(rows);
  }

  private static boolean endRecord(List<String> record, int lineNo, boolean header,
      List<String> columnNames, List<Row> rows) {
    boolean blank = true;
    for (String value : record) {
      blank = blank && value.isEmpty();
    }
    if (header) {
      if (!blank) {
        for (String name : record) {
          columnNames.add(Row.columnKey(name));
        }
      }
      return blank;
    }
    if (!blank) {
      rows.add(new Row(lineNo, Collections.unmodifiableList(columnNames), record));
    }
    return false;
  }

  public static class RowIterator implements Iterator<Row> {

    private final Iterator<Row> rows;

    RowIterator(List<Row> rows) {
      this.rows = rows.iterator();
    }

    @Override
    public boolean hasNext() {
      return rows.hasNext();
    }

    @Override
    public Row next() {
      if (!rows.hasNext()) {
        throw new NoSuchElementException();
      }
      return rows.next();
    }
  }
}
