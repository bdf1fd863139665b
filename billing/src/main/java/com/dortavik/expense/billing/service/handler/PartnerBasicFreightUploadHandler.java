/*
 * Applies a basic freight adjustment to one consignment for each uploaded row, registered for
 * PARTNER_BASIC_FREIGHT_UPLOAD. Each row is checked against per-column patterns and converted into
 * a ConsignmentMissingFieldUpdateDTO. The DTO carries the CNote, partner type, signed amount and
 * adjustment type, and is handed to ConsignmentDetailService. preProcess and postProcess only log.
 */
package com.dortavik.expense.billing.service.handler;

import com.dortavik.expense.billing.dto.partner.ConsignmentMissingFieldUpdateDTO;
import com.dortavik.expense.billing.enums.bp.BasicFreightAdjustmentType;
import com.dortavik.expense.billing.service.partner.ConsignmentDetailService;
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
public class PartnerBasicFreightUploadHandler implements ImportHandler {
  private static final Map<String, String> REGEX_MAP;

  private static final String CN = "CNote";
  private static final String PARTNER_TYPE = "Partner Type(BP/RP)";
  private static final String BASIC_FREIGHT = "Basic Freight Adjustment";
  private static final String BASIC_FREIGHT_ADJUSTMENT_TYPE = "Basic Freight Adjustment Type";


  static {
    Map<String, String> temp = new HashMap<>();
    // Digits only; the * also lets an empty CNote match.
    temp.put(CN, "^[0-9]*$");
    // Built from the string forms of ExpenseType.BP and ExpenseType.RP.
    temp.put(PARTNER_TYPE, "^" + ExpenseType.BP + "|" + ExpenseType.RP + "$");
    // Signed decimal, so negative adjustments are allowed: -120, .5 and +3.25 match; 5. does not.
    temp.put(BASIC_FREIGHT, "^[+-]?(\\d*\\.)?\\d+$");
    // Alternation of every BasicFreightAdjustmentType constant name, which the valueOf below
    // resolves.
    temp.put(BASIC_FREIGHT_ADJUSTMENT_TYPE, "^" + Arrays.stream(BasicFreightAdjustmentType.values()).map(Enum::name)
        .collect(Collectors.joining("|")) + "$");
    REGEX_MAP = Collections.unmodifiableMap(temp);
  }

  private final ConsignmentDetailService consignmentDetailService;
  private final ImportHandlerRegistry importHandlerRegistry;

  @PostConstruct
  public void init() {
    importHandlerRegistry.registerHandler(ImportType.PARTNER_BASIC_FREIGHT_UPLOAD, this);
  }

  @Override
  public void handleRow(Row row, ImportTemplate importTemplate, String additionalParam) {
    // Runs before any conversion, so the valueOf and BigDecimal calls below receive values already
    // matched against the patterns.
    CommonUtils.validateRow(row, importTemplate, REGEX_MAP);

    // valueOf needs the exact constant name, case included.
    ExpenseType expenseType = ExpenseType.valueOf(row.getColumnValue(PARTNER_TYPE));
    ConsignmentMissingFieldUpdateDTO cnLevelPartnerBasicFreightAdjustmentDTO = ConsignmentMissingFieldUpdateDTO.builder()
        .cnote(row.getColumnValue(CN))
        .basicFreightChangeExpenseType(expenseType)
        .basicFreightChangeAmount(new BigDecimal(row.getColumnValue(BASIC_FREIGHT)))
        .basicFreightAdjustmentType(BasicFreightAdjustmentType
            .valueOf(row.getColumnValue(BASIC_FREIGHT_ADJUSTMENT_TYPE)))
        .build();

    // One service call per row; nothing is batched or kept between rows.
    consignmentDetailService.handleConsignmentInternalDataUpdate(cnLevelPartnerBasicFreightAdjustmentDTO);
  }

  @Override
  public void preProcess(DelimitedFileParser.RowIterator rowIterator, ErrorLogWriter errorLogWriter,
      String additionalParam) {
    log.debug("Inside preProcess of PartnerIncentiveUploadHandler");
  }

  @Override
  public void postProcess(ImportLog importLog) {
    log.debug("Inside postProcess of PartnerIncentiveUploadHandler");
  }
}
