/*
 * Mongo document in velocity_template that pairs a lookup code with template text and a version;
 * only the implicit no-argument constructor exists, so every new instance starts at version 1.
 */
package com.dortavik.expense.invoicing.entity.mongo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "velocity_template")
@Getter
@Setter
@ToString
public class VelocityTemplate {
  @Id
  private String id;
  @Field(value = "code")
  private String code;
  @Field(value = "template")
  private String template;

  @Field(value = "version")
  private Long version = 1L;
}
