/*
 * Reads RlhFeederBook rows through Hibernate HQL for counting, paged listing, per-status summaries
 * and code lookups. The three filter-driven reads (count, lite page and summary) share one WHERE
 * clause. Each one starts its own SELECT, lets addConstraints append FROM and WHERE, then binds
 * the same optional values through setParameters. The remaining reads take plain arguments and
 * build their own HQL. Some of them attach an entity graph so that the fscCharge, bookCharges and
 * trip associations load together with the books. Every query keeps only active books (isActive =
 * 1).
 */
package com.dortavik.expense.billing.dao.impl;

import com.dortavik.expense.billing.dao.RlhFeederBookDao;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO;
import com.dortavik.expense.billing.entity.mysql.rlhfeeder.RlhFeederBook;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederBookLiteDTO;
import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederBookType;
import com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederVendorType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityGraph;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.hibernate.Session;
import org.hibernate.query.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class RlhFeederBookDaoImpl implements RlhFeederBookDao {

  private static final Logger log = LoggerFactory.getLogger(RlhFeederBookDaoImpl.class);
  @PersistenceContext private EntityManager entityManager;

  @Override
  public Long getBookCount(ExpenseBookFilterDTO filterDTO) {

    // The JPA EntityManager is unwrapped to the Hibernate Session so that the Hibernate Query API,
    // with uniqueResult and typed lists, can be used.
    Session session = (Session)entityManager.getDelegate();

    try {

      // The SELECT is the buffer's opening text and addConstraints appends FROM and WHERE after
      // it, so these two steps must run in this order.
      StringBuilder queryString = new StringBuilder("SELECT COUNT(rlhBook) ");

      // createdFrom and createdTo are not applied to a creation field; addConstraints uses them as
      // a range on the trip's start timestamp.
      addConstraints(queryString, filterDTO.getVendorCode(), filterDTO.getMarketVendorName(),
          filterDTO.getCreatedFrom(), filterDTO.getCreatedTo(), filterDTO.getStatuses());

      Query query = session.createQuery(queryString.toString());

      setParameters(query, filterDTO.getVendorType(), filterDTO.getVendorCode(), filterDTO.getMarketVendorName(),
          filterDTO.getCreatedFrom(), filterDTO.getCreatedTo(), filterDTO.getStatuses());

      // COUNT yields a single Long row, so uniqueResult is used instead of a list.
      return (Long) query.uniqueResult();
    } catch(Exception exception) {

      // Any failure is logged with its full stack trace and swallowed. The method then returns 0L,
      // the same value a filter with no matches gives.
      log.error("Error in fetching count of expense book filter: {} error: {}",
          filterDTO, ExceptionUtils.getFullStackTrace(exception));
    }
    return 0L;
  }

  /**
   * Appends the shared FROM and WHERE clause. Vendor type and the active flag are always included;
   * vendor code, market vendor name, statuses and the trip start range are added only when
   * present. Each optional clause must be matched by a setParameter call under the same test in
   * setParameters. Hibernate fails both when a bound name is absent from the query and when a
   * declared parameter is left unbound.
   */
  private void addConstraints(
      StringBuilder query, String vendorCode, String marketVendorName, Long from, Long to,
      Collection<BookStatus> statuses) {

    query.append(" FROM RlhFeederBook rlhBook "
        + "WHERE rlhBook.isActive = 1 AND rlhBook.vendorType = :vendorType ");

    if (StringUtils.isNotEmpty(vendorCode)) {
      query.append(" AND rlhBook.vendorCode = :vendorCode ");
    }

    if (StringUtils.isNotEmpty(marketVendorName)) {
      query.append(" AND rlhBook.marketVendorName = :marketVendorName ");
    }

    if (CollectionUtils.isNotEmpty(statuses)) {
      query.append(" AND rlhBook.status in :status ");
    }

    // The range applies only when both ends are present; a single bound is ignored. BETWEEN is
    // inclusive, so from=1000 and to=2000 keep trips starting at exactly 1000 or 2000.
    if (from != null && to != null) {
      query.append(" AND rlhBook.trip.tripStartTimestamp between :from and :to ");
    }
  }

  /**
   * Binds the parameters that addConstraints declared, using identical conditions. vendorType is
   * bound unconditionally because the base clause always names it.
   */
  private void setParameters(
      Query query, RlhFeederVendorType vendorType, String vendorCode, String marketVendorName,
      Long from, Long to, Collection<BookStatus> statuses) {

    query.setParameter("vendorType", vendorType);

    if (StringUtils.isNotEmpty(vendorCode)) {
      query.setParameter("vendorCode", vendorCode);
    }

    if (StringUtils.isNotEmpty(marketVendorName)) {
      query.setParameter("marketVendorName", marketVendorName);
    }

    if (CollectionUtils.isNotEmpty(statuses)) {
      // The whole collection is bound to the IN list. This runs only when the collection is
      // non-empty, so the query never carries an empty IN.
      query.setParameter("status", statuses);
    }

    if (from != null && to != null) {
      query.setParameter("from", from);
      query.setParameter("to", to);
    }
  }

  @Override
  public List<RlhFeederBookLiteDTO> getBooksLite(
      ExpenseBookFilterDTO filterDTO, Integer page, Integer size) {

    Session session = (Session)entityManager.getDelegate();

    try {
      // The constructor expression builds RlhFeederBookLiteDTO directly from the selected columns,
      // so the argument order must match a constructor of that class. The rlhBook.trip paths make
      // the query join to the trip.
      StringBuilder queryString = new StringBuilder("SELECT new com.dortavik.expense.billing.enums.rlhfeeder.RlhFeederBookLiteDTO "
          + "(rlhBook.id, rlhBook.code, rlhBook.status, rlhBook.vendorCode, rlhBook.marketVendorName, rlhBook.vendorType, "
          + "rlhBook.trip.rlhVehicleType, rlhBook.trip.vehicleNumber, rlhBook.contractCode, rlhBook.trip.tripStartTimestamp, "
          + "rlhBook.trip.tripEndTimestamp, rlhBook.bookType, rlhBook.trip.originOuCode, rlhBook.trip.touchPointOuCodes, "
          + "rlhBook.trip.destinationOuCode, rlhBook.totalCharges, rlhBook.spotStatus) ");

      addConstraints(queryString, filterDTO.getVendorCode(), filterDTO.getMarketVendorName(),
          filterDTO.getCreatedFrom(), filterDTO.getCreatedTo(), filterDTO.getStatuses());

      Query<RlhFeederBookLiteDTO> query = session.createQuery(queryString.toString(), RlhFeederBookLiteDTO.class);

      setParameters(query, filterDTO.getVendorType(), filterDTO.getVendorCode(), filterDTO.getMarketVendorName(),
          filterDTO.getCreatedFrom(), filterDTO.getCreatedTo(), filterDTO.getStatuses());

      // Pages are zero-based: page 2 with size 20 skips 40 rows and returns up to 20. If either
      // value is null, all matching rows are returned.
      if (page != null && size != null) {
        query.setMaxResults(size);
        query.setFirstResult(page * size);
      }
      return query.list();

    } catch(Exception exception) {

      log.error("Error in fetching rlh expense books filter: {} error: {}",
          filterDTO, ExceptionUtils.getFullStackTrace(exception));
    }
    return new ArrayList<>();
  }

  @Override
  public List<ExpenseBookSummaryDTO> getBookSummary(ExpenseBookFilterDTO filterDTO) {

    Session session = (Session)entityManager.getDelegate();

    try {

      // Yields one summary per book status, carrying the summed totalCharges and the book count
      // for that status.
      StringBuilder queryString = new StringBuilder(" SELECT new com.dortavik.expense.billing.dto.ExpenseBookSummaryDTO( "
          + "rlhBook.status, SUM( rlhBook.totalCharges ), COUNT(rlhBook) ) ");

      addConstraints(queryString, filterDTO.getVendorCode(), filterDTO.getMarketVendorName(),
          filterDTO.getCreatedFrom(), filterDTO.getCreatedTo(), filterDTO.getStatuses());

      // GROUP BY must follow the WHERE clause that addConstraints appended, so it is added last.
      queryString.append(" GROUP BY rlhBook.status ");

      Query<ExpenseBookSummaryDTO> query = session.createQuery(queryString.toString(), ExpenseBookSummaryDTO.class);

      setParameters(query, filterDTO.getVendorType(), filterDTO.getVendorCode(), filterDTO.getMarketVendorName(),
          filterDTO.getCreatedFrom(), filterDTO.getCreatedTo(), filterDTO.getStatuses());

      return query.getResultList();

    } catch(Exception exception) {

      log.error("Error in fetching rlhFeederBook summary data filter: {} error: {}",
          filterDTO, ExceptionUtils.getFullStackTrace(exception));
    }
    return new ArrayList<>();
  }

  @Override
  @Transactional
  public List<RlhFeederBook> getBooksWithMarketVendor(String marketVendorName) {

    Session session = (Session)entityManager.getDelegate();
    // Used as a load graph, this makes fscCharge, bookCharges and trip fetch along with the books;
    // other attributes keep their mapped fetch type.
    EntityGraph<RlhFeederBook> entityGraph = entityManager.createEntityGraph(RlhFeederBook.class);
    entityGraph.addAttributeNodes("fscCharge", "bookCharges", "trip");

    // Unlike the filter-driven reads, this method does not catch exceptions, so they propagate to
    // the caller.
    return session.createQuery(
        " SELECT RFB FROM RlhFeederBook RFB WHERE RFB.marketVendorName = :marketVendorName and RFB.isActive = 1 ")
        .setHint("javax.persistence.loadgraph", entityGraph)
        .setParameter("marketVendorName", marketVendorName)
        .getResultList();
  }

  @Override
  @Transactional
  public List<RlhFeederBook> getBooksWithContract(String contractCode) {

    Session session = (Session)entityManager.getDelegate();
    EntityGraph<RlhFeederBook> entityGraph = entityManager.createEntityGraph(RlhFeederBook.class);
    entityGraph.addAttributeNodes("fscCharge", "bookCharges", "trip");

    return session.createQuery(
        " SELECT RFB FROM RlhFeederBook RFB WHERE RFB.contractCode = :contractCode and RFB.isActive = 1 ")
        .setHint("javax.persistence.loadgraph", entityGraph)
        .setParameter("contractCode", contractCode)
        .getResultList();
  }

  /**
   * The parameters arrive as (to, from) here, unlike the other overloads. They are bound by name,
   * so the query reads them correctly.
   */
  @Override
  @Transactional
  public List<RlhFeederBook> getBooks(
      String contractCode, String routeCode, Long to, Long from) {

    Session session = (Session)entityManager.getDelegate();
    EntityGraph<RlhFeederBook> entityGraph = entityManager.createEntityGraph(RlhFeederBook.class);
    entityGraph.addAttributeNodes("fscCharge", "bookCharges", "trip");
    // A book matches only when its whole trip lies inside the window, meaning start >= from and
    // end <= to. DORMANT books are excluded.
    String queryString = " SELECT RFB FROM RlhFeederBook RFB WHERE "
        + "RFB.contractCode = :contractCode AND RFB.status <> 'DORMANT' AND " +
        "RFB.trip.tripStartTimestamp >= :from AND RFB.trip.tripEndTimestamp <= :to AND RFB.isActive =1 ";

    // An empty or null routeCode selects books that have no route, rather than dropping the route
    // filter.
    if (StringUtils.isNotEmpty(routeCode)) {
      queryString += " AND RFB.routeCode = :routeCode ";
    } else {
      queryString += " AND RFB.routeCode is null ";
    }

    Query<RlhFeederBook> query = session.createQuery(queryString, RlhFeederBook.class)
        .setHint("javax.persistence.loadgraph", entityGraph)
        .setParameter("contractCode", contractCode)
        .setParameter("from", from)
        .setParameter("to", to);

    if (StringUtils.isNotEmpty(routeCode)) {
      query.setParameter("routeCode", routeCode);
    }

    return query.getResultList();
  }

  @Override
  @Transactional
  public List<RlhFeederBook> getBooks(String vendorCode, RlhFeederBookType bookType, Long from, Long to, Boolean contractTag) {

    Session session = (Session)entityManager.getDelegate();
    EntityGraph<RlhFeederBook> entityGraph = entityManager.createEntityGraph(RlhFeederBook.class);
    entityGraph.addAttributeNodes("fscCharge", "bookCharges", "trip");
    String queryString = " SELECT RFB FROM RlhFeederBook RFB WHERE "
        + "RFB.vendorCode = :vendorCode AND RFB.bookType = :bookType AND " +
        "RFB.trip.tripStartTimestamp >= :from AND RFB.trip.tripEndTimestamp <= :to AND RFB.isActive =1 ";

    // A null contractTag leaves the tag unfiltered; TRUE or FALSE restricts the result to that
    // value.
    if (contractTag != null) {
      queryString += " AND RFB.contractTag = :contractTag ";
    }

    Query query = session.createQuery(queryString)
        .setHint("javax.persistence.loadgraph", entityGraph)
        .setParameter("vendorCode", vendorCode)
        .setParameter("bookType", bookType)
        .setParameter("from", from)
        .setParameter("to", to);

    if (contractTag != null) {
      query.setParameter("contractTag", contractTag);
    }

    return query.getResultList();
  }

  @Override
  public Set<String> getBookCodes(String vendorCode, RlhFeederBookType bookType, Long from, Long to, Boolean contractTag) {

    Session session = (Session)entityManager.getDelegate();
    String queryString = " SELECT RFB.code FROM RlhFeederBook RFB WHERE "
        + "RFB.vendorCode = :vendorCode AND RFB.bookType = :bookType AND " +
        "RFB.trip.tripStartTimestamp >= :from AND RFB.trip.tripEndTimestamp <= :to AND RFB.isActive =1 ";

    if (contractTag != null) {
      queryString += " AND RFB.contractTag = :contractTag ";
    }

    Query<String> query = session.createQuery(queryString, String.class)
        .setParameter("vendorCode", vendorCode)
        .setParameter("bookType", bookType)
        .setParameter("from", from)
        .setParameter("to", to);

    if (contractTag != null) {
      query.setParameter("contractTag", contractTag);
    }

    // Collecting to a Set drops duplicate codes and gives no ordering.
    return query.getResultStream().collect(Collectors.toSet());
  }

  @Override
  public Set<String> getBookCodes(String contractCode, String routeCode, Long from, Long to, boolean checkRoute) {

    Session session = (Session)entityManager.getDelegate();
    // Only the end bound is mandatory here; a null from removes the start bound.
    String queryString = " SELECT RFB.code FROM RlhFeederBook RFB WHERE "
        + "RFB.contractCode = :contractCode AND RFB.trip.tripEndTimestamp <= :to AND RFB.isActive =1 ";

    if (from != null) {
      queryString += " AND RFB.trip.tripStartTimestamp >= :from ";
    }

    // Route handling has three cases. A non-empty routeCode matches that route. An empty one with
    // checkRoute true matches books with no route. An empty one with checkRoute false applies no
    // route filter at all.
    if (StringUtils.isNotEmpty(routeCode)) {
      queryString += " AND RFB.routeCode = :routeCode ";
    } else if (checkRoute) {
      queryString += " AND RFB.routeCode is null ";
    }

    Query<String> query = session.createQuery(queryString, String.class)
        .setParameter("contractCode", contractCode)
        .setParameter("to", to);

    if (StringUtils.isNotEmpty(routeCode)) {
      query.setParameter("routeCode", routeCode);
    }
    if (from != null) {
      query.setParameter("from", from);
    }

    return query.getResultStream().collect(Collectors.toSet());
  }

}
