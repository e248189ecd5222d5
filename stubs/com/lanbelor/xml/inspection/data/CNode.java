/* Stand-in for the maker's XML inspection node (com.lanbelor.xml.inspection); written from the callers. */
package com.lanbelor.xml.inspection.data;

/** What to look for when inspecting a DOM tree: the nodes its expression selects. */
public class CNode {

  private final CExpression expression;

  public CNode(CExpression expression) {
    if (expression == null)
      throw new IllegalArgumentException("CNode without expression");
    this.expression = expression;
  }

  public CExpression expression() {
    return expression;
  }

  @Override
  public String toString() {
    return "CNode[" + expression.path() + " -> " + expression.xpath() + "]";
  }
}
