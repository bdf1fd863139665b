/*
 * Declares the service contract for RlhFeederBook expense books. It covers lookups, paginated
 * filtered listings with per-status summaries, and edits to spot price, spot status, book type and
 * trip km. It also covers vendor and contract tagging, charge calculation for a trip code by km,
 * route km, weight or route weight, and creating or unregistering books from feeder data requests.
 * Most operations are keyed by a book code or a trip code.
 */
package com.dortavik.expense.billing.service.rlhfeeder;

import com.dortavik.compass.vendorcontractapi.dto.rlhfeeder.RlhFeederContractDTO;
import com.dortavik.expense.billing.dto.BillingAddressDetailDTO;
import com.dortavik.expense.billing.dto.BookDetailSummaryDTO;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookLiteDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.dto.rlhfeeder.RlhFeederAdHocChargeDTO;
import com.dortavik.expense.billing.dto.rlhfeeder.request.RlhBookTypeRequestDTO;
import com.dortavik.expense.billing.dto.rlhfeeder.request.RlhFeederDataRequestDTO;
import com.dortavik.expense.billing.dto.rlhfeeder.request.RlhSpotPriceRequestDTO;
import com.dortavik.expense.billing.dto.rlhfeeder.request.RlhSpotStatusRequestDTO;
import com.dortavik.expense.billing.dto.rlhfeeder.request.RlhTripKmRequestDTO;
import com.dortavik.expense.billing.dto.rlhfeeder.request.RlhVendorTagRequestDTO;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBook;
import com.dortavik.expense.billing.entity.mysql.rlhfeeder.RlhFeederBook;
import com.dortavik.expense.billing.enums.BookDetailSectionHeader;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.finance.response.PaginatedResponse;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface RlhFeederBookService {

  BookDetailSummaryDTO createSummary(String code);

  PaginatedResponse<ExpenseBookLiteDTO> getBooksByFilter(ExpenseBookFilterDTO filterDto, Integer pageNumber, Integer pageSize);

  Map<BookStatus, ExpenseBookSummaryDTO> getSummary(ExpenseBookFilterDTO filterDto);

  ExpenseBook get(String code);

  Object getSectionDetail(String code, BookDetailSectionHeader sectionHeader);

  RlhFeederAdHocChargeDTO updateSpotPrice(String code, RlhSpotPriceRequestDTO requestDto);

  RlhFeederAdHocChargeDTO updateSpotStatus(String code, RlhSpotStatusRequestDTO requestDto);

  void updateBookType(String code, RlhBookTypeRequestDTO requestDto);

  void tagCompassVendor(RlhVendorTagRequestDTO requestDto);

  /**
   * Saves a single book; the overload below takes a whole list of books.
   */
  void preProcessAndSave(RlhFeederBook rlhFeederBook);

  void preProcessAndSave(List<RlhFeederBook> rlhFeederBookList);

  void calculateKmBasedCharge(String tripCode);

  void calculateRouteKmBasedCharge(String tripCode);

  void calculateWeightBasedCharge(String tripCode);

  void calculateRouteWeightBasedCharge(String tripCode);

  void create(RlhFeederDataRequestDTO dto);

  void updateBookToSpot(String tripCode, String vendorCode);

  BillingAddressDetailDTO getBillingAddressDTO(String vendorCode);

  List<String> getMarketVendors();

  void updateTripKm(String code, RlhTripKmRequestDTO rlhTripKmRequestDTO);

  /**
   * The estimate service calls this before it sets the new status on the books, so each book still
   * holds its prior status here, and it passes null for userName.
   */
  void recordStatusTransition(List<RlhFeederBook> rentBooks, BookStatus toStatus, String userName);

  /**
   * Untagging takes only a start timestamp in millis, while tagging below takes a from/to window.
   */
  Set<String> fetchBookCodesToUnTagContract(String vendorCode, Long fromTimestampInMillis);

  Set<String> fetchBookCodesToTagContract(String vendorCode, Long fromTimestampInMillis, Long toTimestampInMillis);

  /**
   * The contract arrives as an Optional, so the vendor may have no contract to tag.
   */
  void updateContractTagging(String vendorCode, Optional<RlhFeederContractDTO> contractDTOOptional);

  void unregisterTrip(RlhFeederDataRequestDTO rlhFeederDataRequestDTO);
}
