/*
 * Hooks one application listener into Hibernate so it is told about inserts and updates after
 * their transactions commit. Once Spring has injected the fields, init unwraps the JPA factory to
 * Hibernate's session factory and fetches its event listener registry. It then appends the
 * listener to the post-commit insert and update groups.
 */
package com.dortavik.expense.invoicing.config;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnit;

import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.event.spi.PostCommitInsertEventListener;
import org.hibernate.event.spi.PostCommitUpdateEventListener;
import org.hibernate.internal.SessionFactoryImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HibernateListenerConfig {


  @PersistenceUnit(unitName = "entityManagerFactory")
  private EntityManagerFactory entityManagerFactory;

  /**
   * Both fields are filled from the same bean name, so that bean must implement both listener
   * interfaces.
   */
  @Autowired
  @Qualifier("entityUpdateEventListener")
  private PostCommitInsertEventListener postCommitInsertEventListener;

  @Autowired
  @Qualifier("entityUpdateEventListener")
  private PostCommitUpdateEventListener postCommitUpdateEventListener;

  @PostConstruct
  protected void init() {
    // The listener registry is reached through Hibernate's implementation class, so this unwrap
    // fails if the persistence provider is not Hibernate.
    SessionFactoryImpl sessionFactory = entityManagerFactory.unwrap(SessionFactoryImpl.class);
    EventListenerRegistry registry =
        sessionFactory.getServiceRegistry().getService(EventListenerRegistry.class);

    // Appending keeps any listeners already registered, and post-commit groups run after the
    // transaction commits rather than at flush time.
    registry.getEventListenerGroup(EventType.POST_COMMIT_INSERT)
        .appendListeners(postCommitInsertEventListener);
    registry.getEventListenerGroup(EventType.POST_COMMIT_UPDATE)
        .appendListeners(postCommitUpdateEventListener);
  }

}
