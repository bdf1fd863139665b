/*
 * Handles each row of an other-adjustment upload, registered for EXPENSE_OTHER_ADJUSTMENT_UPLOAD.
 * The row is checked against per-column patterns and its reason text is mapped to an
 * AdjustmentChargeReason. A single adjustment charge is then posted for the row's book code under
 * the expense type named by additionalParam; preProcess and postProcess only log.
 */
package com.dortavik.expense.billing.service.handler;

import com.dortavik.expense.billing.dto.rent.AdjustmentChargeListDTO;
import com.dortavik.expense.billing.dto.rent.BookAdjustmentChargeDTO;
import com.dortavik.expense.billing.enums.rent.AdjustmentChargeReason;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.service.ExpenseService;
import com.dortavik.expense.billing.utils.CommonUtils;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
@Slf4j
public class OtherAdjustmentHandler implements ImportHandler {

  private static final Map<String, String> REGEX_MAP;
  private static final String BOOK_CODE = "Book Code";
  private static final String ADJUSTMENT_REASON = "Adjustment Reason";
  private static final String ADJUSTMENT_CHARGE = "Adjustment Charge";
  private static final String REMARKS = "Remarks";

  static {
    Map<String, String> temp = new HashMap<>();
    // Allows uppercase letters, digits, '|' and '-'; inside the brackets '|' is a literal, and *
    // lets an empty value match.
    temp.put(BOOK_CODE, "^[A-Z0-9|-]*$");
    // Alternation of the display names of reasons whose getIsUserInput is true, so other reasons
    // fail the row check.
    temp.put(ADJUSTMENT_REASON, "^" + Arrays.stream(AdjustmentChargeReason.values())
        .filter(AdjustmentChargeReason::getIsUserInput).map(AdjustmentChargeReason::getDisplayName)
        .collect(Collectors.joining("|")) + "$");
    // Signed decimal: 5, -5, .5 and +3.25 match; 5. and 1e3 do not.
    temp.put(ADJUSTMENT_CHARGE, "^[+-]?(\\d*\\.)?\\d+$");
    // Any ASCII characters, including none.
    temp.put(REMARKS, "^\\p{ASCII}*$");
    REGEX_MAP = Collections.unmodifiableMap(temp);
  }

  private final ImportHandlerRegistry importHandlerRegistry;
  private final ExpenseService expenseService;

  @PostConstruct
  public void init() {
    importHandlerRegistry.registerHandler(ImportType.EXPENSE_OTHER_ADJUSTMENT_UPLOAD, this);
  }

  @Override
  public void handleRow(Row row, ImportTemplate importTemplate, String additionalParam) {
    CommonUtils.validateRow(row, importTemplate, REGEX_MAP);

    AdjustmentChargeListDTO adjustmentChargeListDTO = new AdjustmentChargeListDTO();
    // The first reason whose display name equals the cell is taken; the pattern check above
    // already limits the cell to user-input reasons.
    AdjustmentChargeReason reason = Arrays.stream(AdjustmentChargeReason.values())
        .filter(e -> e.getDisplayName().equals(row.getColumnValue(ADJUSTMENT_REASON)))
        .findFirst().orElseThrow(() -> new ExpenseBillingException("Reason not valid"));

    // reasonDisplayText comes from the enum, not from the uploaded text.
    BookAdjustmentChargeDTO bookAdjustmentChargeDTO = BookAdjustmentChargeDTO.builder()
        .chargeAmount(new BigDecimal(row.getColumnValue(ADJUSTMENT_CHARGE)))
        .reason(reason)
        .remarks(row.getColumnValue(REMARKS))
        .reasonDisplayText(reason.getFormattedDisplayName())
        .build();
    adjustmentChargeListDTO.setBookCode(row.getColumnValue(BOOK_CODE));
    adjustmentChargeListDTO.setAdjustmentChargeDTOS(Collections.singletonList(bookAdjustmentChargeDTO));
    // additionalParam must be an exact ExpenseType constant name, or valueOf throws before
    // anything is posted.
    expenseService.postAdjustmentCharges(ExpenseType.valueOf(additionalParam), adjustmentChargeListDTO);

  }

  @Override
  public void preProcess(DelimitedFileParser.RowIterator rowIterator, ErrorLogWriter errorLogWriter, String
      additionalParam) {
    log.debug("Inside pre process of OtherAdjustmentHandler");
  }

  @Override
  public void postProcess(ImportLog importLog) {
    log.debug("Inside post process of OtherAdjustmentHandler");
  }
}
