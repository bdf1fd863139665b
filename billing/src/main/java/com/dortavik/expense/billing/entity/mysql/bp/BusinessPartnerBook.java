/*
 * Entity for the bp_book table: a PartnerExpenseBook that owns a list of business partner charge
 * rows.
 */
package com.dortavik.expense.billing.entity.mysql.bp;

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

@Entity
@Table(name = "bp_book")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@ToString(callSuper = true)
public class BusinessPartnerBook extends PartnerExpenseBook {

  /**
   * Inverse side of BusinessPartnerBookCharge.businessPartnerBook. CascadeType.ALL passes persist,
   * merge and remove on to the charges. The Where clause means the loaded list holds only rows
   * with is_active = 1.
   */
  @OneToMany(mappedBy = "businessPartnerBook", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private List<BusinessPartnerBookCharge> businessPartnerBookCharges;
}
