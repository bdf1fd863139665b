/*
 * Wraps a Spring Expression Language template. compile parses the text once, and evaluate runs it
 * against a map of variables, using a new context on every call so that values from one call never
 * reach another.
 */
package com.dortavik.expense.billing.utils;

import java.util.Map;

import org.springframework.expression.ExpressionParser;
import org.springframework.expression.ParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class Expression {

  private static final ExpressionParser PARSER = new SpelExpressionParser();

  private final org.springframework.expression.Expression expression;

  private Expression(org.springframework.expression.Expression expression) {
    this.expression = expression;
  }

  public static Expression compile(String template) {
    // Template mode treats text outside #{...} as literal. With amount set to 5, Total #{#amount}
    // gives the string Total 5, #{#amount} alone gives the value 5 itself, and text with no #{...}
    // comes back unchanged.
    return new Expression(PARSER.parseExpression(template, ParserContext.TEMPLATE_EXPRESSION));
  }

  public Object evaluate(Map<String, Object> variables) {
    StandardEvaluationContext context = new StandardEvaluationContext();
    // Inside the template, variables are referenced with a leading #, as in #amount.
    context.setVariables(variables);
    return expression.getValue(context);
  }
}
