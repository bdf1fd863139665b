/*
 * Static helpers for the invoicing module: they cover the estimate approval chain, GST amounts and
 * applicability, and null-safe formatting for display and CSV. They also pack and unpack
 * identifiers, split S3 document URLs, build zip archives and do billing-cycle date arithmetic.
 * The identifier builders join codes with '|' and the parsers split on ':' and '|', so the two
 * sides must keep the same layout. Approval code pairs getNextStatus, which walks a fixed chain of
 * statuses, with autoStatusChange, which decides whether a given stage may be passed without a
 * human step. timestampFilterByBillingCycle uses getFortNightDay and then
 * FortNightUtils.minusFortNights for fortnightly cycles. The only state shared between calls is
 * the static df formatter; getZippedFile also goes through a temporary file on disk.
 */
package com.dortavik.expense.invoicing.utils;

import com.google.common.base.Joiner;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.invoicing.dto.BaseLineItemDTO;
import com.dortavik.expense.invoicing.dto.EstimateSummaryDTO;
import com.dortavik.expense.invoicing.dto.procurement.PurchaseRequestComponentDTO;
import com.dortavik.expense.invoicing.dto.rfq.RfqLineItemDTO;
import com.dortavik.expense.invoicing.entity.mysql.Estimate;
import com.dortavik.expense.invoicing.entity.mysql.base.BaseEstimateEntity;
import com.dortavik.expense.invoicing.entity.mysql.base.BaseLineItemEntity;
import com.dortavik.expense.invoicing.entity.mysql.notes.Note;
import com.dortavik.expense.invoicing.enums.EstimateMatchingStatus;
import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.expense.invoicing.enums.EstimateType;
import com.dortavik.expense.invoicing.enums.InvoiceFlag;
import com.dortavik.expense.invoicing.enums.InvoiceType;
import com.dortavik.expense.invoicing.enums.NoteType;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.pojo.EntityAction;
import com.dortavik.finance.utils.StringUtils;
import com.dortavik.meta.dtos.GstDetailsDTO;
import com.dortavik.vms.dtos.AddressDTO;
import com.dortavik.vms.dtos.ItemDTO;
import com.dortavik.vms.dtos.VendorSettingDTO;
import com.dortavik.vms.enums.BillingCycle;
import com.dortavik.vms.enums.ExpenseType;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.bouncycastle.jcajce.provider.digest.SHA3;
import org.bouncycastle.util.encoders.Hex;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Months;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.util.Pair;

@Slf4j
public class CommonUtils {

  /**
   * Shared formatter for two-decimal amounts. Java's DecimalFormat applies only the grouping
   * interval nearest the decimal point, so digits are grouped in threes, e.g. 1234567.5 formats as
   * 1,234,567.50.
   */
  public static final DecimalFormat df = new DecimalFormat("#,##,##,##0.00");

  /**
   * Clamps paging input: a page number below 1 becomes 1, and a size outside 1..100 becomes 20, so
   * (150, 0) yields PageRequest.of(1, 20).
   */
  public static PageRequest sanitizePageRequest(int pageSize, int pageNumber) {
    pageNumber = Math.max(pageNumber, 1);
    pageSize = pageSize >= 1 && pageSize <= 100 ? pageSize : 20;
    return PageRequest.of(pageNumber, pageSize);
  }

  public static Map<String, EntityActionLedgerDTO> createLedgerMap(List<EntityActionLedgerDTO> ledgers) {
    // A null list gives an empty mutable map. Sorting by creation time ascending and keeping the
    // second value on key clashes means the latest ledger entry for each target state wins.
    return ledgers == null ? Maps.newHashMap() :
        ledgers.stream()
            .sorted(Comparator.comparing(EntityActionLedgerDTO::getCreatedTimestamp))
            .collect(Collectors.toMap(EntityActionLedgerDTO::getToStateCode, Function.identity(), (l1, l2) -> l2));
  }

  /**
   * Produces "vendorCode:expenseTypeName", e.g. vendor V1 with expense type name RENT gives
   * "V1:RENT". It uses the same layout as the overload below, so keys from either one match.
   */
  public static String buildKey(Estimate estimate) {
    return String.format("%s:%s", estimate.getVendorCode(), estimate.getExpenseType().getName());
  }

  public static String buildKey(String vendorCode, ExpenseType expenseType) {
      return String.format("%s:%s", vendorCode, expenseType.getName());
  }

  /**
   * Returns the single successor stage in the approval chain, ending at APPROVED. Any status
   * outside the chain, including APPROVED itself, yields null, so callers must handle null.
   */
  public static EstimateStatus getNextStatus(EstimateStatus currentStatus) {
    switch (currentStatus) {
      case PENDING_OPS_APPROVAL:
        return EstimateStatus.PENDING_EXPENSE_OWNER_APPROVAL;
      case PENDING_EXPENSE_OWNER_APPROVAL:
        return EstimateStatus.PENDING_FINANCE_APPROVAL;
      case PENDING_FINANCE_APPROVAL:
        return EstimateStatus.PENDING_VENDOR_APPROVAL;
      // Both the vendor approval stage and the ops-on-vendor-behalf stage lead to hard copy
      // matching.
      case PENDING_VENDOR_APPROVAL:
      case PENDING_OPS_APPROVAL_ON_VENDOR_BEHALF:
        return EstimateStatus.PENDING_HARD_COPY_MATCHING;
      case PENDING_HARD_COPY_MATCHING:
        return EstimateStatus.PENDING_FINAL_FINANCE_APPROVAL;
      case PENDING_FINAL_FINANCE_APPROVAL:
        return EstimateStatus.APPROVED;
      default:
        return null;
    }
  }

  /**
   * Returns true when the stage named by status may be passed automatically. Boolean.FALSE.equals
   * makes a null vendor setting count as enabled, so the stage is then not skipped. MANUAL
   * invoices skip the expense owner, finance, vendor and hard copy stages, but not the ops,
   * ops-on-vendor-behalf or final finance stages.
   */
  public static boolean autoStatusChange(EstimateStatus status, VendorSettingDTO vendorSettingDTO, BaseEstimateEntity entity,
      InvoiceType invoiceType) {
    switch (status) {
      case PENDING_OPS_APPROVAL:
        return Boolean.FALSE.equals(vendorSettingDTO.getOpsApprovalEnabled());
      case PENDING_EXPENSE_OWNER_APPROVAL:
        return InvoiceType.MANUAL.equals(invoiceType) || Boolean.FALSE.equals(vendorSettingDTO.getExpenseOwnerApprovalEnabled());
      case PENDING_FINANCE_APPROVAL:
        return InvoiceType.MANUAL.equals(invoiceType) || Boolean.FALSE.equals(vendorSettingDTO.getFinanceApprovalEnabled());
      case PENDING_VENDOR_APPROVAL:
        return InvoiceType.MANUAL.equals(invoiceType) || Boolean.FALSE.equals(vendorSettingDTO.getVendorApprovalEnabled());
      case PENDING_OPS_APPROVAL_ON_VENDOR_BEHALF:
        return Boolean.FALSE.equals(vendorSettingDTO.getOpsApprovalOnVendorBehalfEnabled());
      // Hard copy matching is also skipped when the estimate carries no positive GST component of
      // any kind.
      case PENDING_HARD_COPY_MATCHING:
        return InvoiceType.MANUAL.equals(invoiceType) || Boolean.FALSE.equals(findGstApplicability(entity)) ||
            Boolean.FALSE.equals(vendorSettingDTO.getHardCopyMatchingApprovalEnabled());
      case PENDING_FINAL_FINANCE_APPROVAL:
        return Boolean.FALSE.equals(vendorSettingDTO.getFinalFinanceApprovalEnabled());
      default:
        return false;
    }
  }

  /**
   * True if at least one of the four tax amounts is above zero. All four must be non-null, or
   * compareTo throws a NullPointerException.
   */
  public static boolean findGstApplicability(BaseEstimateEntity entity) {
    return entity.getSgst().compareTo(BigDecimal.ZERO) > 0
        || entity.getCgst().compareTo(BigDecimal.ZERO) > 0
        || entity.getIgst().compareTo(BigDecimal.ZERO) > 0
        || entity.getUgst().compareTo(BigDecimal.ZERO) > 0;
  }

  /**
   * Guava cache in which each entry expires a fixed time after it was written, with at most
   * cacheSize entries and a concurrency level of 4.
   */
  public static <K, V> Cache<K, V> buildTimeBasedCache(TimeUnit timeUnit, int expiryDuration, int cacheSize) {
    return CacheBuilder.newBuilder()
        .concurrencyLevel(4)
        .maximumSize(cacheSize)
        .expireAfterWrite(expiryDuration, timeUnit)
        .build();
  }

  /**
   * Treats the cache as empty when the default key is absent or when the cache holds exactly one
   * entry.
   */
  public static boolean checkIfEmpty(Cache cacheMap, Object defaultKey) {
    return cacheMap.getIfPresent(defaultKey) == null || cacheMap.size() == 1L;
  }

  /**
   * The due date is actualDate plus creditPeriod days, falling back to currentTime when actualDate
   * is null and to 0 days when creditPeriod is null. For example, a credit period of 30 moves the
   * base timestamp 30 days forward in the JVM's default zone.
   */
  public static Long calculateDueDate(Estimate estimate, Long currentTime) {
    return new DateTime(Optional.ofNullable(estimate.getActualDate()).orElse(currentTime))
        .plusDays(Optional.ofNullable(estimate.getCreditPeriod()).map(Long::intValue).orElse(0)).getMillis();
  }


  /**
   * Returns the trimmed text after the last comma, e.g. "A,Pune-411001,MH" gives "MH"; this
   * matches the layout of getSanitizedAddress. With no comma, lastIndexOf returns -1 and the whole
   * string is returned trimmed. A null address throws inside the try, which logs it and returns
   * "".
   */
  public static String getStateNameFromAddress(String address) {
    try {
      return address.substring(address.lastIndexOf(',') + 1).trim();
    } catch (Exception e) {
      log.error("Exception while fetching state from address, for given address: {}, Exception: {}", address,
          ExceptionUtils.getStackTrace(e));
      return "";
    }
  }

  /**
   * Landmark is always passed as "", so addresses built from an AddressDTO never include one.
   */
  public static String getSanitizedAddress(AddressDTO addressDTO) {
    return getSanitizedAddress(addressDTO.getAddressLine1(), addressDTO.getAddressLine2(), "", addressDTO.getCity(),
        addressDTO.getPincode(), addressDTO.getStateDisplayName());
  }

  public static String getSanitizedAddress(String addressLine1, String addressLine2, String landmark, String city,
                                           String pincode, String state) {
    String address = addressLine1;
    if (StringUtils.isNotEmpty(addressLine2) && StringUtils.isNotBlank(addressLine2)) {
      address = Joiner.on(",")
          .join(address, addressLine2);
    }
    if (StringUtils.isNotEmpty(landmark) && StringUtils.isNotBlank(landmark)) {
      address = Joiner.on(",")
          .join(address, landmark);
    }
    // Joins in the order city, then pincode with a hyphen, then state with a comma, so the state
    // always comes after the last comma.
    return Joiner.on(",")
        .join(Joiner.on("-")
            .join(Joiner.on(",")
                .join(address, city), pincode), state);
  }


  /**
   * Formats the timestamp in the Constants.IST zone with the given pattern; null gives "".
   */
  public static String getDate(Long time, String format) {
    return time != null ? new DateTime(time)
        .withZone(Constants.IST)
        .toString(format) : "";
  }

  /**
   * Yields "dd/MM/yyyy - dd/MM/yyyy"; a null bound leaves its side empty but keeps the " - "
   * separator.
   */
  public static String billingPeriod(Long billedFrom, Long billedTo) {

    String from_date = getDate(billedFrom, "dd/MM/yyyy");
    String to_date = getDate(billedTo, "dd/MM/yyyy");

    return String.format("%s - %s", from_date, to_date);
  }

  public static String getNonNull(String value) {
    return value != null ? value : "";
  }

  public static <T> Collection<T> getNonNull(Collection<T> collection) {
    return collection != null ? collection : Collections.emptyList();
  }

  public static String getNonNullDate(Long date) {
    return date != null ? new DateTime(date)
        .withZone(Constants.IST)
        .toString("dd/MM/yyyy") : "";
  }

  /**
   * Rounds to two places HALF_UP, so 2.345 gives "2.35". A null value gives "0", without decimals.
   */
  public static String getNonNull(BigDecimal value) {
    return value != null ? value.setScale(2, RoundingMode.HALF_UP)
        .toString() : BigDecimal.ZERO.toString();
  }

  /**
   * A non-null value is rounded to two places HALF_UP; null gives BigDecimal.ZERO with scale 0.
   */
  public static BigDecimal getNonNullValue(BigDecimal value) {
    return value != null ? value.setScale(2, RoundingMode.HALF_UP) : BigDecimal.ZERO;
  }

  public static String getNonNull(Long value) {
    return value != null ? value.toString() : "";
  }

  public static <T> List<T> getNonNull(List<T> value) {
    return value != null ? value : Collections.emptyList();
  }

  /**
   * Turns null into "" before escaping.
   */
  public static String escapeCsv(String value) {
    return StringUtils.escapeCsv(getNonNull(value));
  }

  /**
   * Accepts path-style S3 URLs, where the bucket follows the host, and virtual-host URLs, where
   * the bucket comes before the host. Both are reduced to "bucket/key". Path-style hosts are
   * checked first because their prefix includes the scheme.
   */
  public static Pair<String, String> getDocumentBucketAndKey(String url) {
    if (url.contains("https://s3-ap-southeast-1.amazonaws.com/")) {
      url = url.replace("https://s3-ap-southeast-1.amazonaws.com/", "");
    } else if (url.contains("https://s3.amazonaws.com/")) {
      url = url.replace("https://s3.amazonaws.com/", "");
    } else if (url.contains(".s3-ap-southeast-1.amazonaws.com")) {
      url = url.replace("https://", "");
      url = url.replace(".s3-ap-southeast-1.amazonaws.com", "");
    } else if (url.contains(".s3.amazonaws.com")) {
      url = url.replace("https://", "");
      url = url.replace(".s3.amazonaws.com", "");
    }
    // Splits at the first '/': "my-bucket/docs/a.pdf" gives ("my-bucket", "docs/a.pdf"). If no '/'
    // remains, indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
    return Pair.of(url.substring(0, url.indexOf("/")), url.substring(url.indexOf("/") + 1));
  }

  /**
   * amount × percentage / 100, rounded to two places HALF_UP; e.g. 1000 at 18.0 gives 180.00. A
   * null percentage fails when it is unboxed.
   */
  public static BigDecimal computeGst(BigDecimal amount, Double taxPercentage) {
    return amount.multiply(new BigDecimal(taxPercentage)).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
  }

  /**
   * Pre-seeds the four summary buckets so that every label exists even when no estimate falls into
   * it.
   */
  public static Map<String, EstimateSummaryDTO> buildEmptyResponseMap() {
    Map<String, EstimateSummaryDTO> estimateSummaryDTOMap = new HashMap<>();
    estimateSummaryDTOMap.put("TOTAL", new EstimateSummaryDTO("TOTAL"));
    estimateSummaryDTOMap.put("APPROVAL PENDING", new EstimateSummaryDTO("APPROVAL PENDING"));
    estimateSummaryDTOMap.put("APPROVED", new EstimateSummaryDTO("APPROVED"));
    estimateSummaryDTOMap.put("REJECTED", new EstimateSummaryDTO("REJECTED"));
    return estimateSummaryDTOMap;
  }

  /**
   * Mutates and returns target by adding source's amount and count to it; target's amount must be
   * non-null.
   */
  public static EstimateSummaryDTO updateSummary(EstimateSummaryDTO source, EstimateSummaryDTO target) {
    target.setAmount(target.getAmount().add(source.getAmount()));
    target.setCount(target.getCount() + source.getCount());
    return target;
  }

  /**
   * SHA3-512 digest rendered as 128 lowercase hex characters.
   */
  public static String getSHAHash(byte[] bytes) {
    return new String(Hex.toHexString(new SHA3.Digest512().digest(bytes)));
  }

  /**
   * Replaces underscores with spaces before StringUtils applies its capitalisation.
   */
  public static String enumToTitleCase(String input) {
    String removeUnderScore = input.replace("_", " ");
    return StringUtils.capitalizeString(removeUnderScore);
  }

  /**
   * Expects "vendorCode:siteCode"; an identifier without ':' makes index 1 throw
   * ArrayIndexOutOfBoundsException.
   */
  public static String getSiteCodeByAddressIdentifier(String addressIdentifier) {
    String[] address = addressIdentifier.split(":");
    return address[1];
  }

  public static String getVendorCodeByAddressIdentifier(String addressIdentifier) {
    String[] address = addressIdentifier.split(":");
    return address[0];
  }

  /**
   * The limit of 2 splits only at the first '|', so an actual number that itself contains '|'
   * stays whole. This is the layout built by buildInvoiceEstimateIdentifier.
   */
  public static String getVendorAddressCodeByManualEstimateIdentifier(String manualEstimateIdentifier) {
    String[] address = manualEstimateIdentifier.split("\\|",2);
    return address[0];
  }

  public static String getActualNumberByManualEstimateIdentifier(String manualEstimateIdentifier) {
    String[] number = manualEstimateIdentifier.split("\\|",2);
    return number[1];
  }

  /**
   * Chains both parsers: "V1:S9|INV|7" gives the address code "V1:S9" and then the vendor code
   * "V1".
   */
  public static String getVendorCodeByManualEstimateIdentifier(String manualEstimateIdentifier) {
    String vendorAddressCode = getVendorAddressCodeByManualEstimateIdentifier(manualEstimateIdentifier);
    return getVendorCodeByAddressIdentifier(vendorAddressCode);
  }

  /**
   * IGST applies across different state codes, and CGST applies within the same state.
   */
  public static boolean isIgstApplicable(String stateCode1, String stateCode2) {
    return !stateCode1.equals(stateCode2);
  }

  public static boolean isCgstApplicable(String stateCode1, String stateCode2) {
    return stateCode1.equals(stateCode2);
  }

  /**
   * Within one state, UGST needs the type "UT" and SGST needs "NORMAL"; any other type makes both
   * false.
   */
  public static boolean isUgstApplicable(String stateCode1, String stateCode2, String state1Type) {
    return stateCode1.equals(stateCode2) && state1Type.equals("UT");
  }

  public static boolean isSgstApplicable(String stateCode1, String stateCode2, String state1Type) {
    return stateCode1.equals(stateCode2) && state1Type.equals("NORMAL");
  }

  /**
   * Only a strictly positive amount is a CREDIT; zero and negative amounts are DEBIT.
   */
  public static NoteType getNoteType(BigDecimal amount) {
    return amount.compareTo(BigDecimal.ZERO) > 0 ? NoteType.CREDIT : NoteType.DEBIT;
  }

  /**
   * Normalises the sign from the type: CREDIT gives the magnitude and DEBIT its negation, so -50
   * with DEBIT stays -50.
   */
  public static BigDecimal getNoteAmount(BigDecimal amount, NoteType noteType) {
    return noteType.equals(NoteType.CREDIT) ? amount.abs() : amount.abs().negate();
  }

  /**
   * Returns the value unchanged or throws ExpenseInvoicingException reading "Could not find: "
   * followed by the identifier.
   */
  public static <T> T nullError(T nullableObject, String identifier) {
    return Optional.ofNullable(nullableObject)
        .orElseThrow(() -> new ExpenseInvoicingException("Could not find: " + identifier));
  }

  /**
   * Each call returns a new mutable set.
   */
  public static Set<EntityType> manualNoteEntities() {
    return Sets.newHashSet(EntityType.MANUAL_NOTE_ESTIMATE, EntityType.MANUAL_NOTE_ESTIMATE_SUPPORT);
  }

  public static Set<EntityType> manualInvoiceEntities() {
    return Sets.newHashSet(EntityType.MANUAL_INVOICE_ESTIMATE_SUPPORT, EntityType.MANUAL_INVOICE_ESTIMATE);
  }

  public static String buildInvoiceEstimateIdentifier(Estimate estimate) {
    return buildInvoiceEstimateIdentifier(estimate.getActualNumber(), estimate.getVendorAddressCode());
  }

  /**
   * Produces "addressCode|actualNumber", which the ManualEstimateIdentifier parsers above split
   * back apart.
   */
  public static String buildInvoiceEstimateIdentifier(String actualNumber, String addressCode) {
    return addressCode + "|" + actualNumber;
  }

  /**
   * Same layout as buildInvoiceEstimateIdentifier, but with the note's number, so the same parsers
   * apply.
   */
  public static String buildManualNoteEstimateIdentifier(Note note, Estimate estimate) {
    return estimate.getVendorAddressCode() + "|" + note.getActualNumber();
  }

  /**
   * All statuses except REJECTED, in enum declaration order.
   */
  public static List<EstimateStatus> estimateUnrejectedStatus() {
    return Arrays.stream(EstimateStatus.values())
        .filter(estimateStatus -> !Objects.equals(EstimateStatus.REJECTED, estimateStatus))
        .collect(Collectors.toList());
  }

  /**
   * Excludes both REJECTED and ESTIMATE_REJECTED.
   */
  public static List<EstimateMatchingStatus> estimateMatchingUnrejectedStatus() {
    return Arrays.stream(EstimateMatchingStatus.values())
        .filter(estimateStatus -> !Sets.newHashSet(EstimateMatchingStatus.REJECTED, EstimateMatchingStatus.ESTIMATE_REJECTED)
            .contains(estimateStatus))
        .collect(Collectors.toList());
  }

  /**
   * Logs the transition and builds the ledger action; the four-argument overload passes "" as
   * remarks.
   */
  public static EntityAction buildActionLedger(EntityType entityType, String entityIdentifier, String fromStatus,
      String toStatus, String reason) {
    log.info("Changing status of entity {} from {} to {}", entityIdentifier, fromStatus, toStatus);
    return EntityAction.builder()
        .entityType(entityType)
        .entityCode(entityIdentifier)
        .fromStateCode(fromStatus)
        .toStateCode(toStatus)
        .remarks(reason)
        .build();
  }

  public static EntityAction buildActionLedger(EntityType entityType, String entityIdentifier, String fromStatus, String toStatus) {
    return buildActionLedger(entityType, entityIdentifier, fromStatus, toStatus, "");
  }

  /**
   * base × percentage / 100, rounded to two places HALF_UP.
   */
  public static BigDecimal applyPercentage(BigDecimal base, BigDecimal percentage) {
    return base.multiply(percentage).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
  }

  /**
   * Adds or removes the percentage share: 200 at 10 gives 220.00 when additive and 180.00 when
   * not.
   */
  public static BigDecimal applyPercentage(BigDecimal base, BigDecimal percentage, boolean isAdditive) {
    BigDecimal diff = applyPercentage(base, percentage);
    if (isAdditive) {
      return base.add(diff);
    }
    return base.subtract(diff);
  }

  /**
   * Copies eleven shared line-item fields from the DTO to the entity; populateLineItemDTO mirrors
   * the same fields in the other direction, and other fields are left untouched.
   */
  public static void populateLineItem(BaseLineItemEntity baseLineItemEntity, BaseLineItemDTO baseLineItemDTO) {
    baseLineItemEntity.setItemType(baseLineItemDTO.getItemType());
    baseLineItemEntity.setItemCode(baseLineItemDTO.getItemCode());
    baseLineItemEntity.setItemName(baseLineItemDTO.getItemName());
    baseLineItemEntity.setSubCategory1(baseLineItemDTO.getSubCategory1());
    baseLineItemEntity.setSubCategory2(baseLineItemDTO.getSubCategory2());
    baseLineItemEntity.setManufacturingCatalog(baseLineItemDTO.getManufacturingCatalog());
    baseLineItemEntity.setItemDescription(baseLineItemDTO.getItemDescription());
    baseLineItemEntity.setUnitOfMeasurement(baseLineItemDTO.getUnitOfMeasurement());
    baseLineItemEntity.setTaxRecoverable(baseLineItemDTO.getTaxRecoverable());
    baseLineItemEntity.setDeliveryStartDate(baseLineItemDTO.getDeliveryStartDate());
    baseLineItemEntity.setDeliveryEndDate(baseLineItemDTO.getDeliveryEndDate());
  }

  public static void populateLineItemDTO(BaseLineItemEntity baseLineItemEntity, BaseLineItemDTO baseLineItemDTO) {
    baseLineItemDTO.setItemType(baseLineItemEntity.getItemType());
    baseLineItemDTO.setItemCode(baseLineItemEntity.getItemCode());
    baseLineItemDTO.setItemName(baseLineItemEntity.getItemName());
    baseLineItemDTO.setSubCategory1(baseLineItemEntity.getSubCategory1());
    baseLineItemDTO.setSubCategory2(baseLineItemEntity.getSubCategory2());
    baseLineItemDTO.setManufacturingCatalog(baseLineItemEntity.getManufacturingCatalog());
    baseLineItemDTO.setItemDescription(baseLineItemEntity.getItemDescription());
    baseLineItemDTO.setUnitOfMeasurement(baseLineItemEntity.getUnitOfMeasurement());
    baseLineItemDTO.setTaxRecoverable(baseLineItemEntity.getTaxRecoverable());
    baseLineItemDTO.setDeliveryStartDate(baseLineItemEntity.getDeliveryStartDate());
    baseLineItemDTO.setDeliveryEndDate(baseLineItemEntity.getDeliveryEndDate());
  }

  /**
   * Item type, code and name use equals, so they must be non-null on the RFQ side. Subcategories,
   * catalog and description use ObjectUtils.compare, which treats two nulls as equal. Unit and
   * tax-recoverable compare by ==, and the delivery dates by equals.
   */
  public static Boolean compareRfqAndPurchase(RfqLineItemDTO rfqLineItemDTO, PurchaseRequestComponentDTO purchaseRequestComponentDTO) {

    return rfqLineItemDTO.getItemType().equals(purchaseRequestComponentDTO.getItemType())
        && rfqLineItemDTO.getItemCode().equals(purchaseRequestComponentDTO.getItemCode())
        && rfqLineItemDTO.getItemName().equals(purchaseRequestComponentDTO.getItemName())
        && ObjectUtils.compare(rfqLineItemDTO.getSubCategory1(), purchaseRequestComponentDTO.getSubCategory1()) == 0
        && ObjectUtils.compare(rfqLineItemDTO.getSubCategory2(), purchaseRequestComponentDTO.getSubCategory2()) == 0
        && ObjectUtils.compare(rfqLineItemDTO.getManufacturingCatalog(), purchaseRequestComponentDTO.getManufacturingCatalog()) == 0
        && ObjectUtils.compare(rfqLineItemDTO.getItemDescription(), purchaseRequestComponentDTO.getItemDescription()) == 0
        && rfqLineItemDTO.getUnitOfMeasurement() == purchaseRequestComponentDTO.getUnitOfMeasurement()
        && rfqLineItemDTO.getTaxRecoverable() == purchaseRequestComponentDTO.getTaxRecoverable()
        && rfqLineItemDTO.getDeliveryStartDate().equals(purchaseRequestComponentDTO.getDeliveryStartDate())
        && rfqLineItemDTO.getDeliveryEndDate().equals(purchaseRequestComponentDTO.getDeliveryEndDate());
  }

  /**
   * Multiplies the amount by the rate stored in the DTO for the named GST type; any other type
   * name gives zero.
   */
  public static BigDecimal getTaxAmountForComponent(BigDecimal amount, String gstType, GstDetailsDTO unitGstDetailsDTO) {

    switch (gstType) {

      case "IGST":
        return amount.multiply(BigDecimal.valueOf(unitGstDetailsDTO.getIgst()
            .doubleValue()));
      case "UGST":
        return amount.multiply(BigDecimal.valueOf(unitGstDetailsDTO.getUgst()
            .doubleValue()));
      case "CGST":
        return amount.multiply(BigDecimal.valueOf(unitGstDetailsDTO.getCgst()
            .doubleValue()));
      case "SGST":
        return amount.multiply(BigDecimal.valueOf(unitGstDetailsDTO.getSgst()
            .doubleValue()));
      default:
        return BigDecimal.ZERO;

    }
  }

  /**
   * Scales the component tax by gstPercentage / 100, rounded to two places HALF_UP: amount 100,
   * rate 9 and percentage 50 give 900 × 50 / 100 = 450.00.
   */
  public static BigDecimal getTaxAmountForComponent(BigDecimal amount, String gstType, GstDetailsDTO unitGstDetailsDTO,
      BigDecimal gstPercentage) {

    return getTaxAmountForComponent(amount, gstType, unitGstDetailsDTO).multiply(gstPercentage)
        .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
  }

  /**
   * A null flag gives "". Each flag's message template takes different arguments: DUPLICATE takes
   * the estimate type, OVERLAPPING takes expense type then vendor, and CONTRACTED takes vendor
   * then expense type. Other flags are returned as is.
   */
  public static String constructInvoiceFlagMessage(InvoiceFlag invoiceFlag, BaseEstimateEntity estimateEntity, EstimateType estimateType) {
    if (invoiceFlag == null) {
      return "";
    }
    switch (invoiceFlag) {
      case DUPLICATE:
        return String.format(invoiceFlag.getErrorMessage(), estimateType.getStr());
      case OVERLAPPING:
        return String.format(invoiceFlag.getErrorMessage(), estimateEntity.getExpenseType().getName(),
            estimateEntity.getVendorCode());
      case CONTRACTED:
        return String.format(invoiceFlag.getErrorMessage(), estimateEntity.getVendorCode(),
            estimateEntity.getExpenseType().getName());
      default:
        return invoiceFlag.getErrorMessage();
    }
  }

  /**
   * Throws unless the current user's role set contains role; status is used only in the message.
   */
  public static void validateRole(String role, String status) {
    if (!UserContext.current().getAccessRoleSet().contains(role)) {
      throw new ExpenseInvoicingException("Not authorized for status: " + status);
    }
  }

  /**
   * Writes one zip entry per map key to a temporary file, reads the finished archive back into
   * memory and deletes the file; a failed delete is only logged. Map keys cannot repeat, so entry
   * names are unique, and an empty map yields an archive with no entries.
   */
  public static byte[] getZippedFile(Map<String, byte[]> map) {
    // The millisecond prefix plus a random UUID keep concurrent calls from sharing a file.
    String randomFileName = "/tmp/" + DateTime.now().getMillis() + "-" + UUID.randomUUID()
        + ".zip";

    File outputFile = new File(randomFileName);
    log.info("Generated file with random name {} for zipping", randomFileName);

    FileOutputStream fileOutputStream;
    try {
      fileOutputStream = new FileOutputStream(outputFile);
    } catch (FileNotFoundException e) {
      log.error("Output file not found while zipping, error {}", ExceptionUtils.getFullStackTrace(e));
      throw new ExpenseBillingException("Output File not found while zipping, Error : " + e);
    }
    ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);

    for (String filename : map.keySet()) {
      byte[] buffer = new byte[1024 * 1024];
      InputStream contents = new ByteArrayInputStream(map.get(filename));

      try {
        BufferedInputStream in = new BufferedInputStream(contents, 1024 * 1024);

        zipOutputStream.putNextEntry(new ZipEntry(filename));

        int realLength;
        // Copies the entry's bytes through a 1 MB buffer until read returns -1.
        while ((realLength = in.read(buffer)) != -1) {
          zipOutputStream.write(buffer, 0, realLength);
        }

        in.close();
        zipOutputStream.flush();
        zipOutputStream.closeEntry();
      } catch (IOException e) {
        log.error("Error in getting stream from s3 object for fileName {}", filename);
        throw new ExpenseBillingException("Error in getting stream from s3 object for file " + filename);
      }
    }

    // The streams must be closed before the file is read back, so that the zip's central directory
    // is written to disk.
    try {
      zipOutputStream.close();
      fileOutputStream.close();
    } catch (IOException e) {
      log.error("Error in producing zip file: {} ", ExceptionUtils.getFullStackTrace(e));
    }
    if (StringUtils.isEmpty(randomFileName)) {
      throw new ExpenseBillingException("Error in creating zipped export file.");
    }

    // Reads the archive fully into a byte array before deleting the file.
    File inputFile = new File(randomFileName);
    try {
      InputStream inputStream = new FileInputStream(inputFile);
      byte[] bytes = IOUtils.toByteArray(inputStream);
      inputStream.close();
      if (!inputFile.delete()) {
        log.error("Failed to delete temporary file {}", randomFileName);
      }
      return bytes;
    } catch (FileNotFoundException e) {
      log.error("File {} not found.", randomFileName);
      throw new ExpenseBillingException("File " + randomFileName + " not found.");
    } catch (IOException e) {
      throw new ExpenseBillingException("Error in creating byte array.");
    }

  }

  /**
   * Copies the six fields the VMS item needs; all other line-item fields are dropped.
   */
  public static ItemDTO convertForVms(BaseLineItemDTO baseLineItemDTO) {
    return ItemDTO.builder()
        .itemCode(baseLineItemDTO.getItemCode())
        .itemName(baseLineItemDTO.getItemName())
        .subCategory1(baseLineItemDTO.getSubCategory1())
        .subCategory2(baseLineItemDTO.getSubCategory2())
        .taxRecoverable(baseLineItemDTO.getTaxRecoverable())
        .itemType(baseLineItemDTO.getItemType())
        .build();
  }

  /**
   * Sets the day of the current month and returns the start of that day in the given zone; a day
   * beyond the month's length makes Joda throw.
   */
  public static Long startOfDayTimestamp(int day, DateTimeZone zone) {
    return DateTime.now().withDayOfMonth(day).withZone(zone).withTimeAtStartOfDay().getMillis();
  }

  /**
   * Returns the last millisecond of the cycle day that lies relativeTriggerCycle cycles before now
   * in the given zone. Unlisted cycles use today.
   */
  public static Long timestampFilterByBillingCycle(BillingCycle billingCycle, int relativeTriggerCycle, int billingCycleDay,
      DateTimeZone zone) {
    DateTime date = DateTime.now().withZone(zone);
    switch (billingCycle) {
      case MONTHLY:
        // Clamps the cycle day to the current month's length, so day 31 in a 30-day month becomes
        // 30. minusMonths then clamps again if the earlier month is shorter.
        int endOfMonth = date.dayOfMonth().withMaximumValue().getDayOfMonth();
        if (endOfMonth < billingCycleDay) {
          billingCycleDay = endOfMonth;
        }
        date = date.withDayOfMonth(billingCycleDay).minusMonths(relativeTriggerCycle);
        break;
      case WEEKLY:
        // For weekly cycles, billingCycleDay is a Joda day of week, from 1 for Monday to 7 for
        // Sunday.
        date = date.withDayOfWeek(billingCycleDay).minusWeeks(relativeTriggerCycle);
        break;
      case FORTNIGHTLY:
        // Snaps to the fortnight cycle day first and then steps back whole fortnights.
        date = FortNightUtils.minusFortNights(getFortNightDay(date, billingCycleDay), relativeTriggerCycle);
        break;
      case DAILY:
        date = date.minusDays(relativeTriggerCycle);
        break;
      default:
        break;
    }
    // Sets the time to 23:59:59.999 so the value can serve as an inclusive upper bound.
    return date.millisOfDay().withMaximumValue().getMillis();
  }

  /**
   * With F as Constants.FORT_NIGHT_DAYS, a date in the first F days maps to billingCycleDay, and
   * any later date maps to F + billingCycleDay of the same month.
   */
  public static DateTime getFortNightDay(DateTime toDay, int billingCycleDay) {
    int dayOfMonth = toDay.getDayOfMonth();
    if (dayOfMonth <= Constants.FORT_NIGHT_DAYS) {
      toDay = toDay.withDayOfMonth(billingCycleDay);
    } else {
      toDay = toDay.withDayOfMonth(Constants.FORT_NIGHT_DAYS + billingCycleDay);
    }
    return toDay;
  }


  /**
   * Fortnight arithmetic that splits each month into two halves, using the period boundaries from
   * FortNightPeriod.
   */
  public static class FortNightUtils {
    /**
     * Steps back by whole months for each pair of fortnights, then handles an odd remainder by
     * moving to the other half's end date. Going back from the first half lands in the previous
     * month; going forward from the second half lands in the next month. A negative difference
     * moves forward, because integer division and % truncate toward zero.
     */
    public static DateTime minusFortNights(DateTime date, int fortNightDifference) {
      // The period comes from the starting day, so the given day is one of its two end dates.
      FortNightPeriod period = FortNightPeriod.computeFortNightPeriod(date.getDayOfMonth());
      date = date.minusMonths(fortNightDifference / 2); // doing approx calculation by - 2 * months
      int mod = fortNightDifference % 2;

      // Example with F as FORT_NIGHT_DAYS: day 30 and a difference of 1 gives period (F, 30), no
      // month shift and mod 1. Day 30 lies in half 2, so the date moves to day F of the same
      // month.
      if (mod < 0) {
        if (period.computePeriod(date.getDayOfMonth()) == 1) {
          date = date.withDayOfMonth(period.getOther(date.getDayOfMonth()));
        } else {
          date = date.plusMonths(1)
              .withDayOfMonth(period.getOther(date.getDayOfMonth()));
        }
      } else if (mod > 0) {
        if (period.computePeriod(date.getDayOfMonth()) == 1) {
          date = date.minusMonths(1).withDayOfMonth(period.getOther(date.getDayOfMonth()));
        } else {
          date = date.withDayOfMonth(period.getOther(date.getDayOfMonth()));
        }
      }
      return date;
    }

    /**
     * Counts two fortnights per whole month between the dates, and one fewer when they fall in
     * different halves: two months apart gives 4 in the same half and 3 across halves.
     */
    public static int fortNightBetween(DateTime date1, DateTime date2, FortNightPeriod period) {
      int monthsBetween = Months.monthsBetween(date1, date2).getMonths();
      int p1 = period.computePeriod(date1.getDayOfMonth());
      int p2 = period.computePeriod(date2.getDayOfMonth());

      if (p1 == p2) {
        return monthsBetween * 2;
      } else {
        return monthsBetween * 2 - 1;
      }
    }

    /**
     * Holds the last day of the first half and the last day of the second half; Lombok generates
     * the accessors and equality.
     */
    @Data
    @AllArgsConstructor
    public static class FortNightPeriod {

      private int  firstEndDate;
      private int lastEndDate;

      /**
       * Returns the other end date, and firstEndDate for any day that is not firstEndDate.
       */
      public int getOther(int date) {
        return date == firstEndDate ? lastEndDate : firstEndDate;
      }

      private int getLastStartDate() {
        return firstEndDate + 1;
      }

      /**
       * Returns 2 only for days from firstEndDate + 1 to lastEndDate inclusive; every other day,
       * including days after lastEndDate, counts as 1.
       */
      public int computePeriod(int dayOfMonth) {
        int lastStartDate = getLastStartDate();
        if (dayOfMonth >= lastStartDate && dayOfMonth <= lastEndDate) {
          return 2;
        }
        return 1;
      }

      /**
       * Builds the period around the given day so that it becomes one of the two end dates. With F
       * as FORT_NIGHT_DAYS, day 30 or later gives (F, day), a day above F gives (day − F, day),
       * and any other day d gives (d, d + F).
       */
      public static FortNightPeriod computeFortNightPeriod(int dayOfMonth) {
        int firstEndDate, lastEndDate;
        if (dayOfMonth >= 30) {
          firstEndDate = Constants.FORT_NIGHT_DAYS;
          lastEndDate = dayOfMonth;
        } else {
          firstEndDate = dayOfMonth > Constants.FORT_NIGHT_DAYS ? dayOfMonth - Constants.FORT_NIGHT_DAYS : dayOfMonth;
          lastEndDate = firstEndDate + Constants.FORT_NIGHT_DAYS;
        }
        return new FortNightPeriod(firstEndDate, lastEndDate);
      }
    }
  }
}
