/*
 * Tests how SystemIdUtil reads a system id from cached text and from the page cache of the form
 * that opened a view. act and runner are inherited from UserActions.
 */
package kd.tmc.cff.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.tmc.cff.UserActions;

public class SystemIdUtilTest extends UserActions {

    @Test
    public void systemIdIsTheFirstNumberOrZero() {
        // From a list such as "[12, 34]" only the first number is taken.
        assertEquals(12L, SystemIdUtil.getSystemId("[12, 34]"));
        assertEquals(7L, SystemIdUtil.getSystemId("7"));
        // Text without a number and null both give 0, not an exception.
        assertEquals(0L, SystemIdUtil.getSystemId("abc"));
        assertEquals(0L, SystemIdUtil.getSystemId(null));
    }

    @Test
    public void parentViewSystemIdComesFromTheOpenersCache() {
        FormView parent = act("open cff_member_subject");
        parent.getPageCache().put("cache:predictionmodel:bodysys:id", "[9]");
        FormShowParameter child = new FormShowParameter();
        child.setFormId("cff_customplugin");
        parent.showForm(child);
        // The view the runner reports as current after showForm reads "[9]" from its opener's
        // cache.
        assertEquals(Long.valueOf(9L), SystemIdUtil.getParentViewSystemId(runner.current(), "cache:predictionmodel:bodysys:id"));
        // Asked of the parent itself, the result is 0 rather than null.
        assertEquals(Long.valueOf(0L), SystemIdUtil.getParentViewSystemId(parent, "cache:predictionmodel:bodysys:id"));
    }
}
