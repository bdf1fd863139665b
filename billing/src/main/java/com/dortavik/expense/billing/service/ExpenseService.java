/*
 * Declares expense operations, most taking an ExpenseType with each call: filtering and
 * summarizing books, action logs, section summaries, the contract deserialization class and
 * adjustment charge reasons. It also declares posting billing addresses and adjustment charges,
 * accumulating a book's charges and reading details for an ou code. Several methods share their
 * names with ExpenseHandler methods but add the ExpenseType argument.
 */
package com.dortavik.expense.billing.service;

import com.dortavik.compass.vendorcontractapi.dto.VendorContractDTO;
import com.dortavik.expense.billing.dto.BillingAddressDetailDTO;
import com.dortavik.expense.billing.dto.BookDetailSummaryDTO;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookLiteDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.dto.OuDetailDTO;
import com.dortavik.expense.billing.dto.rent.AdjustmentChargeListDTO;
import com.dortavik.expense.billing.entity.mysql.base.ExpenseBook;
import com.dortavik.finance.dto.EntityActionLedgerDTO;
import com.dortavik.finance.response.PaginatedResponse;
import com.dortavik.vms.dtos.VendorSettingDTO;
import com.dortavik.vms.enums.ExpenseType;

import java.util.List;
import java.util.Map;

public interface ExpenseService {

    /**
     * A single entry point for contract events with no ExpenseType argument, whereas
     * ExpenseHandler splits activation, expiration and discard into separate methods.
     */
    void handleContractEvent(VendorContractDTO contractDTO);

    PaginatedResponse<ExpenseBookLiteDTO> getByFilter(ExpenseType expenseType, ExpenseBookFilterDTO filterDTO, Integer page, Integer size);

    /**
     * The map is keyed by String here, while ExpenseHandler.getSummaryByFilter keys its map by
     * BookStatus.
     */
    Map<String, ExpenseBookSummaryDTO> getSummaryByFilter(ExpenseType expenseType, ExpenseBookFilterDTO filterDTO);

    List<EntityActionLedgerDTO> getActionLogs(String bookCode, ExpenseType expenseType);

    Class<?> getContractDTODeserializationClass(ExpenseType expenseType);

    BookDetailSummaryDTO getSectionSummary(String bookCode, ExpenseType expenseType);

    Map<String, String> getAdjustmentChargeReasonEnum(ExpenseType expenseType);

    void handleVendorSettingUpdateEvent(ExpenseType expenseType, VendorSettingDTO vendorSetting);

    void postBillingAddressDetail(ExpenseType expenseType, BillingAddressDetailDTO addressDetailDTO);

    /**
     * This overload also receives the target book; the one below takes only the charge list.
     */
    void postAdjustmentCharges(ExpenseType expenseType, AdjustmentChargeListDTO chargeListDTO, ExpenseBook book);

    void postAdjustmentCharges(ExpenseType expenseType, AdjustmentChargeListDTO chargeListDTO);

    void accumulateCharge(ExpenseType expenseType, ExpenseBook book);

    OuDetailDTO getOuDetail(String ouCode);

}
