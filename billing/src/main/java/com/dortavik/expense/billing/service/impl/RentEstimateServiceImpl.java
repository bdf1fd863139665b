/*
 * Does the same estimate work for rent books, reading and saving them directly through
 * RentBookRepository, while rentBookService only records status transitions. Both public methods
 * require component codes, load active books, fail on an empty result and route updates through a
 * shared private routine. DTOs take their expense type from each book's code and their vendor and
 * contract from the book's vendor mapping. createQueryAndFetchComponentBulk reads rent books with
 * their charges in a single query through commonDao.
 */
package com.dortavik.expense.billing.service.impl;

import com.dortavik.expense.billing.dao.CommonDao;
import com.dortavik.expense.billing.dto.ComponentRequestDTO;
import com.dortavik.expense.billing.dto.EstimateComponentDTO;
import com.dortavik.expense.billing.entity.mysql.RentBook;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.helper.dto.EstimateComponentHelper;
import com.dortavik.expense.billing.repository.mysql.RentBookRepository;
import com.dortavik.expense.billing.service.rent.RentBookService;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.expense.billing.utils.DurationUtils;
import com.dortavik.finance.enums.ResponseStatus;
import com.dortavik.vms.enums.ExpenseType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Qualifier("rentEstimateServiceImpl")
@Slf4j
public class RentEstimateServiceImpl extends DefaultEstimateServiceImpl {

	@Autowired
	private RentBookService rentBookService;

	@Autowired
	private RentBookRepository rentBookRepository;

	@Autowired
	private CommonDao commonDao;

	@Override
	@Transactional
	public List<EstimateComponentDTO> getUnbilledComponents(ExpenseType expenseType,
			ComponentRequestDTO componentRequestDTO) {
		// A null request and an empty code list are both rejected.
		if (componentRequestDTO == null || CollectionUtils.isEmpty(componentRequestDTO.getComponentCodes())) {
			throw new ExpenseBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
					"Empty list of component codes sent in request.");
		}

		// The lookup requires both READY_FOR_BILLING status and an active book, and the
		// expenseType argument plays no part in it.
		List<RentBook> rentBooks = rentBookRepository.findByCodeInAndStatusAndIsActiveIsTrue(
				componentRequestDTO.getComponentCodes(), BookStatus.READY_FOR_BILLING);

		if (CollectionUtils.isEmpty(rentBooks)) {
			throw new ExpenseBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
					"No Rent Books found for provided codes.");
		}

		// DTOs are built before the optional update, within the same transaction as the read and
		// the save.
		List<EstimateComponentDTO> estimateComponentDTOs = this.convert(rentBooks);

		// Either flag alone triggers the update, and each is then applied separately.
		if (Boolean.TRUE.equals(componentRequestDTO.getChangeStatus())
				|| Boolean.TRUE.equals(componentRequestDTO.getChangeBillingFlag())) {
			this.changeStatusAndBillingFlag(rentBooks, componentRequestDTO);
		}

		return estimateComponentDTOs;
	}

	@Override
	@Transactional
	public Boolean changeComponentStatusAndBillingFlag(ExpenseType expenseType,
			ComponentRequestDTO componentRequestDTO) {
		if (componentRequestDTO == null || CollectionUtils.isEmpty(componentRequestDTO.getComponentCodes())) {
			throw new ExpenseBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
					"Empty list of component codes sent in request.");
		}

		// Active books in any status qualify here, not only those ready for billing.
		List<RentBook> rentBooks = rentBookRepository.findByCodeInAndIsActiveIsTrue(
				componentRequestDTO.getComponentCodes());

		if (CollectionUtils.isEmpty(rentBooks)) {
			throw new ExpenseBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
					"No Rent Books found for provided codes.");
		}
		this.changeStatusAndBillingFlag(rentBooks, componentRequestDTO);
		return Boolean.TRUE;
	}

	private void changeStatusAndBillingFlag(List<RentBook> rentBooks, ComponentRequestDTO componentRequestDTO) {
		if (CollectionUtils.isEmpty(rentBooks))
			return;

		// Record the status transition
		if (Boolean.TRUE.equals(componentRequestDTO.getChangeStatus())) {
			// This runs before setStatus, so each book still holds its old status when the
			// transition is recorded; the third argument is passed as null.
			rentBookService.recordStatusTransition(rentBooks, componentRequestDTO.getToStatus(), null);
		}

		// Change status and billing flag
		rentBooks.forEach(rentBook -> {

			if (Boolean.TRUE.equals(componentRequestDTO.getChangeStatus())) {
				rentBook.setStatus(componentRequestDTO.getToStatus());
			}

			if (Boolean.TRUE.equals(componentRequestDTO.getChangeBillingFlag())) {
				rentBook.setBillingFlag(componentRequestDTO.getToBillingFlag());
			}

		});

		// One saveAll runs after all books are changed, including books where only the billing
		// flag moved.
		rentBookRepository.saveAll(rentBooks);
	}

	/**
	 * Books map one-to-one to DTOs in list order. Charges come from each book's own
	 * rentBookCharges collection, copied into an ArrayList, rather than from a service call per
	 * book.
	 */
	private List<EstimateComponentDTO> convert(List<RentBook> rentBooks) {
		List<EstimateComponentDTO> estimateComponentDTOs = new ArrayList<>();
		if (CollectionUtils.isEmpty(rentBooks)) {
			return estimateComponentDTOs;
		}

		rentBooks.forEach(rentBook -> {
			// The expense type comes from CommonUtils reading the book's code, not from a caller
			// argument, and the component date is the start of the day given by dateId.
			EstimateComponentDTO estimateComponentDTO = EstimateComponentDTO.builder()
					.componentCode(rentBook.getCode()).amount(rentBook.getTotalCharges())
					.expenseType(CommonUtils.getExpenseTypeFromCode(rentBook.getCode()).name())
					.vendorCode(rentBook.getRentBillingVendorMapping().getVendorCode())
					.contractCode(rentBook.getRentBillingVendorMapping().getRentBillingTerm().getContractCode())
					.componentDate(DurationUtils.getStartOfDayFromDateId(rentBook.getDateId()))
					.dortavikStateCode(rentBook.getBillingAddressDetail().getDortavikStateCode())
					.vendorStateCode(rentBook.getBillingAddressDetail().getVendorStateCode())
					.dortavikAddressCode(rentBook.getBillingAddressDetail().getDortavikAddressCode())
					.vendorAddressCode(rentBook.getBillingAddressDetail().getVendorAddressCode())
					.componentChargeDTOs(convertCharges(new ArrayList<>(rentBook.getRentBookCharges()))).build();

			estimateComponentDTOs.add(estimateComponentDTO);

		});
		return estimateComponentDTOs;
	}

	@Override
	public Collection<EstimateComponentHelper> createQueryAndFetchComponentBulk(ExpenseType expenseType,
			List<String> componentCodes) {
		// Same constructor expression as the partner query, but with fixed names: vendor and
		// contract codes come through rentBillingVendorMapping, dateId fills the date, and
		// RentBookCharge is joined on ebc.rentBook. The left join keeps a book without charges as
		// one row with null charge columns, and the only filter is code IN :codes.
		return commonDao.fetchUnBilledComponentsBulkReadOnly(String.format("Select new com.dortavik.expense.billing."
				+ "helper.dto.EstimateComponentHelper("
				+ "        eb.code,"
				+ "       eb.totalCharges,"
				+ "       %s,"
				+ "       %s,"
				+ "       %s,"
				+ "       eb.billingAddressDetail.dortavikStateCode,"
				+ "       eb.billingAddressDetail.vendorStateCode,"
				+ "       eb.billingAddressDetail.dortavikAddressCode,"
				+ "       eb.billingAddressDetail.vendorAddressCode,"
				+ "       ebc.chargeType,"
				+ "       ebc.isFixedCharge,"
				+ "       ebc.chargeAmount"
				+ " )  From %s eb Left Join %s ebc ON %s = eb Where eb.code IN :codes ",
				"eb.rentBillingVendorMapping.vendorCode",
				"eb.rentBillingVendorMapping.rentBillingTerm.contractCode",
				"eb.dateId", "RentBook", "RentBookCharge", "ebc.rentBook"), componentCodes);
	}

}
