/*
 * Turns each row of a fuel provision upload into a fuel bill plus a manual fuel provision, and is
 * registered for the FUEL_PROVISION import type. handleRow runs its checks in a fixed order:
 * required columns, site lookup, amounts, dates, billing term, status, then the duplicate check.
 * It throws ExpenseBillingException at the first failure, before anything is written. Once all
 * checks pass it creates the bill, books the provision and saves a ManualProvisionLog keyed by
 * site, bill number and vehicle, which later rows are checked against.
 */
package com.dortavik.expense.billing.service.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortavik.compass.vendorcontractapi.enums.VendorContractStatus;
import com.dortavik.expense.billing.cache.ICacheFactory;
import com.dortavik.expense.billing.client.VMSServiceClient;
import com.dortavik.expense.billing.dto.fuel.FuelBillDetailDTO;
import com.dortavik.expense.billing.entity.mysql.fuel.FuelBillingTerm;
import com.dortavik.expense.billing.entity.mysql.provision.ManualProvisionLog;
import com.dortavik.expense.billing.event.consumer.handler.FuelBillEventHandler;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.prime.model.FuelBillStatus;
import com.dortavik.expense.billing.repository.mysql.provision.ManualProvisionLogRepository;
import com.dortavik.expense.billing.service.fuel.FuelBillingTermService;
import com.dortavik.expense.billing.service.provision.ProvisionService;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.service.ImportHandler;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.imports.ErrorLogWriter;
import com.dortavik.finance.service.imports.ImportHandlerRegistry;
import com.dortavik.vms.dtos.VendorSiteSearchDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service(value = "fuelProvisionHandler")
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class FuelProvisionHandler implements ImportHandler {
  private static String SITE_CODE = "site code";
  private static String PUMP_TYPE = "pump type";
  private static String BILL_NUMBER = "bill number";
  private static String VEHICLE = "vehicle";
  private static String FUEL_RATE = "fuel rate";
  private static String QUANTITY = "quantity";
  private static String FUELING_AMOUNT = "fueling amount";
  private static String FUELING_DATE = "fueling date";
  private static String BILL_UPLOAD_DATE = "bill upload date";
  private static String STATUS = "status";


  /**
   * Passed to CommonUtils.validateRequiredColumns together with the template column map; the same
   * constants are the keys later given to row.getColumnValue.
   */
  private final static String[] columnsToValidate = {
      SITE_CODE,
      PUMP_TYPE,
      BILL_NUMBER,
      VEHICLE,
      FUEL_RATE,
      QUANTITY,
      FUELING_AMOUNT,
      FUELING_DATE,
      BILL_UPLOAD_DATE,
      STATUS
  };

  private final ImportHandlerRegistry importHandlerRegistry;
  private final FuelBillingTermService fuelBillingTermService;
  private final ApplicationContext applicationContext;
  private final FuelBillEventHandler fuelBillEventHandler;
  private final ManualProvisionLogRepository manualProvisionLogRepository;
  private final ProvisionService provisionService;
  private final ObjectMapper objectMapper;
  private final VMSServiceClient vmsServiceClient;
  private final ICacheFactory cacheFactory;

  @PostConstruct
  public void init() {
    // Register the Spring proxy rather than this, so that @Transactional applies to handleRow
    importHandlerRegistry.registerHandler(ImportType.FUEL_PROVISION, ((ImportHandler)
        applicationContext.getBean("fuelProvisionHandler")));
  }

  @Override
  @Transactional
  @SneakyThrows
  public void handleRow(
      final Row row, final ImportTemplate importTemplate, final String
      additionalParam) {

    // Collectors.toMap throws IllegalStateException if two template columns yield the same key.
    final Map<String, ImportTemplate.ImportColumn> importColumnsMap =
        importTemplate.getColumns().stream()
            .collect(Collectors.toMap(col ->
                    CommonUtils.buildTemplateColumnKey(col.getName()),
                Function.identity()));


    CommonUtils.validateRequiredColumns(row, importColumnsMap, columnsToValidate);

    String siteCode = row.getColumnValue(SITE_CODE);
    String pumpType = row.getColumnValue(PUMP_TYPE);
    String billNumber = row.getColumnValue(BILL_NUMBER);
    String vehicle = row.getColumnValue(VEHICLE);
    String fuelRate = row.getColumnValue(FUEL_RATE);
    String quantity = row.getColumnValue(QUANTITY);
    String fuelingAmount = row.getColumnValue(FUELING_AMOUNT);
    String date = row.getColumnValue(FUELING_DATE);
    String billUploadDate = row.getColumnValue(BILL_UPLOAD_DATE);
    String status = row.getColumnValue(STATUS);

    validateSite(siteCode);
    validateAmount(fuelRate,quantity,fuelingAmount);
    Long fuelingDate, billUpload;
    // Any parsing exception from either date is logged with the bill number and replaced by one
    // format message, so the caller cannot tell which date failed.
    try {
      fuelingDate = CommonUtils.createTimestampFromDate(date, "dd-MM-YYYY");
      billUpload = CommonUtils.createTimestampFromDate(billUploadDate, "dd-MM-YYYY");
    } catch (Exception e) {
      log.error("Error in processing row : {}, Error - {}",
          billNumber, ExceptionUtils.getFullStackTrace(e));
      throw new ExpenseBillingException("Invalid date format...Use dd-MM-YYYY");
    }
    // The billing term is chosen by the bill upload time, not the fueling time.
    validateBillingTerm(pumpType, siteCode, billUpload);

    // The inner throw, an unknown name (IllegalArgumentException) and a null status
    // (NullPointerException) all land in the catch and surface as the same message with the raw
    // status appended.
    try {
      FuelBillStatus fuelBillStatus = FuelBillStatus.valueOf(status);
      if (!(
          FuelBillStatus.PENDING_AUTO_APPROVAL.equals(fuelBillStatus)
              || FuelBillStatus.PENDING_MANUAL_APPROVAL.equals(fuelBillStatus))
          ) {
        throw new ExpenseBillingException("Invalid fuel status");
      }
    } catch (Exception e) {
      throw new ExpenseBillingException(
          "Invalid fuel bill status. It should be PENDING_AUTO_APPROVAL or PENDING_MANUAL_APPROVAL"
              + " : " + status);
    }
    // Runs after all field checks and before any write, so a duplicate row creates nothing.
    validateUnique(siteCode, billNumber, vehicle);
    // These conversions cannot fail here, because validateAmount already parsed the same strings
    // and the status already passed valueOf above.
    FuelBillDetailDTO fuelBillDetailDTO = FuelBillDetailDTO.builder()
        .billNumber(billNumber)
        .billStatus(FuelBillStatus.valueOf(status))
        .siteCode(siteCode)
        .pumpCode(pumpType)
        .vehicleNumber(vehicle)
        .fuelRate(new BigDecimal(fuelRate))
        .fuelingQuantity(new BigDecimal(quantity))
        .fuelingAmount(new BigDecimal(fuelingAmount))
        .fuelingTimestamp(fuelingDate)
        .billUploadTimestamp(billUpload)
        .build();
    // The returned DTO replaces the local one, so the provision amount and the logged metadata
    // come from what createFuelBill returned.
    try {
      fuelBillDetailDTO = fuelBillEventHandler.createFuelBill(fuelBillDetailDTO, false, false);
    } catch (Exception e) {
      log.error("Exception occurred for : {}, Error - {}", fuelBillDetailDTO,
          ExceptionUtils.getFullStackTrace(e));
      throw new ExpenseBillingException("Invalid fuel bill details : " + fuelBillDetailDTO);
    }

    // The provision month comes from the bill upload timestamp rather than the fueling timestamp.
    Integer month = DurationUtils.getMonthLocalEpoch(billUpload);
    BigDecimal amount = fuelBillDetailDTO.getFuelingAmount();

    provisionService.manualProvision(month, ExpenseType.FUEL, siteCode, amount);

    // Saved last, under the same key validateUnique looks up, with the bill DTO stored as JSON
    // metadata.
    ManualProvisionLog manualProvisionLog = ManualProvisionLog.builder()
        .uniqueIdentifier(getUniqueIdentifier(siteCode, billNumber, vehicle))
        .month(month)
        .metadata(objectMapper.writeValueAsString(fuelBillDetailDTO))
        .build();
    manualProvisionLogRepository.save(manualProvisionLog);
  }

  @Override
  public void preProcess(
      final DelimitedFileParser.RowIterator rowIterator,
      final ErrorLogWriter errorLogWriter,
      final String additionalParam) {
  }

  @Override
  public void postProcess(final ImportLog importLog) {

  }

  /**
   * The finder matches only logs flagged active, so an inactive log does not block a re-upload.
   */
  private void validateUnique(String siteCode, String billNumber, String vehicle) {
    ManualProvisionLog manualProvisionLog = manualProvisionLogRepository
        .findByUniqueIdentifierAndIsActiveIsTrue(getUniqueIdentifier(siteCode, billNumber, vehicle));
    if (manualProvisionLog != null) {
      throw new ExpenseBillingException("Already entered manual details for this bill");
    }
  }

  /**
   * Joins the three values with underscores, e.g. site S1, bill B7, vehicle V9 give S1_B7_V9.
   */
  private String getUniqueIdentifier(String siteCode, String billNumber, String vehicle) {
    return String.format("%s_%s_%s", siteCode, billNumber, vehicle);
  }

  /**
   * Sends the cached SSO token as a bearer token; any non-empty result accepts the site, and a
   * null or empty list rejects it.
   */
  private void validateSite(String siteCode) {
    List<VendorSiteSearchDTO> vendorSite = vmsServiceClient
        .getSiteVendorDetail("Bearer " + cacheFactory.getSsoToken(),
            Collections.singletonList(siteCode)).getResponse();
    if (CollectionUtils.isEmpty(vendorSite)) {
      throw new ExpenseBillingException("Invalid site code: " + siteCode);
    }
  }

  /**
   * A missing term and a pump type that differs from the row's by equals give the same error.
   */
  private void validateBillingTerm(String pumpType, String siteCode, Long billUploadTimestamp) {
    FuelBillingTerm fuelBillingTerm = fuelBillingTermService
        .getBillingTermBySiteCode(siteCode,
            Arrays.asList(VendorContractStatus.ACTIVE, VendorContractStatus.EXPIRED),
            billUploadTimestamp, false);
    if (fuelBillingTerm == null || !fuelBillingTerm.getPumpType().equals(pumpType)) {
      throw new ExpenseBillingException(
          "Invalid site code,pump type,bill upload combination. No active contract found");
    }
  }

  /**
   * Each value must parse as a BigDecimal, lie between 0 and 9999999 inclusive and have at most
   * two decimals; a null or non-numeric value is reported as an invalid amount.
   */
  private void validateAmount(String... values) {
    Arrays.asList(values).forEach(value -> {
      BigDecimal amount;
      try {
        amount = new BigDecimal(value);
      } catch (Exception e) {
        throw new ExpenseBillingException("Invalid amount " + value);
      }
      // 12.50 strips to 12.5 with scale 1 and is accepted; 1.005 keeps scale 3 and is rejected;
      // 100 strips to 1E+2 with scale -2, which max clamps to 0.
      int decimalPlaces = Math.max(0, amount.stripTrailingZeros().scale());

      if (amount.compareTo(BigDecimal.ZERO) < 0 || decimalPlaces > 2 || amount
          .compareTo(BigDecimal.valueOf(9999999)) > 0) {
        throw new ExpenseBillingException(
            "Amount cannot be less than 0 or more "
                + "than 9999999 and have more than 2 decimal places: " + value);
      }
    });

  }
}
