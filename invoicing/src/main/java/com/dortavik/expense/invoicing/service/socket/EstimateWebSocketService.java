/*
 * Declares one operation that takes a session identifier and a string payload and may throw
 * IOException.
 */
package com.dortavik.expense.invoicing.service.socket;

import java.io.IOException;

public interface EstimateWebSocketService {
    void sendMessage(String sessionIdentifier, String payload) throws IOException;
}
