/*
 * JPA entity for rp_book_charge rows, each tied to one RetailPartnerBook through the rp_book_id
 * column, with its charge fields inherited from PartnerBookCharge.
 */
package com.dortavik.expense.billing.entity.mysql.rp;

import com.dortavik.expense.billing.entity.mysql.base.PartnerBookCharge;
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

/**
 * The persistent class for the rp_book_charge database table.
 */
@Table(name = "rp_book_charge")
@Entity
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class RetailPartnerBookCharge extends PartnerBookCharge {
    /**
     * Many charges can belong to the same book.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "rp_book_id")
    private RetailPartnerBook retailPartnerBook;

    @Override
    public String toString() {
        // Prints only the book's id through CommonUtils.getEntityIdOrNull rather than the book
        // itself: the book's Lombok toString prints its charge list, so printing the whole book
        // here would recurse back into this method.
        return "RetailPartnerBookCharge{" + "retailPartnerBookId=" + CommonUtils.getEntityIdOrNull(retailPartnerBook)
                + ", createdBy='" + createdBy + '\'' + ", lastUpdatedBy='" + lastUpdatedBy + '\'' + ", "
                + super.toString() + '}';
    }
}
