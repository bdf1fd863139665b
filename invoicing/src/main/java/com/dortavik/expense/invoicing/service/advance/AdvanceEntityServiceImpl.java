/*
 * Manages advance payment and collection records stored in MySQL. Creation validates the request
 * and then the vendor through the VMS client, assigns a sequence-based identifier, saves the
 * entity with its line items, and links already uploaded documents to that identifier. Reads
 * return a single entity with its documents, a page of lite records whose open amounts come from
 * the payment service, or counts per status. A contract lookup turns the latest rent contract's
 * security deposits into proposed line items. Status changes walk the approval chain up to
 * APPROVED, after which no further change is accepted.
 */
package com.dortavik.expense.invoicing.service.advance;

import com.dortavik.compass.vendorcontractapi.dto.rent.RentContractDTO;
import com.dortavik.compass.vendorcontractapi.dto.rent.RentMonthlyRentalDTO;
import com.dortavik.expense.invoicing.cache.ICacheFactory;
import com.dortavik.expense.invoicing.client.PaymentClient;
import com.dortavik.expense.invoicing.client.VCMSClient;
import com.dortavik.expense.invoicing.dao.mysql.AdvanceEntityDao;
import com.dortavik.expense.invoicing.dto.DocumentMetaDataDTO;
import com.dortavik.expense.invoicing.dto.EstimateSummaryDTO;
import com.dortavik.expense.invoicing.dto.payment.AdvanceEntityContractDTO;
import com.dortavik.expense.invoicing.dto.payment.AdvanceEntityDTO;
import com.dortavik.expense.invoicing.dto.payment.AdvanceEntityLiteDTO;
import com.dortavik.expense.invoicing.dto.payment.AdvanceLineItemDTO;
import com.dortavik.expense.invoicing.entity.mysql.payment.AdvanceEntity;
import com.dortavik.expense.invoicing.entity.mysql.payment.AdvanceLineItem;
import com.dortavik.expense.invoicing.enums.Action;
import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.expense.invoicing.enums.EstimateType;
import com.dortavik.expense.invoicing.enums.PaymentLineItemType;
import com.dortavik.expense.invoicing.exception.ExpenseInvoicingException;
import com.dortavik.expense.invoicing.repository.mysql.AdvanceEntityRepository;
import com.dortavik.expense.invoicing.service.DocumentService;
import com.dortavik.expense.invoicing.service.SequenceService;
import com.dortavik.expense.invoicing.service.VmsClientService;
import com.dortavik.expense.invoicing.utils.CommonUtils;
import com.dortavik.expense.invoicing.utils.Constants;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;
import com.dortavik.vms.dtos.PaymentDetailDTO;
import com.dortavik.vms.dtos.SiteDTO;
import com.dortavik.vms.dtos.VendorDTO;
import com.dortavik.vms.enums.ExpenseType;

import feign.FeignException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class AdvanceEntityServiceImpl implements AdvanceEntityService {

    // Statuses always present in the summary, with a zero count if no entity has them
    private final List<EstimateStatus> ESTIMATE_STATUSES =
        Arrays.asList(EstimateStatus.APPROVED, EstimateStatus.REJECTED, EstimateStatus.PENDING_OPS_APPROVAL,
            EstimateStatus.PENDING_FINANCE_APPROVAL, EstimateStatus.PENDING_EXPENSE_OWNER_APPROVAL);

    @Autowired
    private AdvanceEntityRepository advanceEntityRepository;
    /**
     * Supplies the bearer token passed on both remote calls made here, to the contract client and
     * to the payment client, and maps an expense component to its expense type during conversion.
     */
    @Autowired
    private ICacheFactory cacheFactory;
    @Autowired
    private VmsClientService vmsClientService;
    @Autowired
    private PaymentClient paymentClient;
    @Autowired
    private AdvanceEntityDao advanceEntityDao;
    @Autowired
    private DocumentService documentService;
    @Autowired
    private SequenceService sequenceService;
    @Autowired
    private VCMSClient vcmsClient;

    @Override
    @Transactional
    public AdvanceEntityDTO createEntity(AdvanceEntityDTO advanceEntityDTO) {
        // Payload checks run first because they need no remote call, so a request with bad dates,
        // no line items or no documents is rejected before the VMS client is called.
        validatePaymentDetails(advanceEntityDTO);
        VendorDTO vendorDTO = vmsClientService.getVendorDetails(advanceEntityDTO.getVendorCode());
        validateVendorDetails(advanceEntityDTO, vendorDTO);
        // The identifier is drawn from the sequence inside convert, and the new record starts in
        // PENDING_OPS_APPROVAL with its amount summed from its line items.
        AdvanceEntity savedAdvanceEntity = advanceEntityRepository.save(convert(advanceEntityDTO, vendorDTO));
        // Documents uploaded earlier are linked by file hash to the saved identifier, so this step
        // must follow the save; the entity type is derived from the estimate type as in
        // getEntityType.
        documentService
            .setIdentifier(advanceEntityDTO.getDocumentHash().stream().map(DocumentMetaDataDTO::getFileHash).collect(
                Collectors.toList()), savedAdvanceEntity.getEntityIdentifier(),
                getEntityType(savedAdvanceEntity.getType()));
        // The returned DTO carries no document list; getEntity fills that in on read.
        return convert(savedAdvanceEntity);
    }

    @Override
    @Transactional
    public AdvanceEntityDTO getEntity(String entityId) {
        // Document metadata is fetched separately, by entity type and identifier, because the
        // entity conversion does not carry it.
        AdvanceEntityDTO advanceEntityDTO = convert(advanceEntityRepository.findByEntityIdentifier(entityId));
        advanceEntityDTO.setDocumentHash(documentService.getDocumentByTypeAndIdentifier(
            Collections.singletonList(getEntityType(advanceEntityDTO.getType())), entityId));
        return advanceEntityDTO;
    }

    @Override
    @Transactional
    public AdvanceEntityContractDTO getEntityByContract(ExpenseType expenseType, String contractCode, String vendorCode) {
        // Only the five rent expense types are handled; every other type falls to default and is
        // rejected.
        switch (expenseType) {
            case OFFICE_RENT:
            case PARKING_RENT:
            case EQUIPMENT_RENT:
            case MAINTENANCE_RENT:
            case RESIDENTIAL_RENT:
                Response<RentContractDTO> response;
                try {
                    // Any Feign error from the contract service, not only a missing contract, is
                    // reported as a contract code that was not found.
                    response = vcmsClient
                        .viewLatestRentContract(cacheFactory.getBearerToken(), expenseType,
                            Collections.singletonList(contractCode));
                } catch (FeignException e) {
                    throw new ExpenseInvoicingException("Contract code not found");
                }
                if (response == null || response.getResponse() == null) {
                    throw new ExpenseInvoicingException("Invalid contract code " + contractCode);
                }
                // Each additional payment belonging to this vendor becomes one line item, with the
                // security deposit as its amount and the deposit type name as its description;
                // payments of other vendors on the same contract are dropped.
                List<AdvanceLineItemDTO> advanceLineItemDTOS = response.getResponse()
                    .getAdditionalPayments().stream()
                    .filter(rentAdditionalPaymentsDTO -> vendorCode.equals(rentAdditionalPaymentsDTO.getVendorCode()))
                    .map(rentAdditionalPaymentsDTO -> AdvanceLineItemDTO.builder().amount(
                        rentAdditionalPaymentsDTO.getSecurityDeposit())
                        .description(rentAdditionalPaymentsDTO.getDepositType().name()).build())
                    .collect(Collectors.toList());
                if (CollectionUtils.isEmpty(advanceLineItemDTOS)) {
                    throw new ExpenseInvoicingException("No security deposit for vendor " + vendorCode);
                }
                // The vendor name comes from the first monthly rental row for this vendor and
                // stays null when there is none.
                return AdvanceEntityContractDTO.builder().expenseType(expenseType).advanceType(PaymentLineItemType.SD)
                    .vendorCode(vendorCode)
                    .vendorName(response.getResponse().getVendorMonthlyRentals().stream()
                        .filter(vendorMonthlyRental -> vendorCode.equals(vendorMonthlyRental.getVendorCode()))
                        .findFirst().map(RentMonthlyRentalDTO::getVendorName).orElse(null))
                    .advanceLineItemDTOList(advanceLineItemDTOS).build();
            default:
                throw new ExpenseInvoicingException("Not supported");
        }
    }

    @Override
    @Transactional
    public PaginatedResponse<AdvanceEntityLiteDTO> getAdvanceEntities(
        List<String> vendorCodes, List<EstimateStatus> estimateStatuses, Long fromDate, Long toDate, int page,
        int size) {
        // The total count and the requested page come from two separate DAO queries that use the
        // same filters.
        Long count = advanceEntityDao.getEntityCount(vendorCodes, estimateStatuses, fromDate, toDate);
        List<AdvanceEntityLiteDTO> entities =
            convert(advanceEntityDao.getEntity(vendorCodes, estimateStatuses, fromDate, toDate, page, size));
        // Only approved entities are sent to the payment service, keyed by entity identifier; the
        // remote call is skipped when the page has none.
        Set<String> entityIdentifiers = entities.stream()
            .filter(entity -> EstimateStatus.APPROVED.equals(entity.getStatus()))
            .map(entity -> entity.getId().toString()).collect(Collectors.toSet());
        Map<String, BigDecimal> openAmount = CollectionUtils.isEmpty(entityIdentifiers) ?
            new HashMap<>(0) :
            paymentClient.getOpenAmount(cacheFactory.getBearerToken(), new ArrayList<>(entityIdentifiers))
                .getResponse();
        // Example: an approved entity past its knockoff date whose identifier maps to 500 gets
        // 500. Any entity not yet at its knockoff date gets zero. An entity past knockoff that is
        // missing from the map, which includes every non-approved one, also gets zero. A null map
        // leaves the open amount unset.
        entities.forEach(entity -> {
            // Its possible that this api called before the knockoff date, then no need to check from payment
            if (DateTime.now().getMillis() < entity.getKnockoffDate()) {
                entity.setOpenAmount(BigDecimal.ZERO);
            } else if (openAmount != null) {
                entity.setOpenAmount(openAmount.getOrDefault(entity.getId().toString(), BigDecimal.ZERO));
            }
        });
        // Count is the total across all pages, not the size of this page.
        return new PaginatedResponse(entities, count, page, size);
    }

    @Override
    @Transactional
    public Map<String, EstimateSummaryDTO> getSummary(List<String> vendorCodes, List<EstimateStatus> estimateStatuses,
        Long fromDate, Long toDate) {
        // Statuses returned by the DAO are kept, and any of the five fixed statuses missing from
        // its result is added with a count of zero; for example a result with only APPROVED at 3
        // yields five entries, APPROVED at 3 and the other four at 0.
        List<EstimateSummaryDTO> estimateSummaryDTOS =
            advanceEntityDao.getSummary(vendorCodes, estimateStatuses, fromDate, toDate);
        List<String> estimateStatusesS = estimateSummaryDTOS.stream().map(EstimateSummaryDTO::getStatus).collect(
            Collectors.toList());
        // Adds directly to the list the DAO returned, so that list must accept additions.
        ESTIMATE_STATUSES.forEach(estimateStatus -> {
            if (!estimateStatusesS.contains(estimateStatus.name())) {
                estimateSummaryDTOS
                    .add(EstimateSummaryDTO.builder().status(estimateStatus.name()).count(0L).build());
            }
        });
        // Keys are status names; Collectors.toMap throws IllegalStateException if the DAO returns
        // two rows for the same status.
        return estimateSummaryDTOS.stream()
            .collect(Collectors.toMap(EstimateSummaryDTO::getStatus, estimateSummaryDTO -> estimateSummaryDTO));
    }

    @Override
    @Transactional
    public void changeStatus(String id, Action action) {
        // The status is changed on the loaded entity without a save call, inside this
        // transactional method.
        AdvanceEntity advanceEntity = advanceEntityRepository.findByEntityIdentifier(id);
        // APPROVED is terminal: neither a reject nor an approve action is accepted afterwards.
        if (EstimateStatus.APPROVED.equals(advanceEntity.getStatus())) {
            throw new ExpenseInvoicingException("Advance entity already approved");
        }
        // Rejection is allowed from any status other than APPROVED, including an entity that is
        // already rejected.
        if (Action.REJECT.equals(action)) {
            advanceEntity.setStatus(EstimateStatus.REJECTED);
            return;
        }
        EstimateStatus toStatus;
        // Finance approval is the last step, so it moves straight to APPROVED; every other status
        // takes whatever CommonUtils reports as the next one.
        if (EstimateStatus.PENDING_FINANCE_APPROVAL.equals(advanceEntity.getStatus())) {
            //If the advance entity is PENDING_FINANCE_APPROVAL, change the state to approved
            toStatus = EstimateStatus.APPROVED;
        } else {
            toStatus = CommonUtils.getNextStatus(advanceEntity.getStatus());
        }
        // A null from CommonUtils means there is no forward step from the current status.
        if (toStatus == null) {
            throw new ExpenseInvoicingException("Invalid state transition");
        }
        advanceEntity.setStatus(toStatus);
    }

    /**
     * Function to convert advance entity to advance entity DTO
     *
     * @param advanceEntity Advance entity
     * @return Advance entity DTO
     */
    private AdvanceEntityDTO convert(AdvanceEntity advanceEntity) {
        // Copies the stored fields one to one, except the expense type, which is looked up from
        // the cache by expense component; document hashes are not set here.
        return AdvanceEntityDTO.builder().amount(advanceEntity.getAmount()).gstin(advanceEntity.getGstin())
            .estimateStatus(advanceEntity.getStatus()).entityIdentifier(advanceEntity.getEntityIdentifier())
            .advanceType(advanceEntity.getAdvanceType()).knockoffDate(advanceEntity.getKnockoffDate())
            .paymentDate(advanceEntity.getPaymentDate()).type(advanceEntity.getType())
            .siteCode(advanceEntity.getSiteCode()).poCode(advanceEntity.getPoCode())
            .vendorCode(advanceEntity.getVendorCode()).vendorName(advanceEntity.getVendorName())
            .advanceLineItemDTOList(convertLineItem(advanceEntity.getAdvanceLineItemList()))
            .expenseComponent(advanceEntity.getExpenseComponent())
            .expenseType(cacheFactory.getExpenseType(advanceEntity.getExpenseComponent())).build();
    }

    /**
     * Function to convert advance line item to advance line item DTO
     *
     * @param advanceLineItems List of advance line items
     * @return List of advance line items DTO
     */
    private List<AdvanceLineItemDTO> convertLineItem(List<AdvanceLineItem> advanceLineItems) {
        List<AdvanceLineItemDTO> advanceLineItemDTOList = new ArrayList<>(0);
        // Only amount and description are carried over; an empty input gives an empty list, while
        // a null list would fail on forEach.
        advanceLineItems.forEach(advanceLineItem -> {
            AdvanceLineItemDTO advanceLineItemDTO = AdvanceLineItemDTO.builder().amount(advanceLineItem.getAmount())
                .description(advanceLineItem.getDescription()).build();
            advanceLineItemDTOList.add(advanceLineItemDTO);
        });
        return advanceLineItemDTOList;
    }

    /**
     * Function to convert advance entity DTO To advance entity while saving
     *
     * @param advanceEntityDTO Advance entity DTO
     * @param vendorDTO        vendor Details
     * @return Advance entity
     */
    private AdvanceEntity convert(AdvanceEntityDTO advanceEntityDTO, VendorDTO vendorDTO) {
        AdvanceEntity advanceEntity = new AdvanceEntity();
        advanceEntity.setVendorCode(advanceEntityDTO.getVendorCode());
        // The stored vendor name is the legal entity name from VMS, not a value taken from the
        // request.
        advanceEntity.setVendorName(vendorDTO.getVendorBasicDetails().getLegalEntityName());
        advanceEntity.setSiteCode(advanceEntityDTO.getSiteCode());
        advanceEntity.setPoCode(advanceEntityDTO.getPoCode());
        // Every new entity enters the approval chain at ops approval, whatever status the request
        // carries.
        advanceEntity.setStatus(EstimateStatus.PENDING_OPS_APPROVAL);
        advanceEntity.setGstin(advanceEntityDTO.getGstin());
        advanceEntity.setKnockoffDate(advanceEntityDTO.getKnockoffDate());
        advanceEntity.setAdvanceType(advanceEntityDTO.getAdvanceType());
        advanceEntity.setPaymentDate(advanceEntityDTO.getPaymentDate());
        // The sequence number is drawn here during conversion, before the repository save runs.
        advanceEntity.setEntityIdentifier(generateIdentifier(advanceEntityDTO.getType()));
        advanceEntity.setPaymentIdentifier(advanceEntityDTO.getPaymentIdentifier());
        // Line items receive a back-reference to this entity before it is saved.
        advanceEntity.setAdvanceLineItemList(convert(advanceEntityDTO.getAdvanceLineItemDTOList(), advanceEntity));
        advanceEntity.setType(advanceEntityDTO.getType());
        // The stored amount is the sum of the line item amounts starting from zero, not any amount
        // in the request; for example items of 1000 and 250.50 give 1250.50.
        advanceEntity.setAmount(advanceEntity.getAdvanceLineItemList().stream()
            .map(AdvanceLineItem::getAmount)
            .reduce(BigDecimal.ZERO, BigDecimal::add));
        advanceEntity.setExpenseComponent(advanceEntityDTO.getExpenseComponent());
        return advanceEntity;
    }

    /**
     * Function to convert advance line item DTO To advance line item while saving
     *
     * @param advanceLineItemDTOList Advance line item DTO
     * @param advanceEntity          Advance entity
     * @return List of advance line items
     */
    private List<AdvanceLineItem> convert(
        List<AdvanceLineItemDTO> advanceLineItemDTOList, AdvanceEntity advanceEntity) {
        List<AdvanceLineItem> advanceLineItemList = new ArrayList<>(0);
        advanceLineItemDTOList.forEach(advanceLineItemDTO -> {
            AdvanceLineItem advanceLineItem = new AdvanceLineItem();
            advanceLineItem.setAdvanceEntity(advanceEntity);
            advanceLineItem.setAmount(advanceLineItemDTO.getAmount());
            advanceLineItem.setDescription(advanceLineItemDTO.getDescription());
            advanceLineItemList.add(advanceLineItem);
        });
        return advanceLineItemList;
    }

    /**
     * Function to conver list of advance entity to advance entity lite DTO
     *
     * @param advanceEntityPage Advance entity Page
     * @return List of advance entity lite DTO
     */
    private List<AdvanceEntityLiteDTO> convert(List<AdvanceEntity> advanceEntityPage) {
        List<AdvanceEntityLiteDTO> advanceEntityLiteDTOS = new ArrayList<>(0);
        advanceEntityPage.forEach(advanceEntity -> {
            // The lite record's id is the entity identifier, which is also the key used for the
            // open-amount lookup in the payment service.
            AdvanceEntityLiteDTO advanceEntityLiteDTO = AdvanceEntityLiteDTO.builder().status(advanceEntity.getStatus())
                .knockoffDate(advanceEntity.getKnockoffDate()).totalAmount(advanceEntity.getAmount())
                .vendorCode(advanceEntity.getVendorCode()).vendorName(advanceEntity.getVendorName())
                .type(advanceEntity.getType())
                .expenseTypes(Arrays.asList(advanceEntity.getExpenseComponent().split(",")))
                .id(advanceEntity.getEntityIdentifier()).build();
            advanceEntityLiteDTOS.add(advanceEntityLiteDTO);
        });
        return advanceEntityLiteDTOS;
    }

    /**
     * Fetch site details and vendor payment details and verify it matches with request payload
     *
     * @param advanceEntityDTO
     * @param vendorDTO
     */
    private void validateVendorDetails(AdvanceEntityDTO advanceEntityDTO, VendorDTO vendorDTO) {
        // A null vendor from the VMS lookup is treated as an unknown vendor code.
        if (vendorDTO == null) {
            throw new ExpenseInvoicingException("Invalid vendor code");
        }
        // The requested site must be one of the vendor's sites, and the payment identifier one of
        // the vendor's payment details; a miss on either rejects the request.
        if (!vendorDTO.getSites().stream().map(SiteDTO::getCode).collect(Collectors.toList())
            .contains(advanceEntityDTO.getSiteCode())) {
            throw new ExpenseInvoicingException("Invalid site code");
        }
        if (!vendorDTO.getPaymentDetailDTOS().stream().map(PaymentDetailDTO::getPaymentIdentifier)
            .collect(Collectors.toList()).contains(advanceEntityDTO.getPaymentIdentifier())) {
            throw new ExpenseInvoicingException("Invalid payment identifier");
        }

    }

    /**
     * Function to validate payment details
     *
     * @param advanceEntityDTO
     */
    private void validatePaymentDetails(AdvanceEntityDTO advanceEntityDTO) {
        // CollectionUtils.isEmpty treats null and empty alike, so both are rejected here and for
        // the document list below.
        if (CollectionUtils.isEmpty(advanceEntityDTO.getAdvanceLineItemDTOList())) {
            throw new ExpenseInvoicingException("Line items cannot be empty");
        }
        // The cutoff is the start of the current day, so a knockoff date earlier today still
        // passes.
        if (advanceEntityDTO.getKnockoffDate()
            < DateTime.now().withTimeAtStartOfDay().withZone(Constants.IST).getMillis()) {
            throw new ExpenseInvoicingException("Knockoff date should be in future");
        }
        // The payment date is optional; when set it must be later than the current instant, a
        // stricter check than the one on the knockoff date.
        if (advanceEntityDTO.getPaymentDate() != null
            && advanceEntityDTO.getPaymentDate() < DateTime.now().getMillis()) {
            throw new ExpenseInvoicingException("Payment date should be in future");
        }
        if (CollectionUtils.isEmpty(advanceEntityDTO.getDocumentHash())) {
            throw new ExpenseInvoicingException("Upload at least one document");
        }
    }

    /**
     * Function to get entity type
     *
     * @param estimateType entity type
     * @return EntityType
     */
    private EntityType getEntityType(EstimateType estimateType) {
        // Only ADVANCE_COLLECTION maps to its own entity type; every other estimate type is
        // treated as an advance payment.
        if (estimateType.equals(EstimateType.ADVANCE_COLLECTION)) {
            return EntityType.ADVANCE_COLLECTION;
        }
        return EntityType.ADVANCE_PAYMENT;
    }

    /**
     * function to generate identifier
     *
     * @param estimateType estimate type
     * @return String representing entity
     */
    private String generateIdentifier(EstimateType estimateType) {
        // Every advance uses FUEL as the expense type of its sequence key, whatever its own
        // expense component; only the estimate type varies.
        long sequenceNumber = sequenceService.getAndUpdateNextSequence(ExpenseType.FUEL, estimateType);
        if (estimateType.equals(EstimateType.ADVANCE_COLLECTION)) {
            // The number is left-padded with zeros to eight digits, so sequence 42 gives
            // ADVCOL00000042 for a collection and ADVPAY00000042 otherwise; a number longer than
            // eight digits is kept whole.
            return "ADVCOL" + StringUtils.leftPad(Long.toString(sequenceNumber), 8, '0');
        }
        return "ADVPAY" + StringUtils.leftPad(Long.toString(sequenceNumber), 8, '0');
    }
}
