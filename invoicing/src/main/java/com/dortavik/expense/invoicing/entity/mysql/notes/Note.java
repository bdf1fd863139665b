/*
 * Maps a row of the note table: a required number, a type stored by enum name, and an optional
 * date, on top of the fields inherited from BaseEstimateEntity.
 */
package com.dortavik.expense.invoicing.entity.mysql.notes;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseEstimateEntity;
import com.dortavik.expense.invoicing.enums.NoteType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "note")
public class Note extends BaseEstimateEntity {

    /**
     * Length 16 sets the column size in generated schema, so longer values can fail on insert.
     */
    @Column(name = "note_number", nullable = false, length = 16)
    private String noteNumber;

    @Column(name = "note_type", nullable = false)
    @Enumerated(EnumType.STRING)
    private NoteType noteType;

    @Column(name = "note_date")
    private Long noteDate;
}
