/*
 * Pushes estimate document metadata to WebSocket clients on every node of a Hazelcast cluster. A
 * client registers by sending JSON with sessionIdentifier and entityType. Its session is stored in
 * the static estimateSessionMap under that identifier, and the client is sent the existing
 * documents straight away. Later changes go through sendMessage or sendDeletionMessage, which
 * serialize the DTO and publish an (identifier, JSON) pair on the estimate-matching topic instead
 * of writing to sockets. onMessage, running on each node subscribed in init, delivers that pair to
 * the node's own sessions. An hourly job drops identifiers whose sessions are all closed.
 */
package com.dortavik.expense.invoicing.service.socket;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hazelcast.core.Message;
import com.hazelcast.core.MessageListener;
import com.dortavik.expense.invoicing.cache.ICacheFactory;
import com.dortavik.expense.invoicing.dto.DocumentMetaDataDTO;
import com.dortavik.expense.invoicing.entity.mysql.DocumentMetaData;
import com.dortavik.expense.invoicing.service.DocumentHelperService;
import com.dortavik.finance.constants.EntityType;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

@Component
public class EstimateWebSocketHandler extends TextWebSocketHandler implements
    MessageListener<ImmutablePair<String, String>> {

  private static final Logger log = LoggerFactory.getLogger(EstimateWebSocketHandler.class);
  /**
   * Keyed by the identifier the client sends, and several sessions may share one key.
   * CopyOnWriteArrayList lets sendMessageToLocalSocket iterate while handleTextMessage adds to the
   * same list. Because the map is static, it is shared by every instance in the JVM.
   */
  private static Map<String, List<WebSocketSession>> estimateSessionMap = new ConcurrentHashMap<>();

  @Autowired
  private DocumentHelperService documentHelperService;
  @Autowired
  private ICacheFactory cacheFactory;

  @PostConstruct
  public void init() {
    // This subscription connects onMessage to the topic, so this node's sockets receive what any
    // node publishes.
    cacheFactory.getEstimateMatchingTopic().addMessageListener(this);
  }

  @Override
  public void handleTextMessage(WebSocketSession session, TextMessage message) {
    String payload = message.getPayload();
    // Text that is not JSON, or JSON without sessionIdentifier, throws JSONException here. That
    // happens before registration and outside the try below, so the exception is not caught.
    JSONObject jsonObject = new JSONObject(payload);
    String sessionIdentifier = jsonObject.get("sessionIdentifier").toString();
    // compute is atomic per key in ConcurrentHashMap, so two first messages for one identifier
    // cannot create two lists. The contains check stops a session that registers twice from
    // receiving every message twice.
    estimateSessionMap.compute(sessionIdentifier, (key, sessions) -> {
      List<WebSocketSession> list = sessions == null ? new CopyOnWriteArrayList<>() : sessions;
      if (!list.contains(session)) {
        list.add(session);
      }
      return list;
    });
    // A missing entityType raises JSONException, which is only logged; the session stays
    // registered but gets no initial documents. An unknown name makes EntityType.valueOf throw
    // IllegalArgumentException, which this catch does not handle.
    try {
      EntityType entityType = EntityType
          .valueOf(jsonObject.get("entityType").toString());
      // The registration key is also the entity identifier for the document lookup, so a client
      // receives the documents stored under the key it registered with.
      sendInitialPayloads(entityType, sessionIdentifier, session);
    } catch (JSONException jsonException) {
      log.warn("Could not send initial payloads");
    }
  }

  /**
   * Converts and serializes the metadata, then only publishes it; sockets are written later, in
   * onMessage on each subscribed node.
   */
  public void sendMessage(String sessionIdentifier, DocumentMetaData documentMetaData) {
    DocumentMetaDataDTO documentMetaDataDTO = documentHelperService
        .convertFromSingleton(documentMetaData);
    String payload = getString(documentMetaDataDTO);
    publishMessage(sessionIdentifier, payload);
  }

  public void sendDeletionMessage(String sessionIdentifier, DocumentMetaData documentMetaData) {
    DocumentMetaDataDTO documentMetaDataDTO = documentHelperService
        .convertFromSingleton(documentMetaData);
    // Same path as sendMessage, but the delete flag in the JSON marks this payload as a removal.
    documentMetaDataDTO.setDelete(true);
    String payload = getString(documentMetaDataDTO);
    publishMessage(sessionIdentifier, payload);
  }

  private void publishMessage(String sessionIdentifier, String payload) {
    log.info("publishing message to hazelcast peers {}", ImmutablePair.of(sessionIdentifier,
        payload));
    cacheFactory.getEstimateMatchingTopic()
        .publish(ImmutablePair.of(sessionIdentifier, payload));
  }

  /**
   * Reaches only the sessions held on this node. An identifier with no entry is ignored and closed
   * sessions are skipped. An IOException on one session is logged, and the remaining sessions are
   * still sent the payload.
   */
  private void sendMessageToLocalSocket(String sessionIdentifier, String payload) {
    List<WebSocketSession> sessions = estimateSessionMap.get(sessionIdentifier);
    if (sessions != null) {
      sessions.forEach(webSocketSession -> {
        if (webSocketSession.isOpen()) {
          try {
            webSocketSession.sendMessage(new TextMessage(payload));
          } catch (IOException e) {
            log.error("Exception occurred while sending message: {}", payload);
            log.error(" {} ", ExceptionUtils.getFullStackTrace(e));
          }
        }
      });
    }
  }

  /**
   * 1000 × 60 × 60 = 3,600,000 ms, so each run starts one hour after the previous one finishes.
   */
  @Scheduled(fixedDelay = 1000 * 60 * 60L)
  public void removeSession() {
    for (Iterator<Map.Entry<String, List<WebSocketSession>>> it =
        estimateSessionMap.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry<String, List<WebSocketSession>> entry = it.next();
      WebSocketSession webSocketSession = entry.getValue()
          .stream()
          .filter(WebSocketSession::isOpen)
          .findAny()
          .orElse(null);
      // Returning null from computeIfPresent removes the key. Re-checking inside it, atomically
      // for that key, keeps a session added since the scan above from being dropped. Closed
      // sessions in a list that still has an open one stay in the list.
      if (webSocketSession == null) {
        estimateSessionMap.computeIfPresent(entry.getKey(), (key, sessions) ->
            sessions.stream().anyMatch(WebSocketSession::isOpen) ? sessions : null);
      }
    }
  }

  /**
   * Writes directly to the one new session rather than publishing, so other clients under the same
   * identifier are not sent the existing documents again.
   */
  private void sendInitialPayloads(EntityType entityType, String entityIdentifier,
      WebSocketSession webSocketSession) {
    List<DocumentMetaData> documentMetaDataList = documentHelperService.getExistingDocuments(
        Collections.singletonList(entityType), entityIdentifier);
    List<DocumentMetaDataDTO> list = documentHelperService.convertFrom(documentMetaDataList);
    List<String> payloadList = list.stream().map(this::getString).collect(Collectors.toList());
    payloadList.forEach(payload -> {
      try {
        webSocketSession.sendMessage(new TextMessage(payload));
      } catch (IOException e) {
        log.error("{} exception occurred while sending message: {}",
            ExceptionUtils.getFullStackTrace(e),
            payload);
      }
    });
  }

  /**
   * Creates an ObjectMapper on every call. If serialization fails, the error is logged and the
   * initial "" is returned, and callers still send or publish that empty payload.
   */
  private String getString(DocumentMetaDataDTO documentMetaData) {
    ObjectMapper objectMapper = new ObjectMapper();
    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    String payload = "";
    try {
      payload = objectMapper.writeValueAsString(documentMetaData);
    } catch (JsonProcessingException e) {
      log.error("{}", ExceptionUtils.getFullStackTrace(e));
    }
    return payload;
  }

  @Override
  public void onMessage(Message<ImmutablePair<String, String>> message) {
    log.info("received message from hazelcast peers {}",
        message.getMessageObject());
    // The key is the session identifier and the value the JSON payload, in the order
    // publishMessage builds the pair.
    sendMessageToLocalSocket(message.getMessageObject().getKey(),
        message.getMessageObject().getValue());
  }
}
