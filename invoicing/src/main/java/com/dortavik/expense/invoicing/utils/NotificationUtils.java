/*
 * Builds SendEmailRequest objects for estimates, notes, purchase requests, purchase orders, RFQs,
 * RFIs and force-closes by filling a map of template variables and rendering a stored template.
 * Each public generator collects the values, chooses a template code and picks recipients, either
 * passed in by the caller or looked up from the SSO service by permission group. It then hands off
 * to buildRequest, which fetches the template, returns null when there are no recipients, and
 * otherwise renders subject and body through createContent with Velocity. The PR, PO and
 * pending-estimate emails also pass a table as a list of rows whose first row is the header. The
 * injected base URLs are format strings that receive an entity code or key.
 */
package com.dortavik.expense.invoicing.utils;

import com.dortavik.expense.invoicing.dto.EstimateLiteDTO;
import com.dortavik.expense.invoicing.entity.mongo.EmailTemplate;
import com.dortavik.expense.invoicing.entity.mysql.Estimate;
import com.dortavik.expense.invoicing.entity.mysql.EstimateMatching;
import com.dortavik.expense.invoicing.entity.mysql.PurchaseOrder;
import com.dortavik.expense.invoicing.entity.mysql.PurchaseRequest;
import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.invoicing.entity.mysql.notes.Note;
import com.dortavik.expense.invoicing.entity.mysql.rfq.SpocDetail;
import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.expense.invoicing.enums.PurchaseOrderStatus;
import com.dortavik.expense.invoicing.enums.PurchaseRequestStatus;
import com.dortavik.expense.invoicing.enums.UserGroup;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.service.EmailTemplateService;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.notification.common.dto.AttachmentDto;
import com.dortavik.notification.common.request.SendEmailRequest;
import com.dortavik.oauth2.resource.service.SsoService;
import com.dortavik.vms.enums.ExpenseType;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.AuthenticationException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.RuntimeSingleton;
import org.apache.velocity.runtime.parser.ParseException;
import org.apache.velocity.runtime.parser.node.SimpleNode;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Registered as a Spring service bean, so the template service, the SSO service and the
 * configuration values below are injected rather than constructed here.
 */
@Service
public class NotificationUtils {

  private static final Logger log = LoggerFactory.getLogger(NotificationUtils.class);

  /**
   * Template codes used as keys for EmailTemplateService.get; the two pending codes drive the
   * aggregated table emails, and the rest drive single-entity emails.
   */
  private static final String PENDING_EMAIL_TEMPLATE_CODE = "PENDING_AGGREGATED_EMAIL";
  private static final String PENDING_PRPO_EMAIL_TEMPLATE_CODE = "PENDING_PRPO_AGGREGATED_EMAIL";
  private static final String ESTIMATE_REJECTION_MAIL = "ESTIMATE_REJECTION";
  private static final String VENDOR_NOTIFICATION_NO_APPROVAL_MAIL = "VENDOR_NOTIFICATION_NO_APPROVAL";
  private static final String VENDOR_NOTIFICATION_APPROVAL_MAIL = "VENDOR_NOTIFICATION_APPROVAL";
  private static final String HARD_COPY_REJECTION_EMAIL = "HARD_COPY_REJECTION_EMAIL";
  private static final String RFQ_EMAIL = "RFQ_EMAIL";
  private static final String RFQ_DUPLICATE_EMAIL = "RFQ_DUPLICATE_EMAIL";
  private static final String RFI_EMAIL = "RFI_EMAIL";
  private static final String PR_FORCE_CLOSE = "PR_FORCE_CLOSE";
  private static final String PO_FORCE_CLOSE = "PO_FORCE_CLOSE";
  /**
   * Together these two strings form the two-column header of the hard-copy mismatch table,
   * supplied both as the header parameter and as the first row of cells.
   */
  private static final String VALUE_HEADER = "Correct Input";
  private static final String FIELD_NAME_HEADER = "Field Name";


  private static final String NOTE_REJECTION_MAIL = "NOTE_REJECTION";
  private static final String PR_REJECTION_MAIL = "PR_REJECTION";
  private static final String PO_REJECTION_MAIL = "PO_REJECTION";
  private static final String PO_APPROVAL_REVISED = "PO_APPROVAL_REVISED";
  private static final String PO_APPROVAL = "PO_APPROVAL";
  private static final String NOTE_NOTIFICATION_NO_APPROVAL_MAIL = "NOTE_NOTIFICATION_NO_APPROVAL";
  private static final String NOTE_NOTIFICATION_APPROVAL_MAIL = "NOTE_NOTIFICATION_APPROVAL";

  /**
   * Vendor name followed by its code in parentheses: a name "North" with code "V12" renders as
   * "North(V12)".
   */
  private static final String VENDOR_NAME_CODE_FORMAT = "%s(%s)";
  /**
   * Joins two already formatted dates with " - ", giving a start-to-end range string.
   */
  private static final String BILLED_DURATION_FORMAT = "%s - %s";
  /**
   * Joda pattern with a two-digit day, a two-digit month and a four-digit year, separated by
   * slashes.
   */
  private static final String DATE_FORMAT = "dd/MM/yyyy";

  /**
   * Column headings of the aggregated estimate table; their order must match the cell order
   * produced by breakIntoList(EstimateLiteDTO).
   */
  private static final String estimateNumberHeading = "Estimate Number";
  private static final String vendorHeading = "Vendor";
  private static final String billedDurationHeading = "Billed Duration";
  private static final String numberOfAtomsHeading = "Number of Atoms";
  private static final String totalAdjustmentChargeHeading = "Total Adjustment Charge";
  private static final String preTaxAmountHeading = "Pre Tax Amount";
  private static final String totalAmountHeading = "Total Amount";

  /**
   * Headings shared by the PR and PO tables; the PR table also adds the LOB and DEPT columns.
   */
  private static final String codeHeader = "Code";
  private static final String lobHeader = "LOB";
  private static final String deptHeader = "DEPT";
  private static final String createdByHeader = "Submitted by";
  private static final String createdAtHeader = "Creation date";

  /**
   * Velocity variable names put into the context; stored templates refer to these keys, so
   * changing a value changes what the templates see.
   */
  private static final String parameterStatus = "status";
  private static final String parameterNextStep = "nextStep";
  private static final String parameterCells = "cells";
  private static final String parameterHeader = "header";
  private static final String parameterNoOfRows = "numberOfRows";
  private static final String parameterNoOfColumns = "numberOfColumns";
  private static final String parameterVendorName = "vendorName";
  private static final String parameterEstimateNumber = "estimateNumber";
  private static final String parameterNoteNumber = "noteNumber";
  private static final String parameterNoteType = "noteType";
  private static final String parameterInvoiceNumber = "invoiceNumber";
  private static final String parameterRejectedBy = "rejectedBy";
  private static final String parameterRejectionReason = "rejectionReason";
  private static final String parameterRemarks = "remark";
  private static final String parameterExpenseType = "expenseType";
  private static final String parameterVendor = "vendor";
  private static final String parameterBillingPeriod = "billingPeriod";
  private static final String parameterBillingDuration = "billingDuration";
  private static final String parameterNumberOfAtoms = "numberOfAtoms";
  private static final String parameterAdjustmentCharges = "adjustmentCharges";
  /**
   * The Java name says pre-tax amount, but templates receive the value under the key billedAmount.
   */
  private static final String parameterPreTaxAmount = "billedAmount";
  private static final String parameterTotalAmount = "totalAmount";
  private static final String parameterUrl = "url";
  private static final String parameterRfq = "rfq";
  /**
   * The SPOC values from an RFQ are exposed to templates under the poc-prefixed keys.
   */
  private static final String parameterDortavikSpocEmail = "pocEmail";
  private static final String parameterDortavikSpocName = "pocName";
  private static final String parameterDortavikSpocContact = "pocContact";
  private static final String parameterCutoffDate = "cutoffDate";
  private static final String parameterRevisionNumber = "revisionNumber";
  private static final String parameterCreationDate = "creationDate";
  private static final String parameterRequesterName = "requesterName";
  private static final String parameterMaker = "maker";
  private static final String parameterEntityCode = "entityCode";
  private static final String parameterEntity = "entity";
  private static final String parameterItemCode = "itemCode";
  private static final String parameterItemName = "itemName";
  private static final String parameterApprovedQuantity = "approvedQuantity";
  private static final String parameterOrderedQuantity = "orderedQuantity";
  private static final String parameterGrnSharedQuantity = "grnSharedQuantity";
  private static final String parameterPoCreatedQuantity = "poCreatedQuantity";
  private static final String parameterClosedQuantity = "closedQuantity";
  private static final String parameterCloser = "closer";

  /**
   * Supplies the subject, body and sender of a template by its code.
   */
  @Autowired
  private EmailTemplateService emailTemplateService;

  /**
   * Resolves a permission group inside VMS_GROUP_OU into the list of users that become email
   * recipients.
   */
  @Autowired
  private SsoService ssoService;

  /**
   * Credentials passed with every SSO group lookup in this class.
   */
  @Value(value = "${sso.username}")
  private String ssoUsername;

  @Value(value = "${sso.password}")
  private String ssoPassword;

  /**
   * Format string with one %s that receives a PR code; it is used for table links, rejection URLs
   * and PR force-close URLs.
   */
  @Value(value = "${pr.base.url}")
  private String prBaseUrl;

  /**
   * Format string with one %s that receives a PO code, used the same way as prBaseUrl for purchase
   * orders.
   */
  @Value(value = "${po.base.url}")
  private String poBaseUrl;

  /**
   * RFI link pattern for purchase requests; getRFIParams picks between this pattern and
   * poRfiBaseUrl by the code's prefix.
   */
  @Value(value = "${pr.rfi.base.url}")
  private String prRfiBaseUrl;

  @Value(value = "${po.rfi.base.url}")
  private String poRfiBaseUrl;

  /**
   * Approval link pattern; generatePOApprovalEmailRequest fills it with a caller-supplied urlKey
   * rather than the PO code.
   */
  @Value(value = "${po.base.approval.url}")
  private String poBaseApprovalUrl;

  /**
   * Organisational unit passed to every SSO group lookup.
   */
  private static final String VMS_GROUP_OU = "vendor_management_system";

  /**
   * Builds the aggregated email for estimates waiting at one status, with one table row per map
   * value in the map's iteration order; the recipients depend on the status and the expense type.
   */
  public SendEmailRequest generateEmailRequest(ExpenseType expenseType, EstimateStatus status,
      Map<String, EstimateLiteDTO> estimateLiteMap) {
    List<List<String>> cells = new ArrayList<>();
    // The header goes in first, so templates can treat row 0 as the heading and numberOfRows
    // counts it.
    cells.add(createTableHeader());

    cells.addAll(estimateLiteMap.values().stream().map(this::breakIntoList)
        .collect(Collectors.toList()));

    // Here cells always holds the header, so the column count is 7; with three estimates,
    // numberOfRows is 4 and numberOfColumns is 7.
    int numberOfColumns = 0;
    if (cells.size() >= 1) {
      numberOfColumns = cells.get(0).size();
    }
    Map<String, Object> paramMap = new HashMap<>();
    paramMap.put(parameterStatus, status.getStr());
    paramMap.put(parameterNextStep, status.getNextStep());
    paramMap.put(parameterCells, cells);
    paramMap.put(parameterNoOfRows, cells.size());
    paramMap.put(parameterNoOfColumns, numberOfColumns);


    // Statuses outside the four handled in getRecipients give an empty list, and buildRequest then
    // returns null instead of a request.
    List<String> recipients = getRecipients(expenseType, status);

    return buildRequest(PENDING_EMAIL_TEMPLATE_CODE, recipients, paramMap);
  }

  /**
   * Builds the PR transition email: it goes to the members of groupCn, with the creator of each
   * listed PR on cc.
   */
  public SendEmailRequest generatePREmailRequest(PurchaseRequestStatus fromStatus,
      PurchaseRequestStatus toStatus, List<PurchaseRequest> purchaseRequests, String groupCn) {
    List<List<String>> cells = new ArrayList<>(0);
    cells.add(createPRTableHeader());

    cells.addAll(purchaseRequests.stream().map(this::breakIntoList)
        .collect(Collectors.toList()));

    // Stays null if the SSO lookup fails; buildRequest treats null like an empty list through
    // Spring's CollectionUtils.isEmpty and returns null.
    List<String> recipients = null;
    // One cc entry per PR, so a creator of several listed PRs appears several times.
    List<String> cc = purchaseRequests.stream()
        .map(BaseAuditableEntity::getCreatedBy).collect(Collectors.toList());
    try {
      recipients = ssoService
          .getUsersByPermissionGroup(VMS_GROUP_OU, groupCn, ssoUsername, ssoPassword);
    } catch (AuthenticationException e) {
      // The authentication failure is only logged; the method still continues and returns whatever
      // buildRequest yields for null recipients.
      log.error(ExceptionUtils.getFullStackTrace(e));
    }

    return generateEmailRequest("Purchase Request", fromStatus.getStr(), toStatus.getStr(), cells,
        recipients, cc);
  }

  /**
   * PO counterpart of the PR email: approvers come from the status's approver CN, and the target
   * label is the label of the status's next approval step.
   */
  public SendEmailRequest generatePOEmailRequest(PurchaseOrderStatus status,
      List<PurchaseOrder> purchaseOrders) {
    List<List<String>> cells = new ArrayList<>(0);
    cells.add(createPOTableHeader());

    cells.addAll(purchaseOrders.stream().map(this::breakIntoList)
        .collect(Collectors.toList()));


    List<String> recipients = null;
    // The cc list holds the creators of the PR components linked to each PO component; components
    // without a linked PR component add nothing, and duplicates are kept.
    List<String> cc = purchaseOrders.stream()
        .map(purchaseOrder ->
            purchaseOrder.getPurchaseOrderComponents().stream().map(purchaseOrderComponent -> {
              if (purchaseOrderComponent.getPurchaseRequestComponent() != null) {
                return purchaseOrderComponent.getPurchaseRequestComponent().getCreatedBy();
              }
              return null;
            }).filter(Objects::nonNull).collect(Collectors.toList())).flatMap(List::stream)
        .collect(Collectors.toList());
    try {
      recipients = ssoService
          .getUsersByPermissionGroup(VMS_GROUP_OU, status.getApproverCn(), ssoUsername, ssoPassword);
    } catch (AuthenticationException e) {
      log.error(ExceptionUtils.getFullStackTrace(e));
    }
    // The entity label "Purchase Order" is rendered through the shared PENDING_PRPO template,
    // together with the current and next-step status labels.
    return generateEmailRequest("Purchase Order", status.getStr(),
        status.getNextApprovalStep().getStr(), cells, recipients, cc);
  }


  /**
   * Shared renderer for the PR and PO tables; it adds the entity label and table dimensions to the
   * parameters and attaches cc only to a request that was actually built.
   */
  private SendEmailRequest generateEmailRequest(String entity, String fromStatus, String toStatus,
      List<List<String>> cells, List<String> recipients, List<String> cc) {
    int numberOfColumns = 0;
    if (cells.size() >= 1) {
      numberOfColumns = cells.get(0).size();
    }
    Map<String, Object> paramMap = new HashMap<>();
    paramMap.put(parameterEntity, entity);
    paramMap.put(parameterStatus, fromStatus);
    paramMap.put(parameterNextStep, toStatus);
    paramMap.put(parameterCells, cells);
    paramMap.put(parameterNoOfRows, cells.size());
    paramMap.put(parameterNoOfColumns, numberOfColumns);

    SendEmailRequest sendEmailRequest = buildRequest(PENDING_PRPO_EMAIL_TEMPLATE_CODE, recipients,
        paramMap);
    // buildRequest returns null when there are no recipients, so cc is set only when a request
    // exists.
    if (sendEmailRequest != null) {
      sendEmailRequest.setCc(cc);
    }
    return sendEmailRequest;
  }

  /**
   * Seven headings in the same order as the cells of breakIntoList(EstimateLiteDTO).
   */
  private List<String> createTableHeader() {
    List<String> headerCells = new ArrayList<>();
    headerCells.add(estimateNumberHeading);
    headerCells.add(vendorHeading);
    headerCells.add(billedDurationHeading);
    headerCells.add(numberOfAtomsHeading);
    headerCells.add(totalAdjustmentChargeHeading);
    headerCells.add(preTaxAmountHeading);
    headerCells.add(totalAmountHeading);

    return headerCells;
  }

  /**
   * Seven columns that match breakIntoList(PurchaseRequest): expense type, linked code, LOB,
   * department, amount, creator and date.
   */
  private List<String> createPRTableHeader() {
    List<String> headerCells = new ArrayList<>();
    headerCells.add("Expense Type");
    headerCells.add(codeHeader);
    headerCells.add(lobHeader);
    headerCells.add(deptHeader);
    headerCells.add(totalAmountHeading);
    headerCells.add(createdByHeader);
    headerCells.add(createdAtHeader);

    return headerCells;
  }

  /**
   * Five columns that match breakIntoList(PurchaseOrder); the PO table has no LOB or department.
   */
  private List<String> createPOTableHeader() {
    List<String> headerCells = new ArrayList<>();
    headerCells.add("Expense Type");
    headerCells.add(codeHeader);
    headerCells.add(totalAmountHeading);
    headerCells.add(createdByHeader);
    headerCells.add(createdAtHeader);

    return headerCells;
  }

  /**
   * The code cell becomes an anchor whose href is prBaseUrl with the code substituted and whose
   * text is the code itself; the href is written without quotes.
   */
  private List<String> breakIntoList(PurchaseRequest purchaseRequest) {
    List<String> row = new ArrayList<>();
    row.add(purchaseRequest.getExpenseComponent());
    row.add(
        String.format("<a href=%s>%s</a>", String.format(prBaseUrl, purchaseRequest.getCode()),
            purchaseRequest.getCode()));
    row.add(purchaseRequest.getLineOfBusiness().name());
    row.add(purchaseRequest.getDepartment().getDisplayName());
    // toPlainString keeps amounts out of exponent notation, so a value stored as 1E+3 shows as
    // 1000.
    row.add(purchaseRequest.getTotalAmount().toPlainString());
    row.add(purchaseRequest.getCreatedBy());
    // The created timestamp is read as epoch milliseconds and moved to the Constants.IST zone
    // before formatting, so the date shown follows that zone.
    row.add(new DateTime(purchaseRequest.getCreatedTimestamp())
        .withZone(Constants.IST).toString(DATE_FORMAT));

    return row;
  }

  private List<String> breakIntoList(PurchaseOrder purchaseOrder) {
    List<String> row = new ArrayList<>();
    row.add(purchaseOrder.getExpenseComponent());
    row.add(
        String.format("<a href=%s>%s</a>", String.format(poBaseUrl, purchaseOrder.getCode()),
            purchaseOrder.getCode()));
    row.add(purchaseOrder.getTotalAmount().toPlainString());
    row.add(purchaseOrder.getCreatedBy());
    // Same zone conversion as the PR row, so both tables show creation dates in the same zone.
    row.add(new DateTime(purchaseOrder.getCreatedTimestamp())
        .withZone(Constants.IST).toString(DATE_FORMAT));

    return row;
  }


  /**
   * The estimate row formats the billed dates without a zone change, so they follow the JVM
   * default zone, unlike the PR and PO rows.
   */
  private List<String> breakIntoList(EstimateLiteDTO liteDTO) {
    List<String> row = new ArrayList<>();
    row.add(liteDTO.getEstimateNumber());
    row.add(String.format(VENDOR_NAME_CODE_FORMAT, liteDTO.getVendorName(),
        liteDTO.getVendorCode()));
    row.add(String.format(BILLED_DURATION_FORMAT,
        new DateTime(liteDTO.getBilledFrom()).toString(DATE_FORMAT),
        new DateTime(liteDTO.getBilledTo()).toString(DATE_FORMAT)));
    // Each numeric field is turned into text with toString, so a null count or amount on the DTO
    // throws here.
    row.add(liteDTO.getNoOfComponents().toString());
    row.add(liteDTO.getTotalAdjustmentCharge().toString());
    row.add(liteDTO.getPreTaxAmount().toString());
    row.add(liteDTO.getTotalAmount().toString());
    return row;


  }

  /**
   * Renders one template string: Velocity parses it, String parameters are HTML-escaped with a few
   * entities turned back, the template is merged, and the same entity clean-up is applied to the
   * output.
   */
  private String createContent(String templateCode, String templateString,
      Map<String, Object> data) {
    RuntimeServices runtimeServices = RuntimeSingleton.getRuntimeServices();
    StringReader reader = new StringReader(templateString);
    SimpleNode node = null;
    try {
      // templateCode serves only as the template name passed to the parser.
      node = runtimeServices.parse(reader, templateCode);
    } catch (ParseException e) {
      log.error("Exception in parsing velocity template data node from string reader : {}",
          ExceptionUtils.getFullStackTrace(e));
      // A parse failure aborts the whole request build with an exception, so callers get an
      // exception here rather than null.
      throw new ExpenseInvoicingException(
          "Exception in parsing velocity template data node from string reader.");
    }

    // The Template is assembled by hand from the parsed node, and initDocument has to run after
    // setData and before merge.
    Template template = new Template();
    template.setRuntimeServices(runtimeServices);
    template.setData(node);
    template.initDocument();
    VelocityContext context = new VelocityContext();
    for (String key : data.keySet()) {
      Object value = data.get(key);
      // Only String values are escaped; numbers, BigDecimal amounts and the cells lists go in raw,
      // so the anchor markup in table cells reaches the output intact. "R&D <x>" becomes "R&amp;D
      // &lt;x&gt;" and then "R&D &lt;x&gt;".
      if (value instanceof String) {
        value = StringEscapeUtils.escapeHtml((String) value)
            .replace("&nbsp;", " ")
            .replace("&ndash;", "-")
            .replace("&mdash;", "-")
            .replace("&amp;", "&");
      }
      context.put(key, value);
    }
    StringWriter writer = new StringWriter();
    template.merge(context, writer);
    // The replacements run over the whole merged text, so these entities also change when they are
    // written directly in a stored template: a literal &nbsp; becomes a plain space.
    return writer.toString()
        .replace("&nbsp;", " ")
        .replace("&ndash;", "-")
        .replace("&mdash;", "-")
        .replace("&amp;", "&");
  }

  /**
   * Maps each pending estimate status to the groups that approve at that step and joins their
   * members, for example ops executives and ops managers for ops approval; any other status yields
   * an empty list.
   */
  private List<String> getRecipients(ExpenseType expenseType, EstimateStatus status) {
    String cn = null;
    List<String> recipients = new ArrayList<>();
    switch (status) {
      case PENDING_OPS_APPROVAL:
        recipients.addAll(doGetRecipients(UserGroup.ops_executive, expenseType));
        recipients.addAll(doGetRecipients(UserGroup.ops_manager, expenseType));
        break;
      case PENDING_EXPENSE_OWNER_APPROVAL:
        recipients.addAll(doGetRecipients(UserGroup.ops_vp, expenseType));
        recipients.addAll(doGetRecipients(UserGroup.business_head, expenseType));
        break;
      case PENDING_FINANCE_APPROVAL:
        recipients.addAll(doGetRecipients(UserGroup.finance_executive, expenseType));
        recipients.addAll(doGetRecipients(UserGroup.finance_manager, expenseType));
        break;
      // When ops approves on the vendor's behalf, only the business head group is notified.
      case PENDING_OPS_APPROVAL_ON_VENDOR_BEHALF:
        recipients.addAll(doGetRecipients(UserGroup.business_head, expenseType));
    }

    return recipients;

  }

  /*
  Returns an empty recipient list when the
  recipients cannot be fetched.
   */
  private List<String> doGetRecipients(UserGroup group, ExpenseType expenseType) {
    // The group CN is the group's prefix followed by the lower-cased expense type name, so prefix
    // P and type X give P followed by "x".
    String cn = group.getGroupPrefix().concat(expenseType.name().toLowerCase());
    try {
      return ssoService
          .getUsersByPermissionGroup(VMS_GROUP_OU,
              cn, ssoUsername, ssoPassword);
    } catch (AuthenticationException e) {
      // Returning an empty list lets the other groups' recipients still be collected when one
      // lookup fails.
      log.error("Could not fetch recipients for {} {}. Error - {}", group, expenseType, e);
      return new ArrayList<>();
    }
  }

  /**
   * Only estimates that are now REJECTED produce an email; every other status returns null.
   */
  public SendEmailRequest generateEmailRequest(Estimate estimate, EstimateLiteDTO estimateLiteDTO,
      EstimateStatus oldStatus) {
    if (EstimateStatus.REJECTED.equals(estimate.getStatus())) {
      return generateRejectedEmailRequest(estimate, estimateLiteDTO, oldStatus);
    }

    return null;
  }


  /**
   * Rejection email for one estimate; status holds the status it was rejected from, rejectedBy
   * holds the last updater, and the reason comes from the estimate's remarks.
   */
  private SendEmailRequest generateRejectedEmailRequest(Estimate estimate,
      EstimateLiteDTO estimateLiteDTO, EstimateStatus oldStatus) {
    Map<String, Object> paramMap = new HashMap<>();
    paramMap.put(parameterEstimateNumber, estimate.getEstimateNumber());
    paramMap.put(parameterStatus, oldStatus.getStr());
    paramMap.put(parameterVendorName, estimate.getVendorName());
    paramMap.put(parameterRejectedBy, estimate.getLastUpdatedBy());
    paramMap.put(parameterRejectionReason, estimate.getRemarks());
    paramMap.put(parameterExpenseType, estimate.getExpenseType());
    paramMap.put(parameterVendor,
        String.format(VENDOR_NAME_CODE_FORMAT, estimate.getVendorName(), estimate.getVendorCode()));
    paramMap.put(parameterBillingPeriod, String.format(BILLED_DURATION_FORMAT,
        new DateTime(estimate.getBilledFrom()).toString(DATE_FORMAT),
        new DateTime(estimate.getBilledTo()).toString(DATE_FORMAT)));
    // The count and adjustment total come from the lite DTO, while the amounts come from the
    // estimate itself.
    paramMap.put(parameterNumberOfAtoms, estimateLiteDTO.getNoOfComponents());
    paramMap.put(parameterAdjustmentCharges, estimateLiteDTO.getTotalAdjustmentCharge());
    paramMap.put(parameterPreTaxAmount, estimate.getBaseAmount());
    paramMap.put(parameterTotalAmount, estimate.getTotalAmount());

    List<String> recipients = new ArrayList<>();
    // The literal creator "System" is left out of the recipients; ops and finance executives for
    // the expense type are always added.
    if (!estimate.getCreatedBy().equals("System")) {
      recipients.add(estimate.getCreatedBy());
    }
    recipients.addAll(doGetRecipients(UserGroup.ops_executive, estimate.getExpenseType()));
    recipients.addAll(doGetRecipients(UserGroup.finance_executive, estimate.getExpenseType()));

    return buildRequest(ESTIMATE_REJECTION_MAIL, recipients, paramMap);
  }

  /**
   * Hard-copy rejection email sent to the caller's list; it carries a table of fields together
   * with the values the estimate holds.
   */
  public SendEmailRequest generateHardCopyRejectedEmailRequest(String vendorName,
      String entityIdentifier, EstimateMatching estimateMatching, List<String> toList) {
    Map<String, Object> paramMap = new HashMap<>();
    paramMap.put(parameterVendorName, vendorName);
    paramMap.put(parameterInvoiceNumber, entityIdentifier);
    paramMap.put(parameterHeader, Arrays.asList(FIELD_NAME_HEADER, VALUE_HEADER));

    List<List<String>> cells = new ArrayList<>();
    cells.add(Arrays.asList(FIELD_NAME_HEADER, VALUE_HEADER));
    estimateMatching.getMatchingList().forEach(matching -> {
      List<String> row = new ArrayList<>();
      // Only mismatched fields contribute their display name and the value from the estimate side.
      if (matching.getMismatch()) {
        row.add(matching.getMatchingKey().getDisplayName());
        row.add(matching.getEstimateValue());
      }
      cells.add(row);
    });
    paramMap.put(parameterCells, cells);
    return buildRequest(HARD_COPY_REJECTION_EMAIL, toList, paramMap);
  }

  /**
   * RFQ invitation to a single vendor address; the duplicate flag picks the duplicate template,
   * and the cutoff epoch milliseconds are shown as a date in the Constants.IST zone.
   */
  public SendEmailRequest generateRfqEmailRequest(String email, String rfqCode,
      String hyperlink, SpocDetail spocDetail, Boolean duplicate, String expenseType,
      String vendorName, Long cutoffDate) {
    Map<String, Object> paramMap = new HashMap<>(0);
    paramMap.put(parameterRfq, rfqCode);
    paramMap.put(parameterUrl, hyperlink);
    paramMap.put(parameterDortavikSpocEmail, spocDetail.getEmail());
    paramMap.put(parameterDortavikSpocContact, spocDetail.getContactNumber());
    paramMap.put(parameterDortavikSpocName, spocDetail.getName());
    paramMap.put(parameterExpenseType, expenseType);
    paramMap.put(parameterVendorName, vendorName);
    paramMap.put(parameterCutoffDate,
        new DateTime(cutoffDate).withZone(Constants.IST).toString(DATE_FORMAT));
    // A singleton list always has one element, so buildRequest's empty check passes and
    // emailRequest is non-null for the reply-to call below.
    SendEmailRequest emailRequest = buildRequest(duplicate ? RFQ_DUPLICATE_EMAIL : RFQ_EMAIL,
        Collections.singletonList(email), paramMap);
    // Replies from the vendor go to the SPOC's address instead of the template's sender.
    emailRequest.setReplyTo(Collections.singletonList(spocDetail.getEmail()));
    return emailRequest;
  }

  /**
   * RFI email; unlike most generators, an empty emailTo throws instead of returning null, and it
   * needs a current UserContext for the reply-to and for the requester name.
   */
  public SendEmailRequest generateRfiEmailRequest(String stringRemarks,
      List<AttachmentDto> attachments, List<String> emailTo, String code) {
    SendEmailRequest emailRequest = buildRequest(RFI_EMAIL, emailTo, getRFIParams(stringRemarks, code));
    if (Objects.isNull(emailRequest)){
      throw new ExpenseInvoicingException("Something went wrong for " + code);
    }
    emailRequest.setReplyTo(Collections.singletonList(UserContext.current().getEmail()));
    return emailRequest;
  }

  /**
   * PR force-close email; the quantities are passed through as preformatted strings, and the
   * reply-to is set to the current user's email.
   */
  public SendEmailRequest generatePrForceCloseEmailRequest(List<String> emailTo, String entityCode,
                                                           String expenseType, String creationDate,
                                                           String itemCode, String itemName,
                                                           String approvedQuantity,
                                                           String poCreatedQuantity,
                                                           String closedQuantity, String closer){
    SendEmailRequest emailRequest =  buildRequest(PR_FORCE_CLOSE, emailTo,
        getPRForceCloseParams(entityCode, expenseType, creationDate, itemCode, itemName,
            approvedQuantity, poCreatedQuantity, closedQuantity, closer));
    if (Objects.isNull(emailRequest)){
      throw new ExpenseInvoicingException("Something went wrong for " + entityCode);
    }
    emailRequest.setReplyTo(Collections.singletonList(UserContext.current().getEmail()));
    return emailRequest;
  }

  /**
   * PO force-close email; the fifth and sixth quantity arguments fill the ordered and GRN-shared
   * quantity keys in getPOForceCloseParams.
   */
  public SendEmailRequest generatePoForceCloseEmailRequest(List<String> emailTo, String entityCode,
                                                           String expenseType, String creationDate,
                                                           String itemCode, String itemName,
                                                           String approvedQuantity,
                                                           String poCreatedQuantity,
                                                           String closedQuantity, String closer){
    SendEmailRequest emailRequest =  buildRequest(PO_FORCE_CLOSE, emailTo,
        getPOForceCloseParams(entityCode, expenseType, creationDate, itemCode, itemName,
            approvedQuantity, poCreatedQuantity, closedQuantity, closer));
    if (Objects.isNull(emailRequest)){
      throw new ExpenseInvoicingException("Something went wrong for " + entityCode);
    }
    emailRequest.setReplyTo(Collections.singletonList(UserContext.current().getEmail()));
    return emailRequest;
  }

  /**
   * Shared final step: it fetches the template, returns null for null or empty recipients, and
   * renders subject and body from the same parameter map.
   */
  private SendEmailRequest buildRequest(String templateCode, List<String> recipients,
      Map<String, Object> paramMap) {
    // The template is fetched before the recipient check, so the lookup happens even when no email
    // results.
    EmailTemplate emailTemplate = emailTemplateService.get(templateCode);
    if (CollectionUtils.isEmpty(recipients)) {
      // The logged identifier is the estimate number, which is null for maps built for other
      // entities.
      log.info("No Recipients found for {} email for {}", templateCode,
          paramMap.get(parameterEstimateNumber));
      return null;
    }
    String emailSubject = createContent(templateCode, emailTemplate.getSubject(), paramMap);
    String emailBody = createContent(templateCode, emailTemplate.getBody(), paramMap);
    SendEmailRequest sendEmailRequest = new SendEmailRequest();
    sendEmailRequest.setSubject(emailSubject);
    sendEmailRequest.setBody(emailBody);
    sendEmailRequest.setTo(recipients);
    sendEmailRequest.setFrom(emailTemplate.getEmailFrom());
    return sendEmailRequest;
  }

  /**
   * Vendor-facing estimate email; vendorApprovalEnabled picks the template that includes an
   * approval action, and urlForVendorAction becomes the url parameter.
   */
  public SendEmailRequest generateEmailRequest(Estimate estimate, boolean vendorApprovalEnabled, Set<String> recipients, String urlForVendorAction) {
    Map<String, Object> paramMap = new HashMap<>();
    paramMap.put(parameterEstimateNumber, estimate.getEstimateNumber());
    paramMap.put(parameterExpenseType, estimate.getExpenseType());
    // billingPeriod and billingDuration carry the same IST-converted range under two keys, so
    // templates may use either name.
    paramMap.put(parameterBillingPeriod,
        String.format(BILLED_DURATION_FORMAT, new DateTime(estimate.getBilledFrom()).withZone(Constants.IST).toString(DATE_FORMAT),
            new DateTime(estimate.getBilledTo()).withZone(Constants.IST).toString(DATE_FORMAT)));
    paramMap.put(parameterTotalAmount, estimate.getTotalAmount());
    paramMap.put(parameterUrl, urlForVendorAction);
    paramMap.put(parameterBillingDuration,
        String.format(BILLED_DURATION_FORMAT, new DateTime(estimate.getBilledFrom()).withZone(Constants.IST).toString(DATE_FORMAT),
            new DateTime(estimate.getBilledTo()).withZone(Constants.IST).toString(DATE_FORMAT)));
    String templateCode = vendorApprovalEnabled ? VENDOR_NOTIFICATION_APPROVAL_MAIL : VENDOR_NOTIFICATION_NO_APPROVAL_MAIL;


    // The recipient set is copied into a list in the set's iteration order; an empty set yields
    // null.
    return buildRequest(templateCode,
            new ArrayList<>(recipients),
            paramMap);
  }

  /**
   * Note counterpart of the vendor estimate email; the Boolean flag is unboxed, so it must be
   * non-null.
   */
  public SendEmailRequest generateNoteEmailRequest(Note note, Boolean vendorApprovalEnabled,
                                                   Set<String> recipients,
                                                   String urlForVendorAction) {
    Map<String, Object> paramMap = new HashMap<>();
    paramMap.put(parameterNoteNumber, note.getNoteNumber());
    paramMap.put(parameterNoteType, note.getNoteType().name());
    paramMap.put(parameterExpenseType, note.getExpenseType());
    paramMap.put(parameterTotalAmount, note.getTotalAmount());
    paramMap.put(parameterUrl, urlForVendorAction);
    String templateCode = vendorApprovalEnabled
        ? NOTE_NOTIFICATION_APPROVAL_MAIL : NOTE_NOTIFICATION_NO_APPROVAL_MAIL;

    return buildRequest(templateCode,
        new ArrayList<>(recipients),
        paramMap);
  }

  /**
   * Note rejection email with the same parameter and recipient rules as the estimate rejection,
   * minus the count and adjustment values.
   */
  public SendEmailRequest generateNoteEmailRequest(Note note, EstimateStatus oldStatus) {
    Map<String, Object> paramMap = new HashMap<>();
    paramMap.put(parameterNoteNumber, note.getNoteNumber());
    paramMap.put(parameterNoteType, note.getNoteType().name());
    paramMap.put(parameterStatus, oldStatus.getStr());
    paramMap.put(parameterVendorName, note.getVendorName());
    paramMap.put(parameterRejectedBy, note.getLastUpdatedBy());
    paramMap.put(parameterRejectionReason, note.getRemarks());
    paramMap.put(parameterExpenseType, note.getExpenseType());
    paramMap.put(parameterVendor,
        String.format(VENDOR_NAME_CODE_FORMAT, note.getVendorName(), note.getVendorCode()));
    paramMap.put(parameterPreTaxAmount, note.getBaseAmount());
    paramMap.put(parameterTotalAmount, note.getTotalAmount());

    List<String> recipients = new ArrayList<>();
    if (!note.getCreatedBy().equals("System")) {
      recipients.add(note.getCreatedBy());
    }
    recipients.addAll(doGetRecipients(UserGroup.ops_executive, note.getExpenseType()));
    recipients.addAll(doGetRecipients(UserGroup.finance_executive, note.getExpenseType()));

    return buildRequest(NOTE_REJECTION_MAIL, recipients, paramMap);
  }
  
  /**
   * PR rejection email: the status shown is the ledger's from-state code, and the only recipient
   * is the PR creator.
   */
  public SendEmailRequest generatePREmailRequest(PurchaseRequest purchaseRequest, EntityActionLedgerDTO entityAction) {
    Map<String, Object> paramMap = getProcurementParams(entityAction.getRemarks(),
        purchaseRequest.getCode(), purchaseRequest.getExpenseComponent(),
        entityAction.getFromStateCode(), purchaseRequest.getTotalAmount(),
        purchaseRequest.getLastUpdatedBy(), purchaseRequest.getCreatedTimestamp(),
        String.format(prBaseUrl, purchaseRequest.getCode()));
    List<String> recipients = new ArrayList<>();
    recipients.add(purchaseRequest.getCreatedBy());
    return buildRequest(PR_REJECTION_MAIL, recipients, paramMap);
  }

  /**
   * PO rejection email; it adds the vendor name and code on top of the shared procurement
   * parameters.
   */
  public SendEmailRequest generatePOEmailRequest(PurchaseOrder purchaseOrder, EntityActionLedgerDTO entityAction) {
    Map<String, Object> paramMap = getProcurementParams(entityAction.getRemarks(),
        purchaseOrder.getCode(),
        purchaseOrder.getExpenseComponent(), entityAction.getFromStateCode(),
        purchaseOrder.getTotalAmount(), purchaseOrder.getLastUpdatedBy(),
        purchaseOrder.getCreatedTimestamp(),
        String.format(poBaseUrl, purchaseOrder.getCode()));
    paramMap.put(parameterVendor,
        String.format(VENDOR_NAME_CODE_FORMAT, purchaseOrder.getVendorName(), purchaseOrder.getVendorCode()));
    List<String> recipients = new ArrayList<>();
    recipients.add(purchaseOrder.getCreatedBy());
    return buildRequest(PO_REJECTION_MAIL, recipients, paramMap);
  }

  /**
   * Shared parameters for the PR and PO rejection emails; the creation date is converted to the
   * Constants.IST zone before formatting.
   */
  private Map<String, Object> getProcurementParams(String rejectionReason, String code,
      String expenseComponent, String oldStatus, BigDecimal totalAmount, String lastUpdatedBy,
      Long createdTimestamp, String url) {
    Map<String, Object> paramMap = new HashMap<>();
    paramMap.put(parameterEntityCode, code);
    paramMap.put(parameterExpenseType, expenseComponent);
    paramMap.put(parameterUrl, url);
    paramMap.put(parameterTotalAmount, totalAmount);
    paramMap.put(parameterRejectedBy, lastUpdatedBy);
    paramMap.put(parameterRejectionReason, rejectionReason);
    paramMap.put(parameterCreationDate,
        new DateTime(createdTimestamp).withZone(Constants.IST).toString(DATE_FORMAT));
    paramMap.put(parameterStatus, oldStatus);
    return paramMap;
  }

  /**
   * A code starting with "PO", such as "PO123", selects poRfiBaseUrl; any other code, such as
   * "PR123", selects prRfiBaseUrl.
   */
  private Map<String, Object> getRFIParams(String remarks, String code) {
    Map<String, Object> paramMap = new HashMap<>(0);
    paramMap.put(parameterEntityCode, code);
    paramMap.put(parameterUrl, String
        .format(code.startsWith("PO") ? poRfiBaseUrl : prRfiBaseUrl,
            code));
    paramMap.put(parameterRemarks, remarks);
    // Requires a current UserContext; the name of the person raising the RFI is taken from it.
    paramMap.put(parameterRequesterName, UserContext.current().getUsername());
    return paramMap;
  }

  /**
   * Force-close parameters for a PR; the URL comes from prBaseUrl and the creation date arrives
   * already formatted.
   */
  private Map<String, Object> getPRForceCloseParams(String entityCode, String expenseType,
                                                    String creationDate, String itemCode,
                                                    String itemName, String approvedQuantity,
                                                    String poCreatedQuantity,
                                                    String closedQuantity, String closer){
    Map<String, Object> paramMap = new HashMap<>(0);
    paramMap.put(parameterExpenseType, expenseType);
    paramMap.put(parameterEntityCode, entityCode);
    paramMap.put(parameterUrl ,String.format(prBaseUrl, entityCode));
    paramMap.put(parameterCreationDate, creationDate);
    paramMap.put(parameterItemCode, itemCode);
    paramMap.put(parameterItemName, itemName);
    paramMap.put(parameterApprovedQuantity, approvedQuantity);
    paramMap.put(parameterPoCreatedQuantity, poCreatedQuantity);
    paramMap.put(parameterClosedQuantity, closedQuantity);
    paramMap.put(parameterCloser, closer);
    return paramMap;
  }

  /**
   * PO variant; it uses poBaseUrl and exposes ordered and GRN-shared quantities in place of
   * approved and PO-created ones.
   */
  private Map<String, Object> getPOForceCloseParams(String entityCode, String expenseType,
                                                    String creationDate, String itemCode,
                                                    String itemName, String orderedQuantity,
                                                    String grnSharedQuantity,
                                                    String closedQuantity, String closer){
    Map<String, Object> paramMap = new HashMap<>(0);
    paramMap.put(parameterExpenseType, expenseType);
    paramMap.put(parameterEntityCode, entityCode);
    paramMap.put(parameterUrl ,String.format(poBaseUrl, entityCode));
    paramMap.put(parameterCreationDate, creationDate);
    paramMap.put(parameterItemCode, itemCode);
    paramMap.put(parameterItemName, itemName);
    paramMap.put(parameterOrderedQuantity, orderedQuantity);
    paramMap.put(parameterGrnSharedQuantity, grnSharedQuantity);
    paramMap.put(parameterClosedQuantity, closedQuantity);
    paramMap.put(parameterCloser, closer);
    return paramMap;
  }


  /**
   * PO approval notice to the PO creator and to the given PR creators; a creator in both places is
   * listed twice.
   */
  public SendEmailRequest generatePOApprovalEmailRequest(PurchaseOrder purchaseOrder,
      Set<String> prCreators, String urlKey) {
    Map<String, Object> paramMap = new HashMap<>();
    paramMap.put(parameterEntityCode, purchaseOrder.getCode());
    paramMap.put(parameterExpenseType, purchaseOrder.getExpenseComponent());
    paramMap.put(parameterRevisionNumber, purchaseOrder.getRevisionNumber());
    paramMap.put(parameterUrl, String.format(poBaseApprovalUrl, urlKey));
    paramMap.put(parameterCreationDate,
        new DateTime(purchaseOrder.getCreatedTimestamp()).withZone(Constants.IST)
            .toString(DATE_FORMAT));
    List<String> recipients = new ArrayList<>();
    recipients.add(purchaseOrder.getCreatedBy());
    recipients.addAll(prCreators);
    // Revision 0 uses the first-approval template, and any later revision uses the revised one.
    String templateCode =
        purchaseOrder.getRevisionNumber() == 0 ? PO_APPROVAL : PO_APPROVAL_REVISED;
    return buildRequest(templateCode, recipients, paramMap);
  }
}
