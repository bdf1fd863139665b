/*
 * Maps a fauji_book_charge row, adding the owning FaujiBook to ExpenseBookCharge; its
 * fauji_book_id column is the key that FaujiBook.faujiBookCharges is mapped by.
 */
package com.dortavik.expense.billing.entity.mysql.fauji;

import com.dortavik.expense.billing.entity.mysql.base.ExpenseBookCharge;
import com.dortavik.expense.billing.utils.CommonUtils;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Entity
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Table(name = "fauji_book_charge")
public class FaujiBookCharge extends ExpenseBookCharge {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "fauji_book_id")
    private FaujiBook faujiBook;

    @Override
    public String toString() {
        // Prints the book as an id only, which stops FaujiBook.toString, which prints its charges,
        // from recursing.
        return "FaujiBookCharge{" +
                "faujiBookId=" + CommonUtils.getEntityIdOrNull(faujiBook) +
                ", createdBy='" + createdBy + '\'' +
                ", lastUpdatedBy='" + lastUpdatedBy + '\'' +
                '}';
    }
}
