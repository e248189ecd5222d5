/* Stand-in for the maker's XML inspection path (com.lanbelor.xml.inspection); written from the callers. */
package com.lanbelor.xml.inspection.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A path of element names separated by '/', e.g.
 * {@code PolicySet/PolicySet[@PolicySetId='x']/Target/../AttributeValue}. The first step names the element the path is
 * applied to, each further step a child element; {@code ..} is the parent, {@code .} the element itself, {@code *} any
 * element and {@code @name} an attribute. Element names match by local name whatever their namespace; a step may carry
 * XPath predicates in brackets (e.g. {@code [@AttributeId='urn:a']}), which are evaluated as XPath.
 */
public class CExpression {

  private final String path;
  private final String xpath;

  public CExpression(String path) {
    if (path == null || path.trim().isEmpty())
      throw new IllegalArgumentException("empty inspection path");
    this.path = path.trim();
    this.xpath = toXPath(this.path);
  }

  public String path() {
    return path;
  }

  /** The path as an XPath 1.0 expression relative to the element it is applied to. */
  public String xpath() {
    return xpath;
  }

  @Override
  public String toString() {
    return path;
  }

  private static String toXPath(String path) {
    List<String> steps = split(path.startsWith("/") ? path.substring(1) : path);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < steps.size(); i++) {
      String step = steps.get(i).trim();
      if (i > 0)
        sb.append('/');
      if (step.equals("..") || step.equals(".")) {
        sb.append(step);
        continue;
      }
      int b = step.indexOf('[');
      String name = b < 0 ? step : step.substring(0, b);
      String predicates = b < 0 ? "" : step.substring(b);
      boolean attr = name.startsWith("@");
      if (attr)
        name = name.substring(1);
      int colon = name.indexOf(':');
      if (colon >= 0)
        name = name.substring(colon + 1);
      String test = name.equals("*") ? "*" : "*[local-name()='" + name + "']";
      if (attr)
        sb.append("@").append(test);
      else
        sb.append(i == 0 ? "self::" : "").append(test);
      sb.append(predicates);
    }
    return sb.toString();
  }

  /** Splits at '/' outside of brackets and quotes. */
  private static List<String> split(String path) {
    List<String> steps = new ArrayList<String>();
    StringBuilder cur = new StringBuilder();
    int depth = 0;
    char quote = 0;
    for (char c : path.toCharArray()) {
      if (quote != 0) {
        if (c == quote)
          quote = 0;
      } else if (c == '\'' || c == '"') {
        quote = c;
      } else if (c == '[') {
        depth++;
      } else if (c == ']') {
        depth--;
      } else if (c == '/' && depth == 0) {
        steps.add(cur.toString());
        cur.setLength(0);
        continue;
      }
      cur.append(c);
    }
    steps.add(cur.toString());
    for (String s : steps)
      if (s.trim().isEmpty())
        throw new IllegalArgumentException("empty step in inspection path '" + path + "'");
    return steps;
  }
}
