/*
 * Exposes one WebSocket endpoint at /estimateProcessing, served by the injected estimate handler.
 * The handshake accepts any origin. The interceptor copies the HTTP session's attributes into the
 * WebSocket session's attributes so the handler can read them.
 */
package com.dortavik.expense.invoicing.config;

import com.dortavik.expense.invoicing.service.socket.EstimateWebSocketHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.server.support.HttpSessionHandshakeInterceptor;

@EnableWebSocket
@Configuration
public class WebSocketConfig implements WebSocketConfigurer {

  @Autowired
  private EstimateWebSocketHandler estimateWebSocketHandler;

  @Override
  public void registerWebSocketHandlers(WebSocketHandlerRegistry webSocketHandlerRegistry) {
    // Clients connect to this exact path, so renaming it breaks every existing client connection.
    webSocketHandlerRegistry.addHandler(estimateWebSocketHandler, "/estimateProcessing")
        .setAllowedOrigins("*").addInterceptors(new HttpSessionHandshakeInterceptor());
  }
}
