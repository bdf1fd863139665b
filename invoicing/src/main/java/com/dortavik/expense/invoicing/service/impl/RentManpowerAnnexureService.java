/*
 * Builds CSV annexures for rent and manpower estimates and for the notes raised against them,
 * returning them as plain strings. Each annexure is a block of label,value summary rows, then the
 * caller's header line, then one row per component for an estimate or one row per charge
 * difference for a note. All methods are static. The note summary constructs its own
 * StateCacheServiceImpl to turn state ISO codes into state names. Dates are written as dd/MM/yyyy;
 * names go through CommonUtils.escapeCsv, while codes and amounts are appended as they are.
 */
package com.dortavik.expense.invoicing.service.impl;

import com.dortavik.expense.billing.dto.invoicing.InvoicingComponentDTO;
import com.dortavik.expense.invoicing.dto.notes.ComponentChangeDetailDTO;
import com.dortavik.expense.invoicing.entity.mysql.Estimate;
import com.dortavik.expense.invoicing.entity.mysql.notes.Note;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.service.StateCacheService;
import com.dortavik.expense.invoicing.utils.CommonUtils;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class RentManpowerAnnexureService {

  /**
   * The summary already ends with a newline and another one is appended, so an empty line
   * separates the summary block from the header; the header is the caller's and should match the
   * six component columns.
   */
  public static String getAnnexureCsv(
      Estimate estimate, List<InvoicingComponentDTO> componentDTOs, String header) {
    StringBuilder annexureCsv = new StringBuilder();

    annexureCsv.append(estimateSummary(estimate)).append("\n");
    annexureCsv.append(header).append("\n");
    // The estimate's expense type decides which component date each row shows.
    annexureCsv.append(estimateComponents(componentDTOs, estimate.getExpenseType()));

    return annexureCsv.toString();
  }

  /**
   * Row dates are chosen by the note's expense type, while the billing period and the state codes
   * in the summary come from the estimate.
   */
  public static String getNoteAnnexureCsv(
      Note note,
      Estimate estimate,
      List<InvoicingComponentDTO> componentDTOs,
      List<ComponentChangeDetailDTO> componentChangeDetailDTOs,
      String header) {
    StringBuilder annexureCsv = new StringBuilder();

    annexureCsv.append(noteSummary(note, estimate)).append("\n");
    annexureCsv.append(header).append("\n");
    annexureCsv.append(
        changeComponentDetails(componentDTOs, componentChangeDetailDTOs, note.getExpenseType()));

    return annexureCsv.toString();
  }

  /**
   * One line per component with six columns: date, OU name, OU code, rate, total adjustment and
   * pre-tax amount. The rate is the monthly rental when it is non-null, otherwise the daily labour
   * cost; e.g. rental null and labour 500 gives 500.
   */
  private static String estimateComponents(
      List<InvoicingComponentDTO> componentDTOs, ExpenseType expenseType) {
    StringBuilder componentDetail = new StringBuilder();
    componentDTOs.forEach(
        component -> {
          componentDetail
              .append(CommonUtils.getDate(getDateByExpense(expenseType, component), "dd/MM/yyyy"))
              .append(",");
          componentDetail.append(CommonUtils.escapeCsv(component.getOuName())).append(",");
          componentDetail.append(CommonUtils.escapeCsv(component.getOuCode())).append(",");
          componentDetail
              .append(
                  CommonUtils.getNonNull(
                      component.getMonthlyRental() != null
                          ? component.getMonthlyRental()
                          : component.getDailyLabourCost()))
              .append(",");
          componentDetail
              .append(CommonUtils.getNonNull(component.getTotalAdjustment()))
              .append(",");
          componentDetail
              .append(CommonUtils.getNonNull(component.getPreTaxAmount()))
              .append("\n");
        });
    return componentDetail.toString();
  }

  private static String changeComponentDetails(
      List<InvoicingComponentDTO> componentDTOs,
      List<ComponentChangeDetailDTO> componentChangeDetailDTOs,
      ExpenseType expenseType) {
    // Components are keyed by book code for the lookup below; two components with the same book
    // code make Collectors.toMap throw IllegalStateException.
    Map<String, InvoicingComponentDTO> invoicingComponentDTOMap =
        componentDTOs
            .stream()
            .collect(Collectors.toMap(InvoicingComponentDTO::getBookCode, Function.identity()));
    StringBuilder componentChangeDetail = new StringBuilder();
    // One CSV line is written for each charge difference of each change of each component, e.g.
    // two changes with three differences each give six lines for that component.
    componentChangeDetailDTOs.forEach(
        componentChangeDetailDTO -> {
          InvoicingComponentDTO invoicingComponentDTO =
              invoicingComponentDTOMap.get(componentChangeDetailDTO.getComponentCode());
          // A change whose component code has no matching component aborts the whole annexure, not
          // just that line.
          if (invoicingComponentDTO == null) {
            throw new ExpenseInvoicingException(
                "InvoicingComponentDTO not found for book code["
                    + componentChangeDetailDTO.getComponentCode()
                    + "]");
          }
          List<ComponentChangeDetailDTO.ChangeDetailDTO> changeDetailDTOs =
              componentChangeDetailDTO.getChanges();
          changeDetailDTOs.forEach(
              changeDetailDTO -> {
                List<ComponentChangeDetailDTO.ChargeDifference> chargeDifferences =
                    changeDetailDTO.getChargeDifferences();
                chargeDifferences.forEach(
                    chargeDifference -> {
                      // Ten columns per line: component date, OU name, OU code, component pre-tax
                      // amount, change date, title-cased charge type, old charge, new charge,
                      // difference and note type name.
                      componentChangeDetail
                          .append(
                              CommonUtils.getDate(
                                  getDateByExpense(expenseType, invoicingComponentDTO),
                                  "dd/MM/yyyy"))
                          .append(",");
                      componentChangeDetail
                          .append(CommonUtils.escapeCsv(invoicingComponentDTO.getOuName()))
                          .append(",");
                      componentChangeDetail
                          .append(CommonUtils.escapeCsv(invoicingComponentDTO.getOuCode()))
                          .append(",");
                      componentChangeDetail
                          .append(
                              CommonUtils.getNonNull(invoicingComponentDTO.getPreTaxAmount()))
                          .append(",");
                      componentChangeDetail
                          .append(
                              CommonUtils.getDate(changeDetailDTO.getUpdateTimestamp(), "dd/MM/yyyy"))
                          .append(",");
                      componentChangeDetail
                          .append(
                              CommonUtils.getNonNull(
                                  CommonUtils.enumToTitleCase(chargeDifference.getChargeType())))
                          .append(",");
                      componentChangeDetail
                          .append(CommonUtils.getNonNull(chargeDifference.getOldCharge()))
                          .append(",");
                      componentChangeDetail
                          .append(CommonUtils.getNonNull(chargeDifference.getNewCharge()))
                          .append(",");
                      // The difference is the new charge minus the old one, e.g. old 1000 and new
                      // 1200 give 200, and a lowered charge gives a negative value.
                      BigDecimal differenceAmount =
                          chargeDifference.getNewCharge().subtract(chargeDifference.getOldCharge());
                      componentChangeDetail
                          .append(CommonUtils.getNonNull(differenceAmount))
                          .append(",");
                      componentChangeDetail.append(changeDetailDTO.getNoteType().name()).append("\n");
                    });
              });
        });
    return componentChangeDetail.toString();
  }

  /**
   * Estimate summary rows; the two billing-state rows are always written with empty values here,
   * while noteSummary fills them in.
   */
  private static String estimateSummary(Estimate estimate) {
    StringBuilder builder = new StringBuilder();
    builder.append("Vendor Name").append(",").append(CommonUtils.escapeCsv(estimate.getVendorName())).append("\n");
    builder.append("Vendor Code").append(",").append(estimate.getVendorCode()).append("\n");
    builder.append("Expense Type").append(",").append(estimate.getExpenseType().getName()).append("\n");
    builder.append("Estimate ID").append(",").append(estimate.getEstimateNumber()).append("\n");
    builder.append("Estimate Date").append(",").append(CommonUtils.getDate(estimate.getEstimateDate(), "dd/MM/yyyy")).append("\n");
    builder
        .append("Billing Period")
        .append(",")
        .append(CommonUtils.billingPeriod(estimate.getBilledFrom(), estimate.getBilledTo()))
        .append("\n");
    builder.append("Vendor Billing State").append(",").append("").append("\n");
    builder.append("Globex Billing State").append(",").append("").append("\n");
    builder
        .append("Pre-Tax Amount")
        .append(",")
        .append(CommonUtils.getNonNull(estimate.getBaseAmount()))
        .append("\n");
    // Total GST is IGST + UGST + CGST + SGST, e.g. 0 + 0 + 90 + 90 gives 180; each part is added
    // directly, so all four must be set.
    builder
        .append("Total GST")
        .append(",")
        .append(
            CommonUtils.getNonNull(
                estimate.getIgst().add(estimate.getUgst()).add(estimate.getCgst()).add(estimate.getSgst())))
        .append("\n");
    builder
        .append("Total Amount")
        .append(",")
        .append(CommonUtils.getNonNull(estimate.getTotalAmount()))
        .append("\n");
    return builder.toString();
  }

  private static String noteSummary(Note note, Estimate estimate) {
    // A fresh StateCacheServiceImpl is built with new on each call, because this class is static
    // and has nothing injected.
    StateCacheService stateCacheService = new StateCacheServiceImpl();
    StringBuilder builder = new StringBuilder();
    builder.append("Vendor Name").append(",").append(CommonUtils.escapeCsv(note.getVendorName())).append("\n");
    builder.append("Vendor Code").append(",").append(note.getVendorCode()).append("\n");
    builder.append("Expense Type").append(",").append(note.getExpenseType().getName()).append("\n");
    builder.append("Estimate ID").append(",").append(note.getEstimateNumber()).append("\n");
    builder.append("Note ID").append(",").append(note.getNoteNumber()).append("\n");
    builder.append("Note Type").append(",").append(note.getNoteType().getStr()).append("\n");
    // The row is labelled Estimate Date, but it holds the note date.
    builder.append("Estimate Date").append(",").append(CommonUtils.getDate(note.getNoteDate(), "dd/MM/yyyy")).append("\n");
    builder
        .append("Billing Period")
        .append(",")
        .append(CommonUtils.billingPeriod(estimate.getBilledFrom(), estimate.getBilledTo()))
        .append("\n");
    // A state name is looked up only for a non-blank ISO code; otherwise the cell is left empty.
    builder
        .append("Vendor Billing State")
        .append(",")
        .append(
            StringUtils.isNotBlank(estimate.getVendorStateCode())
                ? stateCacheService
                    .getStateDetailsByStateIsoCode(estimate.getVendorStateCode())
                    .getName()
                : "")
        .append("\n");
    builder
        .append("Globex Billing State")
        .append(",")
        .append(
            StringUtils.isNotBlank(estimate.getDortavikStateCode())
                ? stateCacheService
                    .getStateDetailsByStateIsoCode(estimate.getDortavikStateCode())
                    .getName()
                : "")
        .append("\n");
    builder
        .append("Pre-Tax Amount")
        .append(",")
        .append(CommonUtils.getNonNull(note.getBaseAmount()))
        .append("\n");
    builder
        .append("Total GST")
        .append(",")
        .append(
            CommonUtils.getNonNull(
                note.getIgst().add(note.getUgst()).add(note.getCgst()).add(note.getSgst())))
        .append("\n");
    builder
        .append("Total Amount")
        .append(",")
        .append(CommonUtils.getNonNull(note.getTotalAmount()))
        .append("\n");
    return builder.toString();
  }

  /**
   * For every rent expense type the component's rent date is used, and for any other type its
   * plain date; both are Long values that CommonUtils.getDate formats.
   */
  private static Long getDateByExpense(
      ExpenseType expenseType, InvoicingComponentDTO invoicingComponentDTO) {
    if (ExpenseType.getAllRentExpenseTypes().contains(expenseType)) {
      return invoicingComponentDTO.getRentDate();
    }
    return invoicingComponentDTO.getDate();
  }
}
