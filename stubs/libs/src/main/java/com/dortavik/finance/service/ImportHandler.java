// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.service;

import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.imports.ErrorLogWriter;

/**
 * Handles the files of one import type (see {@code ImportJobService.executeImport}): all its
 * methods run on the importing thread, in the order preProcess, handleRow per row, postProcess.
 */
public interface ImportHandler {

  void preProcess(DelimitedFileParser.RowIterator rowIterator, ErrorLogWriter errorLogWriter,
      String additionalParam);

  void handleRow(Row row, ImportTemplate importTemplate, String additionalParam);

  void postProcess(ImportLog importLog);
}
