/*
 * Serves partner books as estimate components and can move them to a new status or billing flag.
 * Both public methods reject requests without component codes, load books through
 * partnerBookService, fail when none come back, and send changes through one private routine that
 * records the transition, sets the fields and saves. Conversion fetches each book's charges
 * separately, whereas createQueryAndFetchComponentBulk reads books and charges in one query via
 * commonDao.
 */
package com.dortavik.expense.billing.service.impl;

import com.dortavik.expense.billing.dao.CommonDao;
import com.dortavik.expense.billing.dto.ComponentRequestDTO;
import com.dortavik.expense.billing.dto.EstimateComponentDTO;
import com.dortavik.expense.billing.entity.mysql.PartnerExpenseBook;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.helper.dto.EstimateComponentHelper;
import com.dortavik.expense.billing.service.PartnerBookService;
import com.dortavik.finance.enums.ResponseStatus;
import com.dortavik.vms.enums.ExpenseType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Qualifier("partnerEstimateServiceImpl")
public class PartnerEstimateServiceImpl extends DefaultEstimateServiceImpl {

	@Autowired
	private PartnerBookService partnerBookService;

	@Autowired
	private CommonDao commonDao;

	@Override
	@Transactional
	public List<EstimateComponentDTO> getUnbilledComponents(ExpenseType expenseType,
			ComponentRequestDTO componentRequestDTO) {
		// A null request and an empty code list are both treated as a bad request.
		if (componentRequestDTO == null || CollectionUtils.isEmpty(componentRequestDTO.getComponentCodes())) {
			throw new ExpenseBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
					"Empty list of component codes sent in request.");
		}

		// Only READY_FOR_BILLING books are requested, and the result size is never compared with
		// the number of codes, so codes with no match just shorten the list.
		List<PartnerExpenseBook> partnerExpenseBooks = partnerBookService.getBookByCodeAndStatus(expenseType,
				componentRequestDTO.getComponentCodes(), BookStatus.READY_FOR_BILLING);

		if (CollectionUtils.isEmpty(partnerExpenseBooks)) {
			throw new ExpenseBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
					"No Books found for provided codes.");
		}

		// Conversion runs before the optional update and inside the same transaction, so the
		// update commits or rolls back together with this read.
		List<EstimateComponentDTO> estimateComponentDTOs = convert(expenseType, partnerExpenseBooks);

		// Either flag triggers the update, and each is then applied on its own: changeStatus TRUE
		// with changeBillingFlag null changes only the status.
		if (Boolean.TRUE.equals(componentRequestDTO.getChangeStatus())
				|| Boolean.TRUE.equals(componentRequestDTO.getChangeBillingFlag())) {
			this.changeStatusAndBillingFlag(expenseType, partnerExpenseBooks, componentRequestDTO);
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

		// This lookup filters by code only, so books in any status can be moved.
		List<PartnerExpenseBook> partnerExpenseBooks = partnerBookService.getBookByCodeIn(expenseType,
				componentRequestDTO.getComponentCodes());

		if (CollectionUtils.isEmpty(partnerExpenseBooks)) {
			throw new ExpenseBillingException(ResponseStatus.BAD_REQUEST.getErrorCode(),
					"No Books found for provided codes.");
		}

		// The method returns TRUE or throws, so there is no false outcome.
		this.changeStatusAndBillingFlag(expenseType, partnerExpenseBooks, componentRequestDTO);

		return Boolean.TRUE;
	}

	private void changeStatusAndBillingFlag(ExpenseType expenseType, List<PartnerExpenseBook> partnerExpenseBooks,
			ComponentRequestDTO componentRequestDTO) {
		if (CollectionUtils.isEmpty(partnerExpenseBooks))
			return;

		// Record the status transition
		if (Boolean.TRUE.equals(componentRequestDTO.getChangeStatus())) {
			// The transition is recorded before setStatus runs, so the books passed in still carry
			// their previous status next to the target one.
			partnerBookService.recordStatusTransition(expenseType, partnerExpenseBooks,
					componentRequestDTO.getToStatus());
		}

		// Change status and billing flag

		partnerExpenseBooks.forEach(expenseBook -> {

			if (Boolean.TRUE.equals(componentRequestDTO.getChangeStatus())) {
				expenseBook.setStatus(componentRequestDTO.getToStatus());
			}

			if (Boolean.TRUE.equals(componentRequestDTO.getChangeBillingFlag())) {
				expenseBook.setBillingFlag(componentRequestDTO.getToBillingFlag());
			}

		});

		// The list is saved once, after every book has been changed.
		partnerBookService.prePersistAndSave(expenseType, partnerExpenseBooks);
	}

	/**
	 * Books map one-to-one to DTOs in list order. The date wraps bookTimestamp in a Joda DateTime,
	 * and charges come from one getChargeByBook call per book, so n books mean n lookups.
	 */
	private List<EstimateComponentDTO> convert(ExpenseType expenseType, List<PartnerExpenseBook> partnerExpenseBooks) {
		List<EstimateComponentDTO> estimateComponentDTOs = new ArrayList<>();
		if (CollectionUtils.isEmpty(partnerExpenseBooks)) {
			return estimateComponentDTOs;
		}

		partnerExpenseBooks.forEach(expenseBook -> {
			EstimateComponentDTO estimateComponentDTO = EstimateComponentDTO.builder()
					.componentCode(expenseBook.getCode()).amount(expenseBook.getTotalCharges())
					.expenseType(expenseType.getName()).vendorCode(expenseBook.getVendorCode())
					.contractCode(expenseBook.getPartnerBillingTerm().getContractCode())
					.componentDate(new DateTime(expenseBook.getBookTimestamp()))
					.dortavikStateCode(expenseBook.getBillingAddressDetail().getDortavikStateCode())
					.vendorStateCode(expenseBook.getBillingAddressDetail().getVendorStateCode())
					.dortavikAddressCode(expenseBook.getBillingAddressDetail().getDortavikAddressCode())
					.vendorAddressCode(expenseBook.getBillingAddressDetail().getVendorAddressCode())
					.componentChargeDTOs(convertCharges(partnerBookService.getChargeByBook(expenseType, expenseBook)))
					.build();

			estimateComponentDTOs.add(estimateComponentDTO);

		});
		return estimateComponentDTOs;
	}

	@Override
	public Collection<EstimateComponentHelper> createQueryAndFetchComponentBulk(ExpenseType expenseType,
			List<String> componentCodes) {
		// RP picks the retail partner entities, and any other value, null included, picks the
		// business partner ones. For example, RP yields From RetailPartnerBook eb Left Join
		// RetailPartnerBookCharge ebc ON ebc.retailPartnerBook = eb.
		String table = ExpenseType.RP.equals(expenseType) ? "RetailPartner" : "BusinessPartner";
		String field = ExpenseType.RP.equals(expenseType) ? "retailPartner" : "businessPartner";
		// The first three placeholders become vendor code, contract code and book timestamp.
		// Because of the left join, a book with three charges yields three rows, and a book
		// without charges yields one row with null charge columns. The only filter is the codes
		// bound to :codes.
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
				+ " )  From %s eb Left Join %s ebc ON %s = eb Where eb.code IN :codes ", "eb.vendorCode",
				"eb.partnerBillingTerm.contractCode", "eb.bookTimestamp",
				table + "Book", table + "BookCharge", "ebc." + field + "Book"), componentCodes);
	}

}
