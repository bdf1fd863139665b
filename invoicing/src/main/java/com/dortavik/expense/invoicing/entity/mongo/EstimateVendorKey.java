/*
 * Defines a Mongo document in estimate_vendor_key that ties a key string to an entity id and a
 * finance EntityType. It also holds a consumed flag and the time the key was consumed.
 */
package com.dortavik.expense.invoicing.entity.mongo;

import com.dortavik.finance.constants.EntityType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "estimate_vendor_key")
@Getter
@Setter
@NoArgsConstructor
@ToString
public class EstimateVendorKey {
  @Id
  private String id;
  @Field(value = "key")
  private String key;
  @Field(value = "entity_id")
  private String entityId;
  @Field(value = "entity_type")
  private EntityType entityType;
  /**
   * A primitive boolean, so a document without this key loads as false.
   */
  @Field(value = "consumed")
  private boolean consumed;
  @Field(value = "consumed_at")
  private Long consumedAt;
}
