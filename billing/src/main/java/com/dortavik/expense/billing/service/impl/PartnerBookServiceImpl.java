/*
 * Serves partner expense books of the BP and RP expense types, sending most book and charge
 * lookups through the helper service that getService picks for the type. The read paths build
 * screen DTOs from a book, its charges and its billing term: section summaries, charge details,
 * minimum-guarantee status, filtered pages and per-status totals. The write paths go through
 * prePersistAndSave, which works out each book's status, accumulates its charges, records status
 * transitions and saves. For BP it then marks minimum-guarantee aggregation tasks dirty, and clean
 * later spreads the guarantee across that contract's books for the duration. Orphan marking and
 * vendor-setting updates change books and write change logs.
 */
package com.dortavik.expense.billing.service.impl;

import com.dortavik.compass.vendorcontractapi.enums.bp.ODAType;
import com.dortavik.expense.billing.cache.ICacheFactory;
import com.dortavik.expense.billing.dao.PartnerBookDao;
import com.dortavik.expense.billing.dto.BillingAddressDetailDTO;
import com.dortavik.expense.billing.dto.BookDetailSummaryDTO;
import com.dortavik.expense.billing.dto.BookDetailSummaryRowDTO;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookLiteDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.dto.invoicing.InvoicingComponentDTO;
import com.dortavik.expense.billing.dto.partner.MinimumGuaranteeDetailDTO;
import com.dortavik.expense.billing.dto.partner.PartnerBookLiteDTO;
import com.dortavik.expense.billing.dto.partner.PartnerChargeDetailDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.billing.dto.rent.AdjustmentChargeListDTO;
import com.dortavik.expense.billing.entity.mysql.BillingAddressDetail;
import com.dortavik.expense.billing.entity.mysql.ChangeLog;
import com.dortavik.expense.billing.entity.mysql.ChangeLogComponent;
import com.dortavik.expense.billing.entity.mysql.ChangeLogDetail;
import com.dortavik.expense.billing.entity.mysql.ChargeAggregationTask;
import com.dortavik.expense.billing.entity.mysql.ConsignmentAggregatedCustomField;
import com.dortavik.expense.billing.entity.mysql.ConsignmentDetails;
import com.dortavik.expense.billing.entity.mysql.PartnerBillingCommercial;
import com.dortavik.expense.billing.entity.mysql.PartnerBillingTerm;
import com.dortavik.expense.billing.entity.mysql.PartnerExpenseBook;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBook;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBookCharge;
import com.dortavik.expense.billing.entity.mysql.base.PartnerBookCharge;
import com.dortavik.expense.billing.entity.mysql.bp.RunSheet;
import com.dortavik.expense.billing.enums.BookDetailSectionHeader;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.enums.ChargeAggregationTaskType;
import com.dortavik.expense.billing.enums.bp.PartnerChargeType;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.pojo.partner.PartnerBillingCommercialDTO;
import com.dortavik.expense.billing.pojo.partner.PartnerBillingTermDTO;
import com.dortavik.expense.billing.service.BillingAddressDetailService;
import com.dortavik.expense.billing.service.ChangeLogService;
import com.dortavik.expense.billing.service.ExpenseService;
import com.dortavik.expense.billing.service.PartnerBookHelperService;
import com.dortavik.expense.billing.service.PartnerBookService;
import com.dortavik.expense.billing.service.partner.ChargeAggregationTaskService;
import com.dortavik.expense.billing.service.partner.ChargeHandler;
import com.dortavik.expense.billing.service.partner.ChargeHandlerRegistry;
import com.dortavik.expense.billing.service.partner.ConsignmentDetailHelperService;
import com.dortavik.expense.billing.service.partner.MinimumGuaranteeDurationAllowedService;
import com.dortavik.expense.billing.service.partner.PartnerBillingTermService;
import com.dortavik.expense.billing.service.partner.bp.BusinessPartnerBookHelperServiceImpl;
import com.dortavik.expense.billing.service.partner.rp.RetailPartnerBookHelperServiceImpl;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.finance.pojo.EntityAction;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;
import com.dortavik.vms.dtos.VendorSettingDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.dortavik.expense.billing.enums.BookDetailSectionHeader.CUSTOM;
import static com.dortavik.expense.billing.enums.BookDetailSectionHeader.ESTIMATE_DETAILS;
import static com.dortavik.expense.billing.enums.BookDetailSectionHeader.INVOICE_DETAILS;
import static com.dortavik.expense.billing.enums.BookDetailSectionHeader.OU_DETAILS;
import static com.dortavik.expense.billing.enums.bp.PartnerChargeType.BP_FLOOR;
import static com.dortavik.expense.billing.enums.bp.PartnerChargeType.BP_MINIMUM_GUARANTEE;
import static com.dortavik.expense.billing.enums.bp.PartnerChargeType.BP_ODA;
import static com.dortavik.expense.billing.enums.bp.PartnerChargeType.RP_ADDITIONAL_FIXED_CHARGE;
import static com.dortavik.expense.billing.utils.CommonUtils.getAsStringOrEmptyString;
import static com.dortavik.expense.billing.utils.CommonUtils.getNonNull;
import static com.dortavik.expense.billing.utils.CommonUtils.markBookNotOrphan;
import static com.dortavik.expense.billing.utils.CommonUtils.setChangeLogDetails;
import static com.dortavik.expense.billing.utils.CommonUtils.subtractNullSafe;
import static com.dortavik.expense.billing.utils.CommonUtils.unbilledStatus;
import static com.dortavik.expense.billing.utils.DurationUtils.getDateTimeFromDurationId;
import static com.dortavik.expense.billing.utils.DurationUtils.getDurationLocalEpochId;
import static java.lang.Boolean.TRUE;
import static org.apache.commons.lang.BooleanUtils.isNotTrue;
import static org.apache.commons.lang.BooleanUtils.isTrue;

/**
 * Spring service that keeps no state beyond its injected collaborators. The two partner helpers
 * are reached only through getService, while the guarantee, aggregation-task and change-log
 * services carry the work that spans several books.
 */
@Service
public class PartnerBookServiceImpl implements PartnerBookService {

    private static final Logger log = LoggerFactory.getLogger(PartnerBookServiceImpl.class);

    @Autowired
    private BusinessPartnerBookHelperServiceImpl businessPartnerBookHelperService;
    @Autowired
    private RetailPartnerBookHelperServiceImpl retailPartnerBookHelperService;
    @Autowired
    private ExpenseService                     expenseService;
    @Autowired
    private EntityApprovalService              entityApprovalService;
    @Autowired
    private ChargeAggregationTaskService       chargeAggregationTaskService;
    @Autowired
    private ChangeLogService                   changeLogService;
    @Autowired
    private MinimumGuaranteeDurationAllowedService minimumGuaranteeService;
    @Autowired
    private BillingAddressDetailService        billingAddressDetailService;
    @Autowired
    private ICacheFactory                      cacheFactory;
    @Autowired
    private PartnerBillingTermService          partnerBillingTermService;
    @Autowired
    private ConsignmentDetailHelperService     consignmentDetailHelperService;
    @Autowired
    private PartnerBookDao                     partnerBookDao;
    /**
     * Maps a partner charge type to its handler. getChargeDetailsByBookCode treats a missing
     * handler as having no details rather than as an error.
     */
    @Autowired
    private ChargeHandlerRegistry              registry;

    /**
     * Only BP and RP have helpers, and any other expense type throws
     * UnsupportedOperationException. A null type fails in the switch itself with a
     * NullPointerException. Most public methods that take an expense type depend on this choice.
     */
    @Override
    public PartnerBookHelperService getService(ExpenseType expenseType) {
        switch (expenseType) {
            case BP:
                return businessPartnerBookHelperService;
            case RP:
                return retailPartnerBookHelperService;
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Builds the book detail rows in a fixed order: invoice or estimate, OU, consignment, one row
     * per fixed non-custom charge, an optional custom total, the adjustment total and change logs.
     * Charge rows are sorted by PartnerChargeType display order, and valueOf throws
     * IllegalArgumentException for a charge type name outside that enum. The adjustment row sums
     * the non-fixed charges and is never flagged missing.
     */
    @Override
    public BookDetailSummaryDTO getSectionSummary(ExpenseType expenseType, String bookCode) {
        BookDetailSummaryDTO bookDetailSummaryDTO = new BookDetailSummaryDTO();
        PartnerExpenseBook expenseBook = getService(expenseType).getBookByCode(bookCode);
        bookDetailSummaryDTO.setSummaryRows(new ArrayList<>());

        // add invoice details section
        if (CommonUtils.unbilledStatus().contains(expenseBook.getStatus())) {
            // Unbilled books show the invoice section, flagged as missing data when no billing
            // address is linked. Books in any other status get the estimate section instead.
            bookDetailSummaryDTO.getSummaryRows().add(buildSectionSummary(INVOICE_DETAILS,
                expenseBook.getBillingAddressDetail() == null, StringUtils.EMPTY));
        } else {
            // add estimate details section
            bookDetailSummaryDTO.getSummaryRows().add(buildSectionSummary(ESTIMATE_DETAILS, false, StringUtils.EMPTY));
        }

        // add ou details section
        bookDetailSummaryDTO.getSummaryRows().add(
            buildSectionSummary(OU_DETAILS, false, expenseBook.getRunSheet().getOuCode()));

        // add consignment details section
        bookDetailSummaryDTO.getSummaryRows().add(
            buildSectionSummary(BookDetailSectionHeader.CONSIGNMENT_DETAILS, false, StringUtils.EMPTY));

        // add charge details
        getService(expenseType).getChargeByBook(expenseBook).stream()
            .filter(ExpenseBookCharge::getIsFixedCharge)
            .filter(charge -> !ConsignmentAggregatedCustomField.isCustomCharge(charge.getChargeType()))
            .sorted(Comparator.comparingInt(charge -> PartnerChargeType.valueOf(charge.getChargeType())
                .getDisplayOrder())).forEach(charge -> bookDetailSummaryDTO.getSummaryRows().add(
            buildSectionSummary(PartnerChargeType.valueOf(charge.getChargeType()).getBookDetailSectionHeader(),
                /*Data is missing if charge amount is null*/
                charge.getChargeAmount() == null, getAsStringOrEmptyString(charge.getChargeAmount()))));

        //add custom charges
        BigDecimal customCharge = getService(expenseType).getChargeByBook(expenseBook).stream()
            .filter(ExpenseBookCharge::getIsFixedCharge)
            .filter(charge -> ConsignmentAggregatedCustomField.isCustomCharge(charge.getChargeType()))
            .map(ExpenseBookCharge::getChargeAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
        // The custom row appears only when the summed fixed custom charges are non-zero, so
        // charges of 40 and -40 hide it. Its missing flag is set when any of those amounts is
        // null.
        if (BigDecimal.ZERO.compareTo(customCharge) != 0) {
            bookDetailSummaryDTO.getSummaryRows()
                .add(buildSectionSummary(CUSTOM, getService(expenseType).getChargeByBook(expenseBook).stream().filter(
                    ExpenseBookCharge::getIsFixedCharge).filter(
                    charge -> ConsignmentAggregatedCustomField.isCustomCharge(charge.getChargeType())).map(
                    ExpenseBookCharge::getChargeAmount).anyMatch(Objects::isNull), customCharge.toString()));
        }

        // add adjusment charges
        bookDetailSummaryDTO.getSummaryRows()
            .add(buildSectionSummary(BookDetailSectionHeader.ADJUSTMENT_CHARGES, false,
                getService(expenseType).getChargeByBook(expenseBook).stream()
                    .filter(book -> !book.getIsFixedCharge()).map(ExpenseBookCharge::getChargeAmount)
                    .reduce(BigDecimal.ZERO, BigDecimal::add).toString()));
        // add change logs
        bookDetailSummaryDTO.getSummaryRows()
            .add(buildSectionSummary(BookDetailSectionHeader.CHANGE_LOGS, false, StringUtils.EMPTY));
        return bookDetailSummaryDTO;
    }

    /**
     * Adjustments are the book's charges whose fixed-charge flag is false, each converted by
     * CommonUtils.convertToAdjustmentChargeDTO. A book with none gives an empty list inside the
     * DTO.
     */
    @Override
    @Transactional
    public AdjustmentChargeListDTO getAdjustmentCharges(ExpenseType expenseType, String bookCode) {
        AdjustmentChargeListDTO adjustmentChargeListDTO = new AdjustmentChargeListDTO();
        adjustmentChargeListDTO.setAdjustmentChargeDTOS(getService(expenseType).getChargeByBook(
            getService(expenseType).getBookByCode(bookCode)).stream().filter(
            charge -> !charge.getIsFixedCharge()).map(CommonUtils::convertToAdjustmentChargeDTO).collect(
            Collectors.toList()));
        return adjustmentChargeListDTO;
    }

    /**
     * Converts the book's linked billing address, then stamps it with the requested book code and
     * the run sheet's vendor code.
     */
    @Override
    @Transactional
    public BillingAddressDetailDTO getBookBillingAddressDTO(ExpenseType expenseType, String bookCode) {
        PartnerExpenseBook book = getService(expenseType).getBookByCode(bookCode);
        BillingAddressDetailDTO billingAddressDetailDTO =
            billingAddressDetailService.convert(book.getBillingAddressDetail());
        billingAddressDetailDTO.setBookCode(bookCode);
        billingAddressDetailDTO.setVendorCode(book.getRunSheet().getVendorCode());
        return billingAddressDetailDTO;
    }

    /**
     * Resolves the section to one charge type of the given expense type, then lists the book's
     * charges of that type, filled with fields from one applicable commercial. CUSTOM skips the
     * lookup and an unmatched section throws ExpenseBillingException. A missing handler, or no
     * non-null commercial, gives an empty list.
     */
    @Override
    @Transactional
    public List<PartnerChargeDetailDTO> getChargeDetailsByBookCode(
        ExpenseType expenseType, BookDetailSectionHeader sectionHeader, String bookCode) {
        if (CUSTOM.equals(sectionHeader)) {
            return getCustomChargeByCode(expenseType, bookCode);
        }
        // The match needs both the section header and the expense type, so one header can belong
        // to a BP type and an RP type without clashing.
        PartnerChargeType chargeType =
            Arrays.stream(PartnerChargeType.values()).filter(
                partnerChargeType -> partnerChargeType.getBookDetailSectionHeader()
                    .equals(sectionHeader) && partnerChargeType.getExpenseType().equals(expenseType))
                .findAny().orElseThrow(() -> new ExpenseBillingException(
                    "Invalid Section Header " + sectionHeader.getDisplayName()));

        List<PartnerChargeDetailDTO> partnerChargeDetailDTOList = new ArrayList<>();
        ChargeHandler chargeHandler = registry.getHandler(chargeType);

        // no handler registered for this charge type
        if (chargeHandler == null) {
            return partnerChargeDetailDTOList;
        }

        // get the service and expense-book
        PartnerBookHelperService helperService = getService(expenseType);
        PartnerExpenseBook expenseBook = helperService.getBookByCode(bookCode);

        // get applicable commercials
        PartnerBillingTermDTO partnerBillingTermDTO =
            partnerBillingTermService.convert(expenseBook.getPartnerBillingTerm());
        List<PartnerBillingCommercialDTO> commercialDTOs =
            chargeHandler.getApplicableCommercial(partnerBillingTermDTO, expenseBook);

        // A single non-null commercial feeds every charge row. When a handler returns several, the
        // charge basis, weight type and service request type all come from the one picked. The
        // charge's rate becomes the multiplier and its value the multiplicand.
        commercialDTOs.stream().filter(Objects::nonNull).findAny().ifPresent(commercialDTO ->
            helperService.getChargeByBook(expenseBook).stream()
            .filter(bookCharge -> bookCharge.getChargeType().equals(chargeType.name()))
            .forEach(charge -> {
                PartnerChargeDetailDTO partnerChargeDetailDTO = new PartnerChargeDetailDTO();
                partnerChargeDetailDTO.setChargeName(chargeType.name());

                // Three charge types carry extra data. BP_ODA takes the book's ODA type,
                // RP_ADDITIONAL_FIXED_CHARGE replaces the charge name with the commercial's sub
                // type, and BP_FLOOR adds the floor cutoff.
                if (chargeType.equals(BP_ODA)) {
                    partnerChargeDetailDTO.setOdaType(expenseBook.getOdaType());
                } else if (chargeType.equals(RP_ADDITIONAL_FIXED_CHARGE)) {
                    partnerChargeDetailDTO.setChargeName(commercialDTO.getChargeSubType());
                } else if (chargeType.equals(BP_FLOOR)) {
                    partnerChargeDetailDTO.setFloorCutOff(commercialDTO.getFloorCutoff());
                }

                partnerChargeDetailDTO.setApplicability(TRUE);
                partnerChargeDetailDTO.setChargeType(commercialDTO.getChargeBasis());
                partnerChargeDetailDTO.setWeightType(commercialDTO.getWeightType());
                partnerChargeDetailDTO.setMultiplier(charge.getRate());
                partnerChargeDetailDTO.setMultiplicand(charge.getValue());
                partnerChargeDetailDTO.setChargeAmount(charge.getChargeAmount());
                partnerChargeDetailDTO.setServiceRequestType(commercialDTO.getServiceRequestType());
                partnerChargeDetailDTOList.add(partnerChargeDetailDTO);
            }));

        return partnerChargeDetailDTOList;
    }

    /**
     * Starts as not applicable with a zero amount, so a book without a contract or without a
     * guarantee commercial still returns a complete DTO.
     */
    @Override
    @Transactional
    public MinimumGuaranteeDetailDTO getMinimumGuaranteeDetails(ExpenseType expenseType, String bookCode) {
        MinimumGuaranteeDetailDTO minimumGuaranteeDetailDTO = new MinimumGuaranteeDetailDTO();
        minimumGuaranteeDetailDTO.setApplicability(false);
        minimumGuaranteeDetailDTO.setChargeAmount(BigDecimal.ZERO);
        PartnerExpenseBook expenseBook = getService(expenseType).getBookByCode(bookCode);
        // The amount comes from the book's fixed BP_MINIMUM_GUARANTEE charge, if there is one. It
        // must be set before the commercial block below, because breached is derived from it.
        getService(expenseType).getChargeByBook(expenseBook).stream().filter(
            charge -> charge.getIsFixedCharge() && charge.getChargeType().equals(BP_MINIMUM_GUARANTEE.name()))
            .findAny().ifPresent(mg -> minimumGuaranteeDetailDTO.setChargeAmount(mg.getChargeAmount()));
        // Commercials are looked up first by the run sheet's partner service type, then by the
        // guarantee charge type. Breached means a non-zero guarantee charge is posted on this
        // book: an amount of 0 gives false and 150 gives true.
        Optional.ofNullable(partnerBillingTermService.convert(expenseBook.getPartnerBillingTerm()))
            .ifPresent(contract -> contract.getPartnerBillingCommercials()
                .get(expenseBook.getRunSheet().getPartnerServiceType()).get(BP_MINIMUM_GUARANTEE).stream()
                .findAny().ifPresent(mgCommercial -> {
                    minimumGuaranteeDetailDTO.setApplicability(true);
                    minimumGuaranteeDetailDTO.setDuration(mgCommercial.getDuration());
                    minimumGuaranteeDetailDTO.setBreached(
                        minimumGuaranteeDetailDTO.getChargeAmount().compareTo(BigDecimal.ZERO) != 0);
                    minimumGuaranteeDetailDTO.setMinimumGuaranteeAmount(mgCommercial.getFixedCharge());
                }));
        // Applied asks the guarantee service whether the guarantee is allowed at the book's own
        // timestamp, which is passed as both ends of a one-instant window, for the run sheet's
        // vendor and OU.
        minimumGuaranteeDetailDTO.setApplied(
            minimumGuaranteeService.checkAllowed(expenseBook.getBookTimestamp(), expenseBook.getBookTimestamp(),
                expenseBook.getRunSheet().getVendorCode(), expenseBook.getRunSheet().getOuCode(), expenseType));
        return minimumGuaranteeDetailDTO;
    }

    @Override
    public List<PartnerExpenseBook> getBookByCodeAndStatus(ExpenseType expenseType,
        List<String> componentCodes, BookStatus status) {
        return getService(expenseType).getBookByCodeAndStatus(componentCodes, status);
    }

    @Override
    public List<PartnerExpenseBook> getBookByCodeIn(ExpenseType expenseType, List<String> componentCodes) {
        return getService(expenseType).getBookByCodeIn(componentCodes);
    }

    /**
     * Records one transition for each book whose status differs from the target, skipping books
     * already in it. A book with no status is recorded with a null from-state. Only the transition
     * records are written here; the books' status fields are not changed.
     */
    @Override
    public void recordStatusTransition(ExpenseType expenseType,
        List<PartnerExpenseBook> partnerExpenseBooks, BookStatus toStatus) {
        entityApprovalService.recordTransitions(partnerExpenseBooks.stream()
            .filter(book -> !toStatus.equals(book.getStatus()))
            .map(book -> EntityAction.builder().entityType(getService(expenseType).getEntityType())
                .entityCode(book.getCode()).toStateCode(toStatus.name())
                .fromStateCode(book.getStatus() != null ? book.getStatus().name() : null).build())
            .collect(Collectors.toList()));
    }

    /**
     * Maps each returned book to an invoicing component. Vendor and OU names come from the cache
     * factory, and the pre-tax amount is the book's total charges.
     */
    @Override
    public List<InvoicingComponentDTO> readPartnerBookComponents(
        ExpenseType expenseType, List<String> componentCodes) {
        return getService(expenseType).getBookByCodeIn(componentCodes).stream().map(book -> {
            InvoicingComponentDTO invoicingComponentDTO = new InvoicingComponentDTO();
            invoicingComponentDTO.setBookCode(book.getCode());
            invoicingComponentDTO.setBookId(book.getId());
            invoicingComponentDTO.setDate(book.getBookTimestamp());
            invoicingComponentDTO.setVendorCode(book.getVendorCode());
            invoicingComponentDTO.setVendorName(cacheFactory.getVendorNameByCode(book.getVendorCode()));
            invoicingComponentDTO.setOuCode(book.getRunSheet().getOuCode());
            invoicingComponentDTO.setOuName(cacheFactory.getOuNameByCode(book.getRunSheet().getOuCode()));
            invoicingComponentDTO.setPreTaxAmount(book.getTotalCharges());
            return invoicingComponentDTO;
        }).collect(Collectors.toList());
    }

    /**
     * Lists every custom charge of the book, fixed or not, named from the custom field's charge
     * type. Unlike the other sections it sets no commercial-derived fields and no applicability.
     */
    private List<PartnerChargeDetailDTO> getCustomChargeByCode(ExpenseType expenseType, String bookCode) {
        PartnerExpenseBook expenseBook = getService(expenseType).getBookByCode(bookCode);
        return getService(expenseType).getChargeByBook(expenseBook).stream()
            .filter(bookCharge -> ConsignmentAggregatedCustomField.isCustomCharge(bookCharge.getChargeType()))
            .map(charge -> {
                PartnerChargeDetailDTO partnerChargeDetailDTO = new PartnerChargeDetailDTO();
                partnerChargeDetailDTO.setChargeName(
                    ConsignmentAggregatedCustomField.getCustomChargeName(charge.getChargeType()));
                partnerChargeDetailDTO.setMultiplicand(charge.getValue());
                partnerChargeDetailDTO.setMultiplier(charge.getRate());
                partnerChargeDetailDTO.setChargeAmount(charge.getChargeAmount());
                return partnerChargeDetailDTO;
            }).collect(Collectors.toList());
    }

    /**
     * Builds one summary row for any section header, always taking the display name from the
     * header itself.
     */
    private BookDetailSummaryRowDTO buildSectionSummary(BookDetailSectionHeader invoiceDetails,
        boolean isDataMissing, String sectionValue) {
        return BookDetailSummaryRowDTO.builder()
            .sectionDisplayName(invoiceDetails.getDisplayName())
            .sectionName(invoiceDetails)
            .isDataMissing(isDataMissing)
            .sectionValue(sectionValue).build();
    }

    @Override
    public PaginatedResponse<ExpenseBookLiteDTO> getBooksByFilter(ExpenseBookFilterDTO expenseBookFilterDTO,
        Integer pageNum, Integer pageSize) {
        validateFilters(expenseBookFilterDTO);
        // Page numbers arrive one-based and are turned zero-based, with anything below 1 meaning
        // the first page. Sizes above 100 or below 0 become 100, while 0 passes through. For
        // example, page 3 with size 250 becomes index 2 with size 100.
        pageNum = pageNum < 1 ? 0 : pageNum - 1;
        pageSize = (pageSize > 100 || pageSize < 0) ? 100 : pageSize;
        PaginatedResponse<PartnerExpenseBook> page = getService(expenseBookFilterDTO.getExpenseType())
            .getBooksByFilter(expenseBookFilterDTO, pageNum, pageSize);
        // Cnotes for the whole page are fetched in one call and keyed by consignment id, instead
        // of one lookup per book. A book whose consignment is not returned shows an empty cnote.
        // Collectors.toMap throws if two returned consignments share an id.
        Map<Long, String> cnoteMap = consignmentDetailHelperService.getConsignments(
            page.getContent().stream().map(book -> book.getConsignmentDetails().getId()).collect(Collectors.toSet()))
            .stream().collect(Collectors.toMap(
                ConsignmentDetails::getId, ConsignmentDetails::getCnote));
        return new PaginatedResponse<>(new ArrayList<>(page.getContent().stream()
            .map(book -> {
                PartnerBookLiteDTO liteDTO = new PartnerBookLiteDTO();
                liteDTO.setOuCode(book.getRunSheet().getOuCode());
                liteDTO.setOuName(cacheFactory.getOuNameByCode(book.getRunSheet().getOuCode()));
                liteDTO.setOuType(cacheFactory.getLocationTypeByOuCode(book.getRunSheet().getOuCode()).name());
                liteDTO.setServiceType(book.getRunSheet().getPartnerServiceType());
                liteDTO.setBookDate(book.getBookTimestamp());
                liteDTO.setRunSheetCode(book.getRunSheet().getCode());
                // A book without a billing term shows an empty contract code.
                liteDTO.setContractCode(Optional.ofNullable(book.getPartnerBillingTerm()).map(PartnerBillingTerm::getContractCode).orElse(StringUtils.EMPTY));
                liteDTO.setCnote(cnoteMap.getOrDefault(book.getConsignmentDetails().getId(), StringUtils.EMPTY));
                liteDTO.setPreTaxAmount(book.getTotalCharges());
                liteDTO.setExpenseBookId(book.getId());
                liteDTO.setExpenseBookCode(book.getCode());
                liteDTO.setStatus(book.getStatus());
                liteDTO.setVendorCode(book.getVendorCode());
                liteDTO.setVendorName(cacheFactory.getVendorNameByCode(book.getVendorCode()));
                return liteDTO;
            }).collect(Collectors.toList())), page.getTotalElements(), page.getPageNumber(), page.getPageSize());
    }

    /**
     * Both creation bounds and at least one vendor code are required before any query runs. A null
     * or empty vendor list fails the same way as a missing date.
     */
    private void validateFilters(ExpenseBookFilterDTO expenseBookFilterDTO) {
        if(expenseBookFilterDTO.getCreatedFrom() == null ||
            expenseBookFilterDTO.getCreatedTo() == null ||
            CollectionUtils.isEmpty(expenseBookFilterDTO.getVendorCodes())){
            throw new ExpenseBillingException("Mandatory filters empty");
        }
    }

    /**
     * Returns exactly the summary statuses defined for the filter's expense type, in enum
     * declaration order through EnumMap. Statuses the helper reports outside that set are dropped,
     * and listed statuses with no rows get a zero count and zero amount. Two helper rows with the
     * same status make Collectors.toMap throw IllegalStateException.
     */
    @Override
    public Map<BookStatus, ExpenseBookSummaryDTO> getSummaryByFilter(ExpenseBookFilterDTO expenseBookFilterDTO) {
        List<ExpenseBookSummaryDTO> summaryDTOList = getService(expenseBookFilterDTO.getExpenseType())
            .getBookSummaryByFilter(expenseBookFilterDTO);
        Map<BookStatus, ExpenseBookSummaryDTO> statusVsSummary = summaryDTOList.stream()
            .collect(Collectors.toMap(ExpenseBookSummaryDTO::getStatus, dto -> dto));
        Map<BookStatus, ExpenseBookSummaryDTO> finalMap = new EnumMap<>(BookStatus.class);
        for (BookStatus status : BookStatus.getSummaryStatusByExpenseType(expenseBookFilterDTO.getExpenseType())) {
            if (!statusVsSummary.containsKey(status)) {
                finalMap.put(status, ExpenseBookSummaryDTO.builder()
                    .count(0L).status(status)
                    .amount(BigDecimal.ZERO)
                    .build());
                continue;
            }
            finalMap.put(status, statusVsSummary.get(status));
        }
        return finalMap;
    }

    /**
     * Points the vendor's unbilled books at the billing address the new vendor setting gives for
     * their contract site's state. Site codes become states in one batch call and states become
     * addresses in another. Books without a billing term are left alone.
     */
    @Override
    public void handleVendorSettingUpdateEvent(VendorSettingDTO vendorSettingDTO) {
        // Only unbilled books of the vendor are looked at; books in other statuses keep their
        // current address.
        List<PartnerExpenseBook> expenseBooks = getService(vendorSettingDTO.getExpenseType())
            .getByVendorCodeAndStatusIn(vendorSettingDTO.getVendorCode(), unbilledStatus());
        List<PartnerExpenseBook> updatedPartnerBooks = new ArrayList<>();

        //preparing the maps
        Set<String> siteCodes = expenseBooks.stream().map(PartnerExpenseBook::getPartnerBillingTerm)
            .filter(Objects::nonNull).map(PartnerBillingTerm::getSiteCode).collect(Collectors.toSet());
        Map<String, String> siteCodeVsState = billingAddressDetailService.getStatesFromSiteCode(new ArrayList<>(siteCodes));
        Map<String, BillingAddressDetail> stateVsBillingAddressDetailMap = billingAddressDetailService
            .getServiceStateCodeVSBillingAddressByVendorSettingDTO(vendorSettingDTO, new HashSet<>(siteCodeVsState.values()));

        expenseBooks.stream().filter(book -> book.getPartnerBillingTerm() != null)
            .forEach(expenseBook -> {
            // The lookup chains site code to state to address. The comparison uses the hash
            // string, so an equal address held in a different object counts as unchanged and the
            // book is not saved.
            BillingAddressDetail billingAddressDetail =
                stateVsBillingAddressDetailMap.get(siteCodeVsState.get(expenseBook.getPartnerBillingTerm().getSiteCode()));
            //update only when the billing address has changed
            if (!expenseBook.getBillingAddressDetail().getHashString().equals(billingAddressDetail.getHashString())) {
                expenseBook.setBillingAddressDetail(billingAddressDetail);
                updatedPartnerBooks.add(expenseBook);
            }
        });
        // Changed books are saved straight through the helper, without the status and guarantee
        // steps of prePersistAndSave.
        getService(vendorSettingDTO.getExpenseType()).save(updatedPartnerBooks);
    }

    @Override
    public ExpenseBook getBookByCode(ExpenseType expenseType, String code) {
        return getService(expenseType).getBookByCode(code);
    }

    /**
     * Works out every book's status and accumulated charges first, records all resulting
     * transitions in one call, saves the batch, then runs the BP guarantee check. The status is
     * settled before the save, so the stored status matches the charges that were checked.
     */
    @Override
    public void prePersistAndSave(ExpenseType expenseType, List<PartnerExpenseBook> expenseBooks) {
        entityApprovalService.recordTransitions(expenseBooks.stream()
            .flatMap(expenseBook -> prePersistAndSaveHelper(expenseType, expenseBook).stream()).collect(Collectors.toList()));
        getService(expenseType).save(expenseBooks);
        checkMinimumGuarantee(expenseType, expenseBooks);
    }

    /**
     * For BP only, groups the books by contract code. For every contract with a guarantee
     * commercial, it checks each distinct guarantee duration the books fall in. If the guarantee
     * is allowed for that window and the helper's total for the contract is at or below the
     * guaranteed fixed charge, the contract-duration aggregation task is marked dirty for clean to
     * handle.
     */
    private void checkMinimumGuarantee(ExpenseType expenseType, List<PartnerExpenseBook> expenseBooks) {
        if (!expenseType.equals(ExpenseType.BP)) {
            return;
        }
        Map<String, PartnerBillingTerm> billingTermMap = new HashMap<>();
        Map<String, List<PartnerExpenseBook>> expenseBookMap = new HashMap<>();
        expenseBooks.stream().filter(expenseBook -> expenseBook.getPartnerBillingTerm() != null).forEach(expenseBook -> {
            // Books with the same contract code share one billing term entry, and the last term
            // seen for a code wins. Books without a term are skipped.
            billingTermMap.put(expenseBook.getPartnerBillingTerm().getContractCode(), expenseBook.getPartnerBillingTerm());
            expenseBookMap.computeIfAbsent(expenseBook.getPartnerBillingTerm().getContractCode(), k -> new ArrayList<>())
                .add(expenseBook);
        });
        billingTermMap.values().forEach(billingTerm -> billingTerm.getPartnerBillingCommercials().stream()
            .filter(commercial -> PartnerChargeType.BP_MINIMUM_GUARANTEE.equals(commercial.getChargeType()))
            .findAny().ifPresent(minimumGuarantee -> {
                // Books in the same guarantee period collapse to one duration id, so ten books in
                // one period cause a single check for it.
                Set<Integer> durationIds = expenseBookMap.get(billingTerm.getContractCode()).stream()
                    .map(PartnerExpenseBook::getBookTimestamp)
                    .map(timestamp -> getDurationLocalEpochId(minimumGuarantee.getDuration(), timestamp))
                    .collect(Collectors.toSet());
                //check min guarantee for duration
                durationIds.forEach(durationId -> {
                    // The window is the duration clipped to the contract. It starts at the later
                    // of the effective date and the duration start, and ends at the earliest of
                    // expiry, guarantee expiry and one millisecond before the next duration. For
                    // example, duration 1000–1999 with effective 1500, expiry 5000 and guarantee
                    // expiry 9000 gives 1500–1999.
                    Long fromTimestamp = Long.max(billingTerm.getEffectiveDate(),
                        getDateTimeFromDurationId(minimumGuarantee.getDuration(), durationId).getMillis());
                    Long toTimestamp = Long.min(billingTerm.getExpiryDate(), Long.min(billingTerm.getMinimumGuaranteeExpiryDate(),
                        getDateTimeFromDurationId(minimumGuarantee.getDuration(), (durationId + 1)).getMillis() - 1));
                    if (minimumGuaranteeService.checkAllowed(
                        fromTimestamp, toTimestamp, billingTerm.getVendorCode(), billingTerm.getOuCode(), billingTerm.getExpenseType())) {
                        BigDecimal totalCharge = getTotalChargeAndMinimumGuaranteeChargeForDurationByContract(
                            expenseType, billingTerm,
                            fromTimestamp, toTimestamp);
                        // A total equal to the guarantee also marks the task. Against a guarantee
                        // of 1000, totals of 800 and 1000 both mark it, while 1001 does not.
                        if (totalCharge.compareTo(minimumGuarantee.getFixedCharge()) <= 0) {
                            chargeAggregationTaskService.getOrCreate(billingTerm, durationId).setIsDirty(true);
                        }
                    }
                });
            })
        );
    }

    /**
     * Turns a null total from the helper into zero, so the comparison in checkMinimumGuarantee
     * always has a value.
     */
    private BigDecimal getTotalChargeAndMinimumGuaranteeChargeForDurationByContract(
        ExpenseType expenseType,
        PartnerBillingTerm billingTerm, Long fromTimestamp, Long toTimestamp) {
        return Optional.ofNullable(getService(expenseType).getTotalChargeAndMinimumGuaranteeChargeForDurationByContract(
            billingTerm, fromTimestamp, toTimestamp)
        ).orElse(BigDecimal.ZERO);
    }

    /**
     * Single-book form of the same steps: work out status and charges, record any transition,
     * save, then run the guarantee check.
     */
    @Override
    public void prePersistAndSave(ExpenseType expenseType, PartnerExpenseBook expenseBook) {
        entityApprovalService.recordTransitions(prePersistAndSaveHelper(expenseType, expenseBook));
        getService(expenseType).save(Collections.singletonList(expenseBook));
        checkMinimumGuarantee(expenseType, Collections.singletonList(expenseBook));
    }

    /**
     * Active means not orphaned. Orphaned books are still returned for the run sheet by the helper
     * and are only filtered out here.
     */
    @Override
    public List<PartnerExpenseBook> getActiveBookForRunSheet(ExpenseType expenseType, RunSheet runSheet) {
        return getService(expenseType).getBookByRunSheet(runSheet).stream().filter(e -> !e.getIsOrphan()).collect(
            Collectors.toList());
    }

    /**
     * Status is worked out again only for new books and books in DATA_MISSING or
     * READY_FOR_BILLING; books in any other status keep it. The status pair is captured before
     * accumulateCharge, so the returned transition reflects only the data-missing check.
     */
    private List<EntityAction> prePersistAndSaveHelper(ExpenseType expenseType, PartnerExpenseBook expenseBook) {
        BookStatus oldStatus = expenseBook.getStatus();
        if (expenseBook.getStatus() == null || Arrays.asList(BookStatus.DATA_MISSING, BookStatus.READY_FOR_BILLING).contains(expenseBook.getStatus())) {
            checkAndUpdateDataMissing(expenseType, expenseBook);
        }
        BookStatus newStatus = expenseBook.getStatus();

        expenseService.accumulateCharge(expenseType, expenseBook);

        // A change can only come from checkAndUpdateDataMissing, which always sets one of two
        // statuses, so newStatus is non-null whenever a transition is built. ObjectUtils.compare
        // also treats a null old status as different from any new one.
        if (ObjectUtils.compare(oldStatus, newStatus) != 0) {
            return Collections.singletonList(EntityAction.builder().entityType(getService(expenseType).getEntityType())
                .entityCode(expenseBook.getCode()).toStateCode(newStatus.name())
                .fromStateCode(oldStatus != null ? oldStatus.name() : null).build());
        }
        return Collections.emptyList();
    }

    /**
     * A book is ready for billing only when all of these hold: an active billing term, at least
     * one charge, a consignment, a billing address and an amount on every charge. Failing any one
     * sets DATA_MISSING, for instance a single charge with a null amount among five.
     */
    private void checkAndUpdateDataMissing(ExpenseType expenseType, PartnerExpenseBook expenseBook) {
        if (expenseBook.getPartnerBillingTerm() == null ||
            !expenseBook.getPartnerBillingTerm().getActive() ||
            CollectionUtils.isEmpty(getService(expenseType).getChargeByBook(expenseBook)) ||
            expenseBook.getConsignmentDetails() == null ||
            expenseBook.getBillingAddressDetail() == null ||
            getService(expenseType).getChargeByBook(expenseBook).stream().map(ExpenseBookCharge::getChargeAmount)
                .anyMatch(Objects::isNull)
        ) {
            expenseBook.setStatus(BookStatus.DATA_MISSING);
        } else {
            expenseBook.setStatus(BookStatus.READY_FOR_BILLING);
        }
    }

    /**
     * A null or empty cnote collection returns an empty list without reaching the helper. The two
     * cnote variants below follow the same rule.
     */
    @Override
    public List<PartnerExpenseBook> getBookByCnote(ExpenseType expenseType, Collection<String> cnotes) {
        if (CollectionUtils.isEmpty(cnotes)) {
            return Collections.emptyList();
        }
        return getService(expenseType).getBookByCnote(cnotes);
    }

    @Override
    public List<PartnerExpenseBook> getBookByCnoteAndRunSheet(ExpenseType expenseType, Collection<String> cnotes, RunSheet runSheet) {
        if (CollectionUtils.isEmpty(cnotes)) {
            return Collections.emptyList();
        }
        return getService(expenseType).getBookByCnoteAndRunSheet(cnotes, runSheet);
    }

    @Override
    public List<PartnerExpenseBook> getBookByCnoteAndRunSheetAndVendorCode(ExpenseType expenseType, Collection<String> cnotes,
        RunSheet runSheet, String vendorCode) {
        if (CollectionUtils.isEmpty(cnotes)) {
            return Collections.emptyList();
        }
        return getService(expenseType).getBookByCnoteAndRunSheetAndVendorCode(cnotes, runSheet, vendorCode);
    }


    @Override
    public List<PartnerExpenseBook> getBookByVendorCodeAndContractOuCodeAndDateBetween(
            ExpenseType expenseType, String vendorCode, String ouCode, Long fromDate, Long toDate) {
        return getService(expenseType).getBookByVendorCodeAndContractOuCodeAndDateBetween(vendorCode, ouCode, fromDate, toDate);
    }

    @Override
    public List<PartnerExpenseBook> getBookByVendorCodeAndRunSheetOuCodeAndDateBetween(
            ExpenseType expenseType, String vendorCode, String ouCode, Long fromDate, Long toDate) {
        return getService(expenseType).getBookByVendorCodeAndRunSheetOuCodeAndDateBetween(vendorCode, ouCode, fromDate, toDate);
    }

    @Override
    public List<PartnerExpenseBook> getBookByVendorCodeAndDateBetweenAndMissingContract(
            ExpenseType expenseType, String vendorCode, Long fromDate, Long toDate){
        return getService(expenseType).getBookByVendorCodeAndDateBetweenAndMissingContract(vendorCode, fromDate, toDate);
    }

    /**
     * Fills a new book from the helper chosen by the run sheet's expense type. The book takes the
     * run sheet's vendor and timestamp and one consignment. A cnote absent from the ODA map leaves
     * the ODA type null. The book is marked not orphaned, and nothing here saves it.
     */
    @Override
    public PartnerExpenseBook createBook(PartnerBillingTerm partnerBillingTerm, RunSheet finalRunSheet, Map<String, ODAType> cnoteToOdaTypeMap, ConsignmentDetails consignmentDetails, BillingAddressDetail billingAddressDetail){
        PartnerExpenseBook partnerBook = getService(finalRunSheet.getExpenseType()).createBook();
        partnerBook.setBillingAddressDetail(billingAddressDetail);
        partnerBook.setConsignmentDetails(consignmentDetails);
        partnerBook.setRunSheet(finalRunSheet);
        partnerBook.setVendorCode(finalRunSheet.getVendorCode());
        partnerBook.setPartnerBillingTerm(partnerBillingTerm);
        partnerBook.setOdaType(cnoteToOdaTypeMap.get(consignmentDetails.getCnote()));
        partnerBook.setCode(getBookCode(finalRunSheet.getVendorCode(), finalRunSheet.getCode(),
            finalRunSheet.getExpenseType(), consignmentDetails.getCnote()));
        partnerBook.setBookTimestamp(finalRunSheet.getRunSheetTimestamp());
        markBookNotOrphan(partnerBook);
        return partnerBook;
    }

    /**
     * Processes one aggregation task by id, ignoring a missing task or one of another type. The
     * dirty-flag reset, the charge changes and the change logs all happen within one transaction.
     */
    @Override
    @Transactional
    public void clean(Long dirtyTask) {
        ChargeAggregationTask task = chargeAggregationTaskService.getById(dirtyTask);
        if (task != null && ChargeAggregationTaskType.MINIMUM_GUARANTEE.equals(task.getTaskType())) {
            cleanMG(task);
        }
    }

    /**
     * Spreads the contract's guarantee over every book in the task's duration window, so their
     * charges add up to exactly the guaranteed fixed charge. The dirty flag is cleared first, so
     * it stays cleared even when there is no guarantee commercial or nothing can be distributed.
     */
    private void cleanMG(ChargeAggregationTask task) {
        task.setIsDirty(Boolean.FALSE);
        PartnerBillingTerm billingTerm = task.getPartnerBillingTerm();
        PartnerBillingCommercial minimumGuarantee = billingTerm.getPartnerBillingCommercials().stream().filter(
            commercial -> PartnerChargeType.BP_MINIMUM_GUARANTEE.equals(commercial.getChargeType())).findAny()
            .orElse(null);
        ExpenseType expenseType = task.getPartnerBillingTerm().getExpenseType();
        // One detail list, holding the task type's display name and the new value Applied, is
        // passed to setChangeLogDetails for every book whose guarantee amount changes.
        List<ChangeLogDetail> changeLogDetails =
            Collections.singletonList(
                ChangeLogDetail.builder().fieldName(task.getTaskType().getDisplayName()).fieldOldValue(StringUtils.EMPTY)
                    .fieldNewValue("Applied").build());
        List<ChangeLog> changeLogs = new ArrayList<>();
        if (minimumGuarantee != null) {
            // Same clipped window as in checkMinimumGuarantee, rebuilt from the task's duration
            // id.
            Long fromTimestamp = Long.max(billingTerm.getEffectiveDate(),
                getDateTimeFromDurationId(minimumGuarantee.getDuration(), task.getDurationId()).getMillis());
            Long toTimestamp = Long.min(billingTerm.getExpiryDate(), Long.min(billingTerm.getMinimumGuaranteeExpiryDate(),
                getDateTimeFromDurationId(minimumGuarantee.getDuration(), (task.getDurationId() + 1)).getMillis() - 1));
            List<PartnerExpenseBook> expenseBooks =
                new ArrayList<>(getService(expenseType).getBookByContractAndDateBetween(task.getPartnerBillingTerm(), fromTimestamp, toTimestamp));
            // Each book's base is its total minus any guarantee charge already on it, so a rerun
            // starts from the same base. A book with a total of 500 that includes a 200 guarantee
            // counts as 300.
            Map<String, BigDecimal> preMGChargeMap =
                expenseBooks.stream().collect(Collectors.toMap(ExpenseBook::getCode, ExpenseBook::getTotalCharges));
            getService(expenseType)
                .getFixedChargeByBooksAndChargeType(expenseBooks, PartnerChargeType.BP_MINIMUM_GUARANTEE.name())
                .forEach(minimumGuaranteeCharge -> preMGChargeMap.computeIfPresent(
                    getService(expenseType).getExpenseBook(minimumGuaranteeCharge).getCode(),
                    (k, v) -> v.subtract(minimumGuaranteeCharge.getChargeAmount())));

            BigDecimal divisor =
                preMGChargeMap.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            // With no books or a zero base there is nothing to scale by, so the task is logged and
            // returns without changing any charge.
            if (CollectionUtils.isEmpty(expenseBooks) || divisor.compareTo(BigDecimal.ZERO) == 0) {
                log.error("Could not distribute MG {}", task);
                return;

            }
            // unit is the scale factor minus one, rounded half-down to two decimals. A guarantee
            // of 1000 over a base of 700 gives 1.43 - 1 = 0.43. Every book except the first gets
            // its base times unit.
            BigDecimal unit = minimumGuarantee.getFixedCharge().divide(divisor, 2, RoundingMode.HALF_DOWN).subtract(BigDecimal.ONE);
            AtomicBoolean isFirst = new AtomicBoolean(true);
            expenseBooks.forEach(expenseBook -> {
                // Reuses the book's fixed guarantee charge if present. Otherwise it creates one
                // through the helper and attaches it to the book before the amount is set below.
                ExpenseBookCharge mGCharge = getService(expenseType).getChargeByBook(expenseBook).stream()
                    .filter(charge -> charge.getIsFixedCharge() && PartnerChargeType.BP_MINIMUM_GUARANTEE.name().equals(charge.getChargeType()))
                    .findFirst()
                    .orElseGet(() -> {
                        PartnerBookCharge charge = getService(expenseType).getNewCharge(expenseBook);
                        charge.setIsFixedCharge(TRUE);
                        charge.setChargeType(PartnerChargeType.BP_MINIMUM_GUARANTEE.name());
                        getService(expenseType).addChargeByBook(expenseBook, charge);
                        return charge;
                    });
                BigDecimal newCharge;
                // The first book in the helper's order absorbs the rounding remainder: the
                // guarantee, minus the other bases scaled by unit + 1, minus its own base. With
                // bases 300 and 400 it gets 1000 - 400 × 1.43 - 300 = 128, and the other gets 400
                // × 0.43 = 172. The totals 428 and 572 then sum to exactly 1000.
                if (isFirst.get()) {
                    newCharge = minimumGuarantee.getFixedCharge()
                        .subtract(
                            divisor.subtract(preMGChargeMap.get(expenseBook.getCode())).multiply(unit.add(BigDecimal.ONE)))
                        .subtract(preMGChargeMap.get(expenseBook.getCode()));
                    isFirst.set(false);
                } else {
                    newCharge = preMGChargeMap.get(expenseBook.getCode()).multiply(unit);
                }
                // Only a changed amount is written and logged. The component records new minus
                // old, and subtractNullSafe handles a missing old amount.
                if (ObjectUtils.compare(mGCharge.getChargeAmount(), newCharge) != 0) {
                    ChangeLogComponent changeLogComponent = new ChangeLogComponent();
                    changeLogComponent.setChangeAmount(
                        subtractNullSafe(newCharge, mGCharge.getChargeAmount()));
                    changeLogComponent.setChargeType(PartnerChargeType.BP_MINIMUM_GUARANTEE.name());
                    setChangeLogDetails(expenseType, changeLogDetails, changeLogs, expenseBook, changeLogComponent);
                    mGCharge.setChargeAmount(newCharge);
                }
            });
            // Saving through prePersistAndSave works out status and accumulated totals again for
            // every book in the window and reruns the guarantee check for them. Change logs are
            // saved only when at least one amount changed.
            prePersistAndSave(expenseType, expenseBooks);
            if (CollectionUtils.isNotEmpty(changeLogs)) {
                changeLogService.saveAll(changeLogs);
            }
        }
    }

    /**
     * Returns a new ArrayList over the helper's charges, so callers can add or remove elements
     * without touching the helper's collection. The charge objects themselves are shared.
     */
    @Override
    public List<ExpenseBookCharge> getChargeByBook(ExpenseType expenseType, ExpenseBook expenseBook) {
        return new ArrayList<>(getService(expenseType).getChargeByBook(expenseBook));
    }

    private String getBookCode (String vendorCode, String runSheetCode, ExpenseType expenseType, String cnote) {
        return String.format("%s|%s|%s|%s", expenseType.getCode(),
            vendorCode, runSheetCode, cnote);
    }


    /**
     * Handles only books not yet orphaned, where a null flag counts as not orphaned; if none
     * remain, nothing is logged or saved. Each handled book gets an auto-approved change log that
     * reverses its total and its per-charge amounts, after which its orphan flag is set.
     */
    @Override
    public void markBooksOrphan(ExpenseType expenseType, List<PartnerExpenseBook> expenseBooks, String fieldName,
        String oldValue) {
        List<PartnerExpenseBook> finalPartnerExpenseBooks = new ArrayList<>();
        expenseBooks.forEach(expenseBook -> {
            if (isNotTrue(expenseBook.getIsOrphan())) {
                finalPartnerExpenseBooks.add(expenseBook);
            }
        });
        if (CollectionUtils.isEmpty(finalPartnerExpenseBooks)) {
            return;
        }
        List<ChangeLog> changeLogs = new ArrayList<>();
        log.info("marking books orphaned {}", finalPartnerExpenseBooks);
        // One identical detail is built per handled book, recording the field going from oldValue
        // to deleted, and the whole list is given to every change log.
        List<ChangeLogDetail> changeLogDetails =
            finalPartnerExpenseBooks.stream().map(contractCode -> ChangeLogDetail.builder().fieldOldValue(oldValue)
                .fieldName(fieldName).fieldNewValue("deleted").build()).collect(Collectors.toList());
        finalPartnerExpenseBooks.forEach(partnerExpenseBook -> {
            // A book under billing stops the whole call with ExpenseBillingException. Because this
            // check runs before any flag is set, no book in the list has been marked orphaned when
            // it fires.
            if (TRUE.equals(partnerExpenseBook.getBillingFlag())) {
                throw new ExpenseBillingException(
                    String.format("ExpenseBook[%s] is under the process of billing", partnerExpenseBook.getCode()));
            }
            // The log's change amount is the negated total, so 250 becomes -250. Its components
            // come out negative in the same way.
            changeLogs.add(ChangeLog.builder()
                .bookCode(partnerExpenseBook.getCode())
                .expenseType(expenseType)
                .changeAmount(getNonNull(partnerExpenseBook.getTotalCharges()).negate())
                .bookStatus(partnerExpenseBook.getStatus())
                .changeLogDetails(changeLogDetails)
                .changeLogComponents(
                    buildChangeLogComponentsForOrphanPartnerExpenseBook(expenseType, partnerExpenseBook, true))
                .isAutoApproved(true)
                .build());
        });
        //mark as orphan
        finalPartnerExpenseBooks.forEach(partnerExpenseBook -> partnerExpenseBook.setIsOrphan(true));
        changeLogService.saveAll(changeLogs);
    }

    /**
     * Handles only books that are orphaned now. Their status is reset to DATA_MISSING so that
     * prePersistAndSave works it out again, because that step leaves other statuses untouched.
     * Unlike the orphaning logs, these change logs are not marked auto-approved.
     */
    @Override
    public void markBooksUnOrphaned(ExpenseType expenseType, List<PartnerExpenseBook> expenseBooks, String fieldName,
        String newValue) {
        List<PartnerExpenseBook> finalPartnerExpenseBooks = new ArrayList<>();
        expenseBooks.forEach(partnerExpenseBook -> {
            if (isTrue(partnerExpenseBook.getIsOrphan())) {
                finalPartnerExpenseBooks.add(partnerExpenseBook);
            }
        });
        if (CollectionUtils.isEmpty(finalPartnerExpenseBooks)) {
            return;
        }
        log.info("marking books un orphaned {}", finalPartnerExpenseBooks);
        //mark as data missing initially, then re-evaluate status and save
        finalPartnerExpenseBooks.forEach(expenseBook -> {
            expenseBook.setStatus(BookStatus.DATA_MISSING);
        });
        // Status and totals are worked out before the logs are built, so each log carries the new
        // status and the freshly accumulated total.
        prePersistAndSave(expenseType, finalPartnerExpenseBooks);
        List<ChangeLog> changeLogs = new ArrayList<>();
        List<ChangeLogDetail> changeLogDetails =
            finalPartnerExpenseBooks.stream().map(contractCode -> ChangeLogDetail.builder().fieldName(fieldName)
                .fieldOldValue("deleted")
                .fieldNewValue(newValue).build()).collect(Collectors.toList());

        finalPartnerExpenseBooks.forEach(partnerExpenseBook -> {
            if (TRUE.equals(partnerExpenseBook.getBillingFlag())) {
                throw new ExpenseBillingException(
                    String.format("ExpenseBook[%s] is under the process of billing", partnerExpenseBook.getCode()));
            }
            // The change amount is the positive total, the mirror of the negative amount written
            // when the book was orphaned.
            changeLogs.add(ChangeLog.builder()
                .bookCode(partnerExpenseBook.getCode())
                .expenseType(expenseType)
                .changeAmount(partnerExpenseBook.getTotalCharges())
                .bookStatus(partnerExpenseBook.getStatus())
                .changeLogDetails(changeLogDetails)
                .changeLogComponents(
                    buildChangeLogComponentsForOrphanPartnerExpenseBook(expenseType, partnerExpenseBook, false))
                .build());
        });
        //mark as un orphan
        finalPartnerExpenseBooks.forEach(partnerExpenseBook -> partnerExpenseBook.setIsOrphan(false));
        changeLogService.saveAll(changeLogs);
    }

    /**
     * Goes straight to the DAO instead of a helper, passing the expense type through as a query
     * argument.
     */
    @Override
    public List<ProvisionSummaryDTO> getProvisionAmount(
        Long fromDayId, Long toDayId, List<BookStatus> statuses, ExpenseType expenseType) {
        return partnerBookDao.getProvisionSummaryDTO(fromDayId, toDayId, statuses, expenseType);
    }

    /**
     * Collapses the book's charges into one component per fixed flag and charge type, and drops
     * components whose amount ends at zero. Orphaning subtracts each charge from the running
     * amount, while un-orphaning subtracts the running amount from the charge. A single charge of
     * 50 therefore gives -50 and 50 respectively.
     */
    private List<ChangeLogComponent> buildChangeLogComponentsForOrphanPartnerExpenseBook(ExpenseType expenseType,
        PartnerExpenseBook partnerExpenseBook, boolean isOrphaned) {
        //group components by fixed-charge flag and charge type
        Map<Boolean, Map<String, ChangeLogComponent>> changeLogComponentMap = new HashMap<>();
        getChargeByBook(expenseType, partnerExpenseBook).forEach(partnerExpenseBookCharge -> {
            changeLogComponentMap.computeIfAbsent(partnerExpenseBookCharge.getIsFixedCharge(), k -> new HashMap<>())
                .computeIfAbsent(partnerExpenseBookCharge.getChargeType(), k ->
                    ChangeLogComponent.builder()
                        .isFixedCharge(partnerExpenseBookCharge.getIsFixedCharge())
                        .chargeType(partnerExpenseBookCharge.getChargeType())
                        .changeAmount(BigDecimal.ZERO)
                        .build());
            ChangeLogComponent changeLogComponent =
                changeLogComponentMap.get(partnerExpenseBookCharge.getIsFixedCharge()).get(partnerExpenseBookCharge.getChargeType());
            if (!isOrphaned) {
                changeLogComponent.setChangeAmount(
                    subtractNullSafe(partnerExpenseBookCharge.getChargeAmount(), changeLogComponent.getChangeAmount()));
            } else {
                changeLogComponent.setChangeAmount(
                    subtractNullSafe(changeLogComponent.getChangeAmount(), partnerExpenseBookCharge.getChargeAmount()));
            }
        });

        List<ChangeLogComponent> changeLogComponents = new ArrayList<>();
        // Flattens both fixed-flag groups into one list. A charge of zero gives a zero component,
        // which is left out.
        changeLogComponentMap.values().stream().map(Map::entrySet).forEach(c -> changeLogComponents.addAll(
            c.stream().map(Map.Entry::getValue)
                .filter(component -> component.getChangeAmount().compareTo(BigDecimal.ZERO) != 0)
                .collect(Collectors.toList())));
        return changeLogComponents;
    }
}
