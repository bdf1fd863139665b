/*
 * Builds and maintains billing books for feeder trips. A trip upsert creates a book holding trip
 * data, a billing address, a route or spot charge and a fuel surcharge (FSC); later calls change
 * its type, contract, recorded kilometres, spot price or vendor. Kilometre and weight commercials
 * are priced over a whole batch of books, so single-book paths only mark a batch dirty. Separate
 * batch entry points then price the pool, split it across the batch's books by kilometres, weight
 * or freight, refresh each FSC and mark the batch clean. Charge changes flow through one charge
 * writer that builds change logs, and saves made through the pre-processing step recompute status
 * and total and record status transitions with the approval service.
 */
package com.dortavik.expense.billing.service.rlhfeeder.impl;

import static com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.RlhFeederBaseChargeCriteria.FIXED_KM;
import static com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.RlhFeederBaseChargeCriteria.FIXED_ROUTE;
import static com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.RlhFeederBaseChargeCriteria.VARIABLE_WEIGHT;
import static com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.RlhFeederWeightType.ACTUAL;
import static com.dortavik.expense.billing.enums.BookStatus.DATA_MISSING;
import static com.dortavik.expense.billing.enums.BookStatus.READY_FOR_BILLING;
import static com.dortavik.expense.billing.enums.LockNamespace.RLH_FEEDER_BOOK;
import static com.dortavik.expense.billing.enums.LockNamespace.RLH_FEEDER_UPSERT;
import static com.dortavik.expense.billing.enums.rent.AdjustmentChargeReason.AUTOMATED_ADJUSTMENT;
import static com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederChargeType.ADHOC_SPOT_CHARGE;
import static com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederChargeType.FSC_CHARGE;
import static com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederChargeType.ROUTE_CHARGE;
import static com.dortavik.expense.billing.utils.CommonUtils.areAllNonZeroPositiveValues;
import static com.dortavik.expense.billing.utils.CommonUtils.getAsStringOrEmptyString;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.lang.Math.min;
import static java.lang.String.format;
import static java.math.BigDecimal.ZERO;
import static java.math.RoundingMode.HALF_UP;
import static java.util.Collections.emptyList;
import static java.util.Comparator.comparing;
import static java.util.Optional.ofNullable;
import static org.apache.commons.collections.CollectionUtils.isNotEmpty;

import com.google.common.collect.Sets;
import com.dortavik.compass.vendorcontractapi.dto.CommercialSlabDTO;
import com.dortavik.compass.vendorcontractapi.dto.rlhfeeder.RlhFeederContractDTO;
import com.dortavik.compass.vendorcontractapi.dto.rlhfeeder.RlhFeederFscCommercialDTO;
import com.dortavik.compass.vendorcontractapi.dto.rlhfeeder.RlhFeederKmCommercialDTO.RlhFeederKmVehicleCommercialDTO;
import com.dortavik.compass.vendorcontractapi.dto.rlhfeeder.RlhFeederRouteCommercialDTO;
import com.dortavik.compass.vendorcontractapi.dto.rlhfeeder.RlhFeederRouteCommercialDTO.RouteKmChargeCommercial;
import com.dortavik.compass.vendorcontractapi.dto.rlhfeeder.RlhFeederRouteCommercialDTO.RouteWeightChargeCommercial;
import com.dortavik.compass.vendorcontractapi.dto.rlhfeeder.RlhFeederVehicleDTO;
import com.dortavik.compass.vendorcontractapi.dto.rlhfeeder.RouteDTO;
import com.dortavik.compass.vendorcontractapi.dto.rlhfeeder.RouteDTO.RouteNodeDTO;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.RlhFeederBaseChargeCriteria;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.RlhFeederFallbackChargeCriteria;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.RlhFeederKmChargeType;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.RlhFeederWeightChargeType;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.RlhFeederWeightSlabType;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.RlhFeederWeightType;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.fsc.FscApplicability;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.fsc.FscBaseDieselRateDerivation;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.fsc.FscBillingDieselRateDerivation;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.fsc.FscBillingPeriod;
import com.dortavik.compass.vendorcontractapi.enums.rlhfeeder.fsc.FscToleranceApplicability;
import com.dortavik.expense.billing.annotation.Lock;
import com.dortavik.expense.billing.annotation.Locks;
import com.dortavik.expense.billing.cache.ICacheFactory;
import com.dortavik.expense.billing.client.MetaStoreClient;
import com.dortavik.expense.billing.client.VMSServiceClient;
import com.dortavik.expense.billing.client.VendorContractServiceClient;
import com.dortavik.expense.billing.constants.DurationConstants;
import com.dortavik.expense.billing.dao.RlhFeederBookDao;
import com.dortavik.expense.billing.dao.SequenceDao;
import com.dortavik.expense.billing.dto.BillingAddressDetailDTO;
import com.dortavik.expense.billing.dto.BookDetailSummaryDTO;
import com.dortavik.expense.billing.dto.BookDetailSummaryRowDTO;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookLiteDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.dto.internal.RlhContractTagEventDTO;
import com.dortavik.expense.billing.dto.rent.BookAdjustmentChargeDTO;
import com.dortavik.expense.billing.dto.rlhfeeder.RlhFeederAdHocChargeDTO;
import com.dortavik.expense.billing.dto.rlhfeeder.RlhFeederFuelSurchargeDTO;
import com.dortavik.expense.billing.dto.rlhfeeder.RlhFeederRouteChargeDTO;
import com.dortavik.expense.billing.dto.rlhfeeder.RlhFeederTripDTO;
import com.dortavik.expense.billing.dto.rlhfeeder.RlhFeederVendorDTO;
import com.dortavik.expense.billing.dto.rlhfeeder.request.RlhBookTypeRequestDTO;
import com.dortavik.expense.billing.dto.rlhfeeder.request.RlhFeederDataRequestDTO;
import com.dortavik.expense.billing.dto.rlhfeeder.request.RlhSpotPriceRequestDTO;
import com.dortavik.expense.billing.dto.rlhfeeder.request.RlhSpotStatusRequestDTO;
import com.dortavik.expense.billing.dto.rlhfeeder.request.RlhTripKmRequestDTO;
import com.dortavik.expense.billing.dto.rlhfeeder.request.RlhVendorTagRequestDTO;
import com.dortavik.expense.billing.entity.mysql.BatchChargeMetadata;
import com.dortavik.expense.billing.entity.mysql.BillingAddressDetail;
import com.dortavik.expense.billing.entity.mysql.ChangeLog;
import com.dortavik.expense.billing.entity.mysql.ChangeLogComponent;
import com.dortavik.expense.billing.entity.mysql.ChangeLogDetail;
import com.dortavik.expense.billing.entity.mysql.ConsignmentDetails;
import com.dortavik.expense.billing.entity.mysql.base.BaseConsignmentChargeEntity;
import com.dortavik.expense.billing.entity.mysql.base.BaseEntity;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBook;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBookCharge;
import com.dortavik.expense.billing.entity.mysql.rlhfeeder.RlhFeederBook;
import com.dortavik.expense.billing.entity.mysql.rlhfeeder.RlhFeederBookCharge;
import com.dortavik.expense.billing.entity.mysql.rlhfeeder.RlhFeederFscCharge;
import com.dortavik.expense.billing.entity.mysql.rlhfeeder.RlhFeederTrip;
import com.dortavik.expense.billing.enums.BookDetailSectionHeader;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.enums.InternalEventType;
import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederBookLiteDTO;
import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederBookType;
import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederChargeType;
import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederSpotStatus;
import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederVendorType;
import com.dortavik.expense.billing.event.producer.KafkaEventProducer;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.repository.mysql.rlhfeeder.RlhFeederBookRepository;
import com.dortavik.expense.billing.service.BatchChargeMetadataService;
import com.dortavik.expense.billing.service.BillingAddressDetailService;
import com.dortavik.expense.billing.service.ChangeLogService;
import com.dortavik.expense.billing.service.ExpenseService;
import com.dortavik.expense.billing.service.impl.StateCacheService;
import com.dortavik.expense.billing.service.partner.ConsignmentDetailService;
import com.dortavik.expense.billing.service.rlhfeeder.RlhFeederBookService;
import com.dortavik.expense.billing.service.rlhfeeder.RlhMarketVendorService;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.pojo.EntityAction;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;
import com.dortavik.meta.constants.DieselSource;
import com.dortavik.meta.dtos.DieselMasterResponseDTO;
import com.dortavik.vms.dtos.SiteDTO;
import com.dortavik.vms.dtos.VendorDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.assertj.core.util.Lists;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Spring service whose collaborators are injected through the Lombok-generated constructor. All of
 * its own fields are final, so every piece of mutable state lives in the injected services and in
 * the book entities passed from method to method.
 */
@Service
@Slf4j
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class RlhFeederBookServiceImpl implements RlhFeederBookService {

  /**
   * Used only by generateCode, to draw the next sequence number for an entity and activity type.
   */
  private final SequenceDao sequenceDao;
  /**
   * Supplies the bearer token for the contract and vendor service calls, and maps vehicle ids,
   * vehicle names, vendor names and OU names for display and matching.
   */
  private final ICacheFactory cacheFactory;
  private final ExpenseService expenseService;
  private final MetaStoreClient metaStoreClient;
  private final VMSServiceClient vmsServiceClient;
  private final ChangeLogService changeLogService;
  private final RlhFeederBookDao rlhFeederBookDao;
  private final StateCacheService stateCacheService;
  private final KafkaEventProducer kafkaEventProducer;
  private final EntityApprovalService entityApprovalService;
  private final RlhMarketVendorService rlhMarketVendorService;
  private final RlhFeederBookRepository rlhFeederBookRepository;
  private final ConsignmentDetailService consignmentDetailService;
  /**
   * Each markBatchDirty call names a contract, an optional route code and a trip start time. The
   * batch jobs read the batch metadata by id and call markMetadataClean once they have finished
   * with it.
   */
  private final BatchChargeMetadataService batchChargeMetadataService;
  private final VendorContractServiceClient vendorContractServiceClient;
  private final BillingAddressDetailService billingAddressDetailService;

  /**
   * Loads the book, failing when it is absent but ignoring the billing flag, and returns one row
   * per section. The order of the calls below is the order the rows appear in the response.
   */
  @Override
  @Transactional
  public BookDetailSummaryDTO createSummary(String bookCode) {
    RlhFeederBook rlhFeederBook = get(bookCode, TRUE, FALSE, null);
    BookDetailSummaryDTO bookDetailSummaryDTO = new BookDetailSummaryDTO();
    bookDetailSummaryDTO.setSummaryRows(new ArrayList<>());
    bookDetailSummaryDTO.getSummaryRows().add(
        populateSummaryRow(BookDetailSectionHeader.INVOICE_DETAILS, rlhFeederBook));
    bookDetailSummaryDTO.getSummaryRows().add(
        populateSummaryRow(BookDetailSectionHeader.ROUTE_CHARGES, rlhFeederBook));
    bookDetailSummaryDTO.getSummaryRows().add(
        populateSummaryRow(BookDetailSectionHeader.ADHOC_CHARGES, rlhFeederBook));
    bookDetailSummaryDTO.getSummaryRows().add(
        populateSummaryRow(BookDetailSectionHeader.FUEL_SURCHARGE, rlhFeederBook));
    bookDetailSummaryDTO.getSummaryRows().add(
        populateSummaryRow(BookDetailSectionHeader.ADDITIONAL_CHARGES, rlhFeederBook));
    bookDetailSummaryDTO.getSummaryRows().add(
        populateSummaryRow(BookDetailSectionHeader.THC_DETAILS, rlhFeederBook));
    bookDetailSummaryDTO.getSummaryRows().add(
        populateSummaryRow(BookDetailSectionHeader.VENDOR_DETAILS, rlhFeederBook));
    return bookDetailSummaryDTO;
  }

  /**
   * Every row starts with isDataMissing false and gets a value only for charge sections. Invoice
   * data is missing when there is no billing address or its vendor address code is blank. Ad-hoc
   * data is missing only for non-contracted books whose spot charges total zero or less. Fuel data
   * defers to the FSC entity's own check. Additional charges are all charges whose type is not
   * route, ad-hoc spot or FSC, for example an automated adjustment. Trip and vendor rows carry
   * neither a value nor a flag.
   */
  private BookDetailSummaryRowDTO populateSummaryRow(BookDetailSectionHeader header,
      RlhFeederBook rlhFeederBook) {
    BookDetailSummaryRowDTO bookDetailSummaryRowDTO =
        BookDetailSummaryRowDTO.builder().sectionName(header)
            .sectionDisplayName(header.getDisplayName()).isDataMissing(FALSE).build();

    List<String> staticChargeTypes = Lists.newArrayList(ROUTE_CHARGE.name(),
        ADHOC_SPOT_CHARGE.name(), FSC_CHARGE.name());

    switch (header) {
      case INVOICE_DETAILS:
        bookDetailSummaryRowDTO.setIsDataMissing(
            rlhFeederBook.getBillingAddressDetail() == null || StringUtils
                .isBlank(rlhFeederBook.getBillingAddressDetail().getVendorAddressCode()));
        break;
      case ROUTE_CHARGES:
        bookDetailSummaryRowDTO.setSectionValue(getAsStringOrEmptyString(
            getTotalChargeOfType(rlhFeederBook.getBookCharges(), ROUTE_CHARGE.name())));
        break;
      case ADHOC_CHARGES:
        BigDecimal adHocCharges =
            getTotalChargeOfType(rlhFeederBook.getBookCharges(), ADHOC_SPOT_CHARGE.name());
        bookDetailSummaryRowDTO.setSectionValue(getAsStringOrEmptyString(adHocCharges));
        if (RlhFeederBookType.CONTRACTED == rlhFeederBook.getBookType()) {
          bookDetailSummaryRowDTO.setIsDataMissing(FALSE);
        } else {
          bookDetailSummaryRowDTO.setIsDataMissing(adHocCharges.compareTo(BigDecimal.ZERO) <= 0);
        }
        break;
      case FUEL_SURCHARGE:
        bookDetailSummaryRowDTO.setSectionValue(getAsStringOrEmptyString(
            getTotalChargeOfType(rlhFeederBook.getBookCharges(), FSC_CHARGE.name())));
        // Relies on every book having an FSC entity; create attaches one before it adds any
        // charge.
        bookDetailSummaryRowDTO.setIsDataMissing(rlhFeederBook.getFscCharge().isDataMissing());
        break;
      case ADDITIONAL_CHARGES:
        bookDetailSummaryRowDTO.setSectionValue(getAsStringOrEmptyString(
            getTotalChargeOfTypeNotIn(rlhFeederBook.getBookCharges(), staticChargeTypes)));
        break;
      case THC_DETAILS:
        break;
      case VENDOR_DETAILS:
        break;
      default:
        break;
    }
    return bookDetailSummaryRowDTO;
  }

  /**
   * Sums the amount of every charge whose type string matches, whether the charge is active or
   * not, starting from zero. An empty list therefore gives 0. It differs from accumulateCharge,
   * which skips inactive charges.
   */
  private BigDecimal getTotalChargeOfType(List<RlhFeederBookCharge> charges, String chargeType) {
    return charges.stream()
        .filter(charge -> chargeType.equals(charge.getChargeType()))
        .map(ExpenseBookCharge::getChargeAmount)
        .reduce(BigDecimal.ZERO, BigDecimal::add);
  }

  /**
   * Loop counterpart of getTotalChargeOfType: adds every charge whose type is not in the list. An
   * empty charge list gives zero.
   */
  private BigDecimal getTotalChargeOfTypeNotIn(List<RlhFeederBookCharge> charges,
      List<String> chargeTypesNot) {
    BigDecimal totalCharges = BigDecimal.ZERO;

    for (RlhFeederBookCharge charge : charges) {
      if (!chargeTypesNot.contains(charge.getChargeType())) {
        totalCharges = totalCharges.add(charge.getChargeAmount());
      }
    }
    return totalCharges;
  }

  /**
   * Counts first and queries rows only when the count is positive. The page argument is one-based
   * and is shifted to zero-based for the DAO, so page 1 reads the first page. Before returning,
   * vehicle ids are replaced by display names and contracted books lose their spot status.
   */
  @Override
  public PaginatedResponse<ExpenseBookLiteDTO> getBooksByFilter(ExpenseBookFilterDTO expenseBookFilterDTO,
      Integer page, Integer size) {
    Long count = rlhFeederBookDao.getBookCount(expenseBookFilterDTO);
    if (count > 0) {
      List<RlhFeederBookLiteDTO> rlhFeederBookLiteDTOs = rlhFeederBookDao.getBooksLite(expenseBookFilterDTO, page - 1, size);
      updateVehicleTypeToDisplayNames(rlhFeederBookLiteDTOs);
      sanitizeSpotStatus(rlhFeederBookLiteDTOs);
      return new PaginatedResponse(rlhFeederBookLiteDTOs, count, page, size);
    } else {
      return new PaginatedResponse<>(new ArrayList<>(), count, page, size);
    }
  }

  private void sanitizeSpotStatus(List<RlhFeederBookLiteDTO> rlhFeederBookLiteDTOs) {
    /* Setting spot status to null for Contracted books */
    rlhFeederBookLiteDTOs.stream()
        .filter(rlhBook -> RlhFeederBookType.CONTRACTED.equals(rlhBook.getBookType()))
        .forEach(rlhBook -> rlhBook.setSpotStatus(null));
  }

  private void updateVehicleTypeToDisplayNames(
      List<RlhFeederBookLiteDTO> rlhFeederBookLiteDTOS) {
    rlhFeederBookLiteDTOS.forEach(rlhFeederBookLiteDTO -> rlhFeederBookLiteDTO
        .setVehicleType(cacheFactory.getVehicleNameById(rlhFeederBookLiteDTO.getVehicleType())));
  }

  /**
   * Returns an entry for every status the RLH feeder expense type summarises. Statuses the DAO
   * returned nothing for are filled with a zero count and zero amount, so those keys are never
   * absent. Collectors.toMap throws IllegalStateException if the DAO returns two rows with the
   * same status.
   */
  @Override
  public Map<BookStatus, ExpenseBookSummaryDTO> getSummary(ExpenseBookFilterDTO expenseBookFilterDTO) {
    List<ExpenseBookSummaryDTO> summaryDTOList = rlhFeederBookDao.getBookSummary(expenseBookFilterDTO);
    Map<BookStatus, ExpenseBookSummaryDTO> statusVsSummary = summaryDTOList.stream().collect(
        Collectors.toMap(ExpenseBookSummaryDTO::getStatus, dto -> dto));
    Map<BookStatus, ExpenseBookSummaryDTO> finalMap = new HashMap<>();
    // iterating over all the possible statuses.
    for (BookStatus status : BookStatus.getSummaryStatusByExpenseType(ExpenseType.RLH_FEEDER)) {
      if (!statusVsSummary.containsKey(status)) {
        finalMap.put(status,
            ExpenseBookSummaryDTO.builder().count(0L)
                .status(status)
                .amount(BigDecimal.ZERO)
                .build());
      } else {
        finalMap.put(status, statusVsSummary.get(status));
      }
    }
    return finalMap;
  }

  /**
   * Plain lookup of an active book by code, with no checks; it can return null.
   */
  @Override
  public ExpenseBook get(String code) {
    return rlhFeederBookRepository.findByCodeAndIsActiveIsTrue(code);
  }

  /**
   * Checked lookup used by most entry points. With failFast, a missing book throws; without it,
   * null is returned. With checkBillingFlag, a book whose billing flag is set is rejected with the
   * 'undergoing billing' message. A non-null bookType demands that exact type: updateSpotPrice
   * passes SPOT, so a contracted book throws 'Book X is not ...'.
   */
  public RlhFeederBook get(String code, boolean failFast, boolean checkBillingFlag, RlhFeederBookType bookType) {
    RlhFeederBook book = rlhFeederBookRepository
        .findByCodeAndIsActiveIsTrue(code);
    if(book == null && failFast) {
      throw new ExpenseBillingException("No Book exists with code " + code);
    }
    if (book != null && checkBillingFlag && book.getBillingFlag()) {
      throw new ExpenseBillingException(format("Book %s is undergoing billing. Please update later", code));
    }
    if (book != null && bookType != null && bookType != book.getBookType()) {
      throw new ExpenseBillingException(format("Book %s is not %s", code, bookType.getDisplayName()));
    }
    return book;
  }

  /**
   * Without a stored address, returns a DTO carrying only the book and vendor codes. Otherwise it
   * converts the stored address and sets the DTO's book and vendor codes from the book, so the DTO
   * always shows the book's current codes.
   */
  private BillingAddressDetailDTO getBillingAddressDTO(RlhFeederBook rlhFeederBook) {
    if (rlhFeederBook.getBillingAddressDetail() == null) {
      return BillingAddressDetailDTO.builder()
          .bookCode(rlhFeederBook.getCode())
          .vendorCode(rlhFeederBook.getVendorCode())
          .build();
    }
    BillingAddressDetailDTO billingAddressDetailDTO =
        billingAddressDetailService.convert(rlhFeederBook.getBillingAddressDetail());
    billingAddressDetailDTO.setBookCode(rlhFeederBook.getCode());
    billingAddressDetailDTO.setVendorCode(rlhFeederBook.getVendorCode());
    return billingAddressDetailDTO;
  }

  /**
   * Maps a section header to its detail builder. Each builder returns a different DTO type, hence
   * the Object return type. The book is loaded with failFast, so an unknown code throws.
   */
  @Override
  @Transactional
  public Object getSectionDetail(String bookCode, BookDetailSectionHeader header) {
    RlhFeederBook rlhFeederBook = get(bookCode, TRUE, FALSE, null);
    if (rlhFeederBook == null) {
      return null;
    }
    switch (header) {
      case INVOICE_DETAILS:
        return getBillingAddressDTO(rlhFeederBook);
      case ROUTE_CHARGES:
        return getRouteDetail(rlhFeederBook);
      case ADHOC_CHARGES:
        return getAdhocChargeDetail(rlhFeederBook);
      case FUEL_SURCHARGE:
        return getFuelSurchargeDetail(rlhFeederBook);
      case ADDITIONAL_CHARGES:
        return getAdditionalCharges(rlhFeederBook);
      case THC_DETAILS:
        return getTripDetails(rlhFeederBook);
      case VENDOR_DETAILS:
        return getVendorDetails(rlhFeederBook);
      default:
        return null;
    }
  }

  /**
   * Only spot books whose billing flag is clear. The caller sends the spot price it last saw, and
   * compareTo is used, so 100 and 100.00 count as equal. A mismatch means the stored price has
   * changed since the caller read it, and the update is refused.
   */
  @Override
  @Transactional
  public RlhFeederAdHocChargeDTO updateSpotPrice(String bookCode,
      RlhSpotPriceRequestDTO spotPriceDTO) {
    RlhFeederBook book = get(bookCode, TRUE, TRUE, RlhFeederBookType.SPOT);
    if (book.getTrip().getSpotCharge().compareTo(spotPriceDTO.getCurrentSpotPrice()) != 0) {
      throw new ExpenseBillingException("Current amount mismatch");
    }
    // Writing the ad-hoc spot charge through updateCharge saves its change log at once, copies the
    // price onto the trip, and moves the spot status to APPROVED as a side effect.
    updateCharge(book, spotPriceDTO.getUpdatedSpotPrice(), ADHOC_SPOT_CHARGE, TRUE, "System",
        "Spot Price Update", TRUE);
    preProcessAndSave(book);
    return getAdhocChargeDetail(book);
  }

  /**
   * Batch form of the save step. It recomputes status and total for each book, sends all resulting
   * status transitions in one call, then saves every book. A null or empty list returns without
   * touching the repository. Unlike the single-book overload, it does not check the billing flag.
   */
  @Override
  @Transactional
  public void preProcessAndSave(List<RlhFeederBook> books) {
    if (CollectionUtils.isEmpty(books)) return;
    List<EntityAction> entityActions = new ArrayList<>();
    books.forEach(book -> {
      EntityAction entityAction =
          preProcess(
              book, book.getBillingAddressDetail(), book.getBookCharges(), book.getFscCharge());
      if (entityAction != null) {
        entityActions.add(entityAction);
      }
    });
    if (isNotEmpty(entityActions)) {
      entityApprovalService.recordTransitions(entityActions);
    }
    rlhFeederBookRepository.saveAll(books);
  }

  /**
   * Batch job for contracts priced on pooled kilometres. The metadata must still be dirty and must
   * cover at least one book, otherwise the method returns. The contract is read from the first
   * book's contract code, so every book in the batch is taken to share that contract. Books are
   * grouped by their stored vehicle type id, and each vehicle commercial prices only its own
   * group. Groups without a commercial keep their charges but are still re-saved.
   */
  @Override
  @Transactional
  public void calculateKmBasedCharge(String metadataId) {
    // Validate Metadata
    List<RlhFeederBook> books = validateMetadataAndGetBooks(metadataId);
    if (CollectionUtils.isEmpty(books)) {
      return;
    }
    // Group books by vehicle type
    MultiValueMap<String, RlhFeederBook> booksByVehicle =
        new LinkedMultiValueMap<>();
    // LinkedMultiValueMap keeps vehicle types in first-seen order and appends each book, so one
    // key holds every book of that vehicle type.
    books.forEach(book -> booksByVehicle.add(book.getTrip().getRlhVehicleType(), book));

    // Fetch Contract
    RlhFeederContractDTO contractDTO = getContract(books.get(0).getContractCode());
    log.info("Got contract {}", contractDTO);

    List<ChangeLog> changeLogs = new ArrayList<>();
    for (RlhFeederKmVehicleCommercialDTO vehicleCommercialDTO : contractDTO.getCommercialDTO()
        .getKmCommercialDTO().getVehicleCommercialDTOs()) {
      log.info("Vehicle Commercial DTO {}", vehicleCommercialDTO);
      String vehicleType = vehicleCommercialDTO.getVehicleType();
      if (booksByVehicle.containsKey(vehicleType)) {
        List<ChangeLog> partChangeLogs =
            doCalculateKmBasedCharge(
                booksByVehicle.get(vehicleType),
                vehicleCommercialDTO.getChargeType(),
                vehicleCommercialDTO.getCharges(),
                vehicleCommercialDTO.getTotalKm(),
                vehicleCommercialDTO.getSlabs(),
                vehicleCommercialDTO.getAdditionalChargePerKm());
        if (isNotEmpty(partChangeLogs)) {
          changeLogs.addAll(partChangeLogs);
        }
        // FSC is recomputed after the route charge because it is derived from the book's route
        // charge total.
        List<ChangeLog> fscChangeLogs = calculateFscCharge(booksByVehicle.get(vehicleType),
            contractDTO.getCommercialDTO().getFscCommercialDTO());
        if (isNotEmpty(fscChangeLogs)) {
          changeLogs.addAll(fscChangeLogs);
        }
      }
    }
    preProcessAndSave(books);
    if (isNotEmpty(changeLogs)) {
      changeLogService.saveAll(changeLogs);
    }
    // The metadata is cleaned only after the books and change logs are saved. A failure before
    // this line leaves the batch dirty, so a later run recomputes it.
    batchChargeMetadataService.markMetadataClean(Long.parseLong(metadataId));
  }

  /**
   * For each book, takes the current route charge total as the freight base and recomputes the FSC
   * from the commercial. A null result means the commercial carries no FSC terms, and that book's
   * FSC charge is left as it is. The logs are returned unsaved so the caller can persist them
   * together with the books.
   */
  private List<ChangeLog> calculateFscCharge(List<RlhFeederBook> rlhFeederBooks,
      RlhFeederFscCommercialDTO fscCommercialDTO) {
    List<ChangeLog> changeLogs = new ArrayList<>();
    for (RlhFeederBook rlhFeederBook : rlhFeederBooks) {
      log.info("Re-calculating fsc charge for {}", rlhFeederBook.getCode());
      BigDecimal routeCharges = getTotalChargeOfType(rlhFeederBook.getBookCharges(), ROUTE_CHARGE.name());
      BigDecimal fscCharge = calculateFscCharge(rlhFeederBook,
          fscCommercialDTO, routeCharges, rlhFeederBook.getTrip().getTripStartTimestamp());
      log.info("Recalculated fsc charge as {}", fscCharge);
      if (fscCharge == null) continue;
      ChangeLog changeLog = updateCharge(
          rlhFeederBook, fscCharge, FSC_CHARGE, TRUE, "System", "Route charge update", FALSE);
      if (changeLog != null) changeLogs.add(changeLog);
    }
    return changeLogs;
  }

  /**
   * Route-level twin of calculateKmBasedCharge. The metadata carries the route code, the contract
   * comes from the metadata rather than the first book, and both the kilometre commercial and the
   * FSC commercial come from the matching route.
   */
  @Override
  @Transactional
  public void calculateRouteKmBasedCharge(String metadataId) {
    log.info("Accumulating Route Km Charge for metadata {}", metadataId);
    // Fetch Metadata
    BatchChargeMetadata metadata =
        batchChargeMetadataService
            .get(Long.parseLong(metadataId))
            .orElseThrow(
                () -> new ExpenseBillingException("Batch Charge Metadata missing"));

    log.info("Fetching books");
    // Validate Metadata
    List<RlhFeederBook> books = validateMetadataAndGetBooks(metadata);
    log.info("Fetched books");
    if (CollectionUtils.isEmpty(books)) return;

    log.info("Found books for charge accumulation {}", books.stream().map(ExpenseBook::getCode).collect(Collectors.toSet()));

    // Fetch Contract
    RlhFeederContractDTO contractDTO = getContract(metadata.getContractCode());

    Optional<RlhFeederRouteCommercialDTO> routeCommercialDTO =
        fetchRelevantRouteCommercial(contractDTO, metadata.getRouteCode());
    // With no route of that code in the contract the method returns before markMetadataClean, so
    // the metadata stays dirty.
    if (!routeCommercialDTO.isPresent()) {
      log.info("No Route found with code {} in contract {}",
          metadata.getRouteCode(), metadata.getContractCode());
      return;
    }

    RouteKmChargeCommercial kmChargeCommercial = routeCommercialDTO.get().getKmChargeCommercial();
    log.info("KmCharge commercial {}", kmChargeCommercial);

    // Calculate Charge
    List<ChangeLog> changeLogs =
        doCalculateKmBasedCharge(books,
            kmChargeCommercial.getChargeType(),
            kmChargeCommercial.getCharges(),
            kmChargeCommercial.getTotalKm(),
            kmChargeCommercial.getSlabs(),
            kmChargeCommercial.getAdditionalChargePerKm());
    log.info("Change Logs {}", changeLogs);
    List<ChangeLog> fscChangeLogs = calculateFscCharge(books,
        routeCommercialDTO.get().getFscCommercialDTO());
    if (isNotEmpty(fscChangeLogs)) {
      changeLogs.addAll(fscChangeLogs);
    }
    log.info("Change logs after fsc recalculation {}", changeLogs);

    // Persist updates
    preProcessAndSave(books);
    if (isNotEmpty(changeLogs)) {
      changeLogService.saveAll(changeLogs);
    }
    batchChargeMetadataService.markMetadataClean(Long.parseLong(metadataId));
  }

  /**
   * Pools the kilometres of all books, prices the pool once, then gives each book its share. Books
   * with no recorded kilometres count as zero and receive a zero share.
   */
  private List<ChangeLog> doCalculateKmBasedCharge(List<RlhFeederBook> books,
      RlhFeederKmChargeType chargeType,
      BigDecimal fixedCharges,
      Integer maxFixedKm,
      List<CommercialSlabDTO> slabs, BigDecimal additionalPerKmCharge) {
    log.info("Calculating km based charge for {} {} {} {} {}",
        chargeType, fixedCharges, maxFixedKm, slabs, additionalPerKmCharge);
    // Calculate total km
    BigDecimal totalKmRun = books.stream()
        .map(book -> book.getTrip().getTripKmRecorded())
        .filter(Objects::nonNull)
        .reduce(BigDecimal.ZERO, BigDecimal::add);
    log.info("Total Km Run {}", totalKmRun);
    // A pool of zero or less changes nothing and produces no log. Returning here also keeps the
    // divisions below from dividing by zero.
    if (totalKmRun.compareTo(BigDecimal.ZERO) <= 0) {
      return Collections.emptyList();
    }
    BigDecimal totalKmCharge = BigDecimal.ZERO;
    BigDecimal maxKm = BigDecimal.ZERO;

    // Calculate fixed charge
    switch (chargeType) {
      // FIXED: the flat charge covers up to maxFixedKm, or zero km when that is absent. Example:
      // 5000 covering 1000 km, 4 per extra km and 1200 km run gives 5000 + 200 × 4 = 5800.
      case FIXED:
        totalKmCharge = totalKmCharge.add(fixedCharges);
        maxKm = ofNullable(maxFixedKm).map(BigDecimal::valueOf).orElse(BigDecimal.ZERO);
        break;
      // Sorting by lower bound mutates the commercial's own slab list. Every slab wholly below the
      // pool (to < km) and the slab holding it (from < km ≤ to) adds its value, and maxKm ends as
      // the last slab's upper bound. Example: slabs 0–100:1000, 100–200:500, 200–300:400 with 250
      // km give 1000 + 500 + 400 = 1900 and maxKm 300, with no excess.
      case SLAB_BASED:
        slabs.sort(comparing(CommercialSlabDTO::getFrom));
        for (CommercialSlabDTO slab : slabs) {
          if (slab.getTo().compareTo(totalKmRun) < 0
              || (slab.getTo().compareTo(totalKmRun) >= 0
              && slab.getFrom().compareTo(totalKmRun) < 0)) {
            totalKmCharge = totalKmCharge.add(slab.getValue());
          }
          maxKm = slab.getTo();
        }
        break;
    }
    log.info("Max Km  {}", maxKm);

    // Calculate additional charge
    if (totalKmRun.compareTo(maxKm) > 0) {
      // Only kilometres beyond maxKm are charged extra. With 350 km on the slabs above, the charge
      // is 1900 + 50 × additionalPerKmCharge.
      BigDecimal extraKm = totalKmRun.subtract(maxKm);
      totalKmCharge = totalKmCharge.add(extraKm.multiply(additionalPerKmCharge));
    }
    log.info("Total Km Charge {}", totalKmCharge);

    // Record charges
    List<ChangeLog> changeLogs = new ArrayList<>();
    for (RlhFeederBook rlhFeederBook : books) {
      log.info("Calculating individual charge of book {} with km {} ",
          rlhFeederBook.getCode(), rlhFeederBook.getTrip().getTripKmRecorded());
      // A share is totalKmCharge × bookKm / poolKm, rounded to two places HALF_UP. 1900 over books
      // of 150 and 100 km gives 1140.00 and 760.00. Because of rounding, the shares need not add
      // up exactly to the total: 100 over three equal books gives 33.33 each.
      BigDecimal weightedKmCharge = totalKmCharge.multiply(
          ofNullable(rlhFeederBook.getTrip().getTripKmRecorded()).orElse(ZERO))
          .divide(totalKmRun, 2, HALF_UP);
      log.info("Weighted Km Charge for book {} is {} ",
          rlhFeederBook.getCode(), weightedKmCharge);
      // Logs are built but not saved here (saveChangeLog false). A null result means no change and
      // is dropped.
      ChangeLog changeLog = updateCharge(rlhFeederBook, weightedKmCharge, ROUTE_CHARGE, TRUE,
          "System", "Weighted KM Charge", FALSE);
      if (changeLog != null) changeLogs.add(changeLog);
    }
    return changeLogs;
  }

  /**
   * Weight-pooled batch job. It gathers every cnote of every book, loads the consignment details
   * once and builds per-cnote weight and freight maps. It then prices the whole batch from the
   * contract's weight slabs and gives each book its share before refreshing FSC and saving. As in
   * the kilometre job, the contract comes from the first book and the metadata is cleaned last.
   */
  @Override
  @Transactional
  public void calculateWeightBasedCharge(String metadataId) {
    // Validate Metadata
    List<RlhFeederBook> books = validateMetadataAndGetBooks(metadataId);
    if (CollectionUtils.isEmpty(books)) {
      return;
    }
    // Fetch Contract
    RlhFeederContractDTO contractDTO = getContract(books.get(0).getContractCode());

    // Load Weight Data
    List<String> cnotes = new ArrayList<>();
    books.forEach(book -> cnotes.addAll(book.getTrip().getCnotes()));
    List<ConsignmentDetails> consignmentDetails = consignmentDetailService.getConsignments(cnotes);

    // Build Map
    Map<String, BigDecimal> weightMap =
        buildWeightMap(consignmentDetails, contractDTO.getCommercialDTO()
            .getWeightCommercialDTO().getWeightType());
    Map<String, BigDecimal> freightMap = buildFreightMap(consignmentDetails);
    // One total is computed for the whole batch; doCalculateWeightCharge then splits it using the
    // same two maps.
    BigDecimal totalWeightCharge =
        getTotalWeightCharge(
            contractDTO.getCommercialDTO().getWeightCommercialDTO().getSlabs(),
            contractDTO.getCommercialDTO().getWeightCommercialDTO().getSlabType(),
            contractDTO.getCommercialDTO().getWeightCommercialDTO().getChargeType(),
            weightMap,
            freightMap
        );
    List<ChangeLog> changeLogs = new ArrayList<>();
    books.forEach(
        book -> {
          ChangeLog changeLog = doCalculateWeightCharge(book,
              totalWeightCharge,
              contractDTO.getCommercialDTO().getWeightCommercialDTO().getChargeType(),
              freightMap, weightMap);
          if (changeLog != null) changeLogs.add(changeLog);
        }
    );
    // Calculate fsc charge
    List<ChangeLog> fscChangeLogs = calculateFscCharge(books,
        contractDTO.getCommercialDTO().getFscCommercialDTO());
    if (isNotEmpty(fscChangeLogs)) {
      changeLogs.addAll(fscChangeLogs);
    }
    preProcessAndSave(books);
    if (isNotEmpty(changeLogs)) {
      changeLogService.saveAll(changeLogs);
    }
    batchChargeMetadataService.markMetadataClean(Long.parseLong(metadataId));
  }

  /**
   * Route-level twin of the weight job. Contract and route come from the metadata, and the weight
   * commercial and FSC commercial come from the matching route. A missing route returns early and
   * leaves the metadata dirty.
   */
  @Override
  @Transactional
  public void calculateRouteWeightBasedCharge(String metadataId) {
    log.info("Accumulating Route Weight Charge for metadata {}", metadataId);
    // Fetch Metadata
    BatchChargeMetadata metadata =
        batchChargeMetadataService
            .get(Long.parseLong(metadataId))
            .orElseThrow(
                () -> new ExpenseBillingException("Batch Charge Metadata missing"));

    log.info("Fetching books");
    // Validate Metadata
    List<RlhFeederBook> books = validateMetadataAndGetBooks(metadata);
    log.info("Fetched Books");
    if (CollectionUtils.isEmpty(books)) return;

    log.info("Found books for route weight charge accumulation {}", books.stream().map(ExpenseBook::getCode).collect(Collectors.toSet()));

    // Fetch Contract
    RlhFeederContractDTO contractDTO = getContract(metadata.getContractCode());

    Optional<RlhFeederRouteCommercialDTO> routeCommercialDTO =
        fetchRelevantRouteCommercial(contractDTO, metadata.getRouteCode());
    if (!routeCommercialDTO.isPresent()) {
      log.info("No Route found with code {} in contract {}",
          metadata.getRouteCode(), metadata.getContractCode());
      return;
    }

    RouteWeightChargeCommercial weightChargeCommercial = routeCommercialDTO.get().getWeightChargeCommercial();
    log.info("Weight Charge commercial {}", weightChargeCommercial);

    // Load Weight Data
    List<String> cnotes = new ArrayList<>();
    books.forEach(book -> cnotes.addAll(book.getTrip().getCnotes()));
    log.info("Cnotes {}", cnotes);
    List<ConsignmentDetails> consignmentDetails = consignmentDetailService.getConsignments(cnotes);

    Map<String, BigDecimal> weightMap =
        buildWeightMap(consignmentDetails, weightChargeCommercial.getWeightType());
    log.info("Weight Map {}", weightMap);
    Map<String, BigDecimal> freightMap = buildFreightMap(consignmentDetails);
    log.info("Freight Map {}", freightMap);
    BigDecimal totalWeightCharge =
        getTotalWeightCharge(
            weightChargeCommercial.getSlabs(),
            weightChargeCommercial.getSlabType(),
            weightChargeCommercial.getChargeType(),
            weightMap,
            freightMap
        );
    log.info("Total Weight Charge {}", totalWeightCharge);
    List<ChangeLog> changeLogs = new ArrayList<>();
    books.forEach(
        book -> {
          ChangeLog changeLog = doCalculateWeightCharge(book,
              totalWeightCharge,
              weightChargeCommercial.getChargeType(),
              freightMap, weightMap);
          if (changeLog != null) changeLogs.add(changeLog);
        }
    );

    // Calculate fsc charge
    List<ChangeLog> fscChangeLogs = calculateFscCharge(books,
        routeCommercialDTO.get().getFscCommercialDTO());
    if (isNotEmpty(fscChangeLogs)) {
      changeLogs.addAll(fscChangeLogs);
    }
    preProcessAndSave(books);
    if (isNotEmpty(changeLogs)) {
      changeLogService.saveAll(changeLogs);
    }
    batchChargeMetadataService.markMetadataClean(Long.parseLong(metadataId));
  }

  /**
   * Returns the first route commercial whose code equals routeCode, or empty when none matches. A
   * null route code finds nothing, because equals(null) is false.
   */
  private Optional<RlhFeederRouteCommercialDTO> fetchRelevantRouteCommercial(
      RlhFeederContractDTO contractDTO, String routeCode) {
      return contractDTO.getCommercialDTO().getRouteCommercialDTOs()
        .stream()
        .filter(routeComm -> routeComm.getCode().equals(routeCode))
        .findFirst();
  }


  /**
   * Maps each cnote to its basic freight. Collectors.toMap throws IllegalStateException on a
   * repeated cnote and NullPointerException on a null freight, so the consignment list must hold
   * each cnote once, with a value.
   */
  private Map<String, BigDecimal> buildFreightMap(
      List<ConsignmentDetails> consignmentDetails) {
    return consignmentDetails.stream()
        .collect(
            Collectors.toMap(
                ConsignmentDetails::getCnote, BaseConsignmentChargeEntity::getBasicFreight));
  }

  /**
   * Uses actual weight when the weight type is ACTUAL, and charged weight for any other type,
   * including null. The toMap rules on duplicates and nulls are the same as for the freight map.
   */
  private Map<String, BigDecimal> buildWeightMap(List<ConsignmentDetails> consignmentDetails,
      RlhFeederWeightType weightType) {
    return consignmentDetails.stream().collect(Collectors.toMap(ConsignmentDetails::getCnote,
        cd -> ACTUAL.equals(weightType) ? cd.getActualWeight() : cd.getChargedWeight()));
  }

  /**
   * Upsert entry for a trip event. The lock uses the same namespace and trip-id key as
   * unregisterTrip. If a non-dormant book already exists for the trip, only its cnotes are
   * replaced. Otherwise a new book is built: it starts in DATA_MISSING with the billing, orphan
   * and auto-invoicing flags off.
   */
  @Override
  @Transactional
  @Locks(
      value = {
        @Lock(
            ns = RLH_FEEDER_UPSERT,
            timeoutInSeconds = 0L,
            key = "#{#args[0].tripId}"
        )
      }
  )
  public void create(RlhFeederDataRequestDTO requestDTO) {

    /* Check if a book with this trip ID exist and is not DORMANT */
    Optional<RlhFeederBook> existingBook = getBookByTripIdExcludeDormant(requestDTO.getTripId());
    if (existingBook.isPresent()) {
      updateBook(existingBook.get(), requestDTO);
      return;
    }

      RlhFeederBook rlhFeederBook = new RlhFeederBook();
      rlhFeederBook.setVendorType(requestDTO.getVendorType());
      rlhFeederBook.setVendorCode(requestDTO.getVendorCode());
      rlhFeederBook.setMarketVendorName(requestDTO.getMarketVendorName());
      // The code comes from a per-activity sequence; see generateCode for the format.
      rlhFeederBook.setCode(generateCode(EntityType.RLH_FEEDER_BOOK.name(),
          requestDTO.getActivityType().name()));
      rlhFeederBook.setTripId(requestDTO.getTripId());
      rlhFeederBook.setStatus(BookStatus.DATA_MISSING);
      rlhFeederBook.setBillingFlag(FALSE);
      rlhFeederBook.setIsOrphan(FALSE);
      rlhFeederBook.setAutoInvoicingFlag(FALSE);
      // Runs before the contract lookup. For a market vendor name it may replace the book's vendor
      // code with a registered one, but validateBookType still reads the vendor code from the
      // request.
      registerMarketVendorAndSetVendorCode(rlhFeederBook);
      // May rewrite the request: a contracted trip with no matching commercial becomes SPOT with a
      // zero spot price. The book type is therefore read from the request only after this call.
      RlhFeederContractDTO contractDTO = validateBookType(requestDTO);
      rlhFeederBook.setBookType(requestDTO.getBookType());
      createTripData(requestDTO, rlhFeederBook);
      setVendorBillingAddress(rlhFeederBook, requestDTO, contractDTO);
      // The FSC entity is attached before any charge because both branches below read or write it.
      rlhFeederBook.setFscCharge(new RlhFeederFscCharge());
      rlhFeederBook.getFscCharge().setRlhFeederBook(rlhFeederBook);
      // A null contract means the book is spot, either as requested or after the downgrade.
      // Charges are added with addCharge rather than updateCharge, so the spot status stays
      // PENDING_OPS_APPROVAL instead of moving to APPROVED.
      if (contractDTO == null) {
        // Book is spot. Set appropriate status
        rlhFeederBook.getTrip().setSpotCharge(requestDTO.getSpotPrice());
        rlhFeederBook.setSpotStatus(RlhFeederSpotStatus.PENDING_OPS_APPROVAL);
        addCharge(rlhFeederBook, ADHOC_SPOT_CHARGE.name(), requestDTO.getSpotPrice(), TRUE, null);
        RlhFeederFscCharge rlhFeederFscCharge = rlhFeederBook.getFscCharge();
        rlhFeederFscCharge.setApplicability(FscApplicability.NOT_APPLICABLE);
        rlhFeederFscCharge.setFscCharge(BigDecimal.ZERO);
        addCharge(rlhFeederBook, FSC_CHARGE.name(), BigDecimal.ZERO, TRUE, null);
        // Records the first spot-rate transition, from no state to PENDING_OPS_APPROVAL, which
        // starts the ops approval of the price.
        EntityAction spotEntityAction = EntityAction.builder()
            .entityType(EntityType.RLH_FEEDER_BOOK_SPOT_RATE)
            .entityCode(rlhFeederBook.getCode())
            .fromStateCode(null)
            .toStateCode(rlhFeederBook.getSpotStatus().name())
            .currentUser("System")
            .build();
        entityApprovalService.recordTransition(spotEntityAction);
      } else {
        // first set contract,
        rlhFeederBook.setContractCode(contractDTO.getCode());
        rlhFeederBook.setVendorSiteCode(contractDTO.getProfileDTO().getVendorSite());
        // The charge criterion was written onto the request by validateBookType.
        rlhFeederBook.getTrip().setChargeCriteria(requestDTO.getEffectiveChargeCriteria());

        // Charges
        BigDecimal routeCharge = BigDecimal.ZERO;
        BigDecimal fscCharge = null;
        // FIXED_ROUTE prices the trip now from the matched route. Kilometre and weight criteria
        // only mark the contract batch dirty with no route, so the route charge stays zero until
        // the batch job sets each book's share of the pool.
        switch (rlhFeederBook.getTrip().getChargeCriteria()) {
          case FIXED_ROUTE:
            RlhFeederRouteCommercialDTO commercialDTO
                = validateRoute(contractDTO.getCommercialDTO().getRouteCommercialDTOs(),
                requestDTO.getRlhVehicleType(), rlhFeederBook.getTrip());
            log.info("Route commercial validated {}", commercialDTO);
            rlhFeederBook.setRouteCode(commercialDTO.getCode());
            routeCharge = applyRouteCharge(contractDTO.getCode(), commercialDTO, rlhFeederBook);
            fscCharge = calculateFscCharge(rlhFeederBook, commercialDTO.getFscCommercialDTO(),
                routeCharge, requestDTO.getTripStartTimestamp());
            break;
          case FIXED_KM:
          case VARIABLE_WEIGHT:
            batchChargeMetadataService.markBatchDirty(
                contractDTO.getCode(),
                null,
                rlhFeederBook.getTrip().getTripStartTimestamp()
            );
            break;
        }

        // Add charges
        addCharge(rlhFeederBook, ROUTE_CHARGE.name(), routeCharge, TRUE, null);
        // When the route has no FSC terms, or the criterion is not route based, the contract-level
        // FSC commercial is used. If that is absent too, fscCharge stays null and the FSC charge
        // is stored with a null amount, which accumulateCharge skips.
        if (fscCharge == null) {
          // insert temp FSC Charge
          fscCharge = calculateFscCharge(rlhFeederBook,
              contractDTO.getCommercialDTO().getFscCommercialDTO(),
              routeCharge, requestDTO.getTripStartTimestamp());
        }
        addCharge(rlhFeederBook, FSC_CHARGE.name(), fscCharge, TRUE, null);
      }
      // Each new book records a creation transition from no state to DATA_MISSING.
      // preProcessAndSave may then move it to READY_FOR_BILLING and record that as a second
      // transition.
      EntityAction bookEntityAction = EntityAction.builder()
          .entityType(EntityType.RLH_FEEDER_BOOK)
          .entityCode(rlhFeederBook.getCode())
          .fromStateCode(null)
          .toStateCode(rlhFeederBook.getStatus().name())
          .currentUser("System")
          .build();
      entityApprovalService.recordTransition(bookEntityAction);
      preProcessAndSave(rlhFeederBook);
  }

  /**
   * A repeated upsert for a known trip changes only the cnote list. The list is cleared and
   * refilled in place, so the existing collection object is kept. The batch is marked dirty
   * because weight pooling depends on the cnotes. No explicit save is made here.
   */
  private void updateBook(RlhFeederBook existingBook, RlhFeederDataRequestDTO requestDTO) {
    log.info("Updating existing book {} for trip {}", existingBook.getCode(), requestDTO.getTripId());
    existingBook.getTrip().getCnotes().clear();
    existingBook.getTrip().getCnotes().addAll(requestDTO.getCnotes());
    batchChargeMetadataService.markBatchDirty(
        existingBook.getContractCode(),
        existingBook.getRouteCode(),
        existingBook.getTrip().getTripStartTimestamp()
    );
  }

  /**
   * Acts only on books with a market vendor name: it registers the name or fetches the vendor code
   * already tagged to it. A returned code replaces the book's vendor code; otherwise the code from
   * the request stays.
   */
  private void registerMarketVendorAndSetVendorCode(RlhFeederBook rlhFeederBook) {
    if (StringUtils.isNotEmpty(rlhFeederBook.getMarketVendorName())) {
      Optional<String> vendorCode =
          rlhMarketVendorService.registerMarketVendorOrFetchCompassVendorCode(
              rlhFeederBook.getMarketVendorName());
      vendorCode.ifPresent(rlhFeederBook::setVendorCode);
    }
  }

  /**
   * FIXED_CHARGE returns the route's flat charge directly. Per-km and per-kg bases are pooled per
   * route, so the batch for this contract, route and trip start is marked dirty and zero is
   * returned until the batch job sets the real amount. Any other basis also yields zero.
   */
  private BigDecimal applyRouteCharge(String contractCode,
      RlhFeederRouteCommercialDTO commercialDTO, RlhFeederBook rlhFeederBook) {
    switch (commercialDTO.getChargeBasis()) {
      case FIXED_CHARGE:
        return commercialDTO.getCharges();
      case CHARGE_PER_KM:
      case CHARGE_PER_KG:
        batchChargeMetadataService.markBatchDirty(
            contractCode, commercialDTO.getCode(), rlhFeederBook.getTrip().getTripStartTimestamp());
        return ZERO;
    }
    return ZERO;
  }

  /**
   * Both state codes are resolved from the same OU, chosen by activity type. The vendor address
   * code is 'vendorCode:vendorSite' and is set only for contracted books. It uses the book's
   * vendor code, which may differ from the request's after market-vendor registration. The service
   * fetches or creates the address, which is then attached to the book.
   */
  private void setVendorBillingAddress(RlhFeederBook rlhFeederBook,
      RlhFeederDataRequestDTO requestDTO, RlhFeederContractDTO contractDTO) {
    BillingAddressDetailDTO billingAddressDetailDTO =
        new BillingAddressDetailDTO();
    billingAddressDetailDTO.setBookCode(rlhFeederBook.getCode());
    billingAddressDetailDTO.setDortavikStateCode(
        stateCacheService.getStateByOu(getRelevantOuCode(requestDTO)));
    billingAddressDetailDTO.setVendorCode(requestDTO.getVendorCode());
    billingAddressDetailDTO.setVendorStateCode(
        stateCacheService.getStateByOu(getRelevantOuCode(requestDTO)));
    if (contractDTO != null) {
      billingAddressDetailDTO.setVendorAddressCode(
          format("%s:%s", rlhFeederBook.getVendorCode(), contractDTO.getProfileDTO().getVendorSite()));
    }
    rlhFeederBook.setBillingAddressDetail(
        billingAddressDetailService.getOrCreateIfNotFound(billingAddressDetailDTO));
  }

  /**
   * Dormant books are excluded, so after a billed trip is unregistered, a new event for the same
   * trip id creates a fresh book. Inactive books are excluded as well.
   */
  private Optional<RlhFeederBook> getBookByTripIdExcludeDormant(Long tripId) {
    return rlhFeederBookRepository.findByTripIdAndIsActiveIsTrueAndStatusNot(tripId,
        BookStatus.DORMANT);
  }

  /**
   * THC and PRS use the destination OU, DRS uses the origin OU. Any other activity type gives
   * null, which is passed on to the state lookup.
   */
  private String getRelevantOuCode(RlhFeederDataRequestDTO requestDTO) {
    switch (requestDTO.getActivityType()) {
      case THC:
      case PRS:
        return requestDTO.getDestinationOuCode();
      case DRS:
        return requestDTO.getOriginOuCode();
      default:
        return null;
    }
  }

  /**
   * Runs when a contract stops applying to a book, under a per-book-code lock. The book is
   * converted only if it still carries the contract passed in; a book retagged in the meantime is
   * left alone.
   */
  @Override
  @Transactional
  @Locks(
      value = {
          @Lock(
              ns = RLH_FEEDER_BOOK,
              timeoutInSeconds = 0L,
              key = "#{#args[0]}"
          )
      }
  )
  public void updateBookToSpot(String bookCode, String existingContractCode) {
    RlhFeederBook rlhFeederBook = rlhFeederBookRepository.findByCodeAndIsActiveIsTrue(bookCode);
    log.info("Converting book {} to spot ", rlhFeederBook.getCode());
    if (rlhFeederBook.getContractCode().equals(existingContractCode)) {
      // Marks the old contract and route batch dirty while those codes are still on the book. The
      // remaining books of that batch are then re-priced without this one.
      batchChargeMetadataService.markBatchDirty(
          rlhFeederBook.getContractCode(),
          rlhFeederBook.getRouteCode(),
          rlhFeederBook.getTrip().getTripStartTimestamp()
      );
      updateBookToSpot(rlhFeederBook);
    } else {
      log.info("Book {} has already been retagged from contract {}", bookCode, existingContractCode);
    }
  }

  /**
   * Converts a contracted book to spot while keeping the amount it pays. The old FSC and route
   * charges are zeroed and their sum becomes the ad-hoc spot charge: route 1000 and FSC 80 give a
   * spot charge of 1080. It sets contractTag TRUE, the flag that updateContractTagging clears. The
   * old route total is read before the route charge is zeroed.
   */
  private void updateBookToSpot(RlhFeederBook rlhFeederBook) {
    List<ChangeLog> changeLogs = new ArrayList<>();
    EntityAction spotStatusEntityAction = null;

    // Set premises
    rlhFeederBook.setBookType(RlhFeederBookType.SPOT);
    rlhFeederBook.setContractCode(null);
    rlhFeederBook.setRouteCode(null);
    rlhFeederBook.getTrip().setChargeCriteria(null);
    rlhFeederBook.setContractTag(TRUE);

    // Set Fsc not Applicable
    ChangeLog fscChangeLog =
        updateCharge(rlhFeederBook, BigDecimal.ZERO, FSC_CHARGE, TRUE,
            "System", "Contract Expiration", FALSE);
    // The FSC book charge was just set to zero, but doMarkFscNotApplicable reads the amount held
    // on the FSC entity, which still has the old value. The old FSC therefore carries over into
    // the spot charge.
    BigDecimal oldFscCharge = doMarkFscNotApplicable(rlhFeederBook.getFscCharge());
    if (fscChangeLog != null) {
      changeLogs.add(fscChangeLog);
    }

    // Nullify contracted charge
    BigDecimal oldRouteCharge =
        getTotalChargeOfType(rlhFeederBook.getBookCharges(), ROUTE_CHARGE.name());
    ChangeLog routeChangeLog =
        updateCharge(rlhFeederBook, BigDecimal.ZERO, ROUTE_CHARGE, TRUE,
            "System", "Contracted to Spot Conversion", FALSE);
    if (routeChangeLog != null) {
      changeLogs.add(routeChangeLog);
    }

    // Add FSC and Route charge as adhoc spot charge
    ChangeLog adhocChangeLog =
        updateCharge(rlhFeederBook, oldFscCharge.add(oldRouteCharge), ADHOC_SPOT_CHARGE,
            TRUE, "System", "Contracted to Spot Conversion", FALSE);
    if (adhocChangeLog != null) {
      changeLogs.add(adhocChangeLog);
    }

    // Set spot status
    if (Lists.newArrayList(DATA_MISSING, READY_FOR_BILLING).contains(rlhFeederBook.getStatus())) {
      // Writing the ad-hoc charge above moved the spot status to APPROVED inside updateCharge.
      // This block then puts books in DATA_MISSING or READY_FOR_BILLING back to
      // PENDING_OPS_APPROVAL, so the order of these steps matters; other books keep the status
      // updateCharge left.
      rlhFeederBook.setSpotStatus(RlhFeederSpotStatus.PENDING_OPS_APPROVAL);
      spotStatusEntityAction = EntityAction.builder()
          .entityType(EntityType.RLH_FEEDER_BOOK_SPOT_RATE)
          .entityCode(rlhFeederBook.getCode())
          .fromStateCode(null)
          .toStateCode(RlhFeederSpotStatus.PENDING_OPS_APPROVAL.name())
          .currentUser("System")
          .build();
    }
    if (isNotEmpty(changeLogs)) {
      changeLogService.saveAll(changeLogs);
    }
    if (spotStatusEntityAction != null) {
      entityApprovalService.recordTransition(spotStatusEntityAction);
    }
    preProcessAndSave(rlhFeederBook);
  }

  /**
   * Public form: loads the book with failFast and ignores the billing flag.
   */
  @Override
  @Transactional
  public BillingAddressDetailDTO getBillingAddressDTO(String bookCode) {
    RlhFeederBook rlhFeederBook = get(bookCode, TRUE, FALSE, null);
    return getBillingAddressDTO(rlhFeederBook);
  }

  @Override
  public List<String> getMarketVendors() {
    return rlhMarketVendorService.fetchMarketVendorNames();
  }

  /**
   * Only contracted books whose billing flag is clear.
   */
  @Override
  @Transactional
  public void updateTripKm(String bookCode, RlhTripKmRequestDTO tripKmRequestDTO) {
    RlhFeederBook book = get(bookCode, TRUE, TRUE, RlhFeederBookType.CONTRACTED);
    // The current km sent must match the stored value, unless nothing is recorded yet; in that
    // case any current value is accepted.
    if (book.getTrip().getTripKmRecorded() != null
        && book.getTrip().getTripKmRecorded().compareTo(tripKmRequestDTO.getCurrentKm()) != 0) {
      throw new ExpenseBillingException("Current km mismatch");
    }
    book.getTrip().setTripKmRecorded(tripKmRequestDTO.getUpdatedKm());
    // The from state is the sent current km passed through CommonUtils.getNonNull; the to state is
    // the new km.
    EntityAction entityAction = EntityAction.builder()
        .entityType(EntityType.RLH_FEEDER_BOOK_RECORDED_KM)
        .entityCode(book.getCode())
        .fromStateCode(CommonUtils.getNonNull(tripKmRequestDTO.getCurrentKm()).toString())
        .toStateCode(tripKmRequestDTO.getUpdatedKm().toString())
        .build();
    entityApprovalService.recordTransition(entityAction);
    // The batch is marked dirty because every book's kilometre-pooled route charge, and through it
    // the FSC, depends on this value.
    batchChargeMetadataService.markBatchDirty(
        book.getContractCode(),
        book.getRouteCode(),
        book.getTrip().getTripStartTimestamp()
    );
    preProcessAndSave(book);
  }

  /**
   * Only records one transition per book, from its current status name (or null) to toStatus, with
   * the remarks. It does not change any book's status.
   */
  @Override
  public void recordStatusTransition(List<RlhFeederBook> rlhFeederBooks, BookStatus toStatus,
      String remarks) {
    List<EntityAction> entityActions = new ArrayList<>();
    rlhFeederBooks.forEach(
        rlhFeederBook ->
            entityActions.add(
                EntityAction.builder()
                    .entityType(EntityType.RLH_FEEDER_BOOK)
                    .entityCode(rlhFeederBook.getCode())
                    .toStateCode(toStatus.name())
                    .fromStateCode(
                        ofNullable(rlhFeederBook.getStatus()).map(Enum::name).orElse(null))
                    .remarks(remarks)
                    .build()));
    entityApprovalService.recordTransitions(entityActions);
  }

  /**
   * The (String) cast selects the DAO overload that takes a String second argument; a bare null
   * would be ambiguous against the one taking a book type. The window runs from the expiry
   * timestamp to now.
   */
  @Override
  public Set<String> fetchBookCodesToUnTagContract(String contractCode, Long expiryTimestamp) {
    return rlhFeederBookDao.getBookCodes(
        contractCode, (String) null, expiryTimestamp, DateTime.now().getMillis(), false);
  }

  /**
   * Union of two DAO queries over the same window: contracted books, and spot books queried with
   * TRUE as the last filter. The first set is mutated by addAll, so the DAO must return a
   * modifiable set.
   */
  @Override
  public Set<String> fetchBookCodesToTagContract(
      String vendorCode, Long effectiveTimestamp, Long expiryTimestamp) {
    Set<String> bookCodes =
        rlhFeederBookDao.getBookCodes(
            vendorCode,
            RlhFeederBookType.CONTRACTED,
            effectiveTimestamp,
            expiryTimestamp,
            null);
    bookCodes.addAll(
        rlhFeederBookDao.getBookCodes(
            vendorCode, RlhFeederBookType.SPOT, effectiveTimestamp, expiryTimestamp, TRUE));
    return bookCodes;
  }

  /**
   * Locked per book code, like updateBookToSpot. contractTag is cleared first. When no contract is
   * passed, the vendor's active contract at trip start is fetched. No contract, or a contract
   * whose commercials don't match the trip, ends the call without calling preProcessAndSave.
   */
  @Override
  @Transactional
  @Locks(
      value = {
          @Lock(
              ns = RLH_FEEDER_BOOK,
              timeoutInSeconds = 0L,
              key = "#{#args[0]}"
          )
      }
  )
  public void updateContractTagging(String bookCode,
      Optional<RlhFeederContractDTO> contractOptional) {
    RlhFeederBook rlhFeederBook = rlhFeederBookRepository.findByCodeAndIsActiveIsTrue(bookCode);
    rlhFeederBook.setContractTag(FALSE);

    // Check if contract needs to be fetched
    contractOptional = fetchContractIfNotPresent(rlhFeederBook, contractOptional);
    if (!contractOptional.isPresent()) {
      log.info("Could not find contract to tag for book {}", bookCode);
      return;
    }
    RlhFeederContractDTO rlhFeederContractDTO = contractOptional.get();
    log.info("Tagging book {} to contract {}", bookCode, rlhFeederContractDTO.getCode());

    // Rechecked against the book's stored trip, whose vehicle type holds the id set by
    // getVehicleId.
    RlhFeederBaseChargeCriteria effectiveChargeCriteria =
        getEffectiveChargeCriteria(
            rlhFeederContractDTO,
            rlhFeederBook.getTrip().getOriginOuCode(),
            rlhFeederBook.getTrip().getTouchPointOuCodes(),
            rlhFeederBook.getTrip().getDestinationOuCode(),
            rlhFeederBook.getTrip().getRlhVehicleType());
    if (effectiveChargeCriteria == null) {
      log.info("Book {} does not match commercials for book {}. Skipping Retag.",
          bookCode, rlhFeederContractDTO.getCode());
      return;
    }
    rlhFeederBook.getTrip().setChargeCriteria(effectiveChargeCriteria);

    // Spot books convert to contracted. For contracted books, the old batch is marked dirty, the
    // new contract is taken, then the new batch is marked dirty, so both pools are recomputed. The
    // two calls differ because updateContract changes the contract and route codes between them.
    if (rlhFeederBook.getBookType().equals(RlhFeederBookType.SPOT)) {
      doConvertSpotToContracted(rlhFeederBook, rlhFeederContractDTO);
    } else {
      batchChargeMetadataService.markBatchDirty(
          rlhFeederBook.getContractCode(),
          rlhFeederBook.getRouteCode(),
          rlhFeederBook.getTrip().getTripStartTimestamp());
      updateContract(rlhFeederBook, rlhFeederContractDTO);
      batchChargeMetadataService.markBatchDirty(
          rlhFeederBook.getContractCode(),
          rlhFeederBook.getRouteCode(),
          rlhFeederBook.getTrip().getTripStartTimestamp());
    }
    preProcessAndSave(rlhFeederBook);
  }

  /**
   * Removes a trip under the same lock key as create. In both branches the batch is then marked
   * dirty, so the books left in it are re-priced.
   */
  @Override
  @Transactional
  @Locks(
      value = {
          @Lock(
              ns = RLH_FEEDER_UPSERT,
              timeoutInSeconds = 0L,
              key = "#{#args[0].tripId}"
          )
      }
  )
  public void unregisterTrip(RlhFeederDataRequestDTO dto) {
    // Fetch non dormant book
    Optional<RlhFeederBook> existingBook = getBookByTripIdExcludeDormant(dto.getTripId());
    if (!existingBook.isPresent()) return;
    RlhFeederBook rlhFeederBook = existingBook.get();
    // Books whose status reports isBilled are kept: their charges are reset to zero under one
    // auto-approved change log and they become DORMANT.
    if (rlhFeederBook.getStatus().isBilled()) {
      markBookDormant(rlhFeederBook);
      // The status is set after markBookDormant because that method stamps its change log with the
      // status the book had before. updateStatus leaves DORMANT unchanged during the save.
      rlhFeederBook.setStatus(BookStatus.DORMANT);
      preProcessAndSave(rlhFeederBook);
    } else {
      // Unbilled books are soft-deleted by clearing the active flag and saved directly, skipping
      // status and total processing.
      rlhFeederBook.setActive(false);
      rlhFeederBookRepository.save(rlhFeederBook);
    }
    batchChargeMetadataService.markBatchDirty(rlhFeederBook.getContractCode(), rlhFeederBook.getRouteCode(),
        rlhFeederBook.getTrip().getTripStartTimestamp());
  }

  /**
   * Keeps a contract that was passed in. Otherwise it asks the contract service for the vendor's
   * active contract at trip start. A null response object throws, while a response without a
   * contract gives an empty Optional.
   */
  private Optional<RlhFeederContractDTO> fetchContractIfNotPresent(RlhFeederBook rlhFeederBook,
      Optional<RlhFeederContractDTO> rlhFeederContractDTO) {
    if (rlhFeederContractDTO.isPresent()) return rlhFeederContractDTO;
    Response<RlhFeederContractDTO> contractResponse =
        vendorContractServiceClient.getRlhActiveContract(cacheFactory.getBearerToken(),
            rlhFeederBook.getVendorCode(), rlhFeederBook.getTrip().getTripStartTimestamp());
    if (contractResponse == null) {
      throw new ExpenseBillingException("Error fetching contract");
    }
    return ofNullable(contractResponse.getResponse());
  }

  /**
   * The vehicle type is stored as an id resolved from the request's vehicle name. Planned km comes
   * from ouPcKm and recorded km from thcKm.
   */
  private void createTripData(RlhFeederDataRequestDTO requestDTO, RlhFeederBook rlhFeederBook) {
    RlhFeederTrip trip = new RlhFeederTrip();
    trip.setRlhFeederBook(rlhFeederBook);
    trip.setActivityType(requestDTO.getActivityType());
    trip.setRlhVehicleType(getVehicleId(requestDTO.getRlhVehicleType()));
    trip.setVehicleNumber(requestDTO.getVehicleNumber());
    trip.setOriginOuCode(requestDTO.getOriginOuCode());
    trip.setTouchPointOuCodes(requestDTO.getTouchPointOuCodes());
    trip.setDestinationOuCode(requestDTO.getDestinationOuCode());
    trip.setTripStartTimestamp(requestDTO.getTripStartTimestamp());
    trip.setTripEndTimestamp(requestDTO.getTripEndTimestamp());
    trip.setTripKmExpected(requestDTO.getOuPcKm());
    trip.setTripKmRecorded(requestDTO.getThcKm());
    trip.setCnotes(requestDTO.getCnotes());
    trip.setSpotCharge(requestDTO.getSpotPrice());
    rlhFeederBook.setTrip(trip);
  }

  /**
   * Falls back to the given name when no cached vehicle has it, so an unknown vehicle is stored by
   * its name.
   */
  private String getVehicleId(String vehicleName) {
    return cacheFactory.getRlhFeederVehicles().stream()
        .filter(veh -> veh.getName().equals(vehicleName))
        .map(RlhFeederVehicleDTO::getVehicleId)
        .findFirst().orElse(vehicleName);
  }

  /**
   * Returns null when there are no FSC terms; callers then skip the book or fall back to
   * contract-level terms. Applicability is copied onto the FSC entity, and diesel rates are looked
   * up only when FSC is applicable. The entity's calculate works out the amount from the terms,
   * the tolerance, the freight base, the mileage and the recorded km, and the result is read back
   * from the entity.
   */
  private BigDecimal calculateFscCharge(
      RlhFeederBook rlhFeederBook,
      RlhFeederFscCommercialDTO fscCommercialDTO,
      BigDecimal freightCharge, Long tripStartTimestamp) {
    if (fscCommercialDTO == null) return null;
    RlhFeederFscCharge fscCharge = rlhFeederBook.getFscCharge();
    fscCharge.setApplicability(fscCommercialDTO.getApplicability());
    if (fscCommercialDTO.getApplicability().equals(FscApplicability.APPLICABLE)) {
      setBaseDieselRate(fscCharge, fscCommercialDTO);
      setBillingDieselRate(fscCharge, fscCommercialDTO, tripStartTimestamp);
    }
    BigDecimal mileage = fetchRelevantMileage(fscCommercialDTO,
        rlhFeederBook.getTrip().getRlhVehicleType());
    fscCharge.calculate(fscCommercialDTO, getToleranceAmount(fscCommercialDTO,
        fscCharge.getBaseDieselRate()), freightCharge, mileage,
        rlhFeederBook.getTrip().getTripKmRecorded());
    return fscCharge.getFscCharge();
  }

  /**
   * Uses the per-vehicle mileage when the map lists this vehicle id; otherwise the default mileage
   * passed through CommonUtils.getNonNull.
   */
  private BigDecimal fetchRelevantMileage(RlhFeederFscCommercialDTO fscCommercialDTO,
      String vehicleType) {
    if (MapUtils.isEmpty(fscCommercialDTO.getVehicleMileage())) {
      CommonUtils.getNonNull(fscCommercialDTO.getDefaultVehicleMileage());
    } else if (fscCommercialDTO.getVehicleMileage().containsKey(vehicleType)){
      return fscCommercialDTO.getVehicleMileage().get(vehicleType);
    }
    return CommonUtils.getNonNull(fscCommercialDTO.getDefaultVehicleMileage());
  }

  /**
   * MANUAL takes the contract's fixed diesel price. Any other derivation averages the city prices
   * on the contract's base rate date.
   */
  private void setBaseDieselRate(RlhFeederFscCharge fscCharge,
      RlhFeederFscCommercialDTO fscCommercialDTO) {
    log.info("Setting base diesel rate {}", fscCommercialDTO);
    if (fscCommercialDTO.getBaseDieselRateDerivation().equals(FscBaseDieselRateDerivation.MANUAL)) {
      fscCharge.setBaseDieselRate(fscCommercialDTO.getManualDieselPrice());
    } else {
      fscCharge.setBaseDieselRate(getDieselPrice(fscCommercialDTO.getCities(),
          fscCommercialDTO.getBaseDieselRateDate()));
    }
    log.info("Set Base Diesel Rate {}", fscCharge.getBaseDieselRate());
  }

  private void setBillingDieselRate(RlhFeederFscCharge fscCharge,
      RlhFeederFscCommercialDTO fscCommercialDTO, Long tripStartTimestamp) {
    log.info("Setting billing diesel rate for trip start  {} {}", tripStartTimestamp, fscCommercialDTO);
    // The reference instant is noon IST on the trip start's day.
    DateTime billingRateDate = new DateTime(tripStartTimestamp)
        .withZone(DurationConstants.IST).withTimeAtStartOfDay().plusHours(12);

    log.info("Reference Billing rate date {}", billingRateDate);
    if (FscBillingDieselRateDerivation.SPECIFIC_DAY_IN_PERIOD.equals(
        fscCommercialDTO.getBillingDieselRateDerivation())) {
      // SPECIFIC_DAY_IN_PERIOD replaces the day with the configured one. It is shifted by 15 in
      // the second half of a fortnightly month and capped at the month's last day. Day 10 for a
      // trip on the 20th gives the 25th; day 15 in February's second half gives the 28th or 29th.
      Integer dayOfMonth = fscCommercialDTO.getDayOfPeriod();
      if (fscCommercialDTO.getBillingPeriod().equals(FscBillingPeriod.FORTNIGHTLY)
          && billingRateDate.getDayOfMonth() > 15) {
        dayOfMonth += 15;
      }
      billingRateDate = billingRateDate.withDayOfMonth(
          min(billingRateDate.dayOfMonth().getMaximumValue(), dayOfMonth));
    }
    log.info("Final Billing rate date {}", billingRateDate);
    // The chosen instant is stored on the entity, and the averaged city price at that instant
    // becomes the billing rate.
    fscCharge.setBillingDieselRateDate(billingRateDate.getMillis());
    fscCharge.setBillingDieselRate(
        getDieselPrice(fscCommercialDTO.getCities(), fscCharge.getBillingDieselRateDate()));
    log.info("Set Billing diesel rate as {}", fscCharge.getBillingDieselRate());
  }

  /**
   * Zero unless tolerance is APPLICABLE. RUPEE returns the amount as it is. PERCENTAGE takes that
   * percent of the base diesel rate, rounded to two places: 2 on 90.00 gives 1.80. Any other type
   * gives zero.
   */
  private BigDecimal getToleranceAmount(RlhFeederFscCommercialDTO fscCommercialDTO,
      BigDecimal baseDieselRate) {
    if (!FscToleranceApplicability.APPLICABLE.equals(fscCommercialDTO.getToleranceApplicability())) {
      return BigDecimal.ZERO;
    }
    switch (fscCommercialDTO.getToleranceType()) {
      case RUPEE:
        return fscCommercialDTO.getToleranceAmount();
      case PERCENTAGE:
        return fscCommercialDTO.getToleranceAmount().multiply(baseDieselRate)
            .divide(new BigDecimal(100), 2, HALF_UP);
    }
    return BigDecimal.ZERO;
  }

  /**
   * Only contracted requests look up a contract: the vendor's active contract at trip start, which
   * throws if none exists. A matching criterion is written onto the request and the contract is
   * returned. No match downgrades the request to SPOT with a zero spot price and returns null;
   * spot requests return null directly.
   */
  private RlhFeederContractDTO validateBookType(RlhFeederDataRequestDTO requestDTO) {
    RlhFeederBaseChargeCriteria effectiveChargeCriteria = null;
    if (requestDTO.getBookType() == RlhFeederBookType.CONTRACTED) {
      RlhFeederContractDTO contractDTO = getContract(
          requestDTO.getVendorCode(), requestDTO.getTripStartTimestamp());
      effectiveChargeCriteria =
          getEffectiveChargeCriteria(
              contractDTO,
              requestDTO.getOriginOuCode(),
              requestDTO.getTouchPointOuCodes(),
              requestDTO.getDestinationOuCode(),
              requestDTO.getRlhVehicleType());
      if (effectiveChargeCriteria != null) {
        requestDTO.setEffectiveChargeCriteria(effectiveChargeCriteria);
        return contractDTO;
      }
      // Book is contracted but no matching commercial term exists. Convert to spot trip
      requestDTO.setBookType(RlhFeederBookType.SPOT);
      requestDTO.setSpotPrice(BigDecimal.ZERO);
    }
    return null;
  }

  /**
   * Criteria are tried in a fixed order, and null means the contract cannot price the trip.
   */
  private RlhFeederBaseChargeCriteria getEffectiveChargeCriteria(
      RlhFeederContractDTO contractDTO,
      String origin, List<String> touchPoints, String destination,
      String vehicleType) {
    boolean isValidContract = false;
    // Find Base Criteria and Fallback Criteria
    RlhFeederBaseChargeCriteria effectiveChargeCriteria = null;
    String vehicleDisplayName = cacheFactory.getVehicleNameById(vehicleType);
    // for fixed route check for route
    if (contractDTO.getCommercialDTO().getBaseChargeCriteria() == FIXED_ROUTE) {
      // FIXED_ROUTE is taken only when route is the base criterion and a route matches vehicle,
      // origin, destination and touch points.
      isValidContract =
          doValidateRoute(contractDTO.getCommercialDTO().getRouteCommercialDTOs(),
              vehicleDisplayName, origin, destination, touchPoints) != null;
      effectiveChargeCriteria = FIXED_ROUTE;
    }

    // If route not valid or not fixed route, check for Km based
    if (!isValidContract &&
        (contractDTO.getCommercialDTO().getBaseChargeCriteria() == FIXED_KM
            || contractDTO.getCommercialDTO().getFallbackChargeCriteria()
            == RlhFeederFallbackChargeCriteria.FIXED_KM)) {
      // Next, FIXED_KM applies when kilometres are the base or fallback criterion and some
      // kilometre commercial names a vehicle with the trip vehicle's display name.
      isValidContract =
          contractDTO.getCommercialDTO().getKmCommercialDTO().getVehicleCommercialDTOs().stream().
              anyMatch(comm -> {
                RlhFeederVehicleDTO contractVehcile = cacheFactory
                    .getRlhFeederVehicle(comm.getVehicleType());
                return contractVehcile.getName().equals(vehicleDisplayName);
              });
      effectiveChargeCriteria = FIXED_KM;
    }
    // VARIABLE_WEIGHT, as base or fallback, always matches once reached, since weight terms carry
    // no trip parameters.
    if (!isValidContract &&
        (contractDTO.getCommercialDTO().getBaseChargeCriteria() == VARIABLE_WEIGHT
            || contractDTO.getCommercialDTO().getFallbackChargeCriteria()
            == RlhFeederFallbackChargeCriteria.VARIABLE_WEIGHT)) {
      // if Km based contract not valid, check for weight based none of the parameters
      // would be available for weight based contracts
      isValidContract = true;
      effectiveChargeCriteria = VARIABLE_WEIGHT;
    }
    if (isValidContract) {
      return effectiveChargeCriteria;
    }
    return null;
  }

  /**
   * A book's share is the sum of the chosen measure over its own cnotes, divided by the sum over
   * all cnotes in the batch. FIXED_PER_KG uses weight; PERCENTAGE_OF_BASIC_FREIGHT uses basic
   * freight. Cnotes missing from the consignment data count as nothing.
   */
  private ChangeLog doCalculateWeightCharge(RlhFeederBook book,
      BigDecimal totalWeightCharge, RlhFeederWeightChargeType chargeType,
      Map<String, BigDecimal> freightMap, Map<String, BigDecimal> weightMap) {
    log.info("Book {} ", book.getCode());
    BigDecimal bookChargeTypeValue = BigDecimal.ZERO;
    BigDecimal totalChargeTypeValue = BigDecimal.ZERO;
    switch (chargeType) {
      case FIXED_PER_KG:
        bookChargeTypeValue = book.getTrip().getCnotes()
            .stream()
            .filter(weightMap::containsKey)
            .map(weightMap::get)
            .reduce(BigDecimal.ZERO, BigDecimal::add);
        totalChargeTypeValue = weightMap.values()
            .stream()
            .reduce(BigDecimal.ZERO, BigDecimal::add);
        break;
      case PERCENTAGE_OF_BASIC_FREIGHT:
        bookChargeTypeValue = book.getTrip().getCnotes()
            .stream()
            .filter(freightMap::containsKey)
            .map(freightMap::get)
            .reduce(BigDecimal.ZERO, BigDecimal::add);
        totalChargeTypeValue = freightMap.values()
            .stream()
            .reduce(BigDecimal.ZERO, BigDecimal::add);
        break;
    }
    log.info("BookChargeTypeValue {} ", bookChargeTypeValue);
    log.info("TotalChargeTypeValue {} ", totalChargeTypeValue);
    // A zero own or total value returns null and leaves the book's route charge untouched.
    // Otherwise the share is rounded to two places: 30 kg of a 120 kg batch priced at 2000 gets
    // 500.00.
    if (bookChargeTypeValue.compareTo(BigDecimal.ZERO) != 0
        && totalChargeTypeValue.compareTo(BigDecimal.ZERO) != 0) {
      BigDecimal weightedWeightCharge = bookChargeTypeValue.multiply(totalWeightCharge)
          .divide(totalChargeTypeValue, 2, HALF_UP);
      log.info("Weighted WEight Charge {} for total weight Charge {}",
          weightedWeightCharge, totalWeightCharge);
      return updateCharge(book, weightedWeightCharge, ROUTE_CHARGE, TRUE, "System",
          "Weighted Weight Based Charge", FALSE);
    }
    return null;
  }

  /**
   * The slab is chosen by total freight for FREIGHT_PER_MONTH slabs and by total weight otherwise.
   * The first slab in list order with from < value ≤ to wins, and no match gives zero.
   */
  private BigDecimal getTotalWeightCharge(List<CommercialSlabDTO> slabs,
      RlhFeederWeightSlabType slabType,
      RlhFeederWeightChargeType chargeType, Map<String, BigDecimal> weightMap,
      Map<String, BigDecimal> freightMap) {
    log.info("Slab Type {} ChargeType {} Slabs {} ", slabType, chargeType, slabs);
    BigDecimal totalFreight =
        freightMap.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
    BigDecimal totalWeight =
        weightMap.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
    BigDecimal valueForSlab = RlhFeederWeightSlabType.FREIGHT_PER_MONTH.equals(slabType) ?
        totalFreight : totalWeight;
    log.info("Value for slab {}", valueForSlab);
    CommercialSlabDTO relevantSlab = null;
    for(CommercialSlabDTO slab : slabs) {
      // The lower bound is exclusive: a value exactly on a slab's from falls into the slab below,
      // and a value of zero matches no slab that starts at zero.
      if (slab.getFrom().compareTo(valueForSlab) < 0 && slab.getTo().compareTo(valueForSlab) >= 0) {
        relevantSlab = slab;
        break;
      }
    }
    log.info("Relevant slab {}", relevantSlab);
    if (relevantSlab == null) return BigDecimal.ZERO;
    // FIXED_PER_KG multiplies total weight by the slab rate, without rounding.
    // PERCENTAGE_OF_BASIC_FREIGHT takes the rate as a percent of total freight: 200000 in a
    // 150000–250000 slab at 5 gives 10000.00.
    switch (chargeType) {
      case FIXED_PER_KG:
        return totalWeight.multiply(relevantSlab.getValue());
      case PERCENTAGE_OF_BASIC_FREIGHT:
        return totalFreight.multiply(relevantSlab.getValue())
            .divide(new BigDecimal(100), 2,  HALF_UP);
    }
    return BigDecimal.ZERO;
  }

  /**
   * Parses the id, which throws NumberFormatException when it is not numeric, and throws when no
   * metadata exists for it.
   */
  private List<RlhFeederBook> validateMetadataAndGetBooks(String metadataId) {
    BatchChargeMetadata metadata = batchChargeMetadataService
        .get(Long.parseLong(metadataId)).orElseThrow(() -> new ExpenseBillingException("Batch Charge Metadata missing"));
    return validateMetadataAndGetBooks(metadata);
  }

  private List<RlhFeederBook> validateMetadataAndGetBooks(BatchChargeMetadata metadata) {
    // A batch that is already clean yields no books, so a repeated job for the same metadata does
    // nothing.
    if (!metadata.getIsDirty()) {
      log.info("Metadata {} is no longer dirty", metadata.getId());
      return emptyList();
    }
    List<RlhFeederBook> books = rlhFeederBookDao.getBooks(metadata.getContractCode(),
            metadata.getRouteCode(), metadata.getBatchEndTimestamp(), metadata.getBatchStartTimestamp());
    // A dirty batch with no books is cleaned here, because every caller returns on an empty list
    // before reaching its own markMetadataClean.
    if (CollectionUtils.isEmpty(books)) {
      log.info("Metadata {} has no books for calculation", metadata.getId());
      batchChargeMetadataService.markMetadataClean(metadata);
      return emptyList();
    }
    return books;
  }

  private List<ChangeLog> doCalculateKmCharge(
      List<RlhFeederBook> rlhFeederBooks,
      RlhFeederKmVehicleCommercialDTO vehicleCommercialDTO) {
    log.info("Calculating Books {} for vehicle {}",
        rlhFeederBooks, vehicleCommercialDTO.getVehicleType());
    BigDecimal totalKmRun = rlhFeederBooks.stream()
        .map(book -> book.getTrip().getTripKmRecorded())
        .filter(Objects::nonNull)
        .reduce(BigDecimal.ZERO, BigDecimal::add);
    if (totalKmRun.compareTo(BigDecimal.ZERO) <= 0) {
      return emptyList();
    }
    BigDecimal totalKmCharge = BigDecimal.ZERO;
    BigDecimal maxKm = BigDecimal.ZERO;
    switch (vehicleCommercialDTO.getChargeType()) {
      case FIXED:
        totalKmCharge = totalKmCharge.add(vehicleCommercialDTO.getCharges());
        maxKm = new BigDecimal(vehicleCommercialDTO.getTotalKm().intValue());
        break;
      case SLAB_BASED:
        vehicleCommercialDTO.getSlabs().sort(comparing(CommercialSlabDTO::getFrom));
        for (CommercialSlabDTO slab : vehicleCommercialDTO.getSlabs()) {
          if (slab.getTo().compareTo(totalKmRun) < 0
              || (slab.getTo().compareTo(totalKmRun) >= 0
              && slab.getFrom().compareTo(totalKmRun) < 0)) {
            totalKmCharge = totalKmCharge.add(slab.getValue());
          }
          maxKm = slab.getTo();
        }
        break;
    }
    if (totalKmRun.compareTo(maxKm) > 0) {
      BigDecimal extraKm = totalKmRun.subtract(maxKm);
      totalKmCharge = totalKmCharge.add(
          extraKm.multiply(vehicleCommercialDTO.getAdditionalChargePerKm()));
    }
    List<ChangeLog> changeLogs = new ArrayList<>();
    for (RlhFeederBook rlhFeederBook : rlhFeederBooks) {
      BigDecimal ratio = rlhFeederBook.getTrip().getTripKmRecorded().divide(totalKmRun, 2, HALF_UP);
      BigDecimal weightedKmCharge = totalKmCharge.multiply(ratio);
      ChangeLog changeLog = updateCharge(rlhFeederBook, weightedKmCharge, ROUTE_CHARGE, TRUE,
          "System", "Weighted KM Charge", FALSE);
      if (changeLog != null) changeLogs.add(changeLog);
    }
    return changeLogs;
  }

  /**
   * Single-book save step used by most edits. A null book is ignored, and a book whose billing
   * flag is set is rejected. Status and total are recomputed, and a status change is recorded as a
   * transition before the save.
   */
  @Override
  @Transactional
  public void preProcessAndSave(RlhFeederBook book) {
    if (book == null) return;
    if (book.getBillingFlag()) {
      throw new ExpenseBillingException("Billing currently in progress. Can not update book " + book.getCode());
    }
    EntityAction entityAction =
        preProcess(
            book, book.getBillingAddressDetail(), book.getBookCharges(), book.getFscCharge());
    if (entityAction != null) {
      entityApprovalService.recordTransition(entityAction);
    }
    rlhFeederBookRepository.save(book);
  }

  /**
   * Status is updated before totals. A status change returns an EntityAction without a current
   * user; otherwise null is returned. The address, charges and FSC are the book's own, passed
   * separately.
   */
  private EntityAction preProcess(
      RlhFeederBook book, BillingAddressDetail billingAddressDetail,
      List<RlhFeederBookCharge> bookCharges, RlhFeederFscCharge fscCharge) {
    if (book != null) {
      BookStatus oldStatus = book.getStatus();
      updateStatus(book, billingAddressDetail, bookCharges, fscCharge);
      accumulateCharge(book);
      if (!oldStatus.equals(book.getStatus())) {
        return EntityAction.builder()
            .entityType(EntityType.RLH_FEEDER_BOOK)
            .entityCode(book.getCode())
            .fromStateCode(oldStatus.name())
            .toStateCode(book.getStatus().name())
            .build();
      }
    }
    return null;
  }

  /**
   * Sums active charges with non-null amounts into totalCharges. A negative sum gets a balancing
   * non-fixed AUTOMATED_ADJUSTMENT charge equal to its negation, and the stored total is floored
   * at zero: -150 adds a 150 adjustment and stores 0.
   */
  private void accumulateCharge(RlhFeederBook rlhFeederBook) {
    List<RlhFeederBookCharge> bookCharges = rlhFeederBook.getBookCharges();
    BigDecimal totalCharge =
        bookCharges.stream()
            .filter(BaseEntity::getActive)
            .map(ExpenseBookCharge::getChargeAmount)
            .filter(Objects::nonNull)
            .reduce(ZERO, BigDecimal::add);
    if (totalCharge.compareTo(ZERO) < 0) {
      addCharge(rlhFeederBook, AUTOMATED_ADJUSTMENT.name(), totalCharge.negate(), FALSE,
          "Balance Negative Charge");
      totalCharge = ZERO;
    }
    rlhFeederBook.setTotalCharges(totalCharge);
  }

  /**
   * Only DATA_MISSING and READY_FOR_BILLING move, in either direction, depending on
   * checkDataMissing. Books in billing, billed or dormant keep their status, and any other status
   * throws.
   */
  private void updateStatus(RlhFeederBook book, BillingAddressDetail billingAddressDetail,
      List<RlhFeederBookCharge> bookCharges, RlhFeederFscCharge fscCharge) {
    switch (book.getStatus()) {
      case DATA_MISSING:
      case READY_FOR_BILLING:
        if (checkDataMissing(book, billingAddressDetail, bookCharges, fscCharge)) {
          book.setStatus(BookStatus.DATA_MISSING);
        } else {
          book.setStatus(READY_FOR_BILLING);
        }
        break;
      case BILLING_IN_PROGRESS:
      case BILLED:
      case DORMANT:
        // Do nothing
        break;
      default:
        throw new ExpenseBillingException("Invalid Book Status");
    }
  }

  /**
   * Checks are made in order and stop at the first hit. Market vendor books always count as
   * incomplete until tagCompassVendor moves them to COMPASS.
   */
  private boolean checkDataMissing(RlhFeederBook book, BillingAddressDetail billingAddressDetail,
      List<RlhFeederBookCharge> bookCharges, RlhFeederFscCharge fscCharge) {
    log.info("Book {}\n Address Detail {}\n Book Charge {}\n Fsc Charge {}", book, billingAddressDetail, bookCharges, fscCharge);
    if (RlhFeederVendorType.MARKET.equals(book.getVendorType())) {
      return TRUE;
    }
    // Contracted books need a positive route charge total and spot books a positive ad-hoc total.
    // A route charge of zero while a batch is still pending therefore keeps a book in
    // DATA_MISSING.
    if (RlhFeederBookType.CONTRACTED.equals(book.getBookType())
        && getTotalChargeOfType(bookCharges, ROUTE_CHARGE.name()).compareTo(ZERO) <= 0) {
      return TRUE;
    }

    if (RlhFeederBookType.SPOT.equals(book.getBookType())
        && getTotalChargeOfType(bookCharges, ADHOC_SPOT_CHARGE.name()).compareTo(ZERO) <= 0) {
      return TRUE;
    }

    // Applicable FSC needs both diesel rates to be positive. getDieselPrice returns zero when no
    // price is found, so a missing rate lands here.
    if (FscApplicability.APPLICABLE.equals(fscCharge.getApplicability())
        && !areAllNonZeroPositiveValues(fscCharge.getBaseDieselRate(),
        fscCharge.getBillingDieselRate())) {
      return TRUE;
    }
    if (billingAddressDetail == null || billingAddressDetail.isDataMissing()) {
      return TRUE;
    }
    return FALSE;
  }

  /**
   * Only spot books whose billing flag is clear and that are still PENDING_OPS_APPROVAL. A
   * rejection needs a reason.
   */
  @Override
  @Transactional
  public RlhFeederAdHocChargeDTO updateSpotStatus(String bookCode,
      RlhSpotStatusRequestDTO spotStatusDTO) {
    RlhFeederBook book = get(bookCode, TRUE, TRUE, RlhFeederBookType.SPOT);
    if (!RlhFeederSpotStatus.PENDING_OPS_APPROVAL.equals(book.getSpotStatus())) {
      throw new ExpenseBillingException(format("Book %s is no longer Pending Approval", bookCode));
    }
    if (spotStatusDTO.getSpotStatus() == null) {
      throw new ExpenseBillingException("Missing status");
    }
    if (spotStatusDTO.getSpotStatus().equals(RlhFeederSpotStatus.REJECTED)
        && StringUtils.isEmpty(spotStatusDTO.getReason())) {
      throw new ExpenseBillingException("Missing reason for Spot Rate Rejection");
    }
    // Since the book must already be pending, this check only refuses a request to set
    // PENDING_OPS_APPROVAL again.
    if (spotStatusDTO.getSpotStatus().equals(book.getSpotStatus())) {
      throw new ExpenseBillingException(
          "Book is already in state " + spotStatusDTO.getSpotStatus().getDisplayName());
    }
    // Recorded with a null user and the reason as remarks.
    doUpdateSpotStatus(
        book,
        spotStatusDTO.getSpotStatus(),
        null,
        spotStatusDTO.getReason());
    preProcessAndSave(book);
    return getAdhocChargeDetail(book);
  }

  /**
   * Switches a book whose billing flag is clear between spot and contracted, then saves it through
   * the status step.
   */
  @Override
  @Transactional
  public void updateBookType(String bookCode, RlhBookTypeRequestDTO bookTypeDTO) {
    if (bookTypeDTO.getBookType() == null) {
      throw new ExpenseBillingException("Missing Book Type (Contracted / Spot)");
    }
    RlhFeederBook rlhFeederBook = get(bookCode, TRUE, TRUE, null);
    switch (bookTypeDTO.getBookType()) {
      // Spot conversion: the route charge is zeroed, and the submitted spot price becomes the
      // ad-hoc charge, which also sets the spot status to APPROVED. FSC becomes not applicable.
      // Each change log is saved at once.
      case SPOT:
        // Check whether book is already spot or not.
        if (RlhFeederBookType.SPOT == rlhFeederBook.getBookType()) {
          throw new ExpenseBillingException(format("Book %s is already Spot", bookCode));
        }
        // Check whether spot price is submitted or not.
        if (bookTypeDTO.getSpotPrice() == null) {
          throw new ExpenseBillingException("Missing Spot Price");
        }
        // Mark Dirty
        batchChargeMetadataService.markBatchDirty(rlhFeederBook.getContractCode(),
            rlhFeederBook.getRouteCode(),
            rlhFeederBook.getTrip().getTripStartTimestamp());
        // Update Book
        rlhFeederBook.setBookType(RlhFeederBookType.SPOT);
        // The contract code is cleared only after the batch was marked dirty above, while the old
        // codes were still on the book.
        rlhFeederBook.setContractCode(null);
        updateCharge(rlhFeederBook, BigDecimal.ZERO, ROUTE_CHARGE, TRUE,
            "System", "Contracted to Spot Conversion", TRUE);
        updateCharge(rlhFeederBook,bookTypeDTO.getSpotPrice(), ADHOC_SPOT_CHARGE, TRUE, null,
            "Contracted to Spot Conversion", TRUE);
        markFscNotApplicable(rlhFeederBook, rlhFeederBook.getFscCharge());
        break;
      case CONTRACTED:
        convertSpotToContracted(rlhFeederBook);
        break;
    }
    preProcessAndSave(rlhFeederBook);
  }

  /**
   * Maps a market vendor name onto a vendor code. Both values are required, and the vendor must
   * have a site allowed for RLH feeder expenses. The mapping is stored, and every book under that
   * market name becomes a COMPASS vendor book. After saving, an RLH_CONTRACT_TAG event is sent per
   * book.
   */
  @Override
  @Transactional
  public void tagCompassVendor(RlhVendorTagRequestDTO vendorTagRequestDTO) {
    if(StringUtils.isEmpty(vendorTagRequestDTO.getMarketVendorName())
            || StringUtils.isEmpty(vendorTagRequestDTO.getCompassVendorCode())) {
      throw new ExpenseBillingException("Missing Market Vendor Name or Compass Vendor Code");
    }
    validateVendor(vendorTagRequestDTO.getCompassVendorCode());
    rlhMarketVendorService.tagVendorCodeToMarketVendor(vendorTagRequestDTO);
    List<RlhFeederBook> books = rlhFeederBookDao.getBooksWithMarketVendor(
        vendorTagRequestDTO.getMarketVendorName());
    if (CollectionUtils.isEmpty(books)) {
      log.info("No books registered for vendor {}", vendorTagRequestDTO.getMarketVendorName());
      return;
    }
    books.forEach(book -> {
      book.setMarketVendorName(null);
      book.setVendorCode(vendorTagRequestDTO.getCompassVendorCode());
      book.setVendorType(RlhFeederVendorType.COMPASS);
    });
    preProcessAndSave(books);
    fanOutTagEvents(books);
  }

  /**
   * Builds one reference event and copies it per book, so every event shares the same trigger
   * time. Each copy is keyed and tagged with its book code.
   */
  private void fanOutTagEvents(List<RlhFeederBook> rlhFeederBooks) {
    RlhContractTagEventDTO referenceContractTagEvent = new RlhContractTagEventDTO();
    referenceContractTagEvent.setEventType(InternalEventType.RLH_CONTRACT_TAG);
    referenceContractTagEvent.setTriggeredAt(System.currentTimeMillis());
    rlhFeederBooks.forEach(book -> {
      RlhContractTagEventDTO bookTagEvent = new RlhContractTagEventDTO(referenceContractTagEvent);
      bookTagEvent.setEventKey(book.getCode());
      bookTagEvent.setBookCode(book.getCode());
      kafkaEventProducer.sendInternalEvent(bookTagEvent);
    });
  }

  /**
   * A missing vendor throws. Otherwise at least one site must have an RLH_FEEDER expense whose
   * action allows service, or the vendor is rejected.
   */
  private void validateVendor(String vendorCode) {
    Response<VendorDTO> vendorDTOResponse = vmsServiceClient.getVendor(cacheFactory.getBearerToken(),
        vendorCode);
    if(vendorDTOResponse.getResponse() == null) {
      throw new ExpenseBillingException("No Vendor exists with code " + vendorCode);
    }
    VendorDTO vendorDTO = vendorDTOResponse.getResponse();
    boolean isInvalidVendor = vendorDTO.getSites().stream()
        .noneMatch(site -> site.getSiteExpenseDTOs().stream()
            .anyMatch(siteExpense -> siteExpense.getExpenseType() == ExpenseType.RLH_FEEDER
                && siteExpense.getSiteExpenseActionDTO().getAllowService()));
    if(isInvalidVendor) {
      throw new ExpenseBillingException(
          "No approved site registered for Rlh/Feeder for vendor " + vendorCode);
    }
  }

  /**
   * Zeroes the FSC book charge, saving its log at once, then clears the FSC entity.
   */
  private void markFscNotApplicable(RlhFeederBook book, RlhFeederFscCharge fscCharge) {
    updateCharge(book, BigDecimal.ZERO, FSC_CHARGE, TRUE, "System",
        "Contracted to Spot Conversion", TRUE);
    doMarkFscNotApplicable(fscCharge);
  }

  /**
   * Clears the rates, rate date, tolerance flag and amount on the FSC entity. It returns the
   * amount held before, or zero when that was null, so callers can carry it over.
   */
  private BigDecimal doMarkFscNotApplicable(RlhFeederFscCharge fscCharge) {
    BigDecimal oldFscCharge = fscCharge.getFscCharge();
    fscCharge.setApplicability(FscApplicability.NOT_APPLICABLE);
    fscCharge.setBaseDieselRate(null);
    fscCharge.setBillingDieselRateDate(null);
    fscCharge.setBillingDieselRate(null);
    fscCharge.setToleranceHit(null);
    fscCharge.setFscCharge(BigDecimal.ZERO);
    return oldFscCharge == null ? BigDecimal.ZERO : oldFscCharge;
  }

  /**
   * Refuses books that are already contracted, then uses the vendor's active contract at the trip
   * start, throwing if there is none.
   */
  private void convertSpotToContracted(RlhFeederBook rlhFeederBook) {
    // Check whether book is already contracted or not.
    if (RlhFeederBookType.CONTRACTED.equals(rlhFeederBook.getBookType())) {
      throw new ExpenseBillingException(format("Book %s is already Contracted", rlhFeederBook.getCode()));
    }
    // Get non expired contract as of today
    RlhFeederContractDTO contractDTO =
        getContract(rlhFeederBook.getVendorCode(), rlhFeederBook.getTrip().getTripStartTimestamp());
    doConvertSpotToContracted(rlhFeederBook, contractDTO);
  }

  /**
   * Type, contract and site are set before checking that the contract can price the trip; a
   * mismatch throws.
   */
  private void doConvertSpotToContracted(
      RlhFeederBook rlhFeederBook, RlhFeederContractDTO contractDTO) {
    log.info("Converting Spot Trip {} to contracted {}", rlhFeederBook.getCode(), contractDTO.getCode());
    // Update Book
    rlhFeederBook.setBookType(RlhFeederBookType.CONTRACTED);
    rlhFeederBook.setContractCode(contractDTO.getCode());
    rlhFeederBook.setVendorSiteCode(contractDTO.getProfileDTO().getVendorSite());
    // Validate Match
    RlhFeederBaseChargeCriteria effectiveChargeCriteria =
        getEffectiveChargeCriteria(
            contractDTO,
            rlhFeederBook.getTrip().getOriginOuCode(),
            rlhFeederBook.getTrip().getTouchPointOuCodes(),
            rlhFeederBook.getTrip().getDestinationOuCode(),
            rlhFeederBook.getTrip().getRlhVehicleType());
    if (effectiveChargeCriteria == null) {
      throw new ExpenseBillingException(
          "Contract {} does not match commercials for book {}",
          contractDTO.getCode(), rlhFeederBook.getCode());
    }
    rlhFeederBook.getTrip().setChargeCriteria(effectiveChargeCriteria);
    // Zeroing the ad-hoc charge saves its log at once and, through updateCharge, also sets the
    // spot status to APPROVED.
    updateCharge(rlhFeederBook, BigDecimal.ZERO, ADHOC_SPOT_CHARGE, TRUE, null,
        "Convert to Contracted Terms", TRUE);
    recalculateCommercialsOnContractReTag(rlhFeederBook, contractDTO);
  }

  /**
   * The route code is cleared first, so the recomputation sets a new one for FIXED_ROUTE or leaves
   * it null for kilometre and weight criteria.
   */
  private void updateContract(RlhFeederBook rlhFeederBook, RlhFeederContractDTO contractDTO) {
    rlhFeederBook.setContractCode(contractDTO.getCode());
    rlhFeederBook.setRouteCode(null);
    rlhFeederBook.setVendorSiteCode(contractDTO.getProfileDTO().getVendorSite());
    RlhFeederBaseChargeCriteria effectiveChargeCriteria =
        getEffectiveChargeCriteria(
            contractDTO,
            rlhFeederBook.getTrip().getOriginOuCode(),
            rlhFeederBook.getTrip().getTouchPointOuCodes(),
            rlhFeederBook.getTrip().getDestinationOuCode(),
            rlhFeederBook.getTrip().getRlhVehicleType());
    if (effectiveChargeCriteria == null) {
      throw new ExpenseBillingException(
          "Contract {} does not match commercials for book {}",
          contractDTO.getCode(), rlhFeederBook.getCode());
    }
    rlhFeederBook.getTrip().setChargeCriteria(effectiveChargeCriteria);
    recalculateCommercialsOnContractReTag(rlhFeederBook, contractDTO);
  }

  private void recalculateCommercialsOnContractReTag(
      RlhFeederBook rlhFeederBook, RlhFeederContractDTO contractDTO) {
    //Recalculate Commercials
    BigDecimal routeCharge = BigDecimal.ZERO;
    // fscCharge starts at zero, so for kilometre and weight criteria both the route charge and the
    // FSC are written as zero until the batch job recomputes them. Only FIXED_ROUTE computes real
    // values now.
    BigDecimal fscCharge = BigDecimal.ZERO;
    log.info("Converting book {} to {}", rlhFeederBook.getCode(),
        rlhFeederBook.getTrip().getChargeCriteria());
    switch (rlhFeederBook.getTrip().getChargeCriteria()) {
      case FIXED_ROUTE:
        RlhFeederRouteCommercialDTO commercialDTO
            = validateRoute(contractDTO.getCommercialDTO().getRouteCommercialDTOs(),
            rlhFeederBook.getTrip().getRlhVehicleType(), rlhFeederBook.getTrip());
        rlhFeederBook.setRouteCode(commercialDTO.getCode());
        routeCharge = applyRouteCharge(contractDTO.getCode(), commercialDTO, rlhFeederBook);
        fscCharge = calculateFscCharge(rlhFeederBook, commercialDTO.getFscCommercialDTO(),
            routeCharge, rlhFeederBook.getTrip().getTripStartTimestamp());
        break;
    }
    // Marks the batch of the new contract and route dirty, so the book joins its pool.
    batchChargeMetadataService.markBatchDirty(
        contractDTO.getCode(), rlhFeederBook.getRouteCode(),
        rlhFeederBook.getTrip().getTripStartTimestamp());
    // Update Route Charge
    updateCharge(rlhFeederBook, routeCharge, ROUTE_CHARGE, TRUE, null,
        "Contract Tagging", true);
    // Update Fsc Charge
    if (fscCharge == null) {
      // Reached only for FIXED_ROUTE when the route carries no FSC terms; the contract-level terms
      // are used instead, and a null result leaves the FSC charge unchanged.
      fscCharge = calculateFscCharge(rlhFeederBook,
          contractDTO.getCommercialDTO().getFscCommercialDTO(),
          routeCharge, rlhFeederBook.getTrip().getTripStartTimestamp());
    }
    if (fscCharge != null) updateCharge(rlhFeederBook, fscCharge, FSC_CHARGE, TRUE, null,
        "Contract Tagging", true);
  }


  /**
   * Resolves the stored vehicle id to a display name and matches the trip's origin, destination
   * and touch points against the route list.
   */
  private RlhFeederRouteCommercialDTO validateRoute(
      List<RlhFeederRouteCommercialDTO> routeCommercialDTOs,
      String vehicleType, RlhFeederTrip trip) {
    String vehicleDisplayName = cacheFactory.getVehicleNameById(vehicleType);
    return doValidateRoute(routeCommercialDTOs, vehicleDisplayName,
        trip.getOriginOuCode(), trip.getDestinationOuCode(), trip.getTouchPointOuCodes());
  }

  /**
   * Returns the first commercial that matches, or null when nothing does.
   */
  private RlhFeederRouteCommercialDTO doValidateRoute(
      List<RlhFeederRouteCommercialDTO> routeCommercialDTOs,
      String vehicleType,
      String originOu,
      String destinationOu,
      List<String> touchPointOuCodes) {
    log.info("Validating route for vehicle {} origin {} destination {} touch points {}",
        vehicleType, originOu, destinationOu, touchPointOuCodes);
    for (RlhFeederRouteCommercialDTO commercial : routeCommercialDTOs) {
      log.info("Validating route {} {} ", commercial.getRouteDTO(), commercial.getVehicleType());
      RlhFeederVehicleDTO contractVehicle = cacheFactory.getRlhFeederVehicle(
          commercial.getVehicleType());
      String vehicleTypeName = cacheFactory.getVehicleNameById(vehicleType);
      log.info("Vehicle Name {} ContractA Vehicle {}", vehicleTypeName, contractVehicle);
      if (contractVehicle.getName().equals(vehicleTypeName)) {
        RouteDTO routeDTO = commercial.getRouteDTO();
        // Origin and destination must both equal the route's endpoint codes.
        if (originOu.equals(routeDTO.getOrigin().getCode())
            && destinationOu.equals(routeDTO.getDestination().getCode())) {
          List<String> routeTouchPoints = CollectionUtils.isNotEmpty(routeDTO.getTouchPoints())
              ? routeDTO.getTouchPoints().stream().map(RouteNodeDTO::getCode)
              .collect(Collectors.toList()) : Lists.newArrayList();
          log.info("TouchPoint OU Codes {} Route touchpoints {} ", touchPointOuCodes, routeTouchPoints);
          // Absent touch points on both sides match, whether each side is null or empty.
          if (CollectionUtils.isEmpty(routeTouchPoints) && CollectionUtils
              .isEmpty(touchPointOuCodes)) {
            log.info("Both are empty! What do we do? We say yes!");
            return commercial;
          }
          // Touch points are compared as ordered lists, so the same OUs in a different order do
          // not match.
          if (routeTouchPoints.equals(touchPointOuCodes)) {
            log.info("Route touch points equal touchpoint ou codes! Yay!");
            return commercial;
          }
          log.info("WAIT! They are not equal? That's bad");
        } else {
          log.info("Origin OU or Destination OU do not match");
          log.info("Origin OU {} Destination OU {} Route {}", originOu, destinationOu, routeDTO);
        }
      } else {
        log.info("Contract vehicle name not the same as vehicle type name");
      }
    }
    return null;
  }

  /**
   * Does nothing when the book is already in the target status. Otherwise it records the
   * transition with remarks and user, then sets the status.
   */
  private void doUpdateSpotStatus(RlhFeederBook book, RlhFeederSpotStatus toStatus,
      String updatedBy, String reason) {
    if (toStatus.equals(book.getSpotStatus())) return;
    EntityAction entityAction = new EntityAction();
    entityAction.setEntityCode(book.getCode());
    entityAction.setEntityType(EntityType.RLH_FEEDER_BOOK_SPOT_RATE);
    entityAction.setFromStateCode(
        ofNullable(book.getSpotStatus()).map(Enum::name).orElse(null));
    entityAction.setToStateCode(toStatus.name());
    entityAction.setRemarks(reason);
    entityAction.setCurrentUser(updatedBy);
    entityApprovalService.recordTransition(entityAction);
    book.setSpotStatus(toStatus);
  }

  /**
   * Market books show only the market name. Other books show the code and cached name, plus site
   * code and name when a site is set; the site name takes one call to the vendor service.
   */
  private RlhFeederVendorDTO getVendorDetails(RlhFeederBook rlhFeederBook) {
    RlhFeederVendorDTO vendorDTO = new RlhFeederVendorDTO();
    if (rlhFeederBook.getVendorType().equals(RlhFeederVendorType.MARKET)) {
      vendorDTO.setVendorName(rlhFeederBook.getMarketVendorName());
    } else {
      vendorDTO.setVendorCode(rlhFeederBook.getVendorCode());
      vendorDTO.setVendorName(cacheFactory.getVendorNameByCode(rlhFeederBook.getVendorCode()));
      if (StringUtils.isNotEmpty(rlhFeederBook.getVendorSiteCode())) {
        vendorDTO.setSiteCode(rlhFeederBook.getVendorSiteCode());
        vendorDTO.setSiteName(getSiteName(rlhFeederBook.getVendorSiteCode()));
      }
    }
    return vendorDTO;
  }

  /**
   * Copies the trip fields and resolves display names for the vehicle and each OU from the cache.
   * Touch point names are filled only when touch points exist.
   */
  private RlhFeederTripDTO getTripDetails(RlhFeederBook rlhFeederBook) {
    RlhFeederTripDTO tripDTO = new RlhFeederTripDTO();
    tripDTO.setThcId(rlhFeederBook.getTripId());
    tripDTO.setChargeCriteria(rlhFeederBook.getTrip().getChargeCriteria());
    tripDTO.setActivityType(rlhFeederBook.getTrip().getActivityType());
    tripDTO.setRlhVehicleType(cacheFactory.getVehicleNameById(
        rlhFeederBook.getTrip().getRlhVehicleType()));
    tripDTO.setVehicleNumber(rlhFeederBook.getTrip().getVehicleNumber());
    tripDTO.setOriginOuCode(rlhFeederBook.getTrip().getOriginOuCode());
    tripDTO.setOriginOuName(cacheFactory.getOuNameByCode(rlhFeederBook.getTrip().getOriginOuCode()));
    tripDTO.setTouchPointOuCodes(rlhFeederBook.getTrip().getTouchPointOuCodes());
    if (CollectionUtils.isNotEmpty(tripDTO.getTouchPointOuCodes())) {
      tripDTO.setTouchPointOuNames(
          rlhFeederBook.getTrip().getTouchPointOuCodes()
              .stream().map(cacheFactory::getOuNameByCode).collect(Collectors.toList()));
    }
    tripDTO.setDestinationOuCode(rlhFeederBook.getTrip().getDestinationOuCode());
    tripDTO.setDestinationOuName(cacheFactory.getOuNameByCode(rlhFeederBook.getTrip().getDestinationOuCode()));
    tripDTO.setTripStartTimestamp(rlhFeederBook.getTrip().getTripStartTimestamp());
    tripDTO.setTripEndTimestamp(rlhFeederBook.getTrip().getTripEndTimestamp());
    tripDTO.setOuPcKm(rlhFeederBook.getTrip().getTripKmExpected());
    tripDTO.setThcKm(rlhFeederBook.getTrip().getTripKmRecorded());
    tripDTO.setActualWeight(rlhFeederBook.getTrip().getActualWeight());
    tripDTO.setCnotes(rlhFeederBook.getTrip().getCnotes());
    return tripDTO;
  }

  /**
   * Additional charges are those not marked fixed, such as automated adjustments, each converted
   * to an adjustment DTO.
   */
  private List<BookAdjustmentChargeDTO> getAdditionalCharges(RlhFeederBook rlhFeederBook) {
    List<RlhFeederBookCharge> additionalCharges =
        rlhFeederBook.getBookCharges().stream()
            .filter(charge -> !charge.getIsFixedCharge()).collect(Collectors.toList());
    return additionalCharges.stream()
        .map(CommonUtils::convertToAdjustmentChargeDTO)
        .collect(Collectors.toList());
  }

  /**
   * Spot books get an empty DTO, and contracted books with non-applicable FSC get only the
   * applicability. For the rest, the terms are read live from the contract, route terms first,
   * while rates, tolerance hit and amount come from the book's FSC entity.
   */
  private RlhFeederFuelSurchargeDTO getFuelSurchargeDetail(RlhFeederBook rlhFeederBook) {
    RlhFeederFuelSurchargeDTO fuelSurchargeDTO = new RlhFeederFuelSurchargeDTO();
    if (RlhFeederBookType.CONTRACTED.equals(rlhFeederBook.getBookType())) {
      if (FscApplicability.NOT_APPLICABLE.equals(rlhFeederBook.getFscCharge().getApplicability())) {
        fuelSurchargeDTO.setApplicability(FscApplicability.NOT_APPLICABLE);
      } else {
        RlhFeederContractDTO contractDTO = getContract(rlhFeederBook.getContractCode());
        RlhFeederFscCommercialDTO fscCommercialDTO =
            fetchFscCommercials(contractDTO, rlhFeederBook.getRouteCode());
        fuelSurchargeDTO.setApplicability(fscCommercialDTO.getApplicability());
        fuelSurchargeDTO.setClause(fscCommercialDTO.getClause());
        fuelSurchargeDTO.setComponent(fscCommercialDTO.getComponent());
        fuelSurchargeDTO.setVehicleMileage(
            fetchVehicleMileage(fscCommercialDTO, rlhFeederBook.getTrip().getRlhVehicleType()));
        fuelSurchargeDTO.setBaseDieselRateDerivation(
            fscCommercialDTO.getBaseDieselRateDerivation());
        // Only derivations other than SYSTEM_CALCULATED carry the base rate date in the DTO.
        if (FscBaseDieselRateDerivation.SYSTEM_CALCULATED.equals(
            fuelSurchargeDTO.getBaseDieselRateDerivation())) {
          fuelSurchargeDTO.setBaseDieselRate(
              getDieselPrice(fscCommercialDTO.getCities(), fscCommercialDTO.getBaseDieselRateDate()));
        } else {
          fuelSurchargeDTO.setBaseDieselRateDate(fscCommercialDTO.getBaseDieselRateDate());
        }
        fuelSurchargeDTO.setCityApplicability(fscCommercialDTO.getCityApplicability());
        fuelSurchargeDTO.setCities(fscCommercialDTO.getCities());
        fuelSurchargeDTO.setBillingDieselRateDerivation(
            fscCommercialDTO.getBillingDieselRateDerivation());
        fuelSurchargeDTO.setBillingPeriod(fscCommercialDTO.getBillingPeriod());
        fuelSurchargeDTO.setDayOfPeriod(fscCommercialDTO.getDayOfPeriod());
        fuelSurchargeDTO.setBillingDieselRateDate(
            rlhFeederBook.getFscCharge().getBillingDieselRateDate());
        fuelSurchargeDTO.setBaseDieselRate(rlhFeederBook.getFscCharge().getBaseDieselRate());
        fuelSurchargeDTO.setBillingDieselRate(rlhFeederBook.getFscCharge().getBillingDieselRate());
        fuelSurchargeDTO.setToleranceApplicability(fscCommercialDTO.getToleranceApplicability());
        fuelSurchargeDTO.setToleranceType(fscCommercialDTO.getToleranceType());
        fuelSurchargeDTO.setToleranceAmount(fscCommercialDTO.getToleranceAmount());
        fuelSurchargeDTO.setDieselRateDifference(
            CommonUtils.getDifferenceOrNull(rlhFeederBook.getFscCharge().getBillingDieselRate(),
                rlhFeederBook.getFscCharge().getBaseDieselRate()));
        fuelSurchargeDTO.setToleranceHit(rlhFeederBook.getFscCharge().getToleranceHit());
        fuelSurchargeDTO.setAmount(rlhFeederBook.getFscCharge().getFscCharge());
      }
    }
    return fuelSurchargeDTO;
  }

  /**
   * Returns the per-vehicle mileage when it is listed, else the default as it is, which may be
   * null. The mileage map itself must not be null here.
   */
  private BigDecimal fetchVehicleMileage(RlhFeederFscCommercialDTO fscCommercialDTO,
      String vehicleType) {
    if (fscCommercialDTO.getVehicleMileage().containsKey(vehicleType)) {
      return fscCommercialDTO.getVehicleMileage().get(vehicleType);
    }
    return fscCommercialDTO.getDefaultVehicleMileage();
  }

  /**
   * Books with a route code use their route's FSC terms when the route exists and has terms. A
   * missing route, or a route without terms, falls back to the contract-level terms.
   */
  private RlhFeederFscCommercialDTO fetchFscCommercials(
      RlhFeederContractDTO contractDTO, String routeCode) {
    if (StringUtils.isEmpty(routeCode)) {
      return contractDTO.getCommercialDTO().getFscCommercialDTO();
    } else {
      return contractDTO.getCommercialDTO().getRouteCommercialDTOs()
          .stream()
          .filter(routeCommercial -> routeCommercial.getCode().equals(routeCode))
          .findFirst()
          .map(RlhFeederRouteCommercialDTO::getFscCommercialDTO)
          .orElse(contractDTO.getCommercialDTO().getFscCommercialDTO());
    }
  }

  /**
   * Only spot books get an amount, the ad-hoc total, and a spot status; contracted books get an
   * empty DTO.
   */
  private RlhFeederAdHocChargeDTO getAdhocChargeDetail(RlhFeederBook rlhFeederBook) {
    RlhFeederAdHocChargeDTO adHocChargeDTO = new RlhFeederAdHocChargeDTO();
    if (RlhFeederBookType.SPOT.equals(rlhFeederBook.getBookType())) {
      adHocChargeDTO.setAmount(getTotalChargeOfType(
          rlhFeederBook.getBookCharges(), ADHOC_SPOT_CHARGE.name()));
      adHocChargeDTO.setSpotStatus(rlhFeederBook.getSpotStatus());
    }
    return adHocChargeDTO;
  }

  /**
   * Only contracted books get a charge criterion and the route total.
   */
  private RlhFeederRouteChargeDTO getRouteDetail(RlhFeederBook rlhFeederBook) {
    RlhFeederRouteChargeDTO routeChargeDTO = new RlhFeederRouteChargeDTO();
    if (RlhFeederBookType.CONTRACTED.equals(rlhFeederBook.getBookType())) {
      routeChargeDTO.setChargeCriteria(rlhFeederBook.getTrip().getChargeCriteria());
      routeChargeDTO.setAmount(
          getTotalChargeOfType(rlhFeederBook.getBookCharges(), ROUTE_CHARGE.name()));
    }
    return routeChargeDTO;
  }

  /**
   * Views a contract by code; the result is null when the response carries no contract.
   */
  private RlhFeederContractDTO getContract(String contractCode) {
    return vendorContractServiceClient.viewRlhFeederContract(
        cacheFactory.getBearerToken(), contractCode, ExpenseType.RLH_FEEDER).getResponse();
  }

  private String getSiteName(String siteCode) {
    Response<SiteDTO> siteResponse = vmsServiceClient.getSiteDetails(cacheFactory.getBearerToken(),
        siteCode);
    return siteResponse.getResponse().getName();
  }

  /**
   * Zeroes every charge, keeping each one's type and fixed flag, without saving the individual
   * logs. Their components and details are merged into one auto-approved log whose amount is the
   * sum of all changes: route 1000 and FSC 80 give -1080.
   */
  private void markBookDormant(RlhFeederBook rlhFeederBook) {
    List<ChangeLog> changeLogs = new ArrayList<>();
    for (RlhFeederBookCharge bookCharge : rlhFeederBook.getBookCharges()) {
      //Reset charges
      changeLogs.add(updateCharge(
          rlhFeederBook,
          BigDecimal.ZERO,
          RlhFeederChargeType.valueOf(bookCharge.getChargeType()),
          bookCharge.getIsFixedCharge(),
          "System",
          "Dormant",
          FALSE, TRUE));
    }
    // Charges that were already zero return null from updateCharge and are skipped by the null
    // filter.
    List<ChangeLogComponent> components = changeLogs.stream().filter(Objects::nonNull)
        .flatMap(c -> c.getChangeLogComponents().stream()).collect(Collectors.toList());
    List<ChangeLogDetail> details = changeLogs.stream().filter(Objects::nonNull)
        .flatMap(c -> c.getChangeLogDetails().stream()).collect(Collectors.toList());

    ChangeLog changeLog = ChangeLog.builder()
        .expenseType(ExpenseType.RLH_FEEDER)
        .bookStatus(rlhFeederBook.getStatus())
        .changeAmount(components.stream().map(ChangeLogComponent::getChangeAmount)
            .reduce(BigDecimal.ZERO, BigDecimal::add))
        .changeLogDetails(details)
        .changeLogComponents(components)
        .isAutoApproved(TRUE)
        .bookCode(rlhFeederBook.getCode())
        .build();

    // If change Amount is 0 then no point saving
    if (changeLog.getChangeAmount().compareTo(ZERO) != 0) {
      changeLogService.saveAll(Collections.singletonList(changeLog));
    }
  }

  /**
   * Central charge writer. It finds the first charge of the type, and the old value is zero when
   * there is none.
   */
  private ChangeLog updateCharge(
      RlhFeederBook rlhFeederBook,
      BigDecimal updatedCharge,
      RlhFeederChargeType chargeType,
      Boolean isFixedCharge,
      String updatedBy, String reason,
      boolean saveChangeLog, boolean isAutoApproved) {
    log.info("Updating charge for book {} charge {} type {} fixed {}, save {}",
        rlhFeederBook.getCode(), updatedCharge, chargeType, isFixedCharge, saveChangeLog);
    Optional<RlhFeederBookCharge> currentCharge =
        rlhFeederBook.getBookCharges().stream()
            .filter(charge -> chargeType.name().equals(charge.getChargeType()))
            .findFirst();
    BigDecimal oldChargeValue = currentCharge.isPresent() ? currentCharge.get().getChargeAmount() : ZERO;
    // BigDecimal.equals is scale sensitive. 100 against 100 returns null here, while 100.00
    // against 100 goes on, rewrites the amount and builds a zero-amount log that is neither saved
    // nor returned.
    if (oldChargeValue.equals(updatedCharge)) {
      log.info("Not updating {} for book {}. Same current price {}",
          chargeType, rlhFeederBook.getCode(), updatedCharge);
      return null;
    }
    // A missing charge is created with the given fixed flag, while an existing charge keeps its
    // own flag.
    if (!currentCharge.isPresent()) {
      RlhFeederBookCharge newCharge =
          RlhFeederBookCharge.builder().rlhFeederBook(rlhFeederBook).build();
      newCharge.setChargeType(chargeType.name());
      newCharge.setChargeAmount(updatedCharge);
      newCharge.setIsFixedCharge(isFixedCharge);
      rlhFeederBook.getBookCharges().add(newCharge);
    } else {
      oldChargeValue = currentCharge.get().getChargeAmount();
      currentCharge.get().setChargeAmount(updatedCharge);
    }
    ChangeLog changeLog =
        buildChangeLog(chargeType, oldChargeValue, updatedCharge, isFixedCharge, rlhFeederBook, isAutoApproved);
    // The log is saved here only when asked and non-zero; otherwise it is returned for the caller
    // to persist.
    if (saveChangeLog && changeLog.getChangeAmount().compareTo(ZERO) != 0) {
      changeLogService.saveAll(Collections.singletonList(changeLog));
    }
    // Writing an ad-hoc spot charge also copies the amount onto the trip and moves the spot status
    // to APPROVED, with the given user and reason.
    if (RlhFeederChargeType.ADHOC_SPOT_CHARGE.equals(chargeType)) {
      rlhFeederBook.getTrip().setSpotCharge(updatedCharge);
      doUpdateSpotStatus(rlhFeederBook, RlhFeederSpotStatus.APPROVED, updatedBy, reason);
    }
    return changeLog.getChangeAmount().compareTo(ZERO) == 0 ? null : changeLog;
  }

  /**
   * Overload for change logs that are not auto-approved.
   */
  private ChangeLog updateCharge(RlhFeederBook rlhFeederBook, BigDecimal updatedCharge,
      RlhFeederChargeType chargeType, Boolean isFixedCharge, String updatedBy,
      String reason, boolean saveChangeLog) {
    return updateCharge(rlhFeederBook, updatedCharge, chargeType, isFixedCharge, updatedBy,
        reason, saveChangeLog, false);
  }

  /**
   * The change amount is new minus old: 1000 to 1080 gives 80. One detail carries the charge's
   * display name with old and new values as strings, and one component the signed difference.
   */
  private ChangeLog buildChangeLog(
      RlhFeederChargeType chargeType,
      BigDecimal oldValue,
      BigDecimal chargeAmount,
      Boolean isFixedCharge,
      ExpenseBook expenseBook, boolean isAutoApproved) {
    ChangeLogComponent changeLogComponent =
        ChangeLogComponent.builder()
            .isFixedCharge(isFixedCharge)
            .changeAmount(chargeAmount.subtract(oldValue))
            .chargeType(chargeType.name())
            .build();
    return ChangeLog.builder()
        .expenseType(ExpenseType.RLH_FEEDER)
        .bookStatus(expenseBook.getStatus())
        .changeAmount(chargeAmount.subtract(oldValue))
        .changeLogDetails(
            Lists.newArrayList(
                ChangeLogDetail.builder()
                    .fieldName(chargeType.getDisplayName())
                    .fieldOldValue(oldValue.toString())
                    .fieldNewValue(chargeAmount.toString())
                    .build()))
        .changeLogComponents(Collections.singletonList(changeLogComponent))
        .isAutoApproved(isAutoApproved)
        .bookCode(expenseBook.getCode())
        .build();
  }

  /**
   * Active contract of the vendor at the timestamp. When there is none it throws, with the date
   * written as dd/MM/yyyy in the JVM default zone.
   */
  private RlhFeederContractDTO getContract(String vendorCode, Long timestamp) {
    Response<RlhFeederContractDTO> contractResponse =
        vendorContractServiceClient.getRlhActiveContract(cacheFactory.getBearerToken(),
            vendorCode, timestamp);
    if (contractResponse.getResponse() == null) {
      throw new ExpenseBillingException(
          String.format("No Active Rlh/Feeder Contract exists for vendor %s at time %s",
              vendorCode, new DateTime(timestamp).toString("dd/MM/yyyy")));
    }
    return contractResponse.getResponse();
  }

  /**
   * Draws the next sequence for the entity and activity type and zero-pads it to six digits: THC
   * with 42 gives B-RLH-THC-000042. Numbers beyond 999999 simply print wider.
   */
  private String generateCode(String entityType, String activityType) {
    int sequence = sequenceDao.getAndUpdateNextSequence(entityType, activityType);
    return format("B-RLH-%s-%06d", activityType, sequence);
  }

  /**
   * Duplicate city names collapse in the set before the lookup.
   */
  private BigDecimal getDieselPrice(List<String> cities, Long timestamp) {
    log.info("Fetching diesel price for {} {} ", cities, timestamp);
    DieselMasterResponseDTO dieselMasterResponseDTO = metaStoreClient.getExactPrices(
        Sets.newHashSet(cities), timestamp, DieselSource.MY_PETROL_PRICE).getResponse();
    log.info("Diesel Rate Response {}", toDieselMasterString(dieselMasterResponseDTO));
    // No response, or no prices, gives zero, which checkDataMissing treats as missing when FSC
    // applies.
    if (dieselMasterResponseDTO == null
        || CollectionUtils.isEmpty(dieselMasterResponseDTO.getDieselMasterDTOS())) {
      return BigDecimal.ZERO;
    }
    // Average of the returned prices, rounded to two places HALF_UP: 90.10 and 91.00 give 90.55.
    // Cities reported without a rate are left out of both the sum and the count.
    BigDecimal totalDieselPrice = dieselMasterResponseDTO.getDieselMasterDTOS()
        .stream()
        .map(dieselMaster -> new BigDecimal(dieselMaster.getPrice()))
        .reduce(ZERO, BigDecimal::add);
    log.info("Total Diesel Price {}", totalDieselPrice);
    return totalDieselPrice.divide(
        new BigDecimal(dieselMasterResponseDTO.getDieselMasterDTOS().size()), 2, HALF_UP);
  }

  /**
   * Log-only rendering. Once the response exists, both of its lists must be non-null.
   */
  private String toDieselMasterString(DieselMasterResponseDTO dieselMasterResponseDTO) {
    if (dieselMasterResponseDTO == null) return "IS NULL";
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("Diesel Rate Size ").append(dieselMasterResponseDTO.getDieselMasterDTOS().size());
    stringBuilder.append(". Unavailable Rate Size ").append(dieselMasterResponseDTO.getRateUnavailable().size());
    stringBuilder.append("\n");
    dieselMasterResponseDTO.getDieselMasterDTOS()
        .forEach(dmd -> stringBuilder
            .append("City ").append(dmd.getCity())
            .append("Date ").append(dmd.getValidSinceMillis())
            .append("Price ").append(dmd.getPrice()));
    stringBuilder.append("\n");
    dieselMasterResponseDTO.getRateUnavailable()
        .forEach(unavail -> stringBuilder.append("City ").append(unavail.getCity())
            .append("Date ").append(unavail.getDate()));
    return stringBuilder.toString();
  }

  /**
   * Always appends a new charge without looking for one of the same type, unlike updateCharge, and
   * builds no change log. It is used on freshly created books and for the negative-balance
   * adjustment.
   */
  private void addCharge(RlhFeederBook book, String chargeType, BigDecimal amount,
      boolean isFixedCharge, String remarks) {
    RlhFeederBookCharge bookCharge = new RlhFeederBookCharge();
    bookCharge.setRlhFeederBook(book);
    bookCharge.setChargeType(chargeType);
    bookCharge.setChargeAmount(amount);
    bookCharge.setIsFixedCharge(isFixedCharge);
    bookCharge.setRemarks(remarks);
    book.getBookCharges().add(bookCharge);
  }
}
