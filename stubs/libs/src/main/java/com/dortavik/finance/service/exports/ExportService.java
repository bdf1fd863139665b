// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.service.exports;

import java.util.Map;

/**
 * Turns the elements of an export into CSV lines.
 */
public interface ExportService {

  /** The CSV line of one element. */
  String handleRow(Object row, String filters, Map<String, String> fixedFieldValues);

  /** The CSV header line. */
  String addHeaderLine();
}
