/*
 * Looks up HSN rows by exact code, by a set of codes, or by a wildcard pattern.
 */
package com.dortavik.expense.invoicing.repository.mysql;

import com.dortavik.expense.invoicing.entity.mysql.HSN;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface HSNRepository extends JpaRepository<HSN, Long> {

  HSN findByCodeAndIsActiveIsTrue(String code);

  /**
   * Unlike the other two finders, this includes inactive rows.
   */
  List<HSN> findByCodeIn(Collection<String> hsnCodes);

  /**
   * The caller supplies the wildcards; the pattern is tested against the code as stored and
   * upper-cased, so "AB%" also matches "ab12".
   */
  @Query("select hsn from HSN hsn where (hsn.code like :pattern or upper( hsn.code ) like :pattern) and isActive = 1 ")
  List<HSN> findByCodeLike(@Param("pattern") String hsnCode);

}
