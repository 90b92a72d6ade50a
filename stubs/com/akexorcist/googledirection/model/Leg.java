/* Stand-in for the googledirection library (not served): only the members this app calls, written from its callers. */
package com.akexorcist.googledirection.model;

import java.util.List;

public class Leg {
    private final List<Step> stepList;

    public Leg(List<Step> stepList) {
        this.stepList = stepList;
    }

    public List<Step> getStepList() { return stepList; }
}
