/*
 * Serializable container for one sync's Password changes, split into additions, deletions and
 * updates. Each setter stores the list it is given, so any list may be null or empty and must be
 * checked before iterating.
 */
package com.obbetia.ApartmentLock.main.entity;

import java.io.Serializable;
import java.util.List;

public class SyncPassword implements Serializable {
    private List<Password> additions;
    private List<Password> deletions;
    private List<Password> updations;

    public void setAdditions(List<Password> additions) {
        this.additions = additions;
    }

    public List<Password> getAdditions() {
        return additions;
    }

    public void setDeletions(List<Password> deletions) {
        this.deletions = deletions;
    }

    public List<Password> getDeletions() {
        return deletions;
    }

    public void setUpdations(List<Password> updations) {
        this.updations = updations;
    }

    public List<Password> getUpdations() {
        return updations;
    }
}
