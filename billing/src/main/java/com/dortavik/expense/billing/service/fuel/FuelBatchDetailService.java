/*
 * Declares the operations on fuel batches, mostly addressed by batch name. They cover viewing and
 * creating a batch from an ExpenseBookFilterDTO, name pattern search, entity and DTO conversion in
 * both directions, status changes, card detail upload, file downloads, and dissolving batches by
 * name or by id.
 */
package com.dortavik.expense.billing.service.fuel;

import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.fuel.FuelBatchDetailDTO;
import com.dortavik.expense.billing.entity.mysql.fuel.FuelBatchDetail;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.finance.entity.mongo.ImportLog;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

public interface FuelBatchDetailService {

  FuelBatchDetailDTO showBatchDetail(ExpenseBookFilterDTO filterDTO);

  List<String> getBatchNamesByPattern(String batchName, String status);

  FuelBatchDetailDTO createBatchDetail(ExpenseBookFilterDTO filterDTO);

  FuelBatchDetailDTO getBatchByBatchName(String batchName);

  FuelBatchDetailDTO convert(FuelBatchDetail batch);

  FuelBatchDetail convert(FuelBatchDetailDTO batchDTO);

  String changeStatus(String batchName, BookStatus status, Boolean forced);

  List<BookStatus.BookStatusDTO> getNextBatchStatus(BookStatus status);

  /**
   * Card details arrive as an uploaded MultipartFile, and the result is an ImportLog. The
   * downloads return raw bytes wrapped in a ResponseEntity so that HTTP headers can go with the
   * file.
   */
  ImportLog uploadCardDetails(String batchName, MultipartFile file);

  ResponseEntity<byte[]> downloadCardDetails(String batchName);

  ResponseEntity<byte[]> downloadPaymentSheet(String batchName);

  ResponseEntity<byte[]> downloadBatchFiles(String batchName);

  void dissolveBatch(List<String> batchNames);

  void dissolveBatchByIds(List<Long> ids);
}
