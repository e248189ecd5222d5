/*
 * Serializable cache value of the attest worklist. Its only state is the in-progress flag, which
 * starts false (pending) and is set once a worklist client takes the patient.
 */
package com.lanbelor.xds.handler;

import java.io.Serializable;

/**
 * A patient of the attest worklist, kept in the worklist cache under the patient ID. Pending until a
 * worklist client takes it (in progress).
 */
public class PatientAttestWorklistItem implements Serializable {

  private static final long serialVersionUID = 1L;

  private boolean inProgress = false;

  public boolean isInProgress()
  {
    return inProgress;
  }

  public void setIsInProgress(boolean inProgress)
  {
    this.inProgress = inProgress;
  }
}
