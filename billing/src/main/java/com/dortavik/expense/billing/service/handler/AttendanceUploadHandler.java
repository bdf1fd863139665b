/*
 * Turns an uploaded day-by-day attendance or tonnage sheet into per-OU monthly totals and sends
 * one record per OU to the Fauji or manpower booking service. preProcess must run first on the
 * import thread: it reads vendor, month, expense type, input type and charge type from the
 * comma-separated parameter and lists the columns every row must fill. handleRow then adds each
 * row's day values into a thread-local map from OU to day to amount. postProcess turns that map
 * into AttendanceDTOs, picks the service by expense type, and clears the thread-local state. Once
 * any row fails, every later row and postProcess are skipped.
 */
package com.dortavik.expense.billing.service.handler;

import com.dortavik.compass.vendorcontractapi.enums.ManpowerChargeType;
import com.dortavik.compass.vendorcontractapi.enums.fauji.InputType;
import com.dortavik.expense.billing.dto.fauji.AttendanceDTO;
import com.dortavik.expense.billing.dto.fauji.AttendanceSheetExcelDTO;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.service.fauji.FaujiBookService;
import com.dortavik.expense.billing.service.manpower.ManpowerBookService;
import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.service.ImportHandler;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.imports.ErrorLogWriter;
import com.dortavik.finance.service.imports.ImportHandlerRegistry;
import com.dortavik.meta.constants.ResponseStatus;
import com.dortavik.vms.enums.ExpenseType;

import java.beans.ConstructorProperties;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service("attendanceUploadHandler")
public class AttendanceUploadHandler implements ImportHandler {

  private static final Logger log = LoggerFactory.getLogger(AttendanceUploadHandler.class);
  private static final String OU = "ou";
  private static final String NAME = "name";

  private final ImportHandlerRegistry importHandlerRegistry;
  private final ApplicationContext applicationContext;
  private final FaujiBookService faujiBookService;
  private final ManpowerBookService manpowerBookService;

  /**
   * Running totals for one import, keyed by OU code and then by day of month (1 to the month's
   * length). Rows with the same OU add into the same day.
   */
  private ThreadLocal<Map<String, Map<Integer, BigDecimal>>> ouToDateToAttendance = new ThreadLocal<>();
  /**
   * Set to true by the first row that throws. Later rows then fail at once, and postProcess does
   * nothing.
   */
  private ThreadLocal<Boolean> failFile = new ThreadLocal<>();
  private ThreadLocal<String> vendor = new ThreadLocal<>();
  private ThreadLocal<Long> month = new ThreadLocal<>();
  private ThreadLocal<ExpenseType> expenseType = new ThreadLocal<>();
  private ThreadLocal<InputType> inputType = new ThreadLocal<>();
  private ThreadLocal<ManpowerChargeType> chargeType = new ThreadLocal<>();
  /**
   * Each day number as text, then "ou" and "name": every column a row must have filled in. Built
   * in preProcess.
   */
  private ThreadLocal<ArrayList<String>> columnsToValidate = new ThreadLocal<>();

  /**
   * Lowercases the name and removes spaces, so "Vendor Code" becomes "vendorcode". A null or empty
   * name is returned unchanged.
   */
  private static String buildTemplateColumnKey(String value) {
    if (!StringUtils.isEmpty(value)) {
      return value.toLowerCase().replaceAll(" ", "");
    }
    return value;
  }

  @PostConstruct
  public void init() {
    // The handler is fetched from the application context by bean name, so the registry holds the
    // container-managed bean and not the raw instance.
    importHandlerRegistry.registerHandler(ImportType.ATTENDANCE_UPLOADER,
        (ImportHandler) applicationContext.getBean("attendanceUploadHandler"));
  }

  @Override
  public void handleRow(
      Row row, ImportTemplate importTemplate, String additionalParameter) {

    // Depends on preProcess having set failFile on this same thread.
    if (failFile.get()) {
      throw new ExpenseBillingException("Found a non-compliant row. File parsing failed");
    }

    DateTime monthTime = new DateTime(month.get());

    // Two template columns whose names match after normalising make Collectors.toMap throw
    // IllegalStateException.
    Map<String, ImportTemplate.ImportColumn> importColumnsMap = importTemplate.getColumns().stream()
        .collect(Collectors.toMap(col -> buildTemplateColumnKey(col.getName()),
            Function.identity()));

    // The list holds every day plus "ou" and "name", so it is longer than this array. toArray
    // therefore returns a new array of the list's size and leaves this one unused.
    String[] monthDates = new String[monthTime.dayOfMonth().getMaximumValue()];

    try {

      validateRequiredColumns(row, importColumnsMap,
          columnsToValidate.get().toArray(monthDates));

      String ouCode = row.getColumnValue(OU);

      for (int dayOfMonth = monthTime.dayOfMonth().getMinimumValue();
           dayOfMonth <= monthTime.dayOfMonth().getMaximumValue(); dayOfMonth++) {

        // The OU gets an empty day map before any value is read. An OU row with no marks at all
        // still yields a record, with empty monthly attendance, in postProcess.
        if (!ouToDateToAttendance.get().containsKey(ouCode)) {
          ouToDateToAttendance.get().put(ouCode, new HashMap<>(0));
        }

        if (InputType.ATTENDANCE.equals(inputType.get())) {
          // Only the exact text "1" counts as one unit of attendance. Any other value adds
          // nothing. Two rows for the same OU that both have "1" under day 3 give day 3 a total of
          // 2.
          if ("1".equals(row.getColumnValue(String.valueOf(dayOfMonth)))) {
            Map<Integer, BigDecimal> dateToAttendance = ouToDateToAttendance.get().get(ouCode);
            dateToAttendance.put(dayOfMonth,
                dateToAttendance.getOrDefault(dayOfMonth,
                    BigDecimal.ZERO).add(BigDecimal.ONE));
          }
        } else {
          if (org.apache.commons.lang.StringUtils.isNotBlank(
              row.getColumnValue(String.valueOf(dayOfMonth)))) {
            // Non-numeric text makes the BigDecimal constructor throw NumberFormatException. The
            // catch below turns that into a failed file.
            BigDecimal tonnage = new BigDecimal(
                row.getColumnValue(String.valueOf(dayOfMonth)));
            Map<Integer, BigDecimal> dateToAttendance = ouToDateToAttendance.get().get(ouCode);
            dateToAttendance.put(dayOfMonth,
                dateToAttendance.getOrDefault(dayOfMonth,
                    BigDecimal.ZERO).add(tonnage));
          }
        }
      }
    } catch (Exception e) {
      // The rethrow stops this row, and the flag makes every later row and postProcess stop as
      // well.
      failFile.set(true);
      log.error("Error in uploading attendance for vendor: {}, expense: {} ,error: {}",
          vendor.get(), expenseType.get(), ExceptionUtils.getFullStackTrace(e));
      throw e;
    }
  }

  @Override
  public void preProcess(DelimitedFileParser.RowIterator rowIterator, ErrorLogWriter errorLogWriter,
      String additionalParameter) {

    // Clears whatever an earlier import left on this pooled thread. Because of this, every blank
    // or null check below is true, and each value is read fresh from the parameter.
    threadCleanup();

    ouToDateToAttendance.set(new HashMap<>(0));
    failFile.set(false);

    // additionalParameter: vendor, month, expense type, input type and (non-fauji) charge type
    if (org.apache.commons.lang.StringUtils.isBlank(vendor.get())) {
      // Commons-lang split treats adjacent commas as one separator. Each field must therefore be
      // non-empty, or the later positions shift and enum parsing or indexing fails.
      vendor.set(org.apache.commons.lang.StringUtils.split(additionalParameter, ",")[0]);
    }

    if (null == month.get()) {
      // The month is epoch milliseconds. Its day count, such as 28 or 31, sets how many day
      // columns are expected.
      month.set(
          Long.valueOf(org.apache.commons.lang.StringUtils.split(additionalParameter, ",")[1]));
    }

    if (null == expenseType.get()) {
      expenseType.set(
          ExpenseType.valueOf(org.apache.commons.lang.StringUtils.split(additionalParameter, ",")[2]));
    }

    if (null == inputType.get()) {
      inputType.set(
          InputType.valueOf(org.apache.commons.lang.StringUtils.split(additionalParameter, ",")[3]));
    }

    // For FAUJI, chargeType stays null, and the DTOs are built with a null charge type.
    if (!ExpenseType.FAUJI.equals(expenseType.get())) {
      chargeType.set(
          ManpowerChargeType.valueOf(org.apache.commons.lang.StringUtils.split(additionalParameter,
              ",")[4]));
    }

    DateTime monthTime = new DateTime(month.get());
    ArrayList<String> date = new ArrayList<>();
    for (int dayOfMonth = monthTime.dayOfMonth().getMinimumValue();
         dayOfMonth <= monthTime.dayOfMonth().getMaximumValue(); dayOfMonth++) {
      date.add(String.valueOf(dayOfMonth));
    }

    columnsToValidate.set(new ArrayList<>());
    columnsToValidate.get().addAll(date);
    columnsToValidate.get().add(OU);
    columnsToValidate.get().add(NAME);
  }

  @Override
  @SuppressWarnings("Duplicates")
  public void postProcess(ImportLog importLog) {

    // The thread-local state is not cleared on this path. The next preProcess on the thread clears
    // it.
    if (failFile.get()) {
      log.info("File failed for some condition...skipping post process");
      return;
    }

    List<AttendanceDTO> attendance = new ArrayList<>(0);
    // Millisecond time of the first day of the month. DurationUtils turns it into a day id, and
    // day d of the sheet becomes id + d - 1. If the first day is id N, column 15 maps to N + 14.
    Long monthStart = new DateTime(month.get())
        .dayOfMonth()
        .withMinimumValue()
        .getMillis();
    Integer dateIdAtMonthStart = DurationUtils.getDaysLocalEpoch(monthStart);

    ouToDateToAttendance.get().keySet().forEach(ouForVendor -> {
      AttendanceDTO attendanceDTO = AttendanceDTO.builder()
          .month(month.get())
          .expenseType(expenseType.get())
          .ouCode(ouForVendor)
          .inputType(inputType.get())
          .fileKey(importLog.getImportedFileS3Key())
          .chargeType(chargeType.get())
          .monthlyAttendance(new ArrayList<>(0))
          .vendorCode(vendor.get())
          .build();
      ouToDateToAttendance.get().get(ouForVendor).keySet()
          .forEach(day -> attendanceDTO
              .getMonthlyAttendance().add(AttendanceSheetExcelDTO.builder()
                  .date(DurationUtils.getStartOfDayFromDateId(
                      dateIdAtMonthStart + day - 1)
                      .getMillis())
                  .attendance(ouToDateToAttendance.get().get(ouForVendor).get(day))
                  .build()));
      attendance.add(attendanceDTO);
    });

    // Each OU's record goes to the service for its expense type, one call per OU.
    if (ExpenseType.FAUJI.equals(expenseType.get())) {
      attendance.forEach(attendanceDTO -> faujiBookService.uploadAttendance(attendanceDTO));
    } else {
      attendance.forEach(attendanceDTO -> manpowerBookService.uploadAttendance(attendanceDTO));
    }

    // Clears the state only after every upload call has returned. If an upload throws, the state
    // stays until the next preProcess.
    threadCleanup();
  }

  private void threadCleanup() {

    this.ouToDateToAttendance.remove();
    this.failFile.remove();
    this.vendor.remove();
    this.month.remove();
    this.expenseType.remove();
    this.inputType.remove();
    this.chargeType.remove();
    this.columnsToValidate.remove();
  }


  private void validateRequiredColumns(Row row,
      Map<String, ImportTemplate.ImportColumn> importColumnsMap,
      String[] columnsToValidateForBlank) {

    // Blank names are skipped. The first required column whose value is blank ends the row with a
    // BAD_REQUEST error naming that column.
    for (String columnName : columnsToValidateForBlank) {
      if ((!org.apache.commons.lang.StringUtils.isBlank(columnName))
          && (org.apache.commons.lang.StringUtils.isBlank(row.getColumnValue(columnName)))) {
        throw new ExpenseBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
            "Missing Required Field " + columnName);
      }
    }
  }

  @ConstructorProperties({"importHandlerRegistry", "applicationContext", "faujiBookService",
      "manpowerBookService"})
  @Autowired
  public AttendanceUploadHandler(
      final ImportHandlerRegistry importHandlerRegistry,
      final ApplicationContext applicationContext,
      final FaujiBookService faujiBookService,
      final ManpowerBookService manpowerBookService) {
    this.importHandlerRegistry = importHandlerRegistry;
    this.applicationContext = applicationContext;
    this.faujiBookService = faujiBookService;
    this.manpowerBookService = manpowerBookService;
  }
}
