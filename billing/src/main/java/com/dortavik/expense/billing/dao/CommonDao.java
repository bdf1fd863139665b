/*
 * Runs book queries and updates shared by every expense type, with CommonUtils choosing the
 * entity, table and query for each ExpenseType. Each method unwraps the injected EntityManager to
 * a Hibernate Session. getBookEntities and resetAutoInvoicing treat a null Query from CommonUtils
 * as nothing to do. The two lookups and resetAutoInvoicing run inside the caller's transaction,
 * while bulkUpdateBooks and the asynchronous ledger writer commit on their own.
 */
package com.dortavik.expense.billing.dao;

import com.dortavik.expense.billing.dto.AutoInvoiceRequestDTO;
import com.dortavik.expense.billing.dto.ExpenseBookFilterDTO;
import com.dortavik.expense.billing.enums.BookStatus;
import com.dortavik.expense.billing.exceptions.ExpenseBillingException;
import com.dortavik.expense.billing.helper.dto.EstimateComponentHelper;
import com.dortavik.expense.billing.utils.CommonUtils;
import com.dortavik.finance.constants.EntityType;
import com.dortavik.vms.enums.ExpenseType;

import java.sql.PreparedStatement;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.hibernate.Session;
import org.hibernate.query.Query;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * Operations shared across the different expense book types:
 *   - fetching and bulk-updating books
 *   - resetting auto-invoicing
 *   - read-only bulk fetch of un-billed components
 *   - recording status transitions in the entity action ledger
 */
@Repository
public class CommonDao {

    private static final Logger log = LoggerFactory.getLogger(CommonDao.class);

    /**
     * Transaction-bound EntityManager; casting its delegate to Session assumes Hibernate is the
     * JPA provider.
     */
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * MANDATORY makes Spring throw when no transaction is active, so callers must already hold
     * one. A null query gives an empty list; any other failure is logged with the vendor codes and
     * rethrown as ExpenseBillingException carrying only the message.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public List<AutoInvoiceRequestDTO.IdCodePair> getBookEntities(ExpenseType expenseType, ExpenseBookFilterDTO filterDTO, BookStatus status, Long lastSeenId, int size) {
        Session session = (Session) entityManager.getDelegate();
        try {
            Query<AutoInvoiceRequestDTO.IdCodePair> query = CommonUtils.createGetComponentQuery(expenseType, session, filterDTO, lastSeenId, status, size);
            if (query == null) {
                return Collections.emptyList();
            }
            return query.getResultList();

        } catch (Exception e) {
            log.error("error fetching rent book codes, vendor-code: {}\n error:{}", filterDTO.getVendorCodes(), ExceptionUtils.getFullStackTrace(e));
            throw new ExpenseBillingException("error fetching rent book codes, error: " + e.getLocalizedMessage());
        }
    }

    /**
     * REQUIRES_NEW suspends any caller transaction and commits this update separately, so it stays
     * even if the caller rolls back; returns the affected row count.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Integer bulkUpdateBooks(ExpenseType expenseType, BookStatus toStatus, Boolean billingFlag, Boolean autoInvoicingFlag, List<Long> bookIds, List<String> componentCodes) {
        // Nothing to select or nothing to set: for example, empty bookIds with null
        // componentCodes, or toStatus, billingFlag and autoInvoicingFlag all null, returns 0
        // without a query.
        if ((CollectionUtils.isEmpty(bookIds) && CollectionUtils.isEmpty(componentCodes))
            || (toStatus == null && billingFlag == null && autoInvoicingFlag == null)) {
            return 0;
        }
        Session session = (Session) entityManager.getDelegate();

        return CommonUtils.bulkUpdateBooksQuery(expenseType, session, toStatus, billingFlag, autoInvoicingFlag, bookIds, componentCodes).executeUpdate();
    }

    /**
     * Same update as bulkUpdateBooks, but joined to the caller's transaction so a caller rollback
     * undoes it, with failures wrapped in ExpenseBillingException.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public int resetAutoInvoicing(ExpenseType expenseType, List<String> componentCodes, Boolean autoInvoicingFlag, BookStatus toStatus, Boolean billingFlag) {
        Session session = (Session) entityManager.getDelegate();
        try {
            // An empty bookIds list means only componentCodes choose the rows.
            Query<Integer> query = CommonUtils.bulkUpdateBooksQuery(
                expenseType, session, toStatus, billingFlag, autoInvoicingFlag, Collections.emptyList(), componentCodes
            );
            if (query == null) {
                return 0;
            }
            return query.executeUpdate();

        } catch (Exception e) {
            log.error("error while updating books expense: {}\ncomponent-codes: {}\nfromStatus: {}\nerror: {}", expenseType, componentCodes, toStatus, ExceptionUtils.getFullStackTrace(e));
            throw new ExpenseBillingException("error while updating books" + e.getLocalizedMessage());
        }
    }

    /**
     * The caller's HQL must bind :codes and select EstimateComponentHelper rows; the readOnly hint
     * skips dirty-check snapshots. Errors become an empty list, so a failure looks like no
     * matches.
     */
    @Transactional(readOnly = true)
    public Collection<EstimateComponentHelper> fetchUnBilledComponentsBulkReadOnly(String queryString, List<String> componentCodes) {
        Session session = (Session) entityManager.getDelegate();
        try {
            return session.createQuery(queryString, EstimateComponentHelper.class)
                .setParameter("codes", componentCodes)
                .setHint("org.hibernate.readOnly", true)
                .getResultList();

        } catch (Exception e) {
            log.error("error while fetching expense book in bulk codes: {}\n error: {}", componentCodes, ExceptionUtils.getFullStackTrace(e));
            return Collections.emptyList();
        }
    }

    /**
     * Runs asynchronously in its own transaction and writes one entity_action_ledger row per found
     * book. It records the status this transaction reads as the from-state, which need not be the
     * value from before the caller's change.
     */
    @Async
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void recordStatusTransition(ExpenseType expenseType, List<String> books, BookStatus toStatus, String remarks) {
        if (CollectionUtils.isEmpty(books)) {
            return;
        }
        Session session = (Session) entityManager.getDelegate();
        //          0      1
        // results: code, status
        List<Object[]> codeStatuses = session.createNativeQuery(
            String.format(
                " SELECT eb.code, eb.status FROM %s WHERE eb.code IN :codes",
                CommonUtils.getEntityNameByExpenseType(expenseType)
            )
        ).setParameter("codes", books).getResultList();

        // Codes absent from the table produce no ledger rows.
        if (CollectionUtils.isEmpty(codeStatuses)) {
            return;
        }
        EntityType entityType = CommonUtils.entityTypeFromExpenseType(expenseType);

        // Read once so all rows from this call share one created_timestamp in epoch milliseconds.
        long now = DateTime.now().getMillis();

        // doWork exposes the session's JDBC connection so the inserts go out as a batch.
        session.doWork(connection -> {

            PreparedStatement pstmt = null;

            try {

                String sqlInsert = "insert into entity_action_ledger (entity_code, entity_type, from_state_name, from_state_code, to_state_name, to_state_code, remarks, created_timestamp, created_by ) values (?, ?, ?, ?, ?, ?, ?, ?, ?) ";
                pstmt = connection.prepareStatement(sqlInsert);

                int i = 0;
                for (Object[] book : codeStatuses) {
                    pstmt.setString(1, book[0].toString());
                    pstmt.setString(2, entityType != null ? entityType.name() : null);
                    // valueOf throws IllegalArgumentException for a stored status that is not a
                    // BookStatus constant, ending the whole insert; a null status leaves both
                    // from-state columns null.
                    BookStatus fromStatus = book[1] != null ? BookStatus.valueOf(book[1].toString()) : null;
                    pstmt.setString(3, fromStatus != null ? fromStatus.getDisplayName() : null);
                    pstmt.setString(4, fromStatus != null ? fromStatus.name() : null);
                    pstmt.setString(5, toStatus != null ? toStatus.getDisplayName() : null);
                    pstmt.setString(6, toStatus != null ? toStatus.name() : null);

                    pstmt.setString(7, remarks);
                    pstmt.setLong(8, now);
                    pstmt.setString(9, "system");
                    pstmt.addBatch();

                    // The counter is tested before it is incremented, so for 600 rows batches are
                    // sent after rows 1, 251 and 501, and the final executeBatch sends the last
                    // 99.
                    if (i % 250 == 0) {
                        pstmt.executeBatch();
                    }
                    i++;
                }
                pstmt.executeBatch();

            } finally {
                pstmt.close();
            }
        });

    }
}
