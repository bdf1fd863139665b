/*
 * Maps a security_book_charge row as an ExpenseBookCharge that belongs to one SecurityBook and
 * owns that link through its security_book_id column.
 */
package com.dortavik.expense.billing.entity.mysql.manpower;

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

@Entity
@Table(name = "security_book_charge")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SecurityBookCharge extends ExpenseBookCharge {

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "security_book_id")
  private SecurityBook securityBook;

  /**
   * Prints the book's id through CommonUtils.getEntityIdOrNull rather than the book itself,
   * because SecurityBook's Lombok toString lists its charges and would call back into this method.
   */
  @Override
  public String toString() {
    return "SecurityBookCharge{" +
        "securityBookId=" + CommonUtils.getEntityIdOrNull(securityBook) +
        ", createdBy='" + createdBy + '\'' +
        ", lastUpdatedBy='" + lastUpdatedBy + '\'' +
        '}';
  }
}
