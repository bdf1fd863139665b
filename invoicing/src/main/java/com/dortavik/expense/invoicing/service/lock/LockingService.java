/*
 * Contract for taking and releasing named cluster-wide locks grouped by a namespace.
 */
package com.dortavik.expense.invoicing.service.lock;

import com.hazelcast.core.ILock;

public interface LockingService {

  ILock setLock(String namespace, String key);

  void unsetLock(ILock lock);
}
