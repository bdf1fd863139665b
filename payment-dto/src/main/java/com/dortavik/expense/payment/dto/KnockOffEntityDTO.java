package com.dortavik.expense.payment.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dortavik.expense.payment.enums.PayableEntityType;

import java.beans.ConstructorProperties;
import java.math.BigDecimal;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.PositiveOrZero;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The ConstructorProperties names must follow field declaration order, since they label the
 * generated all-args parameters for name-based binding.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({ "payableEntityType", "identifier", "approvalDate",
        "isChecked", "totalAmount", "openAmount", "knockOffAmount" })))
public class KnockOffEntityDTO {

    /**
     * Stores the type of the payable entity.
     */
    @NotNull
    private PayableEntityType payableEntityType;

    /**
     * Stores identifier for the entity.
     */
    @NotNull
    private String identifier;

    /**
     * Stores approval date of the entity.
     */
    private Long approvalDate;

    /**
     * Used to check whether invoice selected for knockoff or not.
     */
    private Boolean isChecked;

    /**
     * Stores Total Amount of the Invoice.
     */
    @JsonIgnore
    @PositiveOrZero
    private BigDecimal totalAmount;

    /**
     * Stores open amount for the invoice.
     */
    @PositiveOrZero
    private BigDecimal openAmount;

    /**
     * Stores amount for knock off.
     */
    @PositiveOrZero
    private BigDecimal knockOffAmount;

    // Builds an unselected entry: isChecked is FALSE, while totalAmount and knockOffAmount stay
    // null.
    public KnockOffEntityDTO(String identifier, PayableEntityType payableEntityType,
                             Long approvalDate, BigDecimal openAmount) {
        this.identifier = identifier;
        this.payableEntityType = payableEntityType;
        this.approvalDate = approvalDate;
        this.openAmount = openAmount;
        this.isChecked = Boolean.FALSE;
    }
}
