/*
 * Imports manual attendance figures for FAUJI and other attendance-based expense types, one row at
 * a time, and turns each into charges on an existing book plus a monthly provision. handleRow
 * validates the row and calls validateUnique to check that no active ManualProvisionLog exists for
 * the same contract and day (and, for non-FAUJI rows, the same charge type). It then loads the
 * matching book, computes its charges on a detached copy, books the total as a manual provision
 * for the row's month, and saves a log entry last. That saved entry is what validateUnique looks
 * up for later rows, so both places must build the identifier the same way.
 */
package com.dortavik.expense.billing.service.handler;

import com.dortavik.compass.vendorcontractapi.enums.ManpowerChargeType;
import com.dortavik.expense.billing.entity.mysql.base.ManpowerBook;
import com.dortavik.expense.billing.entity.mysql.fauji.FaujiBook;
import com.dortavik.expense.billing.entity.mysql.provision.ManualProvisionLog;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.repository.mysql.provision.ManualProvisionLogRepository;
import com.dortavik.expense.billing.service.fauji.FaujiBookService;
import com.dortavik.expense.billing.service.manpower.ManpowerBookService;
import com.dortavik.expense.billing.service.provision.ProvisionService;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.expense.billing.utils.Constants;
import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.service.ImportHandler;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.imports.ErrorLogWriter;
import com.dortavik.finance.service.imports.ImportHandlerRegistry;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManager;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service("faujiManpowerProvisionHandler")
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class FaujiManpowerProvisionHandler implements ImportHandler {

  private final static String CONTRACT_CODE = "contract";
  private final static String DATE = "date(dd-MM-yyyy)";
  private final static String ATTENDANCE = "attendance";
  private final static String OU_CODE = "ou";
  private final static String EXPENSE = "expense";
  private final static String SERVICE_TYPE = "service";

  /**
   * Columns every row must carry; SERVICE_TYPE is not in this list, as only the non-FAUJI branch
   * reads it, through valueOf.
   */
  private final static String[] columnsToValidate = new String[] {
      CONTRACT_CODE, DATE, ATTENDANCE, OU_CODE, EXPENSE
  };

  private final ImportHandlerRegistry importHandlerRegistry;
  private final ApplicationContext applicationContext;
  private final FaujiBookService faujiBookService;
  private final ManpowerBookService manpowerBookService;
  private final ProvisionService provisionService;
  private final ManualProvisionLogRepository manualProvisionLogRepository;
  private final EntityManager entityManager;


  @PostConstruct
  public void init() {
    // Registers the container's bean rather than this, so calls from the registry go through the
    // Spring proxy that applies @Transactional to handleRow.
    importHandlerRegistry.registerHandler(ImportType.FAUJI_MANPOWER_PROVISION,
        (ImportHandler) applicationContext
            .getBean("faujiManpowerProvisionHandler"));
  }

  @Transactional
  @Override
  public void handleRow(Row row, ImportTemplate importTemplate, String additionalParam) {
    // Keys template columns by CommonUtils.buildTemplateColumnKey so validateRequiredColumns can
    // find them; Collectors.toMap throws IllegalStateException if two template columns map to the
    // same key.
    Map<String, ImportTemplate.ImportColumn> importColumnsMap = importTemplate.getColumns()
        .stream()
        .collect(Collectors.toMap((col) -> CommonUtils.buildTemplateColumnKey(col.getName()),
            Function.identity()));
    CommonUtils.validateRequiredColumns(row, importColumnsMap, columnsToValidate);

    String contractCode = row.getColumnValue(CONTRACT_CODE);
    String ouCode = row.getColumnValue(OU_CODE);
    String expense = row.getColumnValue(EXPENSE);

    String attendanceString = row.getColumnValue(ATTENDANCE);
    long attendance;
    try {
      // Any parse failure, such as a decimal like 2.5, becomes one ExpenseBillingException; zero
      // passes the next check, and only negatives are rejected.
      attendance = Long.parseLong(attendanceString);
    } catch (Exception ex) {
      throw new ExpenseBillingException("Invalid attendance string");
    }
    if (attendance < 0) {
      throw new ExpenseBillingException("Attendance cannot be less than 0");
    }

    Long date = CommonUtils
        .createTimestampFromDate(row.getColumnValue(DATE), "dd-MM-YYYY");
    // dayId is used for the book lookup and, as a string, inside the uniqueness key.
    Integer dayId = DurationUtils.getDaysLocalEpoch(date);
    // An expense name that is not an ExpenseType constant fails here in valueOf with
    // IllegalArgumentException, before the ATTENDANCE_EXPENSES check can report it.
    ExpenseType expenseType = ExpenseType.valueOf(expense);
    BigDecimal totalCharges;
    ManualProvisionLog manualProvisionLog;
    if (!Constants.ATTENDANCE_EXPENSES.contains(expenseType)) {
      throw new ExpenseBillingException("Invalid expense type");
    }

    if (ExpenseType.FAUJI.equals(expenseType)) {

      // FAUJI rows are unique per contract and day only, so no charge type is passed.
      validateUnique(expenseType, contractCode, dayId, null);

      FaujiBook faujiBook = faujiBookService
          .getByDateContractCodeAndOuCode(dayId, contractCode, ouCode);
      if (faujiBook == null) {
        throw new ExpenseBillingException("Invalid details...no book found");
      }
      // Only a book still in DATA_MISSING with no positive total may receive manual charges;
      // either condition alone rejects the row.
      if (faujiBook.getTotalCharges().compareTo(BigDecimal.ZERO) > 0
          || !BookStatus.DATA_MISSING.equals(faujiBook.getStatus())) {
        throw new ExpenseBillingException("Invalid book...charges already calculated");
      }
      //imp to make entity unmanaged
      entityManager.detach(faujiBook);
      // Once detached, the persistence context no longer tracks faujiBook, so in-memory edits are
      // not flushed at commit by dirty checking; what reaches the database depends on
      // createFaujiBookCharges.
      faujiBookService.createFaujiBookCharges(faujiBook, new BigDecimal(attendance));

      // Read back from the same object, so the total is whatever createFaujiBookCharges left on
      // it.
      totalCharges = faujiBook.getTotalCharges();
      manualProvisionLog = ManualProvisionLog.builder()
          .contractCode(contractCode).uniqueIdentifier(dayId.toString())
          .build();
    } else {

      // A value that is not a ManpowerChargeType name fails here in valueOf, not in
      // validateRequiredColumns.
      ManpowerChargeType manpowerChargeType = ManpowerChargeType
          .valueOf(row.getColumnValue(SERVICE_TYPE));

      // Non-FAUJI rows are unique per contract, day and charge type, so one contract can take one
      // manual entry per charge type on the same day.
      validateUnique(expenseType, contractCode, dayId, manpowerChargeType);

      ManpowerBook manpowerBook = manpowerBookService
          .getBookByDayIdServiceTypeContractCodeAndOuCode(dayId, manpowerChargeType,
              contractCode,
              ouCode, expenseType);
      if (manpowerBook == null) {
        throw new ExpenseBillingException("Invalid details...no book found");
      }
      if (manpowerBook.getTotalCharges().compareTo(BigDecimal.ZERO) > 0
          || !BookStatus.DATA_MISSING
          .equals(manpowerBook.getStatus())) {
        throw new ExpenseBillingException("Invalid book...charges already calculated");
      }
      //imp to make entity unmanaged
      entityManager.detach(manpowerBook);
      manpowerBookService
          .createManpowerBookCharges(expenseType, manpowerBook, new BigDecimal(attendance));
      totalCharges = manpowerBook.getTotalCharges();
      manualProvisionLog = ManualProvisionLog.builder()
          .contractCode(contractCode).uniqueIdentifier(getManpowerUUID(manpowerChargeType, dayId))
          .build();
    }

    // The provision is keyed by the month of the row's date, together with expense type and OU
    // code.
    Integer month = DurationUtils.getMonthLocalEpoch(date);
    provisionService.manualProvision(month, expenseType, ouCode, totalCharges);

    // Saved only after the charges and the provision succeed, so a row that throws earlier leaves
    // no log entry and can be uploaded again.
    manualProvisionLogRepository.save(manualProvisionLog);

  }

  /**
   * No whole-file pass: every check for this import runs per row in handleRow.
   */
  @Override
  public void preProcess(DelimitedFileParser.RowIterator rowIterator, ErrorLogWriter errorLogWriter,
      String additionalParam) {

  }

  @Override
  public void postProcess(ImportLog importLog) {

  }

  /**
   * Builds the non-FAUJI identifier as chargeType_dayId; a charge type printing as NIGHT with
   * dayId 19000 gives NIGHT_19000.
   */
  private String getManpowerUUID(ManpowerChargeType chargeType, Integer dayId) {
    return String.format("%s_%s", chargeType.toString(), dayId.toString());
  }


  private void validateUnique(ExpenseType expenseType, String contractCode, Integer dayId,
      ManpowerChargeType chargeType) {
    // Must match what handleRow stores in ManualProvisionLog: the plain dayId for FAUJI,
    // getManpowerUUID otherwise; changing only one side would stop duplicates from being detected.
    String uniqueIdentifier =
        ExpenseType.FAUJI.equals(expenseType) ? dayId.toString() : getManpowerUUID(chargeType, dayId);
    if (manualProvisionLogRepository
        .findByContractCodeAndUniqueIdentifierAndIsActiveIsTrue(contractCode, uniqueIdentifier)
        != null) {
      throw new ExpenseBillingException(
          "Already entered manual details for this contract and day");
    }
  }
}
