/*
 * Carries purchase request search criteria as a mutable bean. Most fields are lists of accepted
 * values, and two pairs hold bounds: minAmount with maxAmount, and createdFrom with createdTo.
 */
package com.dortavik.expense.invoicing.dto.procurement;

import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;
import com.dortavik.expense.invoicing.enums.CostCenter;
import com.dortavik.expense.invoicing.enums.Currency;
import com.dortavik.expense.invoicing.enums.ExpenseNature;
import com.dortavik.expense.invoicing.enums.PurchaseRequestStatus;
import lombok.Data;

import java.math.BigDecimal;
import java.util.List;

@Data
public class PurchaseRequestFilterRequestDTO {

    private List<String> prCode;

    private List<String> rfqCode;

    private List<CostCenter> department;

    private List<LineOfBusiness> lineOfBusiness;

    private List<PurchaseRequestStatus> status;

    private List<String> deliveryLocation;

    private List<String> requesterLocation;

    private List<String> expenseType;

    /**
     * BigDecimal keeps the bound exact, free of binary floating-point rounding.
     */
    private BigDecimal minAmount;

    private BigDecimal maxAmount;

    private List<ExpenseNature> expenseNature;

    private List<Currency> currency;

    private List<String> createdBy;

    /**
     * Boxed Long rather than long, so an unset bound stays null instead of zero.
     */
    private Long createdFrom;

    private Long createdTo;
}
