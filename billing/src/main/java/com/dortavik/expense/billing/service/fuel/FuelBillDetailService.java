/*
 * Declares the fuel bill operations. These include lookups of FuelBillDetail by site or contract
 * code within a start and end time with a note flag, provision amounts, create-or-update and note
 * upsert, single and bulk status changes, and batch membership. It also covers paginated and
 * summary views from an ExpenseBookFilterDTO, a matching lookup for uploads, a byte report, and
 * provision creation from payments.
 */
package com.dortavik.expense.billing.service.fuel;

import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookLiteDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.dto.FuelBillStatusChangeDTO;
import com.dortavik.expense.billing.dto.fuel.FuelBillDetailDTO;
import com.dortavik.expense.billing.dto.fuel.PaymentDetailDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.billing.entity.mysql.CommercialSlab;
import com.dortavik.expense.billing.entity.mysql.fuel.FuelBillDetail;
import com.dortavik.expense.billing.entity.mysql.fuel.FuelBillingTerm;
import com.dortavik.expense.billing.entity.mysql.fuel.FuelPaymentDetail;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.finance.response.PaginatedResponse;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;

public interface FuelBillDetailService {

  /**
   * The site-code and contract-code lookups share the same shape: a key, a start and end value as
   * Long, and a Boolean note flag.
   */
  List<FuelBillDetail> getFuelBillDetailBySiteCode(String siteCode, Long startDate, Long endDate, Boolean isNote);

  List<ProvisionSummaryDTO> getProvisionAmount(
      Long fromDate, Long toDate, Collection<BookStatus> statuses);

  List<FuelBillDetail> getFuelBillDetailByContractCode(String contractCode, Long startDate, Long endDate, Boolean isNote);

  /**
   * Takes the billing term and its commercial slabs alongside the bill, the same inputs that
   * applyBillingTerm and calculateDiscount accept, plus two Boolean flags.
   */
  FuelBillDetailDTO createOrUpdate(
      FuelBillDetailDTO fuelBillDetailDTO,
      FuelBillingTerm contract,
      List<CommercialSlab> commercialSlabs,
      Boolean createNewRowIfNoMatchFound,
      Boolean applyDiscount);

  FuelBillDetailDTO upsertNote(FuelBillDetailDTO fuelBillDetailDTO);

  void statusChange(FuelBillStatusChangeDTO fuelBillStatusChange);

  FuelBillDetail convertTOFuelBillDetailWithPaymentDetail(
      FuelBillDetailDTO fuelBillDetailDTO);

  FuelBillDetailDTO convert(FuelBillDetail fuelBillDetail);

  PaginatedResponse<ExpenseBookLiteDTO> getBooksByFilter(
      ExpenseBookFilterDTO filterDTO, Integer pageNo, Integer pageSize);

  void checkAndUpdateStatus(FuelBillDetail fuelBillDetail, FuelBillingTerm contract);

  /**
   * applyBillingTerm and calculateDiscount share one signature of term, bill and slabs, and
   * neither returns a value.
   */
  void applyBillingTerm(
      FuelBillingTerm contract, FuelBillDetail fuelBillDetail, List<CommercialSlab> commercialSlabs);

  void calculateDiscount(
      FuelBillingTerm contract, FuelBillDetail fuelBillDetail, List<CommercialSlab> commercialSlabs);

  Map<BookStatus, ExpenseBookSummaryDTO> getSummaryByFilter(
      ExpenseBookFilterDTO filterDTO);

  List<FuelBillDetail> saveDetails(List<FuelBillDetail> fuelBillDetails);

  FuelBillDetailDTO getFuelBillByBookCode(String bookCode);

  PaymentDetailDTO getPaymentByBookCode(String bookCode);

  /**
   * Bulk status update over book codes. It takes the current statuses next to the target status,
   * plus two Boolean flags, and returns an Integer.
   */
  Integer updateBillStatus(
      List<String> bookCodes,
      List<BookStatus> currentStatuses,
      BookStatus status,
      Boolean clearBatch,
      Boolean reversePaymentStatus);

  /**
   * Collects payment ids for the given book codes, filtered by a list of statuses and two Boolean
   * flags.
   */
  List<Long> getProvisionPaymentIds(
      List<String> bookCodes,
      List<BookStatus> contestedfulfillStatuses,
      Boolean isNote,
      Boolean isFulfill);

  List<FuelBillDetail> getByCodeAndStatusIn(List<String> bookCodes, List<BookStatus> statuses);

  Integer getCountByCodeAndStatusIn(List<String> bookCodes, List<BookStatus> statuses);

  void removeFromBatch(List<String> bookCodes, List<Long> whitelistedStatusIds);

  List<Long> getBatchIds(List<String> bookCodes);

  /**
   * Finds a single bill from five values at once: book code, pump code, bill number, regNumber and
   * vendor code.
   */
  FuelBillDetail getBillForUpload(
      String bookCode, String pumpCode, Long billNumber, String regNumber, String vendorCode);

  List<String> getBillCodesByBatchName(String batchName);

  Boolean isNote(String bookCode);

  ResponseEntity<byte[]> fuelBookReport(ExpenseBookFilterDTO filterDTO);

  /**
   * Provisions can be generated in bulk from payment ids, or from one FuelPaymentDetail with an
   * allowed delay given in days.
   */
  void generateProvisionForPaymentIds(List<Long> ids);

  void createProvisionFromFuelPaymentDetail(
      FuelPaymentDetail fuelPaymentDetail, Integer allowedDelayDays);
}
