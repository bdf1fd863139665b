/*
 * Holds an estimate-level suggested note with vendor, amounts and note type; @Data generates its
 * accessors.
 */
package com.dortavik.expense.invoicing.dto.notes;

import com.dortavik.expense.invoicing.enums.NoteType;
import com.dortavik.vms.enums.ExpenseType;
import lombok.Data;

import java.math.BigDecimal;

@Data
public class SuggestedNoteDTO {

    private Long estimateId;
    private String estimateNumber;
    private ExpenseType expenseType;
    private String vendorCode;
    private String vendorName;
    /**
     * This is a primitive int, so it reads 0 when never set, whereas the boxed fields read null.
     */
    private int numberOfAtoms;
    private BigDecimal billedAmount;
    private BigDecimal currentAmount;
    private NoteType noteType;
    private BigDecimal differenceAmount;
}
