/*
 * Declares the main estimate contract. It covers filtered, paginated listing and summaries,
 * creation from requests and from an AutoInvoiceRequest, and lookups by estimate, note, invoice,
 * actual and component numbers. It also covers approval, rejection, vendor-driven status changes,
 * annexure and file downloads, and the auto-invoicing trigger, reset and retry calls. Filters
 * arrive as lists plus optional min and max amounts and four Long scope ids, and their order
 * differs between methods. Results come back either as Estimate entities, which saveAll accepts,
 * or as DTO types.
 */
package com.dortavik.expense.invoicing.service;

import com.dortavik.expense.billing.dto.ComponentRequestDTO;
import com.dortavik.expense.invoicing.dto.EstimateComponentSummaryDTO;
import com.dortavik.expense.invoicing.dto.EstimateComponentWrapper;
import com.dortavik.expense.invoicing.dto.EstimateDTO;
import com.dortavik.expense.invoicing.dto.EstimateLiteDTO;
import com.dortavik.expense.invoicing.dto.EstimateReportDTO;
import com.dortavik.expense.invoicing.dto.EstimateRequestDTO;
import com.dortavik.expense.invoicing.dto.EstimateSummaryDTO;
import com.dortavik.expense.invoicing.dto.FileDTO;
import com.dortavik.expense.invoicing.entity.mongo.AutoInvoiceRequest;
import com.dortavik.expense.invoicing.entity.mongo.EstimateVendorKey;
import com.dortavik.expense.invoicing.entity.mysql.Estimate;
import com.dortavik.expense.invoicing.entity.mysql.EstimateComponent;
import com.dortavik.expense.invoicing.entity.mysql.EstimateSubComponent;
import com.dortavik.expense.invoicing.entity.mysql.notes.Note;
import com.dortavik.expense.invoicing.entity.mysql.notes.NoteComponent;
import com.dortavik.expense.invoicing.entity.mysql.notes.NoteSubComponent;
import com.dortavik.expense.invoicing.enums.DocumentType;
import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.expense.invoicing.enums.EstimateType;
import com.dortavik.expense.invoicing.enums.NoteType;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface EstimateService {
	/**
	 * page and size come last. Otherwise the filters run in the same order as getSummary, which
	 * has no estimateNumbers or paging, but in a different order from validateDownload.
	 */
	PaginatedResponse<EstimateDTO> getEstimates(EstimateType estimateType, List<ExpenseType> expenseTypes,
                                                List<String> vendorCodes, List<String> addressCodes,
                                                List<EstimateStatus> estimateStatuses, BigDecimal minAmount,
                                                BigDecimal maxAmount, List<String> invoiceNumbers, NoteType noteType,
                                                Long branchId, Long regionId, Long locationId, Long companyId,
                                                List<String> estimateNumbers, int page, int size);

	Integer getEstimateCount(ExpenseType expenseType, EstimateRequestDTO estimateRequestDTO);

	/**
	 * Takes one EstimateRequestDTO but returns a list, so the result may hold more than one
	 * EstimateDTO.
	 */
	List<EstimateDTO> create(ExpenseType expenseType, EstimateRequestDTO estimateRequests);

	void createAutoEstimate(AutoInvoiceRequest autoInvoiceRequest);

	/**
	 * The same includeChildEstimates flag appears on getByNoteNumber and download.
	 */
	Estimate getByEstimateNumber(String estimateCode, boolean includeChildEstimates);

	List<Estimate> getByInvoiceNumberAndVendor(String invoiceNumber, String vendorCode);

	Estimate getByNoteNumber(String noteNumber, boolean includeChildEstimates);

	EstimateLiteDTO getLite(Estimate estimate);

	EstimateComponentWrapper getComponents(String estimateNumber);

	List<EstimateComponent> getEstimateComponents(Long estimateId);

	/**
	 * Takes statuses as List<String>, whereas getEstimates takes List<EstimateStatus>. Here
	 * callers pass status names that the compiler does not check, and the summaries come back
	 * keyed by String.
	 */
	Map<String, EstimateSummaryDTO> getSummary(EstimateType estimateType, List<ExpenseType> expenseTypes,
                                               List<String> vendorCodes, List<String> addressCodes,
                                               List<String> estimateStatuses, BigDecimal minAmount,
                                               BigDecimal maxAmount, List<String> invoiceNumbers, NoteType noteType,
                                               Long branchId, Long regionId, Long locationId, Long companyId);

	void approve(List<String> estimateCodes);

	/**
	 * Takes a single String, unlike approve, which takes a List, plus one rejectionReason that
	 * applies to the whole call.
	 */
	void reject(String estimateCodes, String rejectionReason);

	void updateSubComponents(Note note, List<NoteComponent> noteComponents, List<NoteSubComponent> subComponents, boolean add);

	/**
	 * Returns a boxed Boolean, and unboxing a null result would throw a NullPointerException.
	 */
	Boolean changeEstimateStatusByVendor(EstimateVendorKey estimateVendorKey, EstimateStatus status, String reason);

	List<EntityActionLedgerDTO> getEntityActionLedgers(String estimateNumber, EntityType entityType);

	void validateDownload(EstimateType estimateType, List<ExpenseType> expenseTypes, List<String> vendorCodes, List<String> addressCodes, List<EstimateStatus> estimateStatuses,
                                 List<String> invoiceNumbers, BigDecimal minAmount, BigDecimal maxAmount, List<String> estimateNumbers, NoteType noteType, Long branchId, Long regionId, Long locationId, Long companyId);

	/**
	 * Unlike validateDownload, takes no estimateType, estimateNumbers or noteType, so those
	 * filters cannot narrow the report rows.
	 */
	List<EstimateReportDTO> getEstimateReportDTOs(List<ExpenseType> expenseTypes, List<String> vendorCodes,
												  List<String> addressCodes, List<EstimateStatus> estimateStatuses, List<String> invoiceNumbers,
												  BigDecimal minAmount, BigDecimal maxAmount, Long branchId, Long regionId, Long locationId, Long companyId);

	void generateAnnexure(String estimateCode);

	FileDTO download(DocumentType documentType, List<String> estimateCodes, boolean includeChildEstimates);

	List<EstimateSubComponent> getSubComponents(ExpenseType expenseType, String componentCode);

	Estimate get(Long estimateId);

	EstimateDTO getEstimateInfo(EstimateVendorKey estimateVendorKey);

	/**
	 * Also returns a boxed Boolean, so the same null caution applies when unboxing.
	 */
	Boolean changeStatusAndBillingFlag(ComponentRequestDTO componentRequestDTO, ExpenseType expenseType);

	/**
	 * This overload of getLite takes Long estimate ids but returns a map keyed by String.
	 */
	Map<String, EstimateLiteDTO> getLite(List<Long> estimateIds);

	List<Estimate> getByEstimateNumberIn(Collection<String> invoicedEstimates);

	void saveAll(Collection<Estimate> estimates);

	String generateEstimateNumber(ExpenseType expenseType);

	/**
	 * Both the input and the result are Set<String>, so duplicate ids collapse on both sides of
	 * the call.
	 */
	Set<String> getNotRejectedEstimateIdsIn(Set<String> delayedDetectionRequestIds);

	List<Estimate> getByActualNumberIn(Collection<String> docketNumbers);

    List<Estimate> getByActualNumberAndVendorAddressCode(String actualNumber, String vendorAddressCode, ExpenseType expenseType);

    /**
     * The billing range is given as two boxed Long timestamps, narrowed by ExpenseType, one vendor
     * code and a list of address codes.
     */
    List<Estimate> getByOverlappingBillingPeriod(Long fromTs, Long toTs, ExpenseType expenseType, String vendorCode, List<String> vendorAddressCodes);

	EstimateComponentSummaryDTO getEstimateByComponentCode(ExpenseType expenseType, String componentCode);

	/**
	 * n and force are boxed, so null compiles for both. triggerAutoInvoicingForVendorExpenseType
	 * takes the same Integer n for one vendor code and ExpenseType.
	 */
	void triggerAutoInvoicing(Integer n, Boolean force);

	/**
	 * Reset and retry both take a requestId and return a String, whereas triggerAutoInvoicing
	 * returns nothing.
	 */
	String resetAutoInvoicing(String requestId);

	String triggerAutoInvoicingForVendorExpenseType(String vendorCode, ExpenseType expenseType, Integer n);

	String retryAutoInvoicing(String requestId);

	/**
	 * Takes the AutoInvoiceRequest entity itself, the same type that createAutoEstimate accepts.
	 */
	void doTriggerForAutoInvoiceRequest(AutoInvoiceRequest autoInvoiceRequest);
}
