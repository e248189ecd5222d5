/* Stand-in for dcm4che 3.x (org.dcm4che3.data.Sequence, not on Maven Central): the items of a sequence element. */
package org.dcm4che3.data;

import java.util.ArrayList;

/**
 * Items keep no link to a parent data set in this stub, unlike dcm4che.
 */
public class Sequence extends ArrayList<Attributes> {

  private static final long serialVersionUID = 1L;
}
