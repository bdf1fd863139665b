/*
 * Holds optional filter criteria for purchase request components, with value lists for each field
 * and paired from/to fields for quantities and delivery; Lombok @Data generates accessors, equals,
 * hashCode and toString.
 */
package com.dortavik.expense.invoicing.dto.procurement;

import com.dortavik.expense.invoicing.enums.PurchaseRequestStatus;
import com.dortavik.vms.enums.ItemType;
import lombok.Data;

import java.math.BigDecimal;
import java.util.List;

@Data
public class PurchaseRequestComponentFilterRequestDTO {

    private List<Long> id;

    private List<String> prCode;

    private List<String> rfqCode;

    private List<String> expenseComponent;

    private List<ItemType> itemType;

    private List<String> itemCode;

    private List<PurchaseRequestStatus> status;

    private List<String> preferredVendors;

    private List<String> deliveryLocation;

    /**
     * Quantity bounds are BigDecimal, whose equals treats 1.0 and 1.00 as different, so
     * comparisons need compareTo.
     */
    private BigDecimal fromOpenQuantity;

    private BigDecimal toOpenQuantity;

    private BigDecimal fromDamagedQuantity;

    private BigDecimal toDamagedQuantity;

    private BigDecimal fromReceivedQuantity;

    private BigDecimal toReceivedQuantity;

    private List<String> stateCode;

    private Long fromDelivery;

    private Long toDelivery;
}
