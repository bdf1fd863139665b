/*
 * Summarizes one estimate with its number, date and status, plus an optional invoice id and date;
 * Lombok supplies accessors and both constructors.
 */
package com.dortavik.expense.invoicing.dto;

import com.dortavik.expense.invoicing.enums.EstimateStatus;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class EstimateComponentSummaryDTO {
    private String invoiceId;
    private String estimateNumber;
    private Long estimateDate;
    private Long invoiceDate;
    private EstimateStatus status;

    /**
     * Leaves invoiceId and invoiceDate null.
     */
    public EstimateComponentSummaryDTO(String estimateNumber, Long estimateDate, EstimateStatus status) {
        this.estimateNumber = estimateNumber;
        this.estimateDate = estimateDate;
        this.status = status;
    }
}
