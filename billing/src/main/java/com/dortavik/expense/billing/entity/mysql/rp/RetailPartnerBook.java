/*
 * JPA entity for rp_book, a PartnerExpenseBook that owns its charges; Lombok supplies the builder,
 * accessors, toString and both constructors.
 */
package com.dortavik.expense.billing.entity.mysql.rp;

import com.dortavik.expense.billing.entity.mysql.PartnerExpenseBook;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.Where;

/**
 * The persistent class for the RP book database table.
 */
@Table(name = "rp_book")
@Entity
@Builder
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class RetailPartnerBook extends PartnerExpenseBook {
    /**
     * Inverse side of RetailPartnerBookCharge.retailPartnerBook, loaded on first access. Only rows
     * with is_active = 1 appear in this list, and every persist, merge or remove of the book
     * cascades to the charges.
     */
    @OneToMany(mappedBy = "retailPartnerBook", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    @Where(clause = "is_active = 1")
    private List<RetailPartnerBookCharge> retailPartnerBookCharges;
}
