/*
 * Mutable payload pairing a list of component codes with an expense type, with Lombok accessors,
 * toString and constructors.
 */
package com.dortavik.expense.invoicing.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ToString
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public
class EstimateFallbackPayload {
    private List<String> componentCodes;
    private String expenseType;
}
