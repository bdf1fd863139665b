/*
 * Mongo document in tess_result that keeps, for each file hash, a mean confidence, gibberish and
 * jargon percentages, and the list of recognised words, each with its own confidence.
 */
package com.dortavik.expense.invoicing.entity.mongo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection = "tess_result")
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class TessResult {
  @Id
  private String id;
  @Field(value = "file_hash")
  private String fileHash;
  @Field(value = "mean_confidence")
  private Double meanConfidence;
  @Field(value = "gibberish_percentage")
  private Double gibberishPercentage;
  @Field(value = "jargon_percentage")
  private Double jargonPercentage;
  @Field(value = "words")
  private List<TessResultWord> tessResultWords;

  @Getter
  @Setter
  @AllArgsConstructor
  @NoArgsConstructor
  @Builder
  @ToString
  public static class TessResultWord {
    @Field(value = "word")
    private String word;
    @Field(value = "confidence")
    private Double confidence;
  }
}
