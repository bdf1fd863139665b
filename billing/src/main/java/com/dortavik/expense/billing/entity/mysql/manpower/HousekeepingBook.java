/*
 * Entity for the housekeeping_book table that adds, on top of ManpowerBook, the list of its
 * housekeeping charges.
 */
package com.dortavik.expense.billing.entity.mysql.manpower;

import com.dortavik.expense.billing.entity.mysql.base.ManpowerBook;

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

@NoArgsConstructor
@AllArgsConstructor
@Builder
@Getter
@Setter
@ToString
@Entity
@Table(name = "housekeeping_book")
public class HousekeepingBook extends ManpowerBook {

  /**
   * The charge side owns the foreign key. Only charges with is_active = 1 are loaded, and entity
   * operations on the book cascade to them. Lombok's toString prints this list, which loads it.
   */
  @OneToMany(mappedBy = "housekeepingBook", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private List<HousekeepingBookCharge> housekeepingBookCharges;
}
