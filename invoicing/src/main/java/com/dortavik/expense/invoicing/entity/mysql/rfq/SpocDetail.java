/*
 * Contact person details: name, email, phone, location, department and line of business, with both
 * enums stored by name. Lombok generates the accessors, the builder and both constructors.
 * Equality calls the inherited equals, which no shown base class overrides, so two distinct
 * instances never compare equal.
 */
package com.dortavik.expense.invoicing.entity.mysql.rfq;

import com.dortavik.compass.vendorcontractapi.enums.LineOfBusiness;
import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;
import com.dortavik.expense.invoicing.enums.CostCenter;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = true)
@Entity
@Table(name = "spoc_detail")
public class SpocDetail extends BaseAuditableEntity {

  @Column(name = "name")
  private String name;

  @Column(name = "email")
  private String email;

  @Column(name = "contact_number")
  private String contactNumber;

  @Column(name = "location")
  private String location;

  @Enumerated(EnumType.STRING)
  @Column(name = "department")
  private CostCenter department;

  @Enumerated(EnumType.STRING)
  @Column(name = "line_of_business")
  private LineOfBusiness lineOfBusiness;

}
