/*
 * Renders note report rows as CSV text for the shared export machinery. addHeaderLine gives
 * fifteen column titles, and handleRow turns one EstimateReportDTO into fifteen comma-separated
 * values in the same order.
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

@Service("noteExportService")
public class NoteExportService extends AbstractExportService implements ExportService {

	private static final Logger log = LoggerFactory.getLogger(NoteExportService.class);
	
	/**
	 * Any object other than an EstimateReportDTO is logged and rejected with an internal-error
	 * ExpenseInvoicingException. Every value, including the last, is followed by a comma, so a row
	 * ends with a trailing comma while the header does not.
	 */
	public String handleRow(Object obj, String separator, Map<String, String> map) {
		StringBuilder builder = new StringBuilder();
		if (!(obj instanceof EstimateReportDTO)) {
			log.error("Unknown object passed to estimateExportService. Returning...");
      throw new ExpenseInvoicingException(ResponseStatus.INTERNAL_ERROR.getErrorCode(),"Internal error while handling rows!");
		}
		EstimateReportDTO dto = (EstimateReportDTO) obj;
    builder.append(dto.getEstimateNumber()).append(",");
    builder.append(dto.getExpenseType().getName()).append(",");
    builder.append(dto.getEstimateType().getStr()).append(",");
    // Only the vendor name is CSV-escaped and other text is written raw. Values not wrapped in
    // getNonNull, such as the estimate number, appear as the text null when absent, and a null
    // expense type, estimate type or status throws NullPointerException.
    builder.append(CommonUtils.escapeCsv(dto.getVendorName())).append(",");
    builder.append(dto.getVendorCode()).append(",");
    builder.append(CommonUtils.getNonNull(dto.getInvoiceId())).append(",");
    // Both dates in the row use the dd/MM/yyyy pattern, with the day first.
    builder.append(CommonUtils.getDate(dto.getCreatedTimestamp(),"dd/MM/yyyy")).append(",");
    builder.append(CommonUtils.billingPeriod(dto.getBilledFrom(),dto.getBilledTo())).append(",");
    builder.append(CommonUtils.getNonNull(dto.getNumberOfComponents())).append(",");
    builder.append(CommonUtils.getNonNull(dto.getTotalAdjustmentCharge())).append(",");
    builder.append(CommonUtils.getNonNull(dto.getPreTaxAmount())).append(",");
    builder.append(CommonUtils.getNonNull(dto.getTotalGst())).append(",");
    builder.append(CommonUtils.getNonNull(dto.getTotalAmount())).append(",");
    builder.append(CommonUtils.getDate(dto.getDueDate(),"dd/MM/yyyy")).append(",");
    builder.append(dto.getStatus().getStr()).append(",");
		return builder.toString();
	}

	/**
	 * Titles follow the order in which handleRow writes values. The first and sixth titles are
	 * both Note ID, labelling the estimate number and the invoice id columns.
	 */
	public String addHeaderLine() {
		StringBuilder builder = new StringBuilder();
    builder.append("Note ID").append(",");
    builder.append("Expense Type").append(",");
    builder.append("Type").append(",");
    builder.append("Vendor Name").append(",");
    builder.append("Vendor Code").append(",");
    builder.append("Note ID").append(",");
    builder.append("Note Date").append(",");
    builder.append("Billing Period").append(",");
    builder.append("# of Atoms").append(",");
    builder.append("Total Other Adjustments").append(",");
    builder.append("Pre-Tax Amount").append(",");
    builder.append("Total GST").append(",");
    builder.append("Total Amount").append(",");
    builder.append("Due Date").append(",");
    builder.append("Approval Status");
		return builder.toString();
	}

}
