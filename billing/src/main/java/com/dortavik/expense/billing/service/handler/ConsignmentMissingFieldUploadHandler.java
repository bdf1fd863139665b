/*
 * Fills in missing consignment data from an uploaded sheet, one row at a time. Each row is passed
 * to CommonUtils.validateRow with its template and a fixed map of column name to regex. The
 * consignment note, pickup floor and delivery floor are then copied into a
 * ConsignmentMissingFieldUpdateDTO. The DTO is handed to ConsignmentDetailService in a transaction
 * per row. preProcess and postProcess only log.
 */
package com.dortavik.expense.billing.service.handler;

import com.google.common.collect.ImmutableMap;
import com.dortavik.expense.billing.dto.partner.ConsignmentMissingFieldUpdateDTO;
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

import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ConsignmentMissingFieldUploadHandler implements ImportHandler {

  private static final Logger log = LoggerFactory.getLogger(
      ConsignmentMissingFieldUploadHandler.class);

  private static String CNOTE = "Cnote";
  private static String DELIVERY_FLOOR = "Delivery Floor";
  private static String PICKUP_FLOOR = "Pickup Floor";

  /**
   * Floors allow only ASCII digits, with no sign. The consignment note allows any ASCII text.
   */
  private static Map<String, String> REGEX_MAP = ImmutableMap.of(
      CNOTE, "^\\p{ASCII}*$",
      DELIVERY_FLOOR, "^[0-9]*$",
      PICKUP_FLOOR, "^[0-9]*$"
  );

  @Autowired
  private ImportHandlerRegistry importHandlerRegistry;

  @Autowired
  private ConsignmentDetailService consignmentDetailService;

  @PostConstruct
  public void init() {
    // Registers this instance directly under CONSIGNMENT_MISSING_FIELDS once dependencies are
    // injected.
    importHandlerRegistry.registerHandler(ImportType.CONSIGNMENT_MISSING_FIELDS, this);
  }

  @Transactional
  @Override
  public void handleRow(Row row,
      ImportTemplate importTemplate,
      String additionalParam) {
    CommonUtils.validateRow(row, importTemplate, REGEX_MAP);
    ConsignmentMissingFieldUpdateDTO consignmentCustomFieldUpdateDTO = new ConsignmentMissingFieldUpdateDTO();
    consignmentCustomFieldUpdateDTO.setCnote(row.getColumnValue(CNOTE));
    // A digit string beyond int range makes Integer.valueOf throw NumberFormatException, which
    // ends the row.
    consignmentCustomFieldUpdateDTO.setPickupFloor(Integer.valueOf(row.getColumnValue(PICKUP_FLOOR)));
    consignmentCustomFieldUpdateDTO.setDeliveryFloor(Integer.valueOf(row.getColumnValue(DELIVERY_FLOOR)));
    // Runs inside this row's transaction, so one failing row does not roll back rows already
    // handled.
    consignmentDetailService.handleConsignmentInternalDataUpdate(consignmentCustomFieldUpdateDTO);
  }

  @Override
  public void preProcess(DelimitedFileParser.RowIterator rowIterator, ErrorLogWriter errorLogWriter, String additionalParam) {
    log.debug("Inside pre process");
  }

  @Override
  public void postProcess(ImportLog importLog) {
    log.debug("Inside pre process");
  }
}
