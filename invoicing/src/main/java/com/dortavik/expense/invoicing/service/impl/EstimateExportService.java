/*
 * Turns estimate report rows into CSV text for an export. addHeaderLine supplies fifteen column
 * titles, and handleRow renders one EstimateReportDTO as a comma-separated line with its fields in
 * the same order. Both methods override hooks of AbstractExportService, and handleRow never reads
 * its filters or fixedFieldValues arguments.
 */
package com.dortavik.expense.invoicing.service.impl;

import com.dortavik.expense.invoicing.dto.EstimateReportDTO;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.utils.CommonUtils;
import com.dortavik.finance.enums.ResponseStatus;
import com.dortavik.finance.service.exports.ExportService;
import com.dortavik.finance.service.exports.impl.AbstractExportService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service(value = "estimateExportService")
public class EstimateExportService extends AbstractExportService implements ExportService {

  private static final Logger log = LoggerFactory.getLogger(EstimateExportService.class);

  @Override
  public String handleRow(Object row, String filters, Map<String, String> fixedFieldValues) {
    // Rejects a row of any other type, including null because instanceof is false for null, with
    // an internal-error exception instead of writing a line.
    if (!(row instanceof EstimateReportDTO)) {
      log.error("Unknown object passed to estimateExportService. Returning...");
      throw new ExpenseInvoicingException(ResponseStatus.INTERNAL_ERROR.getErrorCode(),
          "Internal error while handling rows!");
    }
    EstimateReportDTO estimate = (EstimateReportDTO) row;
    StringBuilder builder = new StringBuilder();
    // Each value is followed by a comma, and the order must match addHeaderLine; of the text
    // fields, only the vendor name is passed through escapeCsv.
    builder.append(estimate.getEstimateNumber()).append(",");
    builder.append(estimate.getExpenseType().getName()).append(",");
    builder.append(estimate.getEstimateType().getStr()).append(",");
    builder.append(CommonUtils.escapeCsv(estimate.getVendorName())).append(",");
    builder.append(estimate.getVendorCode()).append(",");
    // getNonNull wraps the optional values, such as the invoice id, the component count and the
    // amounts; the estimate number and enum fields are appended directly.
    builder.append(CommonUtils.getNonNull(estimate.getInvoiceId())).append(",");
    // The creation timestamp fills the Invoice Date column, using the same dd/MM/yyyy pattern as
    // the due date.
    builder.append(CommonUtils.getDate(estimate.getCreatedTimestamp(), "dd/MM/yyyy")).append(",");
    // Billed-from and billed-to are combined into the single Billing Period column.
    builder.append(CommonUtils.billingPeriod(estimate.getBilledFrom(), estimate.getBilledTo())).append(",");
    // The component count fills the "# of Atoms" column.
    builder.append(CommonUtils.getNonNull(estimate.getNumberOfComponents())).append(",");
    builder.append(CommonUtils.getNonNull(estimate.getTotalAdjustmentCharge())).append(",");
    builder.append(CommonUtils.getNonNull(estimate.getPreTaxAmount())).append(",");
    builder.append(CommonUtils.getNonNull(estimate.getTotalGst())).append(",");
    builder.append(CommonUtils.getNonNull(estimate.getTotalAmount())).append(",");
    builder.append(CommonUtils.getDate(estimate.getDueDate(), "dd/MM/yyyy")).append(",");
    builder.append(estimate.getStatus().getStr()).append(",");
    return builder.toString();
  }

  @Override
  public String addHeaderLine() {
    // Fifteen titles with no comma after the last one.
    return "Estimate ID,"
        + "Expense Type,"
        + "Type,"
        + "Vendor Name,"
        + "Vendor Code,"
        + "Invoice ID,"
        + "Invoice Date,"
        + "Billing Period,"
        + "# of Atoms,"
        + "Total Other Adjustments,"
        + "Pre-Tax Amount,"
        + "Total GST,"
        + "Total Amount,"
        + "Due Date,"
        + "Approval Status";
  }
}
