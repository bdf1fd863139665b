/*
 * Holds one purchase request row as a Lombok-generated bean. Each field is a single value, mostly
 * the counterpart of a list filter in the request DTO. Some fields, such as deliveryAddress and
 * poCreated, have no matching filter.
 */
package com.dortavik.expense.invoicing.dto.procurement;

import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;
import com.dortavik.expense.invoicing.enums.CostCenter;
import com.dortavik.expense.invoicing.enums.Currency;
import com.dortavik.expense.invoicing.enums.ExpenseNature;
import com.dortavik.expense.invoicing.enums.PurchaseRequestStatus;
import lombok.Data;

import java.math.BigDecimal;

@Data
public class PurchaseRequestFilterResponseDTO {

    private String prCode;

    private String rfqCode;

    private CostCenter department;

    private LineOfBusiness lineOfBusiness;

    /**
     * Uses the same enum as lineOfBusiness but is a separate field, so the two values can differ.
     */
    private LineOfBusiness deliveryLineOfBusiness;

    private PurchaseRequestStatus status;

    private String deliveryLocation;

    private String deliveryAddress;

    private String requesterLocation;

    private String expenseComponent;

    /**
     * Same BigDecimal type as the request DTO's minAmount and maxAmount.
     */
    private BigDecimal totalAmount;

    private ExpenseNature expenseNature;

    private Currency currency;

    private String createdBy;

    private Long createdAt;

    /**
     * Boxed Boolean, so it has three states: true, false, or null when never set.
     */
    private Boolean poCreated;
}
