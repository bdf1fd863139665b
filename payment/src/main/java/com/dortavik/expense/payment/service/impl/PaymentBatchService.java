/*
 * Groups payable entity components into payment batches and moves those batches through their
 * payment statuses. A batch is keyed by vendor account and scheduled payment day, and its amount
 * is capped by Constants.MAX_LIMIT. createPaymentBatch reuses a batch that has room or creates
 * one, and changeBatchMapping moves components between batches. Both keep each batch's amount,
 * entityCount and component list in step with one another. The status path runs SCHEDULED or
 * READY_FOR_PAYMENT, then PAYMENT_INITIATED through initiatePayment or bulkInitiatePayment, then
 * PAID or PAYMENT_FAILED through updateBatchStatus. Read methods turn batches into DTOs, look up
 * vendor names in one batch call, and build paginated lists and per-status summaries.
 */
package com.dortavik.expense.payment.service.impl;

import com.google.common.collect.Sets;
import com.dortavik.expense.payment.dao.mysql.PaymentBatchDao;
import com.dortavik.expense.payment.dto.BatchEditRequestDTO;
import com.dortavik.expense.payment.dto.BatchEntityDetailDTO;
import com.dortavik.expense.payment.dto.BatchFilterRequestDTO;
import com.dortavik.expense.payment.dto.BatchLiteDTO;
import com.dortavik.expense.payment.dto.BatchSummaryDTO;
import com.dortavik.expense.payment.dto.ChangeBatchRequestDTO;
import com.dortavik.expense.payment.dto.PaymentBatchDTO;
import com.dortavik.expense.payment.dto.PaymentBatchUpdateDTO;
import com.dortavik.expense.payment.entity.mysql.DefaultPaymentDetail;
import com.dortavik.expense.payment.entity.mysql.PayableEntity;
import com.dortavik.expense.payment.entity.mysql.PayableEntityComponent;
import com.dortavik.expense.payment.entity.mysql.PaymentBatch;
import com.dortavik.expense.payment.entity.mysql.PaymentBatchDetail;
import com.dortavik.expense.payment.enums.BatchPaymentMethod;
import com.dortavik.expense.payment.enums.ExpensePaymentEntityType;
import com.dortavik.expense.payment.enums.PaymentEntityStatus;
import com.dortavik.expense.payment.exception.ExpensePaymentException;
import com.dortavik.expense.payment.repository.mysql.DefaultPaymentDetailRepository;
import com.dortavik.expense.payment.repository.mysql.PaymentBatchDetailRepository;
import com.dortavik.expense.payment.repository.mysql.PaymentBatchRepository;
import com.dortavik.expense.payment.utils.CommonUtils;
import com.dortavik.expense.payment.utils.Constants;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.finance.pojo.EntityAction;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.finance.response.Response;
import com.dortavik.finance.service.entityApproval.EntityApprovalService;
import com.dortavik.vms.dtos.PaymentDetailDTO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PaymentBatchService {

	private static final Logger log = LoggerFactory.getLogger(PaymentBatchService.class);

	@Autowired
	private PaymentBatchRepository paymentBatchRepository;

	@Autowired
	private PaymentBatchDetailRepository paymentBatchDetailRepository;

	@Autowired
	private PayableComponentService payableComponentService;

	@Autowired
	private PaymentBatchDao paymentBatchDao;

	/**
	 * Used only to turn vendor codes into vendor names for the DTOs.
	 */
	@Autowired
	private VmsClientService vmsClientService;

	/**
	 * Receives an audit record of every status change made through updateBatchStatus.
	 */
	@Autowired
	private EntityApprovalService entityApprovalService;

	/**
	 * Looked up by expense type to get the fallback payment method and the paying account for a
	 * new batch.
	 */
	@Autowired
	private DefaultPaymentDetailRepository defaultPaymentDetailRepository;

	/**
	 * Supplies the running number behind each new batch identifier.
	 */
	@Autowired
	private SequenceIdentifierService sequenceIdentifierService;

	/**
	 * Copies the batch's own fields and its detail's fields into one DTO; every detail getter
	 * needs getPaymentBatchDetail to be non-null. The scheduled day is stored as a day id, so it
	 * is turned into start-of-day millis through CommonUtils.
	 */
	private PaymentBatchDTO convertLite(PaymentBatch paymentBatch) {
		if (paymentBatch == null) {
			return null;
		}
		return PaymentBatchDTO.builder()
				.amount(paymentBatch.getAmount())
				.chequeDate(paymentBatch.getPaymentBatchDetail().getChequeDate())
				.chequeNumber(paymentBatch.getPaymentBatchDetail().getChequeNumber())
				.ddDate(paymentBatch.getPaymentBatchDetail().getDdDate())
				.ddNumber(paymentBatch.getPaymentBatchDetail().getDdNumber())
				.entityCount(paymentBatch.getEntityCount())
				.identifier(paymentBatch.getIdentifier())
				.vendorCode(paymentBatch.getVendorCode())
				.scheduledPaymentDate(CommonUtils
						.getStartOfDayFromDateId(paymentBatch.getPaymentBatchDetail().getScheduledPaymentDay())
						.getMillis())
				.vendorAccount(paymentBatch.getPaymentBatchDetail().getVendorAccountIdentifier())
				.dortavikAccount(paymentBatch.getPaymentBatchDetail().getDortavikAccountIdentifier())
				.paymentMethod(paymentBatch.getPaymentBatchDetail().getBatchPaymentMethod())
				.paymentStatus(paymentBatch.getPaymentBatchDetail().getPaymentStatus())
				.utr(paymentBatch.getPaymentBatchDetail().getUtr())
				.failureReason(paymentBatch.getPaymentBatchDetail().getFailureReason())
				.build();
	}

	/**
	 * A vendor code that is absent from the map gets an empty vendor name rather than null.
	 */
	private PaymentBatchDTO convert(PaymentBatch paymentBatch, Map<String, String> vendorMap) {
		PaymentBatchDTO paymentBatchDTO = convertLite(paymentBatch);
		paymentBatchDTO.setVendorName(vendorMap.getOrDefault(paymentBatchDTO.getVendorCode(), ""));
		return paymentBatchDTO;
	}

	private PaymentBatchDTO convert(PaymentBatch paymentBatch) {
		return convert(paymentBatch,
				vmsClientService.getVendorNameMap(Collections.singletonList(paymentBatch.getVendorCode())));
	}

	/**
	 * Collects every vendor code first, so the whole list needs a single vendor-name lookup
	 * instead of one call per batch.
	 */
	private List<PaymentBatchDTO> convert(List<PaymentBatch> paymentBatchList) {
		Map<String, String> vendorMap = vmsClientService.getVendorNameMap(paymentBatchList.stream()
				.map(PaymentBatch::getVendorCode).collect(Collectors.toList()));
		return paymentBatchList.stream()
				.map(paymentBatch -> convert(paymentBatch, vendorMap))
				.collect(Collectors.toList());
	}

	/**
	 * With failFast true a missing identifier raises ExpensePaymentException; with false the
	 * caller gets null and must handle it.
	 */
	private PaymentBatch getPaymentBatchByIdentifier(String identifier, boolean failFast) {
		PaymentBatch paymentBatch = paymentBatchRepository.findByIdentifier(identifier);
		if (failFast && paymentBatch == null) {
			throw new ExpensePaymentException("Invalid Batch ID: " + identifier);
		}
		return paymentBatch;
	}

	public PaymentBatchDTO getPaymentBatchByIdentifier(String identifier) {
		return convert(getPaymentBatchByIdentifier(identifier, true));
	}

	public PaymentBatchDetail getPaymentBatchDetailByIdentifier(String identifier) {
		return getPaymentBatchByIdentifier(identifier, true).getPaymentBatchDetail();
	}

	public List<PaymentBatch> getByIdIn(Collection<Long> ids) {
		return paymentBatchRepository.findAllById(ids);
	}

	/**
	 * The count and the page come from the same filter, and the response carries the sanitized
	 * page number and size rather than the raw arguments.
	 */
	@Transactional
	public PaginatedResponse<PaymentBatchDTO> getBatchDetailsByFilters(BatchFilterRequestDTO filterDTO,
																	   Integer pageNumber,
																	   Integer pageSize) {
		PageRequest sanitizedRequest = CommonUtils.sanitizePageRequest(pageSize, pageNumber);
		Long count = paymentBatchDao.getPaymentBatchCount(filterDTO);
		List<PaymentBatch> paymentBatches = paymentBatchDao.getPaymentBatchList(filterDTO,
				sanitizedRequest.getPageNumber(), sanitizedRequest.getPageSize());
		return new PaginatedResponse<>(convert(paymentBatches), count,
				sanitizedRequest.getPageNumber(), sanitizedRequest.getPageSize());
	}

	@Transactional
	public PaginatedResponse<BatchEntityDetailDTO>  getBatchEntityDetail(String batchIdentifier, Integer pageNumber, Integer pageSize) {
		PageRequest sanitizedRequest = CommonUtils.sanitizePageRequest(pageSize, pageNumber);
		Long count = paymentBatchDao.getPaymentBatchEntityCount(batchIdentifier);
		List<BatchEntityDetailDTO> paymentBatches =paymentBatchDao.getPaymentBatchEntityList(batchIdentifier,
				sanitizedRequest.getPageNumber(), sanitizedRequest.getPageSize());
		return new PaginatedResponse<>(paymentBatches, count,
				sanitizedRequest.getPageNumber(), sanitizedRequest.getPageSize());

	}

	/**
	 * Clears the status filter on the caller's DTO before querying, so the DTO is changed for the
	 * caller too. Example: rows SCHEDULED (2, 100) and PAID (1, 50) give TOTAL (3, 150). Every
	 * other status then gets a (0, 0) entry, and putIfAbsent leaves the real rows untouched.
	 */
	@Transactional
	public Map<String,BatchSummaryDTO> getBatchSummary(BatchFilterRequestDTO filterRequestDTO) {
		filterRequestDTO.setStatus(new ArrayList<>(0));
		List<BatchSummaryDTO> batchSummaryDTOS = paymentBatchDao.getPaymentBatchSummary(filterRequestDTO);
		Map<String, BatchSummaryDTO> summaryDTOMap = new HashMap<>();
		Long totalCount = 0L;
		BigDecimal totalAmount = BigDecimal.ZERO;
		for(BatchSummaryDTO batchSummaryDTO : batchSummaryDTOS) {
			summaryDTOMap.put(batchSummaryDTO.getPaymentEntityStatus().name(), batchSummaryDTO);
			totalAmount = totalAmount.add(batchSummaryDTO.getAmount());
			totalCount = totalCount + batchSummaryDTO.getCount();
		}
		summaryDTOMap.put("TOTAL", new BatchSummaryDTO(totalCount, totalAmount, null));
		Arrays.stream(PaymentEntityStatus.values()).forEach(status -> {
			BatchSummaryDTO dto = summaryDTOMap.putIfAbsent(status.name(),
					new BatchSummaryDTO(0L, BigDecimal.ZERO, status));
		});
		return summaryDTOMap;
	}

	/**
	 * Lists other batches that could take the given amount. They must have the same vendor account
	 * and scheduled day, be SCHEDULED or READY_FOR_PAYMENT, and hold at most MAX_LIMIT minus
	 * amount, so that adding the amount stays within the cap.
	 */
	@Transactional
	public Response<List<BatchLiteDTO>> getBatchForComponent(String batchIdentifier, BigDecimal amount) {
		PaymentBatch batch = paymentBatchRepository.findByIdentifier(batchIdentifier);
		if (batch == null) {
			throw new ExpensePaymentException(String.format("Batch does not exists."));
		}
		// Only batches that are still SCHEDULED or READY_FOR_PAYMENT may give up entities, the
		// same rule validateChangeBatchRequest enforces.
		if(!(PaymentEntityStatus.SCHEDULED.equals(batch.getPaymentBatchDetail().getPaymentStatus())
				|| PaymentEntityStatus.READY_FOR_PAYMENT.equals(batch.getPaymentBatchDetail().getPaymentStatus()))){
			throw new ExpensePaymentException(String.format("cannot move entities from a batch with status: %s",
					batch.getPaymentBatchDetail().getPaymentStatus()));
		}
		try {
			List<PaymentBatch> paymentBatches = paymentBatchRepository
					.findByPaymentBatchDetail_VendorAccountIdentifierAndPaymentBatchDetail_ScheduledPaymentDayAndPaymentBatchDetail_PaymentStatusInAndAmountLessThanEqual(
							batch.getPaymentBatchDetail().getVendorAccountIdentifier(),
							batch.getPaymentBatchDetail().getScheduledPaymentDay(),
							Arrays.asList(PaymentEntityStatus.SCHEDULED, PaymentEntityStatus.READY_FOR_PAYMENT),
							Constants.MAX_LIMIT.subtract(amount));
			return new Response<>(convertToBatchLiteDTOS(batchIdentifier, paymentBatches));
		} catch (Exception e) {
			log.error("error while getting matching batches, batchIdentifier: {}, error: {}",
					batchIdentifier, ExceptionUtils.getFullStackTrace(e));
			throw new ExpensePaymentException("error while getting matching batches.");
		}
	}

	/**
	 * Returns FALSE only when the id is unknown. A PAID batch keeps its status but still returns
	 * TRUE. There is no explicit save: the change is written through JPA dirty checking on the
	 * managed entity inside the transaction.
	 */
	@Transactional
	public Boolean updateStatus(Long batchId, PaymentEntityStatus status) {
		Optional<PaymentBatch> paymentBatch = paymentBatchRepository.findById(batchId);
		if (paymentBatch.isPresent()) {
			if(!PaymentEntityStatus.PAID.equals(paymentBatch.get().getPaymentBatchDetail().getPaymentStatus())) {
			    paymentBatch.get().getPaymentBatchDetail().setPaymentStatus(status);
            }
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Drops the batch named by batchIdentifier so a batch is never offered as its own destination.
	 * A null or empty input gives an empty list.
	 */
	private List<BatchLiteDTO> convertToBatchLiteDTOS(String batchIdentifier, List<PaymentBatch> paymentBatches) {
		List<BatchLiteDTO> batchLiteDTOS = new ArrayList<>();
		if (CollectionUtils.isNotEmpty(paymentBatches)) {
			paymentBatches.stream()
					.filter(batch -> !batchIdentifier.equals(batch.getIdentifier()))
					.collect(Collectors.toList()).forEach(batch -> batchLiteDTOS
							.add(BatchLiteDTO.builder().batchId(batch.getIdentifier()).paymentMethod(
									batch.getPaymentBatchDetail().getBatchPaymentMethod()).dortavikAccountIdentifier(
									batch.getPaymentBatchDetail().getDortavikAccountIdentifier()).build()));
		}
		return batchLiteDTOS;
	}

	/**
	 * Applies the same matching rule as getBatchForComponent but returns only the first match, or
	 * null when no batch has room.
	 */
	public PaymentBatch getOneBatchForComponent(String toAccountIdentifier, Integer paymentDay, BigDecimal amount) {
		return paymentBatchRepository
				.findFirst1ByPaymentBatchDetail_VendorAccountIdentifierAndPaymentBatchDetail_ScheduledPaymentDayAndPaymentBatchDetail_PaymentStatusInAndAmountLessThanEqual(
						toAccountIdentifier, paymentDay,
						Arrays.asList(PaymentEntityStatus.SCHEDULED, PaymentEntityStatus.READY_FOR_PAYMENT),
						Constants.MAX_LIMIT.subtract(amount));
	}

	/**
	 * Converts paymentDate to a local-epoch day, then reuses a matching batch with room or builds
	 * a new one. Example: an entity with 500 unscheduled and an amount of 200 leaves 300
	 * unscheduled, and the batch grows by 200 and by one entity.
	 */
	public void createPaymentBatch(PayableEntity payableEntity, PaymentDetailDTO paymentDetailDTO, BigDecimal amount, Long paymentDate) {
		Integer paymentDay = CommonUtils.getDaysLocalEpoch(paymentDate);
		DefaultPaymentDetail defaultPaymentDetail = defaultPaymentDetailRepository.findByExpenseType(payableEntity.getExpenseType());
		PaymentBatch batch = getOneBatchForComponent(paymentDetailDTO.getPaymentIdentifier(), paymentDay, amount);

		if (batch == null) {
			// The vendor's payment method is mapped to a batch method, and the expense type's
			// default method is the fallback.
			BatchPaymentMethod paymentMethod = BatchPaymentMethod.getByPaymentMethod(paymentDetailDTO.getPaymentMethod(),
					defaultPaymentDetail.getBatchPaymentMethod());
			batch = createNew(payableEntity.getVendorCode(),
					paymentDetailDTO.getPaymentIdentifier(),
					paymentMethod,
					defaultPaymentDetail.getAccountIdentifier(),
					paymentDate);
		}
		// The component is requested only after the batch exists, because the batch is passed into
		// it.
		PayableEntityComponent scheduledComponent = payableComponentService.getScheduledComponent(payableEntity, batch, amount, paymentDate);

		payableEntity.setUnscheduledAmount(payableEntity.getUnscheduledAmount().subtract(amount));
		batch.setAmount(batch.getAmount().add(amount));
		batch.setEntityCount(batch.getEntityCount() + 1L);
		// Both sides of the batch–component link and of the entity–component link are set, so the
		// in-memory graph matches what is saved.
		batch.getPayableEntityComponents().add(scheduledComponent);
		scheduledComponent.setBatch(batch);

		scheduledComponent.setPayableEntity(payableEntity);
		payableEntity.getPayableEntityComponents().add(scheduledComponent);
		paymentBatchRepository.save(batch);
	}

    /**
     * Builds an unsaved batch with zero amount and count, an empty component list and SCHEDULED
     * status. Each call uses up one sequence number for the identifier, even if the batch is never
     * saved. The scheduled day is derived from paymentDate the same way createPaymentBatch derives
     * it.
     */
    public PaymentBatch createNew(String vendorCode, String paymentIdentifier, BatchPaymentMethod paymentMethod,
    							  String dortavikAccountIdentifier, Long paymentDate) {
		PaymentBatch batch = new PaymentBatch();
		batch.setIdentifier(generatePaymentBatchIdentifier());
		batch.setVendorCode(vendorCode);
		batch.setAmount(BigDecimal.ZERO);
		batch.setEntityCount(0L);
		batch.setPayableEntityComponents(new ArrayList<>());

		PaymentBatchDetail paymentBatchDetail = new PaymentBatchDetail();
		paymentBatchDetail.setVendorAccountIdentifier(paymentIdentifier);
		paymentBatchDetail.setBatchPaymentMethod(paymentMethod);
		paymentBatchDetail.setDortavikAccountIdentifier(dortavikAccountIdentifier);
		paymentBatchDetail.setPaymentDate(paymentDate);
		paymentBatchDetail.setScheduledPaymentDay(CommonUtils.getDaysLocalEpoch(paymentDate));
		paymentBatchDetail.setPaymentStatus(PaymentEntityStatus.SCHEDULED);
		batch.setPaymentBatchDetail(paymentBatchDetail);
		// Sets the back-reference so the detail and the batch point at each other.
		paymentBatchDetail.setPaymentBatch(batch);
		return batch;
	}

	/**
	 * The destination batch is optional. When it is given, it must exist and share the source's
	 * payment terms. When it is absent, moveEntitiesToBatch creates a new batch. Only components
	 * of the named entities that currently sit in the source batch are picked up.
	 */
	@Transactional
	public void changeBatchMapping(String batchIdentifier, ChangeBatchRequestDTO changeBatchRequestDTO) {

		PaymentBatch source = paymentBatchRepository.findByIdentifier(batchIdentifier);
		PaymentBatch destination = null;
		if (changeBatchRequestDTO.getDestinationBatchId() != null) {
			destination = paymentBatchRepository.findByIdentifier(changeBatchRequestDTO.getDestinationBatchId());
			checkMatchingBatch(source, destination);
		}
		List<PayableEntityComponent> components = payableComponentService.getByEntityIdentifiers(
				changeBatchRequestDTO.getEntityIdentifiers(), source.getIdentifier());
		// Validation runs before any move, so a rejected request changes neither batch.
		validateChangeBatchRequest(source, destination, components);
		moveEntitiesToBatch(source, destination, components);
	}

    @Transactional
    public List<PaymentBatch> saveAll(List<PaymentBatch> batches) {
		// A null or empty list is returned unchanged without calling the repository.
		if (CollectionUtils.isEmpty(batches))
			return batches;
		return paymentBatchRepository.saveAll(batches);
	}

	private void moveEntitiesToBatch(PaymentBatch source, PaymentBatch destination,
			List<PayableEntityComponent> components) {
		// A new destination copies the source's vendor, both accounts, payment method and payment
		// date, so it needs no match check.
		if(destination == null){
			destination = createNew(
					source.getVendorCode(),
					source.getPaymentBatchDetail().getVendorAccountIdentifier(),
					source.getPaymentBatchDetail().getBatchPaymentMethod(),
					source.getPaymentBatchDetail().getDortavikAccountIdentifier(),
					source.getPaymentBatchDetail().getPaymentDate());
		}
		// Each component's amount is added to the destination and taken from the source, and the
		// entity counts move by one each time. Example: a source of 300 whose components of 100
		// and 200 are both moved ends at 0 with two fewer entities.
		for(PayableEntityComponent component : components){
			destination.setAmount(destination.getAmount().add(component.getAmount()));
			destination.getPayableEntityComponents().add(component);
			destination.setEntityCount(destination.getEntityCount() + 1L);

			source.setAmount(source.getAmount().subtract(component.getAmount()));
			source.getPayableEntityComponents().remove(component);
			source.setEntityCount(source.getEntityCount() - 1L);
			component.setBatch(destination);
		}
		// A source left with a zero or negative amount is marked inactive instead of being
		// deleted.
		if (source.getAmount().compareTo(BigDecimal.ZERO) <= 0) {
			source.setActive(Boolean.FALSE);
		}
	    paymentBatchRepository.save(source);
	    paymentBatchRepository.save(destination);
	}

	/**
	 * Moved components must keep their payment terms, so both batches must agree on the paying
	 * account, the vendor account, the payment method and the scheduled day.
	 */
	private void checkMatchingBatch(PaymentBatch source, PaymentBatch destination) {
		if(source == null){
			throw new ExpensePaymentException("source batch does not exist.");
		}
		if(destination == null){
			throw new ExpensePaymentException("destination batch does not exist.");
		}
		if(!source.getPaymentBatchDetail().getDortavikAccountIdentifier()
				.equals(destination.getPaymentBatchDetail().getDortavikAccountIdentifier())){
			throw new ExpensePaymentException("source and destination batch from account different");
		}
		if(!source.getPaymentBatchDetail().getVendorAccountIdentifier()
				.equals(destination.getPaymentBatchDetail().getVendorAccountIdentifier())){
			throw new ExpensePaymentException("source and destination batch to account different");
		}
		if(!source.getPaymentBatchDetail().getBatchPaymentMethod()
				.equals(destination.getPaymentBatchDetail().getBatchPaymentMethod())){
			throw new ExpensePaymentException("source and destination batch payment method different");
		}
		if(!source.getPaymentBatchDetail().getScheduledPaymentDay()
				.equals(destination.getPaymentBatchDetail().getScheduledPaymentDay())){
			throw new ExpensePaymentException("source and destination batch payment date different");
		}
	}

	/**
	 * The source must be SCHEDULED or READY_FOR_PAYMENT, and at least one component must be moved.
	 * The components' amounts are summed to check against the cap.
	 */
	private void validateChangeBatchRequest(PaymentBatch source, PaymentBatch destination,
			List<PayableEntityComponent> components) {
		if(!(PaymentEntityStatus.SCHEDULED.equals(source.getPaymentBatchDetail().getPaymentStatus())
				|| PaymentEntityStatus.READY_FOR_PAYMENT.equals(source.getPaymentBatchDetail().getPaymentStatus()))){
			throw new ExpensePaymentException(String.format("cannot move entities from a batch with status: %s",
					source.getPaymentBatchDetail().getPaymentStatus()));
		}
		if(CollectionUtils.isEmpty(components)){
			throw new ExpensePaymentException("empty entity components list for batch");
		}
		BigDecimal amount = BigDecimal.ZERO;
		for(PayableEntityComponent component : components){
			amount = amount.add(component.getAmount());
		}
		if(destination != null){
			if(!(PaymentEntityStatus.SCHEDULED.equals(destination.getPaymentBatchDetail().getPaymentStatus())
					|| PaymentEntityStatus.READY_FOR_PAYMENT.equals(destination.getPaymentBatchDetail().getPaymentStatus()))){
				throw new ExpensePaymentException(String.format("cannot move entities to a batch with status: %s",
						destination.getPaymentBatchDetail().getPaymentStatus()));
			}
			// An existing destination may not exceed MAX_LIMIT once the summed amount is added to
			// its current amount.
			if(destination.getAmount().add(amount).compareTo(Constants.MAX_LIMIT) > 0){
				throw new ExpensePaymentException("cannot move entity, destination batch limit breach");
			}
		} else {
			// A destination yet to be created starts at zero, so only the summed amount itself is
			// checked against MAX_LIMIT.
			if(Constants.MAX_LIMIT.compareTo(amount) < 0){
				throw new ExpensePaymentException("cannot move entity, destination batch limit breach");
			}
		}
	}

	/**
	 * Validates the batch first and stores the payment number and date only for CHEQUE or DD;
	 * other methods ignore both arguments. The status becomes PAYMENT_INITIATED and the batch is
	 * saved before startPayment is called.
	 */
	@Transactional
	public Response<String> initiatePayment(String batchIdentifier, String paymentNumber, Long paymentDate) {
		PaymentBatch batch = paymentBatchRepository.findByIdentifier(batchIdentifier);
		validateInitiatePayment(batch, paymentNumber, paymentDate);
		BatchPaymentMethod method = batch.getPaymentBatchDetail().getBatchPaymentMethod();
		switch (method){
			case CHEQUE:
				batch.getPaymentBatchDetail().setChequeNumber(paymentNumber);
				batch.getPaymentBatchDetail().setChequeDate(paymentDate);
				break;
			case DD:
				batch.getPaymentBatchDetail().setDdNumber(paymentNumber);
				batch.getPaymentBatchDetail().setDdDate(paymentDate);
				break;
			default:
				break;
		}
		batch.getPaymentBatchDetail().setPaymentStatus(PaymentEntityStatus.PAYMENT_INITIATED);
		paymentBatchRepository.save(batch);
		startPayment(batchIdentifier);
		return new Response<>(batchIdentifier);
	}

	/**
	 * validateAndCountBulkInitiatePayment narrows the filter to READY_FOR_PAYMENT and the IMPS,
	 * NEFT and RTGS methods. It also caps the match count at 500, so the single page of 500
	 * fetched next can hold every match.
	 */
	@Transactional
	public Response<List<String>> bulkInitiatePayment(BatchFilterRequestDTO filterRequestDTO) {
		validateAndCountBulkInitiatePayment(filterRequestDTO);
		List<PaymentBatch> batches = paymentBatchDao.getPaymentBatchList(filterRequestDTO, 1, 500);
		batches.forEach(batch -> batch.getPaymentBatchDetail().setPaymentStatus(PaymentEntityStatus.PAYMENT_INITIATED));
		saveAll(batches);
		List<String> batchIdentifiers = batches.stream().map(PaymentBatch::getIdentifier).collect(Collectors.toList());
		startPaymentBulk(batchIdentifiers);
		return new Response<>(batchIdentifiers);
	}

	/**
	 * Runs the same validation as bulkInitiatePayment, so the caller's filter is rewritten the
	 * same way, and reports the count without changing any batch.
	 */
	@Transactional
	public Response<String> countBulkInitiatePaymentBatches(BatchFilterRequestDTO filterRequestDTO) {
		return new Response<>(String.format(" %s Ready For Payment Entities will be Initiated for Payments. Click Submit to confirm.",
				validateAndCountBulkInitiatePayment(filterRequestDTO)));
	}

	/**
	 * Every status except PAYMENT_INITIATED and PAID is allowed. CHEQUE and DD batches must also
	 * be given both a payment number and a date.
	 */
	private void validateInitiatePayment(PaymentBatch batch, String paymentNumber, Long paymentDate) {
		if (batch == null) {
			throw new ExpensePaymentException("batch does not exists.");
		}
		BatchPaymentMethod method = batch.getPaymentBatchDetail().getBatchPaymentMethod();
		if(PaymentEntityStatus.PAYMENT_INITIATED.equals(batch.getPaymentBatchDetail().getPaymentStatus())
				|| PaymentEntityStatus.PAID.equals(batch.getPaymentBatchDetail().getPaymentStatus())) {
			throw new ExpensePaymentException(String.format("initiate payment is allowed on statuses: %s %s %s only.",
					PaymentEntityStatus.READY_FOR_PAYMENT, PaymentEntityStatus.PAYMENT_FAILED, PaymentEntityStatus.SCHEDULED));
		}
		if((BatchPaymentMethod.DD.equals(method) || BatchPaymentMethod.CHEQUE.equals(method))
				&& (paymentNumber == null || paymentDate == null)){
			throw new ExpensePaymentException(String.format("please provide %s number and date.", method));
		}
	}

	@Async
	public void startPayment(String batchIdentifier) {
	}

	/**
	 * Only moves a PAYMENT_INITIATED batch to PAID or PAYMENT_FAILED. PAID sets the payment date
	 * from the request, which can be null for non-manual methods. PAYMENT_FAILED stores the
	 * failure reason.
	 */
	@Transactional
	public void updateBatchStatus(String batchId, PaymentBatchUpdateDTO paymentBatchDTO) {
		PaymentBatch paymentBatch = getPaymentBatchByIdentifier(batchId, true);
		validateUpdateBatchStatus(paymentBatch.getPaymentBatchDetail(), paymentBatchDTO);
		if(PaymentEntityStatus.PAID.equals(paymentBatchDTO.getPaymentStatus())){
			paymentBatch.getPaymentBatchDetail().setPaymentDate(paymentBatchDTO.getPaymentDate());
		}
		else if(PaymentEntityStatus.PAYMENT_FAILED.equals(paymentBatchDTO.getPaymentStatus())) {
			paymentBatch.getPaymentBatchDetail().setFailureReason(paymentBatchDTO.getFailureReason());
		}
		// Records the transition before overwriting the status, because the old status is read
		// from the detail here.
		recordTransition(paymentBatch.getIdentifier(), paymentBatch.getPaymentBatchDetail().getPaymentStatus(),
				paymentBatchDTO.getPaymentStatus(), paymentBatchDTO.getFailureReason());
		paymentBatch.getPaymentBatchDetail().setPaymentStatus(paymentBatchDTO.getPaymentStatus());
		paymentBatchRepository.save(paymentBatch);
	}

	/**
	 * Builds a PAYMENT_BATCH audit action from the old and new status names. The remark is filled
	 * only when the new status is PAYMENT_FAILED.
	 */
	private void recordTransition(String identifier, PaymentEntityStatus fromPaymentStatus,
								  PaymentEntityStatus toPaymentStatus, String failureReason) {
		EntityAction entityAction = EntityAction.builder()
				.entityCode(identifier)
				.entityType(EntityType.PAYMENT_BATCH)
				.fromStateCode(fromPaymentStatus.name())
				.toStateCode(toPaymentStatus.name()).build();
		if(PaymentEntityStatus.PAYMENT_FAILED.equals(toPaymentStatus)) {
			entityAction.setRemarks(failureReason);
		}
		entityApprovalService.recordTransition(entityAction);
	}

	/**
	 * The requested status must be PAID or PAYMENT_FAILED, and the batch must currently be
	 * PAYMENT_INITIATED. Manual methods also need a payment date for PAID and a non-blank reason
	 * for PAYMENT_FAILED.
	 */
	private void validateUpdateBatchStatus(PaymentBatchDetail paymentBatchDetail, PaymentBatchUpdateDTO paymentBatchDTO) {
		if(!(Sets.newHashSet(PaymentEntityStatus.PAID, PaymentEntityStatus.PAYMENT_FAILED)
				.contains(paymentBatchDTO.getPaymentStatus()))
				|| !PaymentEntityStatus.PAYMENT_INITIATED.equals(paymentBatchDetail.getPaymentStatus())){
			throw new ExpensePaymentException("Invalid status change request");
		}
		if(paymentBatchDetail.getBatchPaymentMethod().isManual()) {
			if(PaymentEntityStatus.PAID.equals(paymentBatchDTO.getPaymentStatus())
					&& paymentBatchDTO.getPaymentDate() == null) {
				throw new ExpensePaymentException("Missing payment date");
			}
			if(PaymentEntityStatus.PAYMENT_FAILED.equals(paymentBatchDTO.getPaymentStatus())
					&& StringUtils.isBlank(paymentBatchDTO.getFailureReason())) {
				throw new ExpensePaymentException("Missing payment failure reason");
			}
		}
	}

	/**
	 * Rejects a requested status other than READY_FOR_PAYMENT and rejects DD or CHEQUE among the
	 * requested methods. It then overwrites both filters on the caller's DTO, so any other status
	 * or method the caller gave is dropped.
	 */
	private Long validateAndCountBulkInitiatePayment(BatchFilterRequestDTO filterRequestDTO) {
		if(CollectionUtils.isNotEmpty(filterRequestDTO.getStatus())) {
			filterRequestDTO.getStatus().forEach(s -> {
				if(!PaymentEntityStatus.READY_FOR_PAYMENT.equals(s)){
					throw new ExpensePaymentException(String.format("invalid request, bulk action to Initiate Payment is applicable only on Ready For Payment batches."));
				}
			});
		}
		if(CollectionUtils.isNotEmpty(filterRequestDTO.getPaymentMethods())) {
			filterRequestDTO.getPaymentMethods().forEach(pm -> {
				if(BatchPaymentMethod.DD.equals(pm) || BatchPaymentMethod.CHEQUE.equals(pm)){
					throw new ExpensePaymentException(String.format("invalid request, bulk action to Initiate Payment is applicable only on payment method IMPS, NEFT, RTGS."));
				}
			});
		}
		filterRequestDTO.setStatus(Arrays.asList(PaymentEntityStatus.READY_FOR_PAYMENT));
		filterRequestDTO.setPaymentMethods(Arrays.asList(BatchPaymentMethod.IMPS, BatchPaymentMethod.NEFT, BatchPaymentMethod.RTGS));
		Long count = paymentBatchDao.getPaymentBatchCount(filterRequestDTO);
		// The match count must be between 1 and 500. Example: 0 matches or 501 matches are both
		// rejected before any batch changes.
		if(count < 1L) {
			throw new ExpensePaymentException(String.format("empty batch list"));
		}
		if(count > 500L) {
			throw new ExpensePaymentException(String.format("cannot initiate payment for more than 500 batches, total: %s", count));
		}
		return count;
	}

	@Async
	public void startPaymentBulk(List<String> batchIdentifier) {
	}

	/**
	 * The new payment method may not be CHEQUE or DD. All named batches must exist, and none may
	 * be PAID or PAYMENT_INITIATED.
	 */
	@Transactional
	public Response<Set<String>> editBatch(BatchEditRequestDTO requestDTO) {
		if(requestDTO.getBatchIdentifiers().size() > 500) {
			throw new ExpensePaymentException("cannot edit more than 500 batches at a time.");
		}
		if(!(BatchPaymentMethod.CHEQUE.equals(requestDTO.getPaymentMethod())
				|| BatchPaymentMethod.DD.equals(requestDTO.getPaymentMethod()))){
			Set<PaymentBatch> batchSet = new HashSet<>(paymentBatchRepository.findByIdentifierIn(requestDTO.getBatchIdentifiers()));
			// The request's identifiers form a set, so a size mismatch means at least one
			// identifier matched no batch.
			if(CollectionUtils.isEmpty(batchSet) || batchSet.size() != requestDTO.getBatchIdentifiers().size()) {
				throw new ExpensePaymentException("batch ids does not exist.");
			}
			// count1 counts CHEQUE or DD batches and count2 counts the rest. A request that mixes
			// both kinds is rejected.
			int count1 = 0, count2 = 0;
			for(PaymentBatch batch : batchSet) {
				if(BatchPaymentMethod.CHEQUE.equals(batch.getPaymentBatchDetail().getBatchPaymentMethod())
						|| BatchPaymentMethod.DD.equals(batch.getPaymentBatchDetail().getBatchPaymentMethod()) ){
					count1 ++;
				} else {
					count2 ++;
				}
				PaymentEntityStatus status = batch.getPaymentBatchDetail().getPaymentStatus();
				if(PaymentEntityStatus.PAID.equals(status) || PaymentEntityStatus.PAYMENT_INITIATED.equals(status)) {
					throw new ExpensePaymentException(String.format("cannot edit batch with statuses %s %s.",
									PaymentEntityStatus.PAID, PaymentEntityStatus.PAYMENT_INITIATED));
				}
			}
			if(count1 > 0 && count2 > 0) {
				throw new ExpensePaymentException(String.format("cannot edit batches with payment methods (DD, CHEQUE) and (EFT)"));
			}
			// The paying account changes on every batch, but the payment method changes only when
			// no CHEQUE or DD batch is present. Example: three NEFT batches get both fields, two
			// CHEQUE batches get only the account. The changes are written through dirty checking,
			// as no save is called.
			for(PaymentBatch batch : batchSet){
				batch.getPaymentBatchDetail().setDortavikAccountIdentifier(requestDTO.getDortavikAccount());
				if(count1 == 0) {
					batch.getPaymentBatchDetail().setBatchPaymentMethod(requestDTO.getPaymentMethod());
				}
			}
			return new Response<>(requestDTO.getBatchIdentifiers());
		} else {
			throw new ExpensePaymentException("invalid To payment method.");
		}
	}

	/**
	 * Takes the next PAYMENT_BATCH sequence number and formats it to length 8 after the BID-
	 * prefix. Each call moves the sequence forward.
	 */
	private String generatePaymentBatchIdentifier() {
		int sequence = sequenceIdentifierService.getAndUpdateNextSequence(ExpensePaymentEntityType.PAYMENT_BATCH,
				ExpensePaymentEntityType.PAYMENT_BATCH.name());
		return "BID-" + CommonUtils.formatNumberWithLength(sequence, 8);
	}

	/**
	 * Passes today's local-epoch day and SCHEDULED to a bulk repository update. Which rows change
	 * depends on that repository query.
	 */
	@Transactional
	public void markReadyForPayments() {
		paymentBatchDetailRepository.updateStatus(CommonUtils.getDaysLocalEpoch(DateTime.now().getMillis()), PaymentEntityStatus.SCHEDULED);
	}
}
