/*
 * Runs estimate and note report exports as background tasks. Each method fetches report rows from
 * its data service using the caller's filters and records the requesting user in the current user
 * context. It then builds a new export job in CREATED state addressed to that user and passes the
 * rows and the job to its export service. The two methods share no state beyond the injected
 * services, and each call makes its own job.
 */
package com.dortavik.expense.invoicing.service.impl;

import com.dortavik.expense.invoicing.dto.EstimateReportDTO;
import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.expense.invoicing.enums.EstimateType;
import com.dortavik.expense.invoicing.enums.NoteType;
import com.dortavik.expense.invoicing.service.AsyncReportService;
import com.dortavik.expense.invoicing.service.EstimateService;
import com.dortavik.expense.invoicing.service.notes.NoteService;
import com.dortavik.finance.context.UserContext;
import com.dortavik.finance.entity.mongo.ExportJob;
import com.dortavik.finance.enums.ExportStatus;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class AsyncReportServiceImpl implements AsyncReportService {

  /**
   * Supplies the rows for estimate reports; note reports come from noteService instead.
   */
  @Autowired private EstimateService estimateService;

  @Autowired private NoteService noteService;

  /**
   * The qualifier binds the bean named estimateExportService, so each report type gets its own
   * exporter.
   */
  @Autowired
  @Qualifier("estimateExportService")
  private EstimateExportService estimateExportService;

  @Autowired
  @Qualifier("noteExportService")
  private NoteExportService noteExportService;

  @Override
  @Async
  public void generateEstimateReport(
      EstimateType estimateType,
      List<ExpenseType> expenseTypes,
      List<String> vendorCodes,
      List<String> estimateNumbers,
      List<EstimateStatus> statuses,
      List<String> actualNumbers,
      BigDecimal minAmount,
      BigDecimal maxAmount,
      List<String> noteNumbers,
      NoteType noteType,
      Long createdFrom,
      Long createdTo,
      Long dueDateFrom,
      Long dueDateTo,
      String userName) {
    // Each filter list, amount bound and timestamp range is passed straight through to the
    // estimate query.
    List<EstimateReportDTO> estimates =
        estimateService.getEstimateReportDTOs(
            expenseTypes,
            vendorCodes,
            estimateNumbers,
            statuses,
            actualNumbers,
            minAmount,
            maxAmount,
            createdFrom,
            createdTo,
            dueDateFrom,
            dueDateTo);
    // The same userName string fills both the username and the email of the current context, and
    // also the job's creator and recipients.
    UserContext.current().setUsername(userName);
    UserContext.current().setEmail(userName);
    // A fresh job is made for every request, and its timestamp is taken in epoch milliseconds
    // after the query has finished.
    final ExportJob exportJob = new ExportJob();
    exportJob.setStatus(ExportStatus.CREATED);
    exportJob.setCreatedBy(userName);
    exportJob.setRecipients(userName);
    exportJob.setCreatedTimestamp(System.currentTimeMillis());
    estimateExportService.executeExport(estimates, exportJob);
  }

  @Override
  @Async
  public void generateNoteReport(
      EstimateType estimateType,
      List<ExpenseType> expenseTypes,
      List<String> vendorCodes,
      List<String> estimateNumbers,
      List<EstimateStatus> statuses,
      List<String> actualNumbers,
      BigDecimal minAmount,
      BigDecimal maxAmount,
      List<String> noteNumbers,
      NoteType noteType,
      Long createdFrom,
      Long createdTo,
      Long dueDateFrom,
      Long dueDateTo,
      String userName) {
    // The note query takes noteType as an extra trailing filter, but its rows still come back as
    // EstimateReportDTO.
    List<EstimateReportDTO> estimates =
        noteService.getNoteReportDTOs(
            expenseTypes,
            vendorCodes,
            estimateNumbers,
            statuses,
            actualNumbers,
            minAmount,
            maxAmount,
            createdFrom,
            createdTo,
            dueDateFrom,
            dueDateTo,
            noteType);
    // Sets the context and builds the job in the same way as the estimate path, differing only in
    // the exporter that receives them.
    UserContext.current().setUsername(userName);
    UserContext.current().setEmail(userName);
    final ExportJob exportJob = new ExportJob();
    exportJob.setStatus(ExportStatus.CREATED);
    exportJob.setCreatedBy(userName);
    exportJob.setRecipients(userName);
    exportJob.setCreatedTimestamp(System.currentTimeMillis());
    noteExportService.executeExport(estimates, exportJob);
  }
}
