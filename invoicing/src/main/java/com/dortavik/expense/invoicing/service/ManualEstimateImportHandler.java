/*
 * Imports manual invoice estimates from a delimited file one row at a time, under the
 * MANUAL_ESTIMATE import type. Each row is first checked for blank required template columns, then
 * its dates, percentages and amounts are checked for format and range before any value is parsed.
 * The row's invoice number, vendor code and expense component pick an existing estimate that is
 * still pending document upload, or start a new one. The row becomes one more line item, the
 * vendor name is fetched from the vendor service, and the whole estimate is upserted. Pre- and
 * post-processing only log.
 */
package com.dortavik.expense.invoicing.service;

import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;
import com.dortavik.expense.invoicing.cache.ICacheFactory;
import com.dortavik.expense.invoicing.client.VMSClient;
import com.dortavik.expense.invoicing.dto.manual.ManualEstimateLineItemDTO;
import com.dortavik.expense.invoicing.dto.manual.ManualInvoiceEstimateRequestDTO;
import com.dortavik.expense.invoicing.dto.manual.ManualInvoiceEstimateResponseDTO;
import com.dortavik.expense.invoicing.enums.CostCenter;
import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.expense.invoicing.enums.EstimateType;
import com.dortavik.expense.invoicing.enums.UOM;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.entity.mongo.ImportLog;
import com.dortavik.finance.entity.mongo.ImportTemplate;
import com.dortavik.finance.enums.ImportType;
import com.dortavik.finance.enums.ResponseStatus;
import com.dortavik.finance.repository.mongo.ImportTemplateRepository;
import com.dortavik.finance.service.ImportHandler;
import com.dortavik.finance.service.document.impl.DelimitedFileParser;
import com.dortavik.finance.service.document.impl.Row;
import com.dortavik.finance.service.imports.ErrorLogWriter;
import com.dortavik.finance.service.imports.ImportHandlerRegistry;
import com.dortavik.vms.dtos.VendorSearchDTO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("manualEstimateImportHandler")
public class ManualEstimateImportHandler implements ImportHandler {

  private static final Logger log = LoggerFactory.getLogger(ManualEstimateImportHandler.class);

  /**
   * Column header texts used as keys into each Row; every value this handler reads is fetched by
   * one of these exact strings.
   */
  private static String vendorCode = "Vendor code";
  private static String siteCode = "Site code";
  private static String dortavikState = "Dortavik State";
  private static String lob = "LOB";
  private static String department = "Department";
  private static String location = "Location";
  private static String invoiceNumber = "Invoice Number";
  private static String expenseComponent = "Expense Component";
  private static String invoiceDate = "Invoice Date (dd-MM-yyyy)";
  private static String dueDate = "Due Date (dd-MM-yyyy)";
  private static String fromBillingPeriod = "From Billing Period (dd-MM-yyyy)";
  private static String toBillingPeriod = "To Billing Period (dd-MM-yyyy)";
  private static String description = "Description";
  private static String hsn = "HSN/SAC code";
  private static String uom = "UOM";
  private static String invoiceQty = "Invoice Qty";
  private static String rate = "Rate";
  private static String discount = "Discount %";
  private static String gst = "GST %";

  private static final String[] columnsToValidate = {
      vendorCode,
      siteCode,
      dortavikState,
      lob,
      department,
      location,
      invoiceNumber,
      expenseComponent,
      invoiceDate,
      dueDate,
      fromBillingPeriod,
      toBillingPeriod,
      description,
      hsn,
      uom,
      invoiceQty,
      rate,
      discount,
      gst
  };

  /**
   * Columns that must parse with DATE_FORMAT; they are checked before handleRow parses them again
   * to fill the request.
   */
  private static final String[] dateColumns = {
      invoiceDate,
      fromBillingPeriod,
      toBillingPeriod,
      dueDate
  };

  /**
   * Checked to lie between 0 and 100 inclusive.
   */
  private static final String[] percentageAmounts = {
      gst,
      discount
  };

  /**
   * Checked to lie between 0 and 999999999 inclusive; percentages and amounts alike may have at
   * most two decimal places.
   */
  private static final String[] amounts = {
      invoiceQty,
      rate
  };

  /**
   * Joda pattern of two-digit day, two-digit month and four-digit year separated by hyphens,
   * matching the header texts above.
   */
  private static String DATE_FORMAT = "dd-MM-yyyy";

  @Autowired
  private ImportHandlerRegistry importHandlerRegistry;

  @Autowired
  private ImportTemplateRepository importTemplateRepository;

  @Autowired
  private ApplicationContext applicationContext;

  @Autowired
  private ManualEstimateService manualEstimateService;

  @Autowired
  private EstimateService estimateService;

  @Autowired
  private ICacheFactory cacheFactory;

  @Autowired
  private VMSClient vmsClient;

  /**
   * Runs once the bean is built and registers the instance the container hands out under this bean
   * name, including any proxy, rather than this.
   */
  @PostConstruct
  public void init() {
    importHandlerRegistry
        .registerHandler(ImportType.MANUAL_ESTIMATE, (ImportHandler) applicationContext.getBean("manualEstimateImportHandler"));
  }

  /**
   * Does nothing before rows are handled apart from logging.
   */
  @Override
  public void preProcess(DelimitedFileParser.RowIterator rowIterator, ErrorLogWriter errorLogWriter, String s) {
    log.info("Inside pre-process");
  }

  /**
   * Every failure surfaces as an exception, and because the upsert is the last step, nothing is
   * saved unless all checks and lookups pass.
   */
  @Override
  public void handleRow(Row row, ImportTemplate importTemplate, String fileName) {
    StringBuilder errorMessage = new StringBuilder(0);
    // Every blank required column is collected into errorMessage before the check fails, so a
    // single error lists them all, one per line.
    Boolean failed = validateRequiredColumns(row, importTemplate, errorMessage);

    if (failed) {
      log.error("required fields validation failed for row: {} Upload by user {}.", row, UserContext.current().getUsername());
      throw new ExpenseInvoicingException("Validation failed: " + errorMessage.toString());
    }

    // Format and range checks run before the parse calls below, so a bad date or number gives an
    // error naming the column rather than a raw parse exception. Each check throws at once, so
    // only the first bad column is reported.
    Arrays.asList(dateColumns).forEach(column -> validateDate(row, column));
    Arrays.asList(percentageAmounts).forEach(column -> validateAmount(row, column, BigDecimal.ZERO, new BigDecimal(100)));
    Arrays.asList(amounts).forEach(column -> validateAmount(row, column, BigDecimal.ZERO, new BigDecimal(999999999)));

    // The invoice number, vendor code and expense component together act as the key that groups
    // rows into one estimate.
    List<ManualInvoiceEstimateResponseDTO> manualBaseEstimateDTO =
        manualEstimateService.getManualEstimateByInvoiceAndVendor(row.getColumnValue(invoiceNumber), row.getColumnValue(vendorCode),
            row.getColumnValue(expenseComponent));

    // Two or more matches leave the target ambiguous, so the row is rejected.
    if (manualBaseEstimateDTO.size() > 1) {
      throw new ExpenseInvoicingException("Given invoice number, vendor code and expense is not unique");
    }

    ManualInvoiceEstimateResponseDTO responseDTO;
    List<ManualEstimateLineItemDTO> lines;
    if (manualBaseEstimateDTO.size() == 1) {
      // An existing estimate gets this row appended to its line items
      responseDTO = manualBaseEstimateDTO.get(0);
      // Rows may only be added while the estimate is pending document upload; any other status
      // rejects the row.
      if (!EstimateStatus.PENDING_DOC_UPLOAD.equals(responseDTO.getEstimateStatus()))
        throw new ExpenseInvoicingException("Given invoice number, vendor code is not pending document upload");

      // Copies the existing line items into a new list so this row's line can be appended and the
      // full set sent in the upsert; the identity map lets the stream be collected as a List of
      // ManualEstimateLineItemDTO.
      lines = responseDTO.getLineItems().stream().map(manualEstimateLineItemExtendedDTO -> manualEstimateLineItemExtendedDTO)
          .collect(Collectors.toList());

    } else {
      // With no match, a fresh response DTO supplies the estimate number and an empty list starts
      // the estimate with this row alone.
      responseDTO = new ManualInvoiceEstimateResponseDTO();
      lines = new ArrayList<>(0);
    }

    ManualInvoiceEstimateRequestDTO manualInvoiceEstimateRequestDTO = new ManualInvoiceEstimateRequestDTO();
    manualInvoiceEstimateRequestDTO.setVendorCode(row.getColumnValue(vendorCode));
    // Carries the matched estimate's number so the upsert can target it; for a new estimate the
    // value comes from the freshly built DTO.
    manualInvoiceEstimateRequestDTO.setInvoiceEstimateNumber(responseDTO.getInvoiceEstimateNumber());

    DateTimeFormatter formatter = DateTimeFormat.forPattern(DATE_FORMAT);

    // Dates are stored as epoch milliseconds of the parsed Joda DateTime, in the default time zone
    // because the formatter sets none.
    manualInvoiceEstimateRequestDTO.setBilledFrom(formatter.parseDateTime(row.getColumnValue(fromBillingPeriod)).getMillis());
    manualInvoiceEstimateRequestDTO.setBilledTo(formatter.parseDateTime(row.getColumnValue(toBillingPeriod)).getMillis());
    manualInvoiceEstimateRequestDTO.setExpenseType(cacheFactory.getExpenseType(row.getColumnValue(expenseComponent)));
    manualInvoiceEstimateRequestDTO.setActualNumber(row.getColumnValue(invoiceNumber));
    manualInvoiceEstimateRequestDTO.setLocationCode(Collections.singletonList(row.getColumnValue(location)));
    manualInvoiceEstimateRequestDTO.setActualDate(formatter.parseDateTime(row.getColumnValue(invoiceDate)).getMillis());
    manualInvoiceEstimateRequestDTO.setDortavikStateCode(row.getColumnValue(dortavikState));
    // valueOf needs the exact constant name, so an unknown or differently cased LOB, department or
    // UOM throws IllegalArgumentException, which is not wrapped here.
    manualInvoiceEstimateRequestDTO.setLineOfBusiness(LineOfBusiness.valueOf(row.getColumnValue(lob)));
    // Joins vendor and site codes with a colon; for example, vendor V10 and site S2 give V10:S2.
    manualInvoiceEstimateRequestDTO.setVendorAddressCode(row.getColumnValue(vendorCode) + ":" + row.getColumnValue(siteCode));
    manualInvoiceEstimateRequestDTO.setDueDate(formatter.parseDateTime(row.getColumnValue(dueDate)).getMillis());
    manualInvoiceEstimateRequestDTO.setEstimateType(EstimateType.INVOICE);
    manualInvoiceEstimateRequestDTO.setCostCenter(CostCenter.valueOf(row.getColumnValue(department)));
    manualInvoiceEstimateRequestDTO.setExpenseComponent(row.getColumnValue(expenseComponent));

    // Asks the vendor service for vendors matching the code, using a bearer token from the cache
    // factory; a null or empty set rejects the row.
    Set<VendorSearchDTO> vendorSearchDTOS = vmsClient.getVendorNameDetails(cacheFactory.getBearerToken(), row.getColumnValue(vendorCode)).getResponse();

    if (CollectionUtils.isEmpty(vendorSearchDTOS))
      throw new ExpenseInvoicingException("Invalid vendor code");

    ArrayList vendors = new ArrayList<>(vendorSearchDTOS);

    // The vendor name is the legal entity name of the first vendor in the set's iteration order.
    manualInvoiceEstimateRequestDTO.setVendorName(((VendorSearchDTO) vendors.get(0)).getLegalEntityName());

    ManualEstimateLineItemDTO newLineDTO = new ManualEstimateLineItemDTO();

    // These values were validated above; for example, a rate of 12.50 passes and becomes a
    // BigDecimal of 12.50 with its scale kept.
    newLineDTO.setRate(new BigDecimal(row.getColumnValue(rate)));
    newLineDTO.setGstPercentage(new BigDecimal(row.getColumnValue(gst)));
    newLineDTO.setDiscountInPercentage(new BigDecimal(row.getColumnValue(discount)));
    newLineDTO.setHsnCode(row.getColumnValue(hsn));
    newLineDTO.setDescription(row.getColumnValue(description));
    newLineDTO.setUnitOfMeasurement(UOM.valueOf(row.getColumnValue(uom)));
    newLineDTO.setQuantity(new BigDecimal(row.getColumnValue(invoiceQty)));

    // The new row is always the last line item, after any already on the estimate.
    lines.add(newLineDTO);

    manualInvoiceEstimateRequestDTO.setLineItems(lines);

    // Saves the estimate with the validate flag true and the full line list built here.
    manualEstimateService.upsertManualInvoiceEstimate(manualInvoiceEstimateRequestDTO, true);

  }

  /**
   * Checks only template columns marked required. A value counts as blank when it is null or
   * empty, but whitespace-only text passes because isEmpty does not trim. Returns true when at
   * least one required column is blank.
   */
  private Boolean validateRequiredColumns(Row row, ImportTemplate importTemplate, StringBuilder errorMessage) {
    boolean failed = false;
    for (ImportTemplate.ImportColumn importColumn : importTemplate.getColumns()) {
      if (importColumn.isRequired() && StringUtils.isEmpty(row.getColumnValue(importColumn.getName()))) {
        errorMessage.append(importColumn.getName()).append(" can't be left blank").append("\n");
        failed = true;
      }

    }
    return failed;
  }

  /**
   * Parses the column as a BigDecimal, then checks it against the inclusive min and max and a
   * limit of two decimal places. The catch wraps every exception thrown inside, including the two
   * thrown here, so callers only ever see the invalid amount message naming the column.
   */
  private void validateAmount(Row row, String column, BigDecimal min, BigDecimal max) {
    try {
      BigDecimal value = new BigDecimal(row.getColumnValue(column));
      if (value.compareTo(min) < 0 || value.compareTo(max) > 0) {
        throw new ExpenseInvoicingException("Column " + column + " should have value " + min + " to " + max);
      } else {
        // Counts decimal places after dropping trailing zeros, with a negative scale floored at 0.
        // For example, 12.50 gives scale 1 and passes, 12.345 gives 3 and fails, and 100 becomes
        // 1E+2 with scale -2, which counts as 0.
        int decimalPlaces = Math.max(0, value.stripTrailingZeros().scale());
        if (value.compareTo(BigDecimal.ZERO) < 0 || decimalPlaces > 2) {
          throw new ExpenseInvoicingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
              "Amount cannot be less than 0 or have more than 2 decimal places");
        }
      }
    } catch (Exception e) {
      throw new ExpenseInvoicingException("Column " + column + " has invalid amount");
    }
  }

  /**
   * Only checks that the value parses with DATE_FORMAT and discards the parsed date; any exception
   * from the parse becomes an invalid date error naming the column.
   */
  private void validateDate(Row row, String column) {
    try {
      DateTimeFormatter formatter = DateTimeFormat.forPattern(DATE_FORMAT);
      formatter.parseDateTime(row.getColumnValue(column));
    } catch (Exception e) {
      throw new ExpenseInvoicingException("Column " + column + " has invalid date");
    }
  }


  /**
   * Does nothing after the import apart from logging.
   */
  @Override
  public void postProcess(ImportLog importLog) {
    log.info("Inside post-process");
  }

}
