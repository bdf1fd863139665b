/*
 * Collects the module's shared literals: header names, separators, String.format patterns, paging
 * limits, CSV download headers, file name and folder patterns, content types and Amazon S3 URL
 * fragments. It also holds role name patterns, tax labels, estimate numbering parts and a regex
 * for manual estimate identifiers. The String and int fields are compile-time constants and are
 * inlined into the classes that use them, so changing one requires recompiling those classes.
 */
package com.dortavik.expense.invoicing.utils;

import org.joda.time.DateTimeZone;

@SuppressWarnings("WeakerAccess")
public class Constants {

  public static final String ATTACHMENT_FILE_HEADER = "Attachment-File-Name";
  public static final String CONTENT_DISPOSITION_HEADER = "Content-Disposition";
  public static final String REMARKS_LABEL = "Remarks";
  public static final String LOCAL_ENVIRONMENT_PROFILE = "local";
  /**
   * %s is filled with a folder name. Spring's classpath*: prefix searches every classpath root, so
   * matching .properties files from all jars are found, not only the first.
   */
  public static final String RESOURCE_FILE_PATH_PATTERN = "classpath*:%s/*.properties";
  public static final String EXTERNAL_RESOURCE_FILE_PATH_PATTERN = "file:%s*.properties";

  public static final String EXTERNAL_PROPERTY_RESOURCE = "external.property.resource";
  public static final String AUTHORIZATION_HEADER_KEY = "Authorization";
  public static final String EXPENSE_HEADER_KEY = "Expense";
  public static final String AUDIT_APP_ID = "EXPENSE_INVOICING";
  public static final String EMPTY_STRING = "";
  public static final String COMMA = ",";
  public static final String COMMA_WITH_SPACE = ", ";
  public static final String SLASH = "/";
  public static final String DASH = "-";
  public static final String BAR = "|";
  /**
   * String.split takes a regex, and a bare | is an empty alternation that would split between
   * every character, so the bar is escaped here.
   */
  public static final String BAR_REGEX = "\\|";
  public static final String COLON = ":";
  public static final String PDF_FILE_TYPE_SUFFIX = ".pdf";
  /**
   * Example: String.format(PERMISSION_STRING_FORMAT, "A", "B") gives ROLE_A_B.
   */
  public static final String PERMISSION_STRING_FORMAT = "ROLE_%s_%s";
  /**
   * Positions of the vendor code and site code parts when a composite key is split.
   */
  public static final int VENDOR_CODE_INDEX = 0;
  public static final int SITE_CODE_INDEX = 1;
  /**
   * Both minimums are 1, the size maximum is 100 and the default size is 20, so the default lies
   * inside the allowed range.
   */
  public static final int MIN_PAGE_NUM = 1;
  public static final int MIN_PAGE_SIZE = 1;
  public static final int MAX_PAGE_SIZE = 100;
  public static final int DEFAULT_PAGE_SIZE = 20;

  public static final String ESTIMATE_TYPE_INVOICE = "INVOICE";
  public static final String ESTIMATE_PREFIX = "ESTIMATE-";
  public static final String GROUP_OU = "vendor_management_system";
  public static final String EMAIL_CLIENT = "EXPENSE_INVOICING";
  public static final String STATUS_TILE_TOTAL = "TOTAL";
  public static final String STATUS_TILE_APPROVED = "APPROVED";
  public static final String STATUS_TILE_REJECTED = "REJECTED";
  /**
   * Unlike the other tile labels, this one contains a space.
   */
  public static final String STATUS_TILE_PENDING = "APPROVAL PENDING";
  /**
   * Example: formatting "V1" and "E1" gives V1:E1, the same separator as COLON.
   */
  public static final String VENDOR_EXPENSE_KEY_FORMAT = "%s:%s";
  public static final String SYSTEM_USER = "System";

  public static final String CSV_SEPARATOR = ",";
  public static final String NEW_LINE = "\n";
  public static final String DATE_FORMAT = "dd/MM/yyyy";
  public static final String BILLING_PERIOD_FORMAT = "%s - %s";
  /**
   * Fifteen unquoted, comma-separated columns, so a row written under it needs its fields in this
   * same order.
   */
  public static final String ESTIMATE_DOWNLOAD_HEADER = "Estimate ID,Expense Type,Type,"
      + "Vendor Name,Vendor Code,Invoice ID,Invoice Date,Billing Period,"
      + "# of Atoms,Total Other Adjustments,Pre-Tax Amount,Total GST,Total Amount,Due Date,Approval Status";
  /**
   * The literal breaks inside "Vendor Code" and "Pre-Tax Amount", so the spaces at the joins are
   * part of the column names.
   */
  public static final String NOTE_DOWNLOAD_HEADER = "Note ID,Expense Type,Type,Vendor Name,Vendor"
      + " Code,Note ID,Note Date,Billing Period,# of Atoms,Total Other Adjustments,Pre-Tax "
      + "Amount,Total GST,Total Amount,Due Date,Approval Status";
  /**
   * Single-column labels, named in camelCase unlike the rest of the class.
   */
  public static final String vendorNameHeader = "Vendor Name";
  public static final String vendorCodeHeader = "Vendor Code";
  public static final String expenseTypeHeader = "Expense Type";
  public static final String estimateIdHeader = "Estimate ID";
  public static final String estimateDateHeader = "Estimate Date";
  public static final String billingPeriodHeader = "Billing Period";
  public static final String vendorBillingStateHeader = "Vendor Billing State";
  public static final String dortavikBillingStateHeader = "Acme Billing State";
  public static final String preTaxAmountHeader = "Pre-Tax Amount";
  public static final String totalGstHeader = "Total GST";
  public static final String totalAmountHeader = "Total Amount";
  public static final String noteIdHeader = "Note ID";
  public static final String noteTypeHeader = "Note Type";
  /**
   * Example: formatting "estimate" and "X" gives estimate/X/, with a trailing slash.
   */
  public static final String ESTIMATE_S3_FOLDER_PATH = "%s/%s/";
  public static final String ANNEXURE_FILE_NAME_FORMAT = "ANNEXURE-%s.csv";
  public static final String ESTIMATE_PDF_FILE_NAME_FORMAT = "ESTIMATE-%s.pdf";
  public static final String NAME_DESCRIPTION_FORMAT = "%s (%s)";
  public static final String PO_PDF_FILE_NAME_FORMAT = "PO-%s.pdf";
  public static final String PDF_FILE_NAME_FORMAT = "%s-%s.pdf";
  public static final String NOTE_PDF_FILE_NAME_FORMAT = "NOTE-%s.pdf";
  public static final String ESTIMATE_FOLDER = "estimate";
  public static final String PO_FOLDER = "po";
  public static final String NOTE_FOLDER = "note";

  public static final String ZIP_CONTENT_TYPE = "application/zip";
  public static final String CSV_CONTENT_TYPE = "application/csv";
  public static final String PDF_CONTENT_TYPE = "application/pdf";

  /**
   * The END values carry the scheme and a trailing slash, as used before a bucket name in
   * path-style URLs. The BEGIN values are host suffixes with a leading dot, as used after a bucket
   * name in virtual-hosted URLs.
   */
  public static final String S3_URL_BUCKET_END_1 = "https://s3-ap-southeast-1.amazonaws.com/";
  public static final String S3_URL_BUCKET_END_2 = "https://s3.amazonaws.com/";
  public static final String S3_URL_BUCKET_BEGIN_1 = ".s3-ap-southeast-1.amazonaws.com";
  public static final String S3_URL_BUCKET_BEGIN_2 = ".s3.amazonaws.com";
  public static final String HTTPS_PREFIX = "https://";


  public static final String CSV_FILE_EXTENSION = ".csv";
  public static final String PDF_FILE_EXTENSION = ".pdf";

  public static final String PDF = "PDF";
  public static final String JPEG = "JPEG";
  public static final String JPG = "JPG";
  public static final String PNG = "PNG";
  public static final String TESS_ENGLISH_RESOURCE = "eng";

  /**
   * Unlike the String fields, this is created by DateTimeZone.forID when the class loads rather
   * than inlined by the compiler.
   */
  public static final DateTimeZone IST = DateTimeZone.forID("Asia/Kolkata");

  public static final int NOTE_DUE_DATE_DAYS = 25;

  public static final int SEARCH_API_MIN_LENGTH = 3;

  /**
   * Together these can build a fixed-width number: padding 42 to 8 characters with '0' gives
   * 00000042, and adding the ES prefix gives ES00000042.
   */
  public static final int ESTIMATE_NUMBER_SIZE = 8;
  public static final char ESTIMATE_NUMBER_PAD_CHAR = '0';
  public static final String ESTIMATE_NUMBER_PREFIX = "ES";
  public static final String AP_NUMBER_PREFIX = "ADVPAY";
  public static final String AC_NUMBER_PREFIX = "ADVCOL";
  public static final String PROVISIONAL_NOTE_FILENAME = "provisional-notes.csv";

  /**
   * Each pattern has a fixed middle and a single %s. For example, formatting "X" with
   * MATCHING_VIEW_ROLE gives ROLE_MATCHING_VIEW_X.
   */
  public static final String MATCHING_CHECKER_ROLE = "ROLE_MATCHING_CHECKER_%s";
  public static final String MATCHING_MAKER_ROLE = "ROLE_MATCHING_MAKER_%s";
  public static final String MATCHING_VIEW_ROLE = "ROLE_MATCHING_VIEW_%s";
  public static final String SUGGESTED_NOTE_VIEW_ROLE = "ROLE_SUGGESTED_NOTE_VIEW_%s";
  public static final String SUGGESTED_NOTE_MAKER_ROLE = "ROLE_SUGGESTED_NOTE_MAKER_%s";

  public static final String VENDOR_GSTIN = "Vendor GSTIN";
  public static final String DORTAVIK_GSTIN = "Acme GSTIN";
  public static final String IGST = "IGST";
  public static final String UGST = "UGST";
  public static final String SGST = "SGST";
  public static final String CGST = "CGST";

  /**
   * Matches one or more letters, digits, whitespace or listed punctuation (the bar included), then
   * a literal bar, then at least one more character. The count and the two indices below describe
   * its two bar-separated parts: the address code first and the invoice number second.
   */
  public static final String MANUAL_ESTIMATE_IDENTIFIER_REGEX = "^[a-zA-Z0-9.#\\[\\](){}+_|,\\\\\\-&\\/\\s]+\\|.+$";
  public static final int MANUAL_ESTIMATE_IDENTIFIER_ENTITY_COUNT = 2;
  public static final int MANUAL_ESTIMATE_IDENTIFIER_ADDRESS_CODE_INDEX = 0;
  public static final int MANUAL_ESTIMATE_IDENTIFIER_INVOICE_NUMBER_INDEX = 1;
  public static final String LINE_ITEM_MISMATCH_ERROR = "Line items do not match existing rfq line "
      + "items";

  public static final String GRN_PREFIX = "GR";

  /**
   * 1048576 bytes is 1024 × 1024.
   */
  public static final int BUFF_SIZE = 1048576;
  /**
   * The leading and trailing spaces are part of the text, so two phrases can be joined with it
   * directly.
   */
  public static final String ADVANCE_TERMS_CONNECT = " advance against ";

  public static final String PURCHASE_ORDER_TYPE_STANDARD = "Standard";
  public static final String PURCHASE_REQUEST = "Purchase Request";
  public static final String PURCHASE_ORDER = "Purchase Order";

  public static final String RFQ_PREFIX = "RFQ-";
  /**
   * The first %s is the href and the second the link text.
   */
  public static final String URL_HTML = "<a href=%s>%s</a>";
  /**
   * Fifteen columns, from Item Type to Amount, in the order a vendor CSV row follows.
   */
  public static final String CSV_VENDOR_HEADER =
      "Item Type,Item Code,Item Name,Subcategory-1,Subcategory-2,Manufacturing Catalog,Description,Unit Of Measurement,Tax Recoverable,Delivery Start Date,Delivery End Date,Rate,Qty,GST,Amount";
  public static final int AUTO_INVOICING_PAGE_SIZE = 250;
  public static final String AUTO_INVOICING_HEADER = "AUTO_INVOICING_HEADER";
  /**
   * Flat day counts: MONTH_DAYS is always 30, whatever the calendar month's length.
   */
  public static final int FORT_NIGHT_DAYS = 15;
  public static final int MONTH_DAYS = 30;
  /**
   * These hold property key names, not the runtime or failure count values themselves.
   */
  public static final String AUTO_INVOICING_RUNTIME = "expense.invoicing.auto.runtime";
  public static final String AUTO_INVOICING_FAILED_COUNT = "expense.invoicing.auto.failed.count";
  public static final String INVOICING_SYSTEM_USERNAME = "SYSTEM";
}
