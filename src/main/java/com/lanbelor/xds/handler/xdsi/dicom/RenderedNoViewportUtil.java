package com.lanbelor.xds.handler.xdsi.dicom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RenderedNoViewportUtil {

  //sopclasses for which the viewport element of an img section is removed
  private static final String[] SRSopClasses = {
    "1.2.840.10008.5.1.4.1.1.7"
  };

  private static List<String> sopClassL = new ArrayList<String>();
  static {
    // Fixed-size list backed by the array; adding entries would throw.
    sopClassL =  Arrays.asList(SRSopClasses);
  }
  
  /**
   * should the img section viewport entry removed for the given sopclassuid
   */
  public static boolean removeViewport(String sopClass) {
    if (sopClass==null) {
      return false;
    }    
    // Exact, case-sensitive match against the listed SOP class UIDs.
    return sopClassL.contains(sopClass);
  }
  
}
