/*
 * Holds one suggested note entry for a component of an estimate, with its organisational unit,
 * rent date, billed, current and difference amounts, note type and creation time. Lombok's @Data
 * generates the getters, setters, equals, hashCode and toString.
 */
package com.dortavik.expense.invoicing.dto.notes;

import com.dortavik.expense.invoicing.enums.NoteType;
import com.dortavik.vms.enums.ExpenseType;
import lombok.Data;

import java.math.BigDecimal;

@Data
public class SuggestedNoteComponentDTO {

    private String estimateNumber;
    private ExpenseType expenseType;
    private String componentCode;
    private String ouCode;
    private String ouName;
    private Long rentDate;
    private BigDecimal billedAmount;
    private BigDecimal currentAmount;
    private BigDecimal differenceAmount;
    private NoteType noteType;
    private Long createdTimestamp;

    public SuggestedNoteComponentDTO() {
    }

    /**
     * This constructor sets every field except expenseType, which stays null until setExpenseType
     * is called. differenceAmount is stored as passed and is not computed from billedAmount and
     * currentAmount.
     */
    public SuggestedNoteComponentDTO(String estimateNumber, String componentCode, String ouCode, String ouName,
                                     Long rentDate, BigDecimal billedAmount, BigDecimal currentAmount,
                                     BigDecimal differenceAmount, NoteType noteType, Long createdTimestamp) {
        this.estimateNumber = estimateNumber;
        this.componentCode = componentCode;
        this.ouCode = ouCode;
        this.ouName = ouName;
        this.rentDate = rentDate;
        this.billedAmount = billedAmount;
        this.currentAmount = currentAmount;
        this.differenceAmount = differenceAmount;
        this.noteType = noteType;
        this.createdTimestamp = createdTimestamp;
    }
}
