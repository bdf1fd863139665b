/*
 * A vendor's response to an RFQ. It holds the vendor's identity, tax ids and address, a total
 * amount, whether the vendor has responded, remarks, a contact person, and its line item mappings.
 * There is no class-level @Where, so inactive responses still load, but the mapping list is
 * filtered to active rows.
 */
package com.dortavik.expense.invoicing.entity.mysql.rfq;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseAuditableEntity;

import java.math.BigDecimal;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Where;

@Getter
@Setter
@Entity
@Table(name = "rfq_vendor_response")
public class RfqVendorResponse extends BaseAuditableEntity {

  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "rfq_id")
  private Rfq rfq;

  @Column(name = "code")
  private String code;

  @Column(name = "uuid")
  private String uuid;

  @Column(name = "name")
  private String name;

  @Column(name = "legal_name")
  private String legalName;

  @Column(name = "gstin")
  private String gstin;

  @Column(name = "pan")
  private String pan;

  @Column(name = "address_line_1")
  private String addressLine1;

  @Column(name = "address_line_2")
  private String addressLine2;

  @Column(name = "landmark")
  private String landmark;

  @Column(name = "city")
  private String city;

  @Column(name = "state")
  private String state;

  @Column(name = "pincode")
  private String pincode;

  @Column(name = "total_amount")
  private BigDecimal totalAmount;

  @Column(name = "has_responded")
  private Boolean hasResponded;

  @Column(name = "remarks")
  private String remarks;

  /**
   * One-to-one with no cascade and the JPA default eager fetch. The SpocDetail must therefore
   * already be persisted when this row is saved with a reference to it.
   */
  @OneToOne
  @JoinColumn(name = "spoc_id")
  private SpocDetail spocDetail;

  /**
   * Cascade ALL persists and removes the ResponseLineItemMapping children with this response. Each
   * child must point back through rfqVendorResponse to be linked.
   */
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "rfqVendorResponse", cascade = CascadeType.ALL)
  @Where(clause = "is_active = 1")
  private List<ResponseLineItemMapping> responseLineItemMappings;

  @Override
  public String toString() {
    // Leaves out rfq, spocDetail and the mapping list, so printing triggers no lazy loads.
    return "RfqVendorResponse{" + "code='" + code + '\'' + "} " + super.toString();
  }
}
