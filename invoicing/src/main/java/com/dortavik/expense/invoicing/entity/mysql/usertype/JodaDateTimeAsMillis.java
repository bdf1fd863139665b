/*
 * Hibernate user type that stores a Joda DateTime in a BIGINT column as epoch milliseconds and
 * reads it back as a DateTime. The value is treated as immutable, so copying, caching and merging
 * all pass the same object through.
 */
package com.dortavik.expense.invoicing.entity.mysql.usertype;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;

import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;
import org.joda.time.DateTime;

public class JodaDateTimeAsMillis implements UserType {

  @Override
  public int[] sqlTypes() {
    return new int[] {Types.BIGINT};
  }

  @Override
  public Class returnedClass() {
    return DateTime.class;
  }

  @Override
  public boolean equals(Object x, Object y) {
    return Objects.equals(x, y);
  }

  @Override
  public int hashCode(Object x) {
    return Objects.hashCode(x);
  }

  @Override
  public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session,
      Object owner) throws SQLException {
    // getLong returns 0 for SQL NULL, so wasNull is checked to return null rather than the epoch
    // start.
    long millis = rs.getLong(names[0]);
    // Only the instant is stored, so the DateTime is rebuilt in the JVM's default zone, not in the
    // zone it was saved with.
    return rs.wasNull() ? null : new DateTime(millis);
  }

  @Override
  public void nullSafeSet(PreparedStatement st, Object value, int index,
      SharedSessionContractImplementor session) throws SQLException {
    if (value == null) {
      st.setNull(index, Types.BIGINT);
    } else {
      // Only the millisecond instant is written, so the same instant expressed in two different
      // zones stores the same number.
      st.setLong(index, ((DateTime) value).getMillis());
    }
  }

  /**
   * Returning the same instance is enough because DateTime is immutable, and isMutable returning
   * false tells Hibernate it needs no snapshot copies for dirty checking.
   */
  @Override
  public Object deepCopy(Object value) {
    return value;
  }

  @Override
  public boolean isMutable() {
    return false;
  }

  @Override
  public Serializable disassemble(Object value) {
    return (Serializable) value;
  }

  @Override
  public Object assemble(Serializable cached, Object owner) {
    return cached;
  }

  @Override
  public Object replace(Object original, Object target, Object owner) {
    return original;
  }
}
