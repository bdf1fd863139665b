// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.service.imports;

import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.utils.StringUtils;

import java.nio.charset.StandardCharsets;

/**
 * The error log of one import: a CSV file with a line per error, giving the line of the imported
 * file it is about (empty when it is about the whole file) and the error.
 */
public class ErrorLogWriter {

  private final StringBuilder log = new StringBuilder("Line No,Error\n");

  private int errorCount;

  ErrorLogWriter() {
  }

  public void writeToLog(Row row, String error) {
    log.append(row == null ? "" : String.valueOf(row.getLineNo())).append(',')
        .append(StringUtils.escapeCsv(error)).append('\n');
    errorCount++;
  }

  int getErrorCount() {
    return errorCount;
  }

  byte[] toBytes() {
    return log.toString().getBytes(StandardCharsets.UTF_8);
  }
}
