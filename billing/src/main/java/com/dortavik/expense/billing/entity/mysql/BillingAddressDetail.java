/*
 * Maps a row of billing_address_detail, holding two state-and-address code pairs: one for the
 * vendor and one for the other party. Helpers build a comparison string from the codes and check
 * whether any are missing.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.apache.commons.lang3.StringUtils;

@Entity
@Table(name = "billing_address_detail")
@Getter
@Setter
@NoArgsConstructor
public class BillingAddressDetail extends BaseAuditableEntity {

  @Column(name = "vendor_state_code")
  private String vendorStateCode;

  @Column(name = "vendor_address_code")
  private String vendorAddressCode;

  @Column(name = "dortavik_state_code")
  private String dortavikStateCode;

  @Column(name = "dortavik_address_code")
  private String dortavikAddressCode;

  /**
   * Joins all four codes with | in a fixed order. String.valueOf turns null into the text null, so
   * vendor state MH with the rest unset gives MH|null|null|null. Two rows with equal codes give
   * equal strings.
   */
  public String getHashString() {
    return String.join("|", String.valueOf(vendorStateCode), String.valueOf(vendorAddressCode),
        String.valueOf(dortavikStateCode), String.valueOf(dortavikAddressCode));
  }

  /**
   * True when any of the three checked codes is null, empty or whitespace. The other party's
   * address code is not checked, so it may be blank without counting as missing.
   */
  public boolean isDataMissing() {
    return StringUtils.isAnyBlank(vendorStateCode, vendorAddressCode, dortavikStateCode);
  }

  /**
   * Prints this class's four codes, then appends the inherited toString under baseEntity.
   */
  @Override
  public String toString() {
    return "BillingAddressDetail{"
        + "vendorStateCode='" + vendorStateCode + '\''
        + ", vendorAddressCode='" + vendorAddressCode + '\''
        + ", dortavikStateCode='" + dortavikStateCode + '\''
        + ", dortavikAddressCode='" + dortavikAddressCode + '\''
        + ", baseEntity=" + super.toString()
        + '}';
  }
}
