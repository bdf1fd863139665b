/*
 * Declares feeder book reads: a count, lite rows and summaries by filter. It also looks books up
 * by masterBillNumber, contractNumber, masterAwbNumber with consignor GST number and a date
 * window, or invoiceNumber with book type, dates and processing flag.
 */
package com.dortavik.expense.billing.dao;

import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.entity.mysql.rlhfeeder.RlhFeederBook;
import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederBookLiteDTO;
import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederBookType;

import java.util.List;
import java.util.Set;

public interface RlhFeederBookDao {
  Long getBookCount(ExpenseBookFilterDTO expenseBookFilterDTO);

  /**
   * Takes offset and noOfRecords rather than the pageSize and pageNo used by the other book DAOs.
   */
  List<RlhFeederBookLiteDTO> getBooksLite(ExpenseBookFilterDTO expenseBookFilterDTO, Integer offset, Integer noOfRecords);

  List<ExpenseBookSummaryDTO> getBookSummary(ExpenseBookFilterDTO expenseBookFilterDTO);

  List<RlhFeederBook> getBooksWithMarketVendor(String masterBillNumber);

  List<RlhFeederBook> getBooksWithContract(String contractNumber);

  List<RlhFeederBook> getBooks(String masterAwbNumber, String firstLegConsignorGstNumber, Long fromDate, Long toDate);

  List<RlhFeederBook> getBooks(String invoiceNumber, RlhFeederBookType rlhFeederBookType, Long invoiceFromDate, Long invoiceToDate, Boolean processedToDc);

  /**
   * Returns a Set, so a code appears at most once; this overload takes a nullable Boolean, while
   * the next takes a primitive boolean that cannot be null.
   */
  Set<String> getBookCodes(String externalChildNumber, RlhFeederBookType feederType, Long invoiceFromDate,
                           Long invoiceToDate, Boolean processedToDc);

  Set<String> getBookCodes(String externalChildNumber, String metaData, Long invoiceFromDate, Long invoiceToDate, boolean billedToDc);
}
