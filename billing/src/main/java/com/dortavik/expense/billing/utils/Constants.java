/*
 * Holds the billing module's shared constants: message header keys, HTTP header names, format
 * templates whose %s and %d slots callers fill with String.format, column-to-regex tables for
 * checking uploaded fuel rows, CSV and email layouts, a JPQL projection template, and enum sets
 * grouping book statuses, expense types and adjustment reasons. The values built at class load
 * (the BigDecimals, the Joda formatter and the Guava sets) are immutable, so they can be shared
 * freely across callers and threads. Nothing here changes after loading, so there is no call order
 * to keep.
 */
package com.dortavik.expense.billing.utils;

import com.google.common.collect.Sets;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.enums.rent.AdjustmentChargeReason;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Set;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Constants {

  public static final String ORIGINAL_TOPIC_NAME = "original_topic_name";
  public static final String REPLAY_TIMESTAMP_HEADER_KEY = "replay_timestamp";
  public static final String PAYLOAD_TYPE_HEADER_KEY = "payload_type";
  public static final String EXPENSE_TYPE_EVENT_HEADER_KEY = "expense_type";
  public static final String PAYLOAD = "payload";

  public static final String TOTAL = "TOTAL";
  /**
   * The trailing space separates the scheme from the token, so BEARER_PREFIX + token forms a whole
   * Authorization value, and cutting BEARER_PREFIX.length() characters off such a value leaves
   * just the token.
   */
  public static final String BEARER_PREFIX = "Bearer ";
  public static final String ATTACHMENT_FILE_HEADER = "Attachment-File-Name";
  public static final String CONTENT_DISPOSITON_HEADER = "Content-Disposition";
  public static final String LOCK_FAILURE_ERROR_MESSAGE = "Failed to obtain all locks.";
  public static final String LOCK_KEY_SOURCE = "#{#source}";
  public static final String ATTENDANCE_PRESENT = "1";
  public static final Long ATTENDANCE_MAX = 999999L;
  public static final String CONTRACT_CODE = "Contract code";
  public static final String EMPTY_STRING = "";
  public static final String SPACE_STRING = " ";
  public static final String NONE = "NONE";
  /**
   * The leading space lets it be appended straight to a name, e.g. "Slab-3" + SLAB_UPDATED gives
   * "Slab-3 Slab Updated".
   */
  public static final String SLAB_UPDATED = " Slab Updated";
  public static final String DELETED = "deleted";
  public static final String MONTHLY_RENT_CHARGE_TYPE = "MONTHLY_RENT";
  /**
   * Three %s slots, filled in order with the adjustment amount, the fixed charge it is compared
   * with, and the book code.
   */
  public static final String ADJUSTMENT_CHARGE_ERROR_MESSAGE =
      "Adjustment charge %s exceeds fixed charge %s for book %s";
  /**
   * Slots in order are the adjustment amount, the resulting total, and the book code.
   */
  public static final String ADJUSTMENT_CHARGE_TOTAL_ERROR_MESSAGE =
      "Adjustment charge %s will make total charge %s negative for book %s";
  /**
   * Book codes join their parts with "|": PARTNER takes four strings, RENT and FAUJI take three
   * strings and an integer, MANPOWER four strings and an integer. A %d slot given a non-integral
   * value such as a BigDecimal or String throws IllegalFormatConversionException. Splitting with
   * PIPE returns the parts, e.g. "A|B|C|7" gives four, but a part that itself contains "|" yields
   * extra pieces.
   */
  public static final String PARTNER_BOOK_CODE = "%s|%s|%s|%s";
  public static final String RENT_BOOK_CODE = "%s|%s|%s|%d";
  public static final String FAUJI_BOOK_CODE = "%s|%s|%s|%d";
  public static final String MANPOWER_BOOK_CODE = "%s|%s|%s|%s|%d";
  public static final Integer RENT_MAX_MONTHS_ADVANCE = 6;
  public static final String AUTHORIZATION_KEY = "Authorization";
  public static final String EXPENSE_TYPE_HEADER = "Expense";
  /**
   * In milliseconds this is minus 5 h 30 min from the Unix epoch.
   */
  public static final Long EPOCH_IST = -19800000L;
  public static final String OU_CODE = "OU code";
  public static final String DAILY_LABOUR_COST = "DAILY_LABOUR_COST";
  public static final String DAILY_LABOUR_COMMISSION = "DAILY_LABOUR_COMMISSION";
  public static final String DAILY_CARGO_HANDLING = "DAILY_CARGO_HANDLING";

  public static final String VMS_FOLDER = "vms";
  public static final String FUEL_BOOK_FOLDER = "fuel-book";
  public static final String FAUJI_BOOK_FOLDER = "fauji-book";
  public static final String BATCH_NAME_DATE_FORMAT = "MM/dd/yyyy";
  public static final String UPLOAD_DATE_FORMAT = "dd-MM-YYYY";
  public static final String NEW_LINE = "\n";
  public static final String DASH = "-";
  public static final String COLON = ":";
  public static final String FUEL_BATCH_ENTITY_TYPE = "fuelBatchDetail";
  public static final String FUEL_BILL_ENTITY_TYPE = "fuelBillDetail";
  public static final Integer FUEL_BATCH_CODE_SEQUENCE_LENGTH = 5;
  public static final String DOWNLOAD_CARD_FILE_NAME = "card_numbers.csv";
  public static final String DOWNLOAD_PAYMENT_FILE_NAME = "payment_sheet.csv";
  public static final String CONTENT_TYPE_CSV = "text/csv";
  public static final String DELIMITER_COMMA = ",";
  public static final String CARD_NUMBERS = "Card #";
  public static final String CARD_AMOUNT = "Card Amount";
  public static final String FORWARD_SLASH = "/";
  public static final String INVALID_REQUEST_PARAMETER = "Invalid request parameter: ";
  public static final String[] CARD_FILE_HEADERS = {Constants.CARD_NUMBERS, Constants.CARD_AMOUNT};
  public static final String APPROVED = "APPROVED";
  public static final String FUEL_BOOK_UPLOAD_CODE = "MANUAL";
  /**
   * Each row pairs a fuel bill upload column title with the regex its cell must match. The numeric
   * pattern accepts "12", "12.5" and ".5" but rejects "12.", "-1", "1,000" and "1e3". The ASCII
   * pattern accepts any run of ASCII characters, including an empty cell. The site code pattern
   * has no anchors, so it constrains the whole cell only under a whole-string match such as
   * String.matches.
   */
  public static final String[][] FIELD_REGEX = {
      {"Site Code", "V-[A-Z][0-9]{5}-S-[a-zA-Z0-9]{4}"},
      {"Bill Number", "^\\p{ASCII}*$"},
      {"Vehicle Number", "^\\p{ASCII}*$"},
      {"Fuel Rate (Gross Rate) in (Rs./Lt)", "^(\\d*\\.)?\\d+$"},
      {"Quantity (in Lt)", "^(\\d*\\.)?\\d+$"}
  };

  /**
   * Same layout as FIELD_REGEX, for note uploads; the note type must be exactly "Credit" or
   * "Debit", case-sensitive, so "credit" fails.
   */
  public static final String[][] NOTE_FIELD_REGEX = {
      {"Site Code", "V-[A-Z][0-9]{5}-S-[a-zA-Z0-9]{4}"},
      {"Reference Bill #", "^\\p{ASCII}*$"},
      {"Vehicle Number", "^\\p{ASCII}*$"},
      {"Adjustment Amount", "^(\\d*\\.)?\\d+$"},
      {"Note Type(Credit/Debit)", "^(Credit|Debit)$"}
  };

  public static final String EXPENSE_BOOK_BIP_LOG_FORMAT =
      "ExpenseBook[%s] is under the process of billing";
  /**
   * Built from a string, so it is exactly 0.1 with scale 1; new BigDecimal(0.1) would instead hold
   * the binary approximation of 0.1.
   */
  public static final BigDecimal EPSILON = new BigDecimal("0.1");
  public static final int EXCEPTION_CODE_CLIENT_INDEX = 0;
  public static final int EXCEPTION_CODE_PIN_CODE_INDEX = 1;
  /**
   * Ends with the separator, so a code "CUSTOM|X" splits with PIPE into "CUSTOM" and "X".
   */
  public static final String CUSTOM_CHARGE_PREFIX = "CUSTOM|";
  public static final String RUN_SHEET_CODE = "Run Sheet";

  /**
   * A regex, not a literal: String.split treats a bare "|" as an empty alternation that matches
   * between every character, so the escape is needed to split on the pipe itself.
   */
  public static final String PIPE = "\\|";
  public static final String X_USER_AGENT = "X-User-Agent";
  public static final String SERVICE_NAME = "expense-billing";
  /**
   * Three %s slots in order: amount credited, card number, date.
   */
  public static final String SMS_PAYLOAD =
      "Acme Freight has credited INR: %s to your Card #: %s on %s. Payment details sent over mail.";
  public static final String STANDARD_DATE_FORMAT = "MM/dd/yyyy HH:mm";
  public static final String FUEL_NOTIFICATION_DATE_FORMAT = "MM/dd/yyyy HH:mm";
  public static final String FUEL_BILL_EMAIL_TEMPLATE = "FUEL_BILL_EMAIL_TEMPLATE";
  /**
   * Each line is formatted on its own: the first takes two values, the second three (amount, card
   * numbers, date). The <b> tags stay in the text, so the result only renders as intended in an
   * HTML body.
   */
  public static final String[] FUEL_EMAIL_HEADER = {"Dear <b>%s - %s</b>,",
      "We have credited INR: <b>%s</b> to your Card #s: <b>%s</b> respectively on <b>%s</b>."
          + " Following are details of the Paid Bills."};
  /**
   * The first line takes three values in order: contact name, email, phone.
   */
  public static final String[] FUEL_EMAIL_FOOTER = {
      "For all queries, please reach out to <b>%s</b> through email <b>%s</b> or phone <b>%s</b>",
      "We thank you for your service!"};
  /**
   * Six column titles, so each table row needs six cells in this order.
   */
  public static final String[] FUEL_EMAIL_TABLE_HEADER = {"Bill/Note ID (with Ref. Bill #)",
      "Vehicle #", "Bill Date", "Payment Date", "Quantity", "Paid Amount/Note Amount"};
  public static final Long MAX_FUEL_REPORT_LENGTH = 10000L;
  /**
   * Twenty-eight column names; every CSV row must supply its values in this exact order or the
   * columns shift.
   */
  public static final String[] FUEL_BOOK_REPORT_HEADER = {"billId", "vendorCode", "vendorName",
      "siteCode", "pumpType", "batchName", "fuelNodeTrackingId", "billNumber", "billStatus",
      "fuelingTimestamp", "fuelingAmount", "paymentStatus", "paymentDate", "dueDate", "dueStatus",
      "fuelRate", "fuelingQuantity", "discountedAmount", "statusChangeTimestamp",
      "billUploadTimestamp", "sensorDetectedQuantity", "completionTimestamp", "journeyId",
      "fuelingStatus", "recommendedFuelQuantity", "recommendedSoltronQuantity",
      "fuelDetectedPilotQuantity", "noteType"};

  /**
   * Joda formatters are immutable and thread-safe, so this one instance serves all callers;
   * STANDARD_DATE_FORMAT is a compile-time constant, so its value is ready here.
   */
  public static final DateTimeFormatter REPORT_FORMAT =
      DateTimeFormat.forPattern(Constants.STANDARD_DATE_FORMAT);
  public static final String DOWNLOAD_FUEL_BOOK_REPORT_NAME = "fuel_book_report.csv";
  /**
   * Guava's immutableEnumSet gives an unmodifiable set with EnumSet-speed contains checks; add or
   * remove throws UnsupportedOperationException.
   */
  public static final Set<BookStatus> editableFuelBillStatuses = Sets.immutableEnumSet(
      Arrays.asList(BookStatus.DATA_MISSING, BookStatus.NOT_PAID,
          BookStatus.PENDING_FINANCE_APPROVAL));
  public static final int DEFAULT_AUTO_ESTIMATE_SIZE = 1000;
  /**
   * JPQL constructor expression with six %s slots that String.format must fill before the query is
   * built: the first three become the third to fifth constructor arguments, then come the book
   * entity name, the charge entity name and the charge side of the join. Argument order must match
   * an EstimateComponentHelper constructor. The left join keeps books with no charges as one row
   * with null charge columns, while a book with n charges gives n rows. :codes is a named
   * parameter bound to the collection of codes.
   */
  public static final String FETCH_BULK_COMPONENT_QUERY = "Select new com.dortavik.expense"
      + ".billing.helper.dto.EstimateComponentHelper("
      + "        eb.code,"
      + "       eb.totalCharges,"
      + "       %s,"
      + "       %s,"
      + "       %s,"
      + "       eb.billingAddressDetail.dortavikStateCode,"
      + "       eb.billingAddressDetail.vendorStateCode,"
      + "       eb.billingAddressDetail.dortavikAddressCode,"
      + "       eb.billingAddressDetail.vendorAddressCode,"
      + "       ebc.chargeType,"
      + "       ebc.isFixedCharge,"
      + "       ebc.chargeAmount )"
      + "  From %s eb Left Join %s ebc ON %s = eb"
      + " Where eb.code IN :codes ";

  public static final Set<BookStatus> PROVISION_ELIGIBLE_STATUS =
      Sets.immutableEnumSet(
          Arrays.asList(BookStatus.DATA_MISSING, BookStatus.READY_FOR_BILLING, BookStatus.BILLING_IN_PROGRESS));

  /**
   * Uses the varargs form of immutableEnumSet and holds a different pair than
   * PROVISION_ELIGIBLE_STATUS, so fuel books and other books are filtered by separate status sets.
   */
  public static final Set<BookStatus> FUEL_PROVISION_STATUS =
      Sets.immutableEnumSet(BookStatus.DATA_MISSING, BookStatus.PENDING_FINANCE_APPROVAL);

  public static final Set<ExpenseType> PARTNER_EXPENSES = Sets.immutableEnumSet(
      Arrays.asList(ExpenseType.RP, ExpenseType.BP));

  public static final Set<ExpenseType> ATTENDANCE_EXPENSES = Sets.immutableEnumSet(
      Arrays.asList(ExpenseType.FAUJI, ExpenseType.SECURITY, ExpenseType.HOUSEKEEPING));

  /**
   * Eleven types; FAUJI, SECURITY, HOUSEKEEPING, BP and RP also sit in the attendance and partner
   * sets above, so one type can belong to several groups.
   */
  public static final Set<ExpenseType> PROVISION_EXPENSES = Sets.immutableEnumSet(
      Arrays.asList(ExpenseType.FUEL, ExpenseType.OFFICE_RENT, ExpenseType.RESIDENTIAL_RENT,
          ExpenseType.PARKING_RENT, ExpenseType.MAINTENANCE_RENT, ExpenseType.EQUIPMENT_RENT,
          ExpenseType.FAUJI, ExpenseType.HOUSEKEEPING, ExpenseType.SECURITY, ExpenseType.BP,
          ExpenseType.RP));
  /**
   * BigDecimal.valueOf goes through Double.toString, so these are exact decimals (0.0001 becomes
   * 1.0E-4, i.e. 0.00010 with scale 5), unlike new BigDecimal(double). Compare them with
   * compareTo, since equals also compares scale.
   */
  public static final BigDecimal CHANGE_LOG_MIN_AMOUNT = BigDecimal.valueOf(0.0001);
  public static final BigDecimal RECALCULATION_MIN_AMOUNT = BigDecimal.valueOf(0.01);
  public static final BigDecimal ADDITIONAL_WEIGHT_CUTOFF_VALUE = BigDecimal.valueOf(100);

  /**
   * OTHER_CHARGES is in every reason set below except SECURITY_ADJUSTMENTS, and TO_PAY_RECOVERY
   * and DR_CR_NOTE_REVENUE are in both BP and RP, so a reason may be valid for several groups.
   */
  public static final Set<AdjustmentChargeReason> FAUJI_ADJUSTMENTS = Sets.immutableEnumSet(
      AdjustmentChargeReason.FOODING,
      AdjustmentChargeReason.ACCOMMODATION, AdjustmentChargeReason.INCENTIVE,
      AdjustmentChargeReason.VARAI_MATHADI, AdjustmentChargeReason.OTHER_CHARGES);

  public static final Set<AdjustmentChargeReason> SECURITY_ADJUSTMENTS = Sets.immutableEnumSet(
      AdjustmentChargeReason.EXTRA_DUTY,
      AdjustmentChargeReason.ADDITIONAL_GUARD, AdjustmentChargeReason.HANDOVER_CHARGES,
      AdjustmentChargeReason.BOUNCER_CHARGES);

  public static final Set<AdjustmentChargeReason> BP_ADJUSTMENTS = Sets.immutableEnumSet(
      AdjustmentChargeReason.FREIGHT_CHANGE,
      AdjustmentChargeReason.TO_PAY_RECOVERY, AdjustmentChargeReason.RECOVERY,
      AdjustmentChargeReason.DR_CR_NOTE_REVENUE, AdjustmentChargeReason.BRANDING_RECOVERY,
      AdjustmentChargeReason.MOBILE_PRINTER, AdjustmentChargeReason.OTHER_CHARGES,
      AdjustmentChargeReason.FIRST_MILE_PICKUP_ARRIVAL, AdjustmentChargeReason.QC_ISSUES,
      AdjustmentChargeReason.ONLINE_TRANSACTION, AdjustmentChargeReason.SAME_DAY_DELIVERY,
      AdjustmentChargeReason.POD_QUALITY);

  public static final Set<AdjustmentChargeReason> RP_ADJUSTMENTS = Sets.immutableEnumSet(
      AdjustmentChargeReason.BD_SURCHARGE,
      AdjustmentChargeReason.TO_PAY_RECOVERY, AdjustmentChargeReason.DR_CR_NOTE_REVENUE,
      AdjustmentChargeReason.OTHER_CHARGES, AdjustmentChargeReason.GOLM,
      AdjustmentChargeReason.OTHERS);

  public static final Set<AdjustmentChargeReason> RLH_ADJUSTMENTS = Sets.immutableEnumSet(
      AdjustmentChargeReason.CWH_ADJUSTMENT,
      AdjustmentChargeReason.OTHER_CHARGES);


  /**
   * Private and empty, so other classes use only the static members and cannot construct it.
   */
  private Constants() {
  }
}
