/*
 * Response body for a manual invoice estimate. It carries the estimate's identifiers and status,
 * the vendor and company tax details, the base and total amounts with their split across IGST,
 * CGST, SGST and UGST, and the extended line items, alongside the fields inherited from
 * ManualBaseEstimateDTO.
 */
package com.dortavik.expense.invoicing.dto.manual;

import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;
import com.dortavik.expense.invoicing.enums.CostCenter;
import com.dortavik.expense.invoicing.enums.EstimateStatus;
import com.dortavik.vms.enums.ExpenseType;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Because callSuper is false, the generated equals and hashCode compare only the fields declared
 * in this class, so two responses that differ only in inherited base fields count as equal.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class ManualInvoiceEstimateResponseDTO extends ManualBaseEstimateDTO {

    private String estimateNumber;

    private EstimateStatus estimateStatus;

    private String purchaseOrderCode;

    private String vendorCode;

    private String vendorName;

    private ExpenseType expenseType;

    private Long billedFrom;

    private Long billedTo;

    private String vendorAddressCode;

    private String dortavikStateCode;

    private String vendorStateCode;

    private LineOfBusiness lineOfBusiness;

    private String expenseComponent;

    private CostCenter costCenter;

    private List<String> locationCode;

    private String dortavikGstin;

    private String vendorGstin;

    private BigDecimal baseAmount;

    private BigDecimal igst;

    private BigDecimal cgst;

    private BigDecimal sgst;

    private BigDecimal ugst;

    private BigDecimal totalAmount;

    private List<ManualEstimateLineItemExtendedDTO> lineItems;
}
