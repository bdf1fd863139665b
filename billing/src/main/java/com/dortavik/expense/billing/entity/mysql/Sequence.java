/*
 * JPA entity for the sequence table, each row holding an integer count filed under an entity type
 * and entity key pair, all three required.
 */
package com.dortavik.expense.billing.entity.mysql;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "sequence")
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class Sequence {

  /**
   * IDENTITY lets the database assign the id on insert, so it is null until the row is persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  @Column(name = "entity_type", nullable = false)
  private String entityType;

  @Column(name = "entity_key", nullable = false)
  private String entityKey;

  @Column(name = "count", nullable = false)
  private Integer count;

}
