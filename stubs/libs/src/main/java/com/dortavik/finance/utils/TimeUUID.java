// Stands in for the company finance library (com.dortavik.finance), which is not in this repository.
package com.dortavik.finance.utils;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Time-based (version 1) UUIDs: the time in the high bits, random clock sequence and node in the
 * low bits, so that two UUIDs made in the same millisecond still differ.
 */
public final class TimeUUID {

  /** 100-nanosecond intervals between 1582-10-15 (the UUID epoch) and 1970-01-01. */
  private static final long UUID_EPOCH_OFFSET = 0x01B21DD213814000L;

  private TimeUUID() {
  }

  public static UUID createUUID() {
    return createUUID(System.currentTimeMillis());
  }

  public static UUID createUUID(long timeMillis) {
    long time = timeMillis * 10000 + UUID_EPOCH_OFFSET;
    long mostSigBits = (time << 32)
        | ((time >>> 16) & 0xFFFF0000L)
        | 0x1000L
        | ((time >>> 48) & 0x0FFFL);
    long leastSigBits = (ThreadLocalRandom.current().nextLong() & 0x3FFFFFFFFFFFFFFFL)
        | 0x8000000000000000L;
    return new UUID(mostSigBits, leastSigBits);
  }
}
