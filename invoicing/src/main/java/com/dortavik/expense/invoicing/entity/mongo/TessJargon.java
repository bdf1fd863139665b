/*
 * Mongo document in tess_jargon that holds one word per record; the Mongo mapping generates the id
 * when it is null on insert, and Lombok supplies the accessors and constructors.
 */
package com.dortavik.expense.invoicing.entity.mongo;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "tess_jargon")
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class TessJargon {
  @Id
  private String id;
  @Field(value = "word")
  private String word;
}
