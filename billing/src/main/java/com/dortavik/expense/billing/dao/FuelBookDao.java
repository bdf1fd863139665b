/*
 * Declares fuel book reads by filter, which return counts, pages, summaries and report rows. It
 * also declares batch work that tags bills to a FuelBatchDetail, changes their status, sums
 * amounts per site and removes or untags them again. Status updates select rows by book codes,
 * starting statuses and starting flags.
 */
package com.dortavik.expense.billing.dao;

import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.dto.FuelNotificationDTO;
import com.dortavik.expense.billing.dto.fuel.FuelBatchDetailDTO;
import com.dortavik.expense.billing.dto.fuel.FuelBookLiteDTO;
import com.dortavik.expense.billing.dto.fuel.FuelBookReportDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.billing.entity.mysql.fuel.FuelBatchDetail;
import com.dortavik.expense.billing.enums.BookStatus;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface FuelBookDao {

  Long getFuelBookCountByFilter(ExpenseBookFilterDTO expenseBookFilterDTO);

  List<FuelBookLiteDTO> getFuelBookByFilter(ExpenseBookFilterDTO expenseBookFilterDTO, Integer pageSize, Integer pageNo);

  List<ExpenseBookSummaryDTO> getBookSummaryByFilter(ExpenseBookFilterDTO expenseBookFilterDTO);

  FuelBatchDetailDTO showBatchDetailByFilter(ExpenseBookFilterDTO expenseBookFilterDTO);

  void associateFuelBillToBatch(ExpenseBookFilterDTO expenseBookFilterDTO,
                                FuelBatchDetail fuelBatchDetail);

  /**
   * Same signature as the only method of SequenceDao.
   */
  int getAndUpdateNextSequence(String serialSequence, String principalConstraint);

  List<Long> changeFuelBillStatus(FuelBatchDetail batchDetail, BookStatus toStatus, Long vendorId);

  Map<String, BigDecimal> getSiteCodeVsAmount(String batchCode);

  /**
   * Takes the same code, from-status and from-flag arguments as getProvisionPaymentIds below, so
   * both can address one selection.
   */
  Integer updateBillStatus(List<String> fuelBookCodes, List<BookStatus> fromStatusList, BookStatus toStatus, Boolean fromBillingFlag, Boolean fromAutoInvoicingFlag);

  List<Long> getProvisionPaymentIds(List<String> fuelBookCodes, List<BookStatus> fromStatusList, Boolean fromBillingFlag, Boolean fromAutoInvoicingFlag);

  /**
   * One overload selects by book codes and batch-detail ids and sets a target status; the other
   * takes bill ids alone.
   */
  Integer removeFromBatch(List<String> fuelBookCodes, List<Long> fuelBatchDetailIds, BookStatus toStatus);

  Integer removeFromBatch(List<Long> fuelBillIds);

  Integer unTagPaidBillsOnStatusChange(Long batchId);

  /**
   * This overload narrows the batch by transaction numbers.
   */
  Integer unTagPaidBillsOnStatusChange(Long batchId, List<String> transactionNumbers);

  List<String> getSiteCodesFromBatch(Long batchId);

  List<FuelNotificationDTO> getFuelBillForNotification(String batchCode);

  List<FuelBookReportDTO> getFuelBookReportData(ExpenseBookFilterDTO expenseBookFilterDTO);

  /**
   * Accepts any Collection of statuses, where the other book DAOs take a List.
   */
  List<ProvisionSummaryDTO> getProvisionSummaryDTO(Long fromId, Long toId, Collection<BookStatus> fromStatusList);
}
