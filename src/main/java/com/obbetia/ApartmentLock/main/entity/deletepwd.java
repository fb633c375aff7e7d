/*
 * Serializable wrapper holding a single list of Password deletions, set by reference and null
 * until the setter is called.
 */
package com.obbetia.ApartmentLock.main.entity;

import java.io.Serializable;
import java.util.List;

public class deletepwd implements Serializable {
    private List<Password> deletions;

    public void setDeletions(List<Password> deletions) {
        this.deletions = deletions;
    }

    public List<Password> getDeletions() {
        return deletions;
    }
}
