/*
 * Imports a delimited file of TDS amounts keyed by document number, and registers itself for the
 * EXPENSE_PAYMENT_TDS import type when the bean is initialised. preProcess normalises the shared
 * column list once per file. handleRow then runs for each row: it checks required columns against
 * the import template, rejects amounts with more than two decimal places, and hands the document
 * number and amount to PayableEntityTdsService. postProcess only logs.
 */
package com.dortavik.expense.payment.service.handler;

import com.dortavik.expense.payment.exception.ExpensePaymentException;
import com.dortavik.expense.payment.service.impl.PayableEntityTdsService;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.enums.ResponseStatus;
import com.dortavik.finance.service.ImportHandler;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.imports.ErrorLogWriter;
import com.dortavik.finance.service.imports.ImportHandlerRegistry;

import java.math.BigDecimal;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.transaction.Transactional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("tdsAmountUploadHandler")
@Slf4j
@RequiredArgsConstructor(onConstructor = @__({@Autowired}))
public class TdsAmountImportHandler implements ImportHandler {

  // Header names as they appear in the file; handleRow reads row values with these exact strings.
  private static final String ENTITY_ID = "Document Number";
  private static final String TDS_AMOUNT = "TDS Amount";

  // Lower-cases and removes spaces only (not tabs), so "TDS Amount" becomes "tdsamount"; a null or
  // empty name is returned unchanged.
  private static String buildTemplateColumnKey(String s) {
    if (!StringUtils.isEmpty(s)) {
      return s.toLowerCase().replaceAll(" ", "");
    } else {
      return s;
    }
  }

  // Static and mutable, so every handler instance shares it; preProcess rewrites its entries in
  // place into template keys.
  private static final String[] COLUMNS_TO_VALIDATE = {
      ENTITY_ID,
      TDS_AMOUNT
  };

  private final ImportHandlerRegistry importJobService;

  private final PayableEntityTdsService tdsService;

  @PostConstruct
  public void init() {
    // Registers this handler in the registry so imports of this type are routed here.
    importJobService.registerHandler(ImportType.EXPENSE_PAYMENT_TDS, this);
  }

  @Override
  public void preProcess(DelimitedFileParser.RowIterator rowIterator, ErrorLogWriter errorLogWriter,
      String s) {
    log.info("Inside pre process");
    // Normalising is idempotent: a second import sees "tdsamount", which maps to itself. Lookups
    // in validateRequiredColumns match the template map keys only after this has run.
    for (int colNumber = 0; colNumber < COLUMNS_TO_VALIDATE.length; colNumber++) {
      COLUMNS_TO_VALIDATE[colNumber] = buildTemplateColumnKey(COLUMNS_TO_VALIDATE[colNumber]);
    }
  }

  @Override
  public void postProcess(ImportLog importLog) {
    log.info("Inside post process");
  }

  @Override
  @Transactional
  public void handleRow(Row row, ImportTemplate importTemplate, String s) {
    // The map is rebuilt for every row and keyed by normalised column name. Collectors.toMap
    // throws IllegalStateException if two template columns normalise to the same key.
    Map<String, ImportTemplate.ImportColumn> importColumnsMap = importTemplate.getColumns()
        .stream().collect(Collectors
            .toMap(col -> buildTemplateColumnKey(col.getName()), Function.identity()));
    validateRequiredColumns(row, importColumnsMap);
    validateRow(row);
    // new BigDecimal throws NumberFormatException for a non-numeric amount; validateRow has
    // already parsed the same value the same way.
    tdsService.updateTdsAmount(row.getColumnValue(ENTITY_ID),
        new BigDecimal(row.getColumnValue(TDS_AMOUNT)));
  }

  private void validateRequiredColumns(Row row,
      Map<String, ImportTemplate.ImportColumn> importColumnsMap) {
    for (String columnName : COLUMNS_TO_VALIDATE) {
      // A blank value fails only when the template marks that column as required; a filled-in
      // optional column passes.
      if (StringUtils.isBlank(row.getColumnValue(columnName)) && importColumnsMap.get(columnName)
          .isRequired()) {
        throw new ExpensePaymentException(ResponseStatus.BAD_REQUEST.getErrorCode(),
            "Missing Required Field " + columnName);
      }
    }
  }

  private void validateRow(Row row) throws ExpensePaymentException {
    // stripTrailingZeros removes padding first, so "12.500" has scale 1 and passes, while "12.345"
    // has scale 3 and is rejected. "1200" becomes 1.2E+3 with scale -2, which Math.max lifts to 0.
    BigDecimal amountValue = new BigDecimal(row.getColumnValue(TDS_AMOUNT));
    int decimalPlaces =
        Math.max(0, amountValue.stripTrailingZeros().scale());
    if (decimalPlaces > 2) {
      throw new ExpensePaymentException(ResponseStatus.BAD_REQUEST.getErrorCode(),
          "Amount cannot have more than 2 decimal places");
    }
  }

}
