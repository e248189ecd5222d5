/* Stand-in for the maker's SVRL model (com.lanbelor.xml.validation.schematron.svrl); written from the callers, filled from ph-schematron. */
package com.lanbelor.xml.validation.schematron.svrl;

import java.util.ArrayList;
import java.util.List;

import com.helger.schematron.svrl.SVRLFailedAssert;
import com.helger.schematron.svrl.jaxb.SchematronOutputType;

/** The SVRL result of a schematron validation: its failed asserts in the order they fired (other entries are not kept). */
public class SchematronOutput {

  private final List<Object> activePatternAndFiredRuleAndFailedAssert = new ArrayList<Object>();

  public SchematronOutput(SchematronOutputType svrl) {
    for (Object o : svrl.getActivePatternAndFiredRuleAndFailedAssert())
      if (o instanceof com.helger.schematron.svrl.jaxb.FailedAssert) {
        SVRLFailedAssert f = new SVRLFailedAssert((com.helger.schematron.svrl.jaxb.FailedAssert) o);
        activePatternAndFiredRuleAndFailedAssert.add(new FailedAssert(f.getRole(), f.getLocation(), f.getText()));
      }
  }

  public List<Object> getActivePatternAndFiredRuleAndFailedAssert() {
    return activePatternAndFiredRuleAndFailedAssert;
  }

  @Override
  public String toString() {
    return "SVRL " + activePatternAndFiredRuleAndFailedAssert;
  }
}
