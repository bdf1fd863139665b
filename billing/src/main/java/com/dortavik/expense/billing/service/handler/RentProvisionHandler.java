/*
 * Turns one imported row, a contract code plus a possession end date, into a manual rent provision
 * for the month given by the import's timestamp. At startup the handler registers itself with the
 * import registry. handleRow checks that the contract exists and that possession ends inside the
 * month. It also checks that the contract expired before month end, that the user may provision
 * its expense type, and that the month is neither a repeat nor a gap after earlier months. It then
 * prorates the summed vendor rent over the uncovered days, adds any escalation, posts the amount
 * through the provision service and saves a log entry, which the duplicate and continuity checks
 * read on later imports.
 */
package com.dortavik.expense.billing.service.handler;

import com.dortavik.expense.billing.constants.DurationConstants;
import com.dortavik.expense.billing.entity.mysql.RentBillingTerm;
import com.dortavik.expense.billing.entity.mysql.RentBillingVendorMapping;
import com.dortavik.expense.billing.entity.mysql.provision.ManualProvisionLog;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.repository.mysql.provision.ManualProvisionLogRepository;
import com.dortavik.expense.billing.service.provision.ProvisionService;
import com.dortavik.expense.billing.service.rent.RentBillingTermService;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.expense.billing.utils.RoleUtils;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.service.ImportHandler;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.imports.ErrorLogWriter;
import com.dortavik.finance.service.imports.ImportHandlerRegistry;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("rentProvisionHandler")
@AllArgsConstructor(onConstructor = @__(@Autowired))
@Slf4j
public class RentProvisionHandler implements ImportHandler {

  private final ImportHandlerRegistry importHandlerRegistry;
  private final ApplicationContext applicationContext;
  private final RentBillingTermService rentBillingTermService;
  private final ProvisionService provisionService;
  private final ManualProvisionLogRepository manualProvisionLogRepository;

  /**
   * Column headers read from each row; the possession header also tells users the date format
   * expected in the file.
   */
  private static final String CONTRACT_CODE = "contract";
  private static final String POSSESSION_DATE = "possession-end-date(dd-MM-yyyy)";

  @PostConstruct
  public void init() {
    // Registers the bean fetched from the context rather than this, so the registry calls the
    // Spring-managed instance and the @Transactional on handleRow takes effect.
    importHandlerRegistry
        .registerHandler(ImportType.RENT_PROVISION, (ImportHandler) applicationContext.getBean("rentProvisionHandler"));
  }

  /**
   * Every check throws before either write, so a failing row saves nothing; the provision and the
   * log entry are written inside the one transaction.
   */
  @Override
  @Transactional
  public void handleRow(Row row, ImportTemplate importTemplate, String monthTimestamp) {
    String contractCode = row.getColumnValue(CONTRACT_CODE);
    Long possessionEndDate = CommonUtils.createTimestampFromDate(row.getColumnValue(POSSESSION_DATE), "dd-MM-YYYY");
    // Day ids are used as whole-day counts: the checks below compare them and the proration
    // subtracts them to get a number of days.
    Integer possessionEndDayId = DurationUtils.getDaysLocalEpoch(possessionEndDate);
    RentBillingTerm rentBillingTerm = rentBillingTermService.getByContractCode(contractCode);
    if (Objects.isNull(rentBillingTerm)) {
      throw new ExpenseBillingException("Invalid contract code");
    }
    Long monthTime = Long.valueOf(monthTimestamp);
    DateTime monthJoda = new DateTime(monthTime);
    Integer monthId = DurationUtils.getMonthLocalEpoch(monthTime);
    // First and last day ids of the import month, the bounds for possession, expiry and proration.
    Integer monthStartDayId = DurationUtils
        .getDaysLocalEpoch(monthJoda.dayOfMonth().withMinimumValue().withZone(DurationConstants.IST).getMillis());
    Integer monthEndDayId = DurationUtils
        .getDaysLocalEpoch(monthJoda.dayOfMonth().withMaximumValue().withZone(DurationConstants.IST).getMillis());
    // Possession end must fall on a day within the month, both ends included.
    if (monthEndDayId < possessionEndDayId || monthStartDayId > possessionEndDayId) {
      throw new ExpenseBillingException("Possession date not corresponding to given month");
    }
    Integer rentExpiryDay = DurationUtils.getDaysLocalEpoch(rentBillingTerm.getExpiryDate());
    // Expiry must be strictly before the last day of the month; expiring on that last day leaves
    // no day to provision and is rejected.
    if (monthEndDayId <= rentExpiryDay) {
      throw new ExpenseBillingException("Contract not expired before month end");
    }
    if (!RoleUtils.validateProvisionCreateRole(rentBillingTerm.getExpenseType())) {
      throw new ExpenseBillingException("Not authorised for expense type : "+rentBillingTerm.getExpenseType());
    }
    validateDuplicate(contractCode, monthId);
    // Both checks read ManualProvisionLog, which only gets its new entry at the end of this
    // method.
    validateContinuity(contractCode, monthId, monthStartDayId, monthEndDayId, rentExpiryDay);
    RentBillingTerm nextRentBillingTerm = rentBillingTermService
        .getNextRentBillingTerm(rentBillingTerm.getExpenseType(), rentBillingTerm.getExpiryDate(),
            rentBillingTerm.getReferenceCode());
    Integer nextContractDate;
    if (Objects.nonNull(nextRentBillingTerm)) {
      nextContractDate = DurationUtils.getDaysLocalEpoch(nextRentBillingTerm.getEffectiveDate());
    } else {
      // With no following term the cap is the day after month end, so nextContractDate - 1 never
      // pulls the end below monthEndDayId.
      nextContractDate = monthEndDayId + 1;
    }
    // The span runs from the day after startDayId through endDayId: from the day after expiry, or
    // from the first of the month if expiry was earlier, up to the earliest of the day before the
    // next term, month end or possession end. Example: month days 100..129, expiry 110, possession
    // 120, no next term gives end 120, start 110, duration 10.
    Integer endDayId = Math.min(Math.min(nextContractDate - 1, monthEndDayId), possessionEndDayId);
    Integer startDayId = Math.max(rentExpiryDay, (monthStartDayId - 1));
    int duration = endDayId - startDayId;
    // Adds up monthly rent across all vendor mappings of the term; an empty list gives zero.
    BigDecimal totalRent = rentBillingTerm.getRentBillingVendorMapping().stream()
        .map(RentBillingVendorMapping::getMonthlyRent).reduce(BigDecimal.ZERO, BigDecimal::add);
    // Divides by the calendar length of the month, so 10 days of a 30-day month at 30000 gives
    // 10000.00.
    BigDecimal proRataRent = getProRata(duration, monthJoda.dayOfMonth().getMaximumValue(), totalRent);
    BigDecimal finalRentAmount = proRataRent.add(getEscalationAmount(rentBillingTerm, endDayId, totalRent, monthJoda, startDayId));
    provisionService.manualProvision(monthId, rentBillingTerm.getExpenseType(), rentBillingTerm.getOuCode(), finalRentAmount);
    manualProvisionLogRepository
        .save(ManualProvisionLog.builder().contractCode(contractCode).month(monthId).build());
  }

  @Override
  public void preProcess(DelimitedFileParser.RowIterator rowIterator, ErrorLogWriter errorLogWriter,
                         String importParams) {

  }

  @Override
  public void postProcess(ImportLog importLog) {

  }

  /**
   * Escalation starts escalationDuration days after the term's effective day, but never before
   * startDayId. Only the days from there to endDayId are prorated and then multiplied by the
   * percentage. The percentage is first divided by 100 and rounded to two decimals, so 12.5
   * becomes 0.13. Any exception, such as from a missing escalation field, is logged and gives zero
   * extra instead of failing the row.
   */
  private BigDecimal getEscalationAmount(RentBillingTerm rentBillingTerm, Integer endDayId, BigDecimal totalRent,
      DateTime monthJoda, Integer startDayId) {
    try {
      if (BooleanUtils.isTrue(rentBillingTerm.getEscalationApplicable())) {
        int escalationStartDay = Math.max((rentBillingTerm.getEscalationDuration() + DurationUtils
            .getDaysLocalEpoch(rentBillingTerm.getEffectiveDate())), startDayId);
        if (endDayId > escalationStartDay) {
          int escalationDuration = endDayId - escalationStartDay;
          return getProRata(escalationDuration, monthJoda.dayOfMonth().getMaximumValue(), totalRent)
              .multiply(rentBillingTerm.getEscalationPercentage().divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP));
        }
      }
    } catch (Exception e) {
      log.error("Error occurred while calculating escalation for {}, e: {}", rentBillingTerm.getContractCode(),
          ExceptionUtils.getFullStackTrace(e));
    }
    return BigDecimal.ZERO;
  }

  private BigDecimal getProRata(Integer duration, Integer monthDays, BigDecimal totalRent) {
    // The ratio goes through a double, and BigDecimal(double) keeps its full binary expansion;
    // only the product is rounded, to two decimals HALF_UP.
    return new BigDecimal((double)duration/monthDays).multiply(totalRent).setScale(2, RoundingMode.HALF_UP);
  }

  /**
   * Rejects a second provision for the same contract and month while an active log entry exists
   * for that pair.
   */
  private void validateDuplicate(String contract, Integer month) {
    ManualProvisionLog manualProvisionLog = manualProvisionLogRepository
        .findByContractCodeAndMonthAndIsActiveIsTrue(contract, month);
    if (Objects.nonNull(manualProvisionLog)) {
      throw new ExpenseBillingException("Contract already provisioned for this month");
    }
  }

  /**
   * Because handleRow already rejects expiry on or after month end, only an expiry before the
   * previous month's last day reaches the lookup. Expiry on exactly that last day marks the first
   * month to provision, and the lookup is skipped.
   */
  private void validateContinuity(String contract, Integer month, Integer monthStartDayId, Integer monthEndDayId,
      Integer rentExpiryDay) {
    // a contract expiring outside this month must have been provisioned for the previous month
    if (rentExpiryDay < (monthStartDayId - 1) || rentExpiryDay > monthEndDayId) {
      ManualProvisionLog manualProvisionLog = manualProvisionLogRepository
          .findByContractCodeAndMonthAndIsActiveIsTrue(contract, month - 1);
      if (Objects.isNull(manualProvisionLog)) {
        throw new ExpenseBillingException("Contract not provisioned for previous month");
      }
    }
  }
}
