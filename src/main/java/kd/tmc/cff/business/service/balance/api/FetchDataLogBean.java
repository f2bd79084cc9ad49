/*
 * The fetch log (cff_fetch_log) a scheduled fetch reports to, carried in the task's parameter;
 * an id of 0 means the log could not be saved.
 */
package kd.tmc.cff.business.service.balance.api;

import java.io.Serializable;

public class FetchDataLogBean implements Serializable {

    private Long id;

    public Long getId() {
        return id;
    }

    public FetchDataLogBean setId(Long id) {
        this.id = id;
        return this;
    }
}
