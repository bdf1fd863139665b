/*
 * Extends the invoice estimate response with the note's numbers, type, amount, due date and date.
 */
package com.dortavik.expense.invoicing.dto.manual;

import com.dortavik.expense.invoicing.enums.NoteType;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class ManualNoteEstimateResponseDTO extends ManualInvoiceEstimateResponseDTO {

    private String noteEstimateNumber;

    private NoteType noteType;

    private BigDecimal noteAmount;

    private Long noteDueDate;

    private String noteNumber;

    private Long noteDate;
}
