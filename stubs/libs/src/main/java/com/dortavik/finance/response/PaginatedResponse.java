// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.response;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One page of a listing: its elements, the total number of elements and the page asked for.
 */
@Data
@NoArgsConstructor
public class PaginatedResponse<T> {

  private List<T> content;

  private Long totalElements;

  private Integer pageNumber;

  private Integer pageSize;

  public PaginatedResponse(List<? extends T> content, Long totalElements, Integer pageNumber,
      Integer pageSize) {
    this.content = content == null ? null : new ArrayList<>(content);
    this.totalElements = totalElements;
    this.pageNumber = pageNumber;
    this.pageSize = pageSize;
  }
}
