/*
 * Handles fuel book uploads. preProcess first scans the whole file, checks that the fueling and
 * bill upload dates parse and are not later than now, writes bad rows to the error log and aborts
 * the import if any row failed. handleRow then checks each row again against the required columns,
 * the rules in Constants.FIELD_REGEX and both dates, and passes it to
 * FuelBillEventHandler.processRow. Both date columns are rewritten in the row as epoch-millisecond
 * strings before the row moves on.
 */
package com.dortavik.expense.billing.service.handler;

import com.dortavik.expense.billing.dto.fuel.FuelBillDetailDTO;
import com.dortavik.expense.billing.event.consumer.handler.FuelBillEventHandler;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.expense.billing.utils.Constants;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.service.ImportHandler;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.imports.ErrorLogWriter;
import com.dortavik.finance.service.imports.ImportHandlerRegistry;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service("fuelBookUploadHandler")
public class FuelBookUploadHandler implements ImportHandler {

  @Autowired
  private ImportHandlerRegistry importHandlerRegistry;

  @Autowired
  private ApplicationContext applicationContext;

  @Autowired
  private FuelBillEventHandler fuelBillEventHandler;

  @PostConstruct
  public void init() {
    // Registers the container's bean, not this, so the registry calls handleRow through the
    // transactional proxy.
    importHandlerRegistry.registerHandler(ImportType.FUEL_BOOK_UPLOAD,
        (ImportHandler) applicationContext
            .getBean("fuelBookUploadHandler"));
  }

  @Transactional
  @Override
  public void handleRow(Row row, ImportTemplate importTemplate, String additionalParam) {
    log.debug("inside handle row");
    // Only FUEL_BOOK_UPLOAD templates are processed; a row under any other template type passes
    // with no validation or processing.
    switch (importTemplate.getType()) {
      case FUEL_BOOK_UPLOAD:
        handleFuelBookRow(row, importTemplate);
        break;
      default:
        break;
    }
  }

  private void handleFuelBookRow(Row row, ImportTemplate importTemplate) {
    validateFuelBookRow(row, importTemplate);
    fuelBillEventHandler.processRow(row);
  }

  private void validateFuelBookRow(Row row, ImportTemplate importTemplate) {
    log.info("validating fuel book upload By user: {}", UserContext.current().getUsername());
    StringBuilder errorMessage = new StringBuilder();
    // Missing required columns end validation at once; the regex and date checks below run only
    // when every required column is present.
    Boolean failed = CommonUtils.validateRequiredColumns(row, importTemplate, errorMessage);
    if (failed) {
      log.error("required fields validation failed for row: {} Upload by user {}.", row,
          UserContext.current().getUsername());
      throw new ExpenseBillingException("Validation failed: "+errorMessage.toString());
    }

    for (String[] fields: Constants.FIELD_REGEX) {
      // The non-short-circuit | makes every regex rule run even after one fails, so errorMessage
      // collects all failures for the row.
      failed = failed | CommonUtils.validateRegex(fields[0],fields[1], row, errorMessage);
    }

    // Also runs on a row that already failed a regex rule, converting its dates in place before
    // the combined exception is thrown.
    failed = failed | validateAndSetDate(row, errorMessage);

    if(failed){
      throw new ExpenseBillingException("error while processing row: {}"+errorMessage.toString());
    }


  }

  /**
   * Returns true on failure. FUELING_DATE is converted before BILL_UPLOAD_DATE, so if only the
   * second is bad, the first column is already rewritten to millis when failure is reported.
   */
  private Boolean validateAndSetDate(Row row, StringBuilder errorMessage) {
    try {
      row.setColumnValue(FuelBillDetailDTO.FuelBillDetailField.FUELING_DATE.getDisplayName(),
          CommonUtils.createTimestampFromDate(row.getColumnValue(
              FuelBillDetailDTO.FuelBillDetailField.FUELING_DATE.getDisplayName()), "dd-MM-YYYY")
              .toString());
      row.setColumnValue(FuelBillDetailDTO.FuelBillDetailField.BILL_UPLOAD_DATE.getDisplayName(),
          CommonUtils.createTimestampFromDate(row.getColumnValue(
              FuelBillDetailDTO.FuelBillDetailField.BILL_UPLOAD_DATE.getDisplayName()), "dd-MM-YYYY")
              .toString());
      return false;
    } catch (Exception e) {
      errorMessage.append("Invalid Date.").append("\n");
      return true;
    }
  }

  @Override
  public void preProcess(DelimitedFileParser.RowIterator rowIterator, ErrorLogWriter errorLogWriter,
      String additionalParam) {
    log.debug("Inside pre process fuelBookUploadHandler");
    // Records that some row failed; the loop continues, and after it any failure aborts the
    // import.
    boolean flag = false;
    while (rowIterator.hasNext()) {
      Row row = rowIterator.next();
      Long fuelTime = 0L, uploadTime = 0L;
      try {
        fuelTime = CommonUtils.createTimestampFromDate(row.getColumnValue(
            FuelBillDetailDTO.FuelBillDetailField.FUELING_DATE.getDisplayName()), "dd-MM-YYYY");
        uploadTime = CommonUtils.createTimestampFromDate(row.getColumnValue(
            FuelBillDetailDTO.FuelBillDetailField.BILL_UPLOAD_DATE.getDisplayName()), "dd-MM-YYYY");
      } catch (Exception e) {
        errorLogWriter.writeToLog(row, "Date format invalid.");
        flag = true;
      }
      if (!flag) {
        // A date equal to now passes; only strictly later timestamps are rejected.
        Long now = DateTime.now().getMillis();
        if (fuelTime > now || uploadTime > now) {
          errorLogWriter.writeToLog(row, "Date cannot be in future for manual uploads");
          flag = Boolean.TRUE;
        }
      }
      // Only a row that passed both checks gets its date columns replaced with millisecond
      // strings.
      if (!flag) {
        row.setColumnValue(FuelBillDetailDTO.FuelBillDetailField.FUELING_DATE.getDisplayName(),
            fuelTime.toString());
        row.setColumnValue(FuelBillDetailDTO.FuelBillDetailField.BILL_UPLOAD_DATE.getDisplayName(),
            uploadTime.toString());
      }
    }
    // Bad rows have already been written to errorLogWriter; a single exception then stops the
    // whole import.
    if (flag) {
      throw new ExpenseBillingException("pre-processing failed");
    }
  }

  @Override
  public void postProcess(ImportLog importLog) {
    // Only logs; no work happens after the import.
    log.debug("Inside pre process fuelBookUploadHandler");
  }
}
