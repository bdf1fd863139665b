/*
 * Wraps a Spring expression (SpEL) so it can be parsed once and then evaluated many times, each
 * time against a map of named values. Identifiers in the expression are read from that map.
 */
package com.dortavik.expense.invoicing.utils;

import java.util.Map;

import org.springframework.context.expression.MapAccessor;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class Expression {

  private static final ExpressionParser PARSER = new SpelExpressionParser();

  private final org.springframework.expression.Expression expression;

  private Expression(org.springframework.expression.Expression expression) {
    this.expression = expression;
  }

  public static Expression compile(String expression) {
    // Parsing happens here, once, so a malformed expression fails at compile rather than at
    // evaluate.
    return new Expression(PARSER.parseExpression(expression));
  }

  public Object evaluate(Map<String, Object> values) {
    // A new context is built on every call, with the map as its root object, so nothing carries
    // over from one evaluation to the next.
    StandardEvaluationContext context = new StandardEvaluationContext(values);
    // MapAccessor lets a bare name in the expression, such as amount, resolve to the map entry
    // with that key.
    context.addPropertyAccessor(new MapAccessor());
    return expression.getValue(context);
  }
}
