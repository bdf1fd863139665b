// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.response;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One page of a listing: its elements, the total number of elements and the page asked for.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PaginatedResponse<T> {

  private List<T> content;

  private Long totalElements;

  private Integer pageNumber;

  private Integer pageSize;
}
