/*
 * Wraps a list of component codes as a request body, with Lombok accessors and both empty and
 * one-argument constructors.
 */
package com.dortavik.expense.invoicing.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class EstimateRequestDTO {

  private List<String> componentCodes;
}
