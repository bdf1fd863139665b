/*
 * JPA entity mapped to the rfq_line_item table. It adds quantity, GST and the owning Rfq to the
 * fields inherited from BaseLineItemEntity. Lombok generates accessors, constructors, a builder,
 * and equals/hashCode that also compare the superclass fields.
 */
package com.dortavik.expense.invoicing.entity.mysql.rfq;

import com.dortavik.expense.invoicing.entity.mysql.base.BaseLineItemEntity;

import java.math.BigDecimal;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import org.hibernate.annotations.Where;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
@Entity
@Table(name = "rfq_line_item")
@ToString
@EqualsAndHashCode(callSuper = true)
public class RfqLineItem extends BaseLineItemEntity {

  @Column(name = "quantity")
  private BigDecimal quantity;

  @Column(name = "item_gst")
  private BigDecimal itemGst;

  @ManyToOne
  @JoinColumn(name = "rfq_id")
  private Rfq rfq;

  /**
   * Only mappings whose is_active column equals 1 are loaded, and only on first access. Every
   * persistence operation on the line item cascades to these mappings, which are matched through
   * their rfqLineItem field.
   */
  @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, mappedBy = "rfqLineItem")
  @Where(clause = " is_active = 1")
  private List<ResponseLineItemMapping> responseLineItemMappings;
}
