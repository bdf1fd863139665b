/*
 * Applies consignment custom-charge settings from an uploaded sheet, one row at a time. Each row
 * is passed to CommonUtils.validateRow with its import template and a fixed map of column name to
 * regex. The row's text is then turned into a ConsignmentCustomFieldUpdateDTO: a duration enum
 * with its epoch duration id, a date, vendor code, service type, charge type, custom charge basis
 * and multiplier. That DTO goes to ConsignmentDetailService inside a transaction per row.
 * preProcess and postProcess only log, so rows share no state.
 */
package com.dortavik.expense.billing.service.handler;

import com.dortavik.compass.vendorcontractapi.enums.bp.ServiceRequestType;
import com.dortavik.expense.billing.constants.DurationConstants;
import com.dortavik.expense.billing.dto.partner.ConsignmentCustomFieldUpdateDTO;
import com.dortavik.expense.billing.enums.Duration;
import com.dortavik.expense.billing.enums.bp.CustomChargeBasis;
import com.dortavik.expense.billing.service.partner.ConsignmentDetailService;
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

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ConsignmentCustomFieldUploadHandler implements ImportHandler {

  private static final Logger log = LoggerFactory.getLogger(
      ConsignmentCustomFieldUploadHandler.class);

  /**
   * Column header to the regex its value is checked against. It is built once in the static block
   * and cannot be changed.
   */
  private static final Map<String, String> REGEX_MAP;

  private static final String DURATION = "Duration";
  private static final String DATE = "Date";
  private static final String VENDOR_CODE = "Vendor Code";
  private static final String SERVICE_TYPE = "Service Type";
  private static final String CHARGE_TYPE = "Charge Type";
  private static final String CUSTOM_CHARGE_BASIS = "Custom Charge Basis";
  private static final String CHARGE_MULTIPLIER_IN_PERCENTAGE = "Charge Multiplier In Percentage";

  static {
    Map<String,String> temp = new HashMap<>();
    // Only named Duration values are allowed, with NONE left out.
    temp.put(DURATION, getEnumRegex(Arrays.stream(Duration.values())
        .filter(duration -> !duration.equals(Duration.NONE))
        .map(Enum::name)
        .collect(Collectors.toList()))
    );
    // Two-digit day, two-digit month and four-digit year separated by slashes, to match the
    // dd/MM/yyyy parse below.
    temp.put(DATE, "^[0-9]{2}/[0-9]{2}/[0-9]{4}$");
    temp.put(VENDOR_CODE, "V-[A-Z][0-9]{5}");
    temp.put(SERVICE_TYPE, getEnumRegex(Arrays.stream(ServiceRequestType.values())
          .map(Enum::name)
          .collect(Collectors.toList()))
    );
    // Any ASCII text, including an empty value.
    temp.put(CHARGE_TYPE, "^\\p{ASCII}*$");
    temp.put(CUSTOM_CHARGE_BASIS, getEnumRegex(Arrays.stream(CustomChargeBasis.values())
        .map(Enum::name)
        .collect(Collectors.toList())));
    // Accepts "12", "12.5" and ".5". Rejects a sign, "1." and exponent forms.
    temp.put(CHARGE_MULTIPLIER_IN_PERCENTAGE, "^(\\d*\\.)?\\d+$");
    REGEX_MAP = Collections.unmodifiableMap(temp);
  }


  /**
   * Joins enum names with "|" between "^" and "$". For ["A", "B"] it gives "^A|B$".
   */
  private static String getEnumRegex(List<String> values) {

    StringJoiner regexJoiner = new StringJoiner("|", "^", "$");
    values.forEach(regexJoiner::add);
    return regexJoiner.toString();
  }

  @Autowired
  private ImportHandlerRegistry importHandlerRegistry;

  @Autowired
  private ConsignmentDetailService consignmentDetailService;

  @PostConstruct
  public void init() {
    importHandlerRegistry.registerHandler(ImportType.CONSIGNMENT_CUSTOM_FIELDS, this);
  }

  @Transactional
  @Override
  public void handleRow(Row row, ImportTemplate importTemplate, String additionalParam) {

    CommonUtils.validateRow(row, importTemplate, REGEX_MAP);
    // The date is read in the IST zone, and its milliseconds set the duration id below. The same
    // text can give a different id if the zone changes.
    DateTime dateTime = getDateFromString(row.getColumnValue(DATE));
    ConsignmentCustomFieldUpdateDTO consignmentCustomFieldUpdateDTO = new ConsignmentCustomFieldUpdateDTO();
    // valueOf needs the exact constant name, including case, and throws IllegalArgumentException
    // for anything else.
    consignmentCustomFieldUpdateDTO.setDuration(Duration.valueOf(row.getColumnValue(DURATION)));
    // The id is derived from both the chosen duration and the date's millisecond value.
    consignmentCustomFieldUpdateDTO.setDurationId(DurationUtils.getDurationLocalEpochId(
        consignmentCustomFieldUpdateDTO.getDuration(),
        dateTime.getMillis()));
    consignmentCustomFieldUpdateDTO.setDate(dateTime);
    consignmentCustomFieldUpdateDTO.setVendorCode(row.getColumnValue(VENDOR_CODE));
    consignmentCustomFieldUpdateDTO.setServiceType(
        ServiceRequestType.valueOf(row.getColumnValue(SERVICE_TYPE)));
    consignmentCustomFieldUpdateDTO.setChargeType(row.getColumnValue(CHARGE_TYPE));
    consignmentCustomFieldUpdateDTO.setCustomChargeBasis(
        CustomChargeBasis.valueOf(row.getColumnValue(CUSTOM_CHARGE_BASIS)));
    consignmentCustomFieldUpdateDTO.setChargeMultiplierInPercentage(
        new BigDecimal(row.getColumnValue(CHARGE_MULTIPLIER_IN_PERCENTAGE)));
    // Runs within the same per-row transaction started by @Transactional.
    consignmentDetailService.handleConsignmentCustomFieldUpdateDTO(
        consignmentCustomFieldUpdateDTO);
  }

  private DateTime getDateFromString(String dateString) {
    return DateTime.parse(dateString,
        DateTimeFormat.forPattern("dd/MM/yyyy")
            .withZone(DurationConstants.IST));
  }

  @Override
  public void preProcess(DelimitedFileParser.RowIterator rowIterator, ErrorLogWriter errorLogWriter,
      String additionalParam) {
    log.debug("Inside pre process");
  }

  @Override
  public void postProcess(ImportLog importLog) {
    log.debug("Inside post process");
  }
}
