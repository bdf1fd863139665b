/*
 * Persistent row of commercial_slab holding a slab type, a lower and upper bound, a slab value and
 * the id it references; Lombok generates the accessors, constructors, builder and toString.
 */
package com.dortavik.expense.billing.entity.mysql;

import com.dortavik.compass.vendorcontractapi.enums.SlabType;
import com.dortavik.expense.billing.entity.mysql.base.BaseAuditableEntity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.hibernate.annotations.Where;

@Getter
@Setter
@ToString
@Entity
@Table(name = "commercial_slab")
@Where(clause = "is_active = 1")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CommercialSlab extends BaseAuditableEntity {

   @Column(name = "slab_type")
   @Enumerated(EnumType.STRING)
   private SlabType slabType;

   /**
    * The field names from, to and value differ from their columns; Criteria and entity queries use
    * the field names, while native SQL uses the columns.
    */
   @Column(name = "from_value")
   private BigDecimal from;

   @Column(name = "to_value")
   private BigDecimal to;

   @Column(name = "slab_value")
   private BigDecimal value;

   @Column(name = "reference_id")
   private Long referenceId;
}
