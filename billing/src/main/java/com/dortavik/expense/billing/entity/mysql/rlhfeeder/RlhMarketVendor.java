/*
 * JPA entity for rows of rlh_market_vendor, adding a vendor name and vendor code to the inherited
 * audit fields; Lombok generates accessors, and its equals and hashCode also compare superclass
 * fields.
 */
package com.dortavik.expense.billing.entity.mysql.rlhfeeder;

import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Entity
@Table(name = "rlh_market_vendor")
@Data
@EqualsAndHashCode(callSuper = true)
public class RlhMarketVendor extends BaseAuditableEntity {
	
    @Column(name = "market_vendor_name")
    private String marketVendorName;

    @Column(name = "vendor_code")
    private String vendorCode;
}
