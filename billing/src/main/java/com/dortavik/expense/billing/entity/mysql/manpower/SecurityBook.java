/*
 * Maps a security_book row as an entity that adds a lazily loaded list of its SecurityBookCharge
 * rows to the columns inherited from ManpowerBook.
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

/**
 * The charge list is owned by SecurityBookCharge.securityBook and cascades every persistence
 * operation. Because of the is_active = 1 filter, it holds only active charges.
 */
@Entity
@Table(name = "security_book")
@ToString
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SecurityBook extends ManpowerBook {

  //bi-directional one-to-many association to SecurityBookCharge
  @OneToMany(mappedBy = "securityBook", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private List<SecurityBookCharge> securityBookCharges;

}
