/*
 * Declares the handler contract chosen per expense type. It covers reacting to contract
 * activation, expiration and discard events and to vendor setting updates; reading books, charges,
 * summaries and action logs; creating and attaching charges; and reporting provision amounts.
 * getDateIdFromBookCode is the only method with a body; it reads the last pipe-delimited segment
 * of a book code.
 */
package com.dortavik.expense.billing.service;

import com.dortavik.compass.vendorcontractapi.dto.VendorContractDTO;
import com.dortavik.expense.billing.dto.BookDetailSummaryDTO;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookLiteDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.dto.provision.ProvisionSummaryDTO;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBook;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBookCharge;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.vms.dtos.VendorSettingDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;
import java.util.Map;

public interface ExpenseHandler {

    void handleContractActivationEvent(VendorContractDTO contractDTO);

    void handleContractExpirationEvent(VendorContractDTO vendorContractDTO);

    void handleContractDiscardEvent(VendorContractDTO vendorContractDTO);

    List<EntityActionLedgerDTO> getActionLogs(String bookCode);

    /**
     * Returns a Class rather than an instance, letting callers deserialize contract payloads into
     * the type this handler expects.
     */
    Class<?> getContractDTODeserializationClass();

    BookDetailSummaryDTO getSectionSummary(String bookCode);

    PaginatedResponse<ExpenseBookLiteDTO> getBooksByFilter(ExpenseBookFilterDTO filterDTO, Integer page, Integer size);

    Map<BookStatus, ExpenseBookSummaryDTO> getSummaryByFilter(ExpenseBookFilterDTO filterDTO);

    void handleVendorSettingUpdateEvent(VendorSettingDTO vendorSetting);

    ExpenseBook getBookByCode(ExpenseType expenseType, String bookCode);

    List<ExpenseBookCharge> getChargesByBook(ExpenseType expenseType, ExpenseBook book);

    void prePersistAndSaveBook(ExpenseType expenseType, ExpenseBook book);

    ExpenseBookCharge getNewCharge(ExpenseType expenseType, ExpenseBook book);

    void addChargeToBook(ExpenseType expenseType, ExpenseBook book, ExpenseBookCharge charge);

    String getProvisionCodeFromBookCode(String bookCode);

    /**
     * Takes everything after the last '|', so "A|B|42" yields "42". When no '|' is present,
     * lastIndexOf gives -1, the start index becomes 0 and the whole code is returned. A null
     * bookCode throws NullPointerException.
     */
    default String getDateIdFromBookCode(String bookCode) {
        return bookCode.substring(bookCode.lastIndexOf("|") + 1);
    }

    List<ProvisionSummaryDTO> getBookProvisionAmount(Long fromDate, Long toDate, ExpenseType expenseType);

    Map<String, String> getAdjustmentChargeReasonEnum(ExpenseType expenseType);
}
