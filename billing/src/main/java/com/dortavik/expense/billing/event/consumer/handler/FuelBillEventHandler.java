/*
 * Builds fuel bill records from two sources: FUEL_BILL_EVENT messages dispatched by BaseConsumer,
 * and spreadsheet Rows passed to processRow and processNoteRow. Event payloads are mapped field by
 * field into FuelBillDetailDTO. Rows are mapped by reflection, using the column metadata in
 * FuelBillDetailField. Both bill paths end in createFuelBill, which looks up the site's billing
 * term and discount slabs and passes them to FuelBillDetailService.createOrUpdate, while note rows
 * go to upsertNote instead. The row paths take the bill id from an existing matching bill or
 * create a new "MANUAL-" sequence id.
 */
package com.dortavik.expense.billing.event.consumer.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.compass.vendorcontractapi.enums.VendorContractStatus;
import com.dortavik.expense.billing.dao.FuelBookDao;
import com.dortavik.expense.billing.dto.fuel.FuelBillDetailDTO;
import com.dortavik.expense.billing.entity.mysql.CommercialSlab;
import com.dortavik.expense.billing.entity.mysql.fuel.FuelBillDetail;
import com.dortavik.expense.billing.entity.mysql.fuel.FuelBillingTerm;
import com.dortavik.expense.billing.enums.Event;
import com.dortavik.expense.billing.event.consumer.BaseConsumer;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.prime.model.FuelBillEventDto;
import com.dortavik.expense.billing.prime.model.FuelBillStatus;
import com.dortavik.expense.billing.service.fuel.FuelBillDetailService;
import com.dortavik.expense.billing.service.fuel.FuelBillingTermService;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.vms.enums.ExpenseType;

import java.beans.FeatureDescriptor;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FuelBillEventHandler implements ConsumerHandler {

  private static final Logger log = LoggerFactory.getLogger(FuelBillEventHandler.class);

  @Autowired
  private BaseConsumer baseConsumer;

  @Autowired
  private ObjectMapper objectMapper;

  @Autowired
  private FuelBillDetailService fuelBillDetailService;

  @Autowired
  private FuelBillingTermService fuelBillingTermService;

  @Autowired
  private FuelBookDao fuelBookDao;

  @PostConstruct
  private void init() {
    baseConsumer.register(this, Event.FUEL_BILL_EVENT.name());
  }

  @Override
  public void handle(String payload, ExpenseType expenseType) {
    log.info("Received payload from Prime for {} event : {}", Event.FUEL_BILL_EVENT, payload);
    try {
      FuelBillEventDto fuelPrimeBillDTO = objectMapper.readValue(payload, FuelBillEventDto.class);
      // An event missing its bill id or site code is logged and dropped without throwing, so it is
      // not retried as a failure.
      if(StringUtils.isEmpty(fuelPrimeBillDTO.getBillId())
          || StringUtils.isEmpty(fuelPrimeBillDTO.getSiteCode())) {
        log.error("site code/bill Id is empty, ignoring payload. {}", fuelPrimeBillDTO);
        return;
      }
      FuelBillDetailDTO fuelBillDetailDTO = convertFromPrimeEvent(fuelPrimeBillDTO);
      // The event path passes isUpload false and save true, while processRow passes true for both.
      createFuelBill(fuelBillDetailDTO, false, true);
    } catch (Exception e) {
      log.error("Error occurred for payload {}, error {}", payload, ExceptionUtils
          .getFullStackTrace(e));
      throw new ExpenseBillingException(String.format(
          "Error occurred for payload %s, error %s", payload, ExceptionUtils
              .getFullStackTrace(e)));
    }
  }

  public FuelBillDetailDTO createFuelBill(FuelBillDetailDTO fuelBillDetailDTO, Boolean isUpload,
                                          boolean save) {
    FuelBillingTerm fuelBillingTerm;
    // The term lookup accepts ACTIVE and EXPIRED contracts for the site at the bill's upload
    // timestamp.
    fuelBillingTerm = fuelBillingTermService.getBillingTermBySiteCode(
        fuelBillDetailDTO.getSiteCode(),
        Arrays.asList(VendorContractStatus.ACTIVE, VendorContractStatus.EXPIRED),
        fuelBillDetailDTO.getBillUploadTimestamp(),
        Boolean.FALSE
    );
    // The term and its discount slabs are used only when the upload timestamp also passes
    // CommonUtils.checkBetween against the term's effective and expiry dates.
    if (fuelBillingTerm != null && CommonUtils.checkBetween(fuelBillingTerm.getEffectiveDate(),
        fuelBillingTerm.getExpiryDate(), fuelBillDetailDTO.getBillUploadTimestamp())) {
      List<CommercialSlab> discountSlabs = Objects.nonNull(fuelBillingTerm)
          ? fuelBillingTermService.getDiscountSlabs(fuelBillingTerm.getId(), false)
          : new ArrayList<>();
      return fuelBillDetailService.createOrUpdate(fuelBillDetailDTO, fuelBillingTerm,
          discountSlabs, isUpload, save);
    } else {
      // When there is no term, or the timestamp falls outside its dates, the bill is still created
      // or updated, but with a null term and an empty slab list.
      return fuelBillDetailService.createOrUpdate(
          fuelBillDetailDTO, null, new ArrayList<>(), isUpload, save
      );
    }
  }

  public void processNoteRow(Row row) {
    try {
      FuelBillDetailDTO noteDTO = convertRow(row);
      setBillId(noteDTO);
      // A note always takes the current time as its upload timestamp, overriding any value read
      // from the row.
      noteDTO.setBillUploadTimestamp(DateTime.now().getMillis());
      fuelBillDetailService.upsertNote(noteDTO);
    } catch (Exception e) {
      log
          .error("Error occurred while processing row {}, exception: {}", row, ExceptionUtils
              .getFullStackTrace(e));
      // Only the message of the cause goes into the thrown exception; the full stack trace appears
      // only in the log line above.
      throw new ExpenseBillingException("Error Occurred: " + e.getMessage());
    }
  }

  public void processRow(Row row){
    try {
      FuelBillDetailDTO fuelBillDetailDTO = convertRow(row);
      // Uploaded rows are always marked APPROVED, and the fueling amount is recomputed as quantity
      // times rate, e.g. 40 × 95.5 = 3820.0, replacing any amount given in the row.
      fuelBillDetailDTO.setBillStatus(FuelBillStatus.APPROVED);
      setBillId(fuelBillDetailDTO);
      fuelBillDetailDTO.setFuelingAmount(
          fuelBillDetailDTO.getFuelingQuantity().multiply(fuelBillDetailDTO.getFuelRate())
      );
      createFuelBill(fuelBillDetailDTO, true, true);
    } catch (Exception e) {
      log.error("Error occurred while processing row {}, exception: {}", row, ExceptionUtils
          .getFullStackTrace(e));
      throw new ExpenseBillingException("Error Occurred: " + e.getMessage());
    }
  }

  private FuelBillDetailDTO convertRow(Row row) throws Exception {

    FuelBillDetailDTO fuelBillDetailDTO = FuelBillDetailDTO.builder().build();
    // Maps each bean property name to its descriptor, so each column's fieldName can find the
    // matching setter.
    Map<String, PropertyDescriptor> propertyDescriptorMap = Arrays.stream(
        Introspector.getBeanInfo(FuelBillDetailDTO.class).getPropertyDescriptors())
        .collect(Collectors.toMap(FeatureDescriptor::getName, Function.identity()));

    for (FuelBillDetailDTO.FuelBillDetailField meta : FuelBillDetailDTO.FuelBillDetailField
        .values()) {
      try {
        // Missing or empty cells are skipped, leaving that field as the builder set it.
        if (StringUtils.isNotEmpty(row.getColumnValue(meta.getDisplayName()))) {
          PropertyDescriptor propertyDescriptor = propertyDescriptorMap.get(meta.getFieldName());
          // The cell text is converted by CommonUtils.convertString to the setter's parameter type
          // before the setter is invoked.
          propertyDescriptor.getWriteMethod().invoke(fuelBillDetailDTO,
              CommonUtils.convertString(propertyDescriptor.getPropertyType(), row
                  .getColumnValue(meta.getDisplayName())));
        }
      } catch (Exception e) {
        // A cell that fails to convert, or a fieldName with no matching property, is only logged,
        // so the remaining columns still load.
        log.error("field value cannot be parsed. field-name: {}", meta.getFieldName());
      }
    }
    // A row that leaves isSystemApproved unset is treated as system-approved.
    if (fuelBillDetailDTO.getIsSystemApproved() == null) {
      fuelBillDetailDTO.setIsSystemApproved(true);
    }
    return fuelBillDetailDTO;
  }

  private void setBillId(FuelBillDetailDTO fuelBillDetailDTO) {
    // An existing bill that matches on site code, bill number, fueling timestamp, vehicle number
    // and note type supplies its code as the bill id, so re-uploading updates that bill.
    FuelBillDetail fuelBillDetail = fuelBillDetailService
        .getBillForUpload(fuelBillDetailDTO.getSiteCode(), fuelBillDetailDTO.getBillNumber(),
            fuelBillDetailDTO.getFuelingTimestamp(), fuelBillDetailDTO.getVehicleNumber(),
            fuelBillDetailDTO.getNoteType());
    if (Objects.nonNull(fuelBillDetail)) {
      fuelBillDetailDTO.setBillId(fuelBillDetail.getCode());
    } else {
      // Otherwise the id is "MANUAL-" plus the next value of the "fuelBillDetail"/"MANUAL"
      // sequence, e.g. "MANUAL-17" when the sequence returns 17.
      fuelBillDetailDTO.setBillId("MANUAL-" + fuelBookDao.getAndUpdateNextSequence
          (
              "fuelBillDetail", "MANUAL"));
    }
  }

  private FuelBillDetailDTO convertFromPrimeEvent(FuelBillEventDto fuelPrimeBillDTO) {
    if (fuelPrimeBillDTO == null) {
      return null;
    }
    FuelBillDetailDTO returnDto = FuelBillDetailDTO.builder()
        .billId(fuelPrimeBillDTO.getBillId())
        .billNumber(fuelPrimeBillDTO.getBillNumber())
        .pumpCode(fuelPrimeBillDTO.getPumpCode())
        .billStatus(fuelPrimeBillDTO.getStatus())
        .isSystemApproved(fuelPrimeBillDTO.getIsSystemApproved())
        .vehicleNumber(fuelPrimeBillDTO.getVehicleNumber())
        .fuelRate(BigDecimal.valueOf(fuelPrimeBillDTO.getFuelRate().doubleValue()))
        .fuelingQuantity(BigDecimal.valueOf(fuelPrimeBillDTO.getBillFuelingQty().doubleValue()))
        .fuelingAmount(BigDecimal.valueOf(fuelPrimeBillDTO.getFuelingAmount().doubleValue()))
        .fuelingTimestamp(fuelPrimeBillDTO.getBillFuelingTimestamp())
        .billReason(fuelPrimeBillDTO.getReason())
        .billComment(fuelPrimeBillDTO.getComment())
        .statusUpdatedBy(fuelPrimeBillDTO.getStatusUpdatedBy())
        .statusChangeTimestamp(fuelPrimeBillDTO.getStatusTimestamp())
        .billUploadTimestamp(fuelPrimeBillDTO.getUploadTimestamp())
        .billImageUrl(fuelPrimeBillDTO.getBillImageUrl())
        .siteCode(fuelPrimeBillDTO.getSiteCode())
        .fuelNodeTrackingId(fuelPrimeBillDTO.getFuelNodeTrackingId())
        .build();

    // Applies the same default as convertRow: a missing isSystemApproved becomes true, and the
    // bill id is logged.
    if (returnDto.getIsSystemApproved() == null) {
      log.info(
          "Setting isSystemApproved to true as we received null. billId: {}",
          fuelPrimeBillDTO.getBillId());
      returnDto.setIsSystemApproved(true);
    }
    return returnDto;
  }
}
