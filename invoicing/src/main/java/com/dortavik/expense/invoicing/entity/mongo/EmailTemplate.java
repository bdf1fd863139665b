/*
 * Defines a Mongo document in the email_template collection that holds a template identified by a
 * code, with its subject, body and sender address. The @Field names set the stored keys.
 */
package com.dortavik.expense.invoicing.entity.mongo;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "email_template")
@Getter
@Setter
@NoArgsConstructor
@ToString
public class EmailTemplate {
  @Id
  private String id;
  @Field(value = "code")
  private String code;
  @Field(value = "subject")
  private String subject;
  @Field(value = "body")
  private String body;
  @Field(value = "email_from")
  private String emailFrom;
}
