/*
 * Consumes trip payout events, validates the payload, then routes the trip to the BP/RP run sheet
 * flow or the RLH feeder book flow. handleEvent runs validation before triggerInternalEvents, so
 * later steps can rely on a non-null activity type, trip id and vendor type and a supported
 * expense type. When the old expense type or vendor code differs from the new one, a removal event
 * for the old values goes out before the registration event for the new values, all in one
 * transaction.
 */
package com.dortavik.expense.billing.service.impl;

import com.dortavik.expense.billing.dto.partner.RunSheetDTO;
import com.dortavik.expense.billing.dto.rlhfeeder.request.RlhFeederDataRequestDTO;
import com.dortavik.expense.billing.enums.bp.PartnerServiceType;
import com.dortavik.expense.billing.exceptions.ConsumerRecordMalformedException;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.service.ZoomVendorPayoutService;
import com.dortavik.expense.billing.service.partner.RunSheetService;
import com.dortavik.expense.billing.service.rlhfeeder.RlhFeederBookService;
import com.dortavik.vms.enums.ExpenseType;

import java.util.Collections;
import java.util.Objects;

import javax.transaction.Transactional;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class ZoomVendorPayoutServiceImpl implements ZoomVendorPayoutService {

	private static final Logger log = LoggerFactory.getLogger(ZoomVendorPayoutServiceImpl.class);

	private final RunSheetService runSheetService;

	private final RlhFeederBookService rlhFeederBookService;

	@Override
	@Transactional
	public void handleEvent(RlhFeederDataRequestDTO rlhFeederDataRequestDTO) throws ConsumerRecordMalformedException {
		validateUpsertAndGetExistingDetail(rlhFeederDataRequestDTO);
		triggerInternalEvents(rlhFeederDataRequestDTO);
	}

	private void validateUpsertAndGetExistingDetail(RlhFeederDataRequestDTO rlhFeederDataRequestDTO)
			throws ConsumerRecordMalformedException {
		if (rlhFeederDataRequestDTO == null) {
			throw new ConsumerRecordMalformedException("Received null payload");
		}

		if (rlhFeederDataRequestDTO.getActivityType() == null) {
			throw new ConsumerRecordMalformedException("ActivityType can not be null, payload: %s",
					rlhFeederDataRequestDTO);
		}

		if (rlhFeederDataRequestDTO.getTripId() == null) {
			throw new ConsumerRecordMalformedException("TripId can not be null, payload: %s", rlhFeederDataRequestDTO);
		}

		if (rlhFeederDataRequestDTO.getVendorType() == null) {
			throw new ConsumerRecordMalformedException("VendorType can not be null, payload: %s",
					rlhFeederDataRequestDTO);
		}

		// COMPASS trips must carry a vendor code and MARKET trips must not; any other vendor type
		// is rejected.
		switch (rlhFeederDataRequestDTO.getVendorType()) {
		case COMPASS:
			if (rlhFeederDataRequestDTO.getVendorCode() == null) {
				throw new ConsumerRecordMalformedException(
						"VendorCode can not be null when vendorType is COMPASS, payload: %s", rlhFeederDataRequestDTO);
			}
			break;
		case MARKET:
			if (rlhFeederDataRequestDTO.getVendorCode() != null) {
				throw new ConsumerRecordMalformedException(
						"VendorCode must be null when vendorType is MARKET, payload: %s", rlhFeederDataRequestDTO);
			}
			break;
		default:
			throw new ConsumerRecordMalformedException("Unsupported VendorType: %s, payload: %s",
					rlhFeederDataRequestDTO.getVendorType(), rlhFeederDataRequestDTO);
		}

		if (rlhFeederDataRequestDTO.getExpenseType() == null) {
			throw new ConsumerRecordMalformedException("ExpenseType can not be null, payload: %s",
					rlhFeederDataRequestDTO);
		}

		// Only BP, RP and RLH_FEEDER reach the routing step; the old expense type is not checked
		// here.
		switch (rlhFeederDataRequestDTO.getExpenseType()) {
		case BP:
		case RP:
		case RLH_FEEDER:
			break;
		default:
			throw new ConsumerRecordMalformedException("Unsupported ExpenseType: %s, payload: %s",
					rlhFeederDataRequestDTO.getExpenseType(), rlhFeederDataRequestDTO);
		}
	}

	private void triggerInternalEvents(RlhFeederDataRequestDTO dto) throws ConsumerRecordMalformedException {
		// Example: old type BP with vendor V1 and new type RLH_FEEDER sends a BP removal with
		// vendor V1 and no CN details, then an RLH feeder create. If type and vendor are
		// unchanged, or the old expense type is null, only the new event is sent.
		if (dto.getOldExpenseType() != null) {
			if (!dto.getOldExpenseType().equals(dto.getExpenseType())
					|| !Objects.equals(dto.getVendorCode(), dto.getOldVendorCode())) {
				// trigger an event with old expense type and old vendor code to
				// remove the trip from old book if any
				buildPayloadAndHitInternalService(dto, true);
			}
		}

		// trigger an event with new values
		buildPayloadAndHitInternalService(dto, false);
	}

	private void buildPayloadAndHitInternalService(RlhFeederDataRequestDTO dto, boolean forOld)
			throws ConsumerRecordMalformedException {
		// expenseType is non-null here: the new value has been validated, and the old value is
		// used only after a null check.
		ExpenseType expenseType = forOld ? dto.getOldExpenseType() : dto.getExpenseType();
		switch (expenseType) {
		case BP:
		case RP:
			// The service type comes from the activity type, which validation guarantees is
			// non-null; the trip id becomes the run sheet code and the destination OU its ouCode.
			PartnerServiceType serviceType = dto.getActivityType().getServiceType();
			RunSheetDTO runSheetDTO = RunSheetDTO.builder()
					// send empty list of CN details if we are trying to remove
					// this TripId from old BP/RP book
					.cnDetailsDTOs(forOld ? Collections.emptyList() : dto.getCnDetailsList()).expenseType(expenseType)
					.ouCode(dto.getDestinationOuCode()).code(String.valueOf(dto.getTripId()))
					.runSheetTimestamp(dto.getTripEndTimestamp()).partnerServiceType(serviceType)
					// send old vendor code as vendor code if we are trying to
					// remove this TripId from old BP/RP book
					.vendorCode(forOld ? dto.getOldVendorCode() : dto.getVendorCode()).build();
			// forOld tells the run sheet service whether this call removes the trip from the old
			// book.
			runSheetService.handleRunSheetUpdateEvent(runSheetDTO, forOld);
			break;
		case RLH_FEEDER:
			// if we are trying to remove this TripId from old RLH_FEEDER book
			if (forOld) {
				log.info("Unregistering RLH Trip {}", dto.getTripId());
				rlhFeederBookService.unregisterTrip(dto);
			} else {
				log.info("Registering RLH Trip {}", dto.getTripId());
				rlhFeederBookService.create(dto);
			}
			break;
		default:
			// Reachable only for an unsupported old expense type, since the new one was validated;
			// it throws ExpenseBillingException rather than ConsumerRecordMalformedException.
			throw new ExpenseBillingException("Unsupported ExpenseType (%s) found in zoom payout event.", expenseType);
		}
	}
}
