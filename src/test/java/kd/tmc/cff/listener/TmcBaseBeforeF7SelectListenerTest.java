/*
 * Attaches a TmcBaseBeforeF7SelectListener, plain or with overridden hooks, to a base data field
 * on a seeded form, opens that field's lookup and reads the numbers it lists. The cases cover the
 * plain listener, a custom filter with filterDisable turned off, a result built through
 * qFilterResultBuilder that also drops non-leaf records, and a cancel set inside getCustomQFilter
 * that keeps the lookup from opening.
 */
package kd.tmc.cff.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.tmc.cff.UserActions;

public class TmcBaseBeforeF7SelectListenerTest extends UserActions {

    /** Numbers the lookup of the field lists, null when it does not open. */
    private List<String> lookupNumbers(String form, String field, TmcBaseBeforeF7SelectListener listener) {
        // Each call seeds and opens the form anew; the listener is added before the lookup step so
        // it receives the before-F7 event.
        FormView view = act("seed examples/basesetting.seed.json", "open " + form);
        ((BasedataEdit) view.getControl(field)).addBeforeF7SelectListener(listener);
        FormView lookup = act("lookup " + field);
        // act returns the view in front, so getting the form back means no lookup opened.
        if (lookup == view) {
            return null;
        }
        return ((ListView) lookup).getRows().stream().map(row -> row.getString("number")).collect(Collectors.toList());
    }

    @Test
    public void lookupShowsEnabledRecordsOnly() {
        // The plain listener lists only M.
        assertEquals(Arrays.asList("M"), lookupNumbers("cff_period_batchadd", "reporttype", new TmcBaseBeforeF7SelectListener()));
    }

    @Test
    public void customFilterWithoutDisableFilterKeepsDisabledRecords() {
        // With filterDisable false, the custom number = W filter picks W, which the plain listener
        // leaves out.
        assertEquals(Arrays.asList("W"), lookupNumbers("cff_period_batchadd", "reporttype", new TmcBaseBeforeF7SelectListener() {
            @Override
            protected boolean filterDisable() {
                return false;
            }

            @Override
            protected QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
                return new QFilterResult(new QFilter("number", "=", "W"));
            }
        }));
    }

    @Test
    public void builtResultFiltersDisabledAndNonLeafRecords() {
        // filterNotLeaf(true) drops parent members that have children, so only S0101 remains.
        assertEquals(Arrays.asList("S0101"), lookupNumbers("cff_member_subject", "parent", new TmcBaseBeforeF7SelectListener() {
            @Override
            protected QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
                return qFilterResultBuilder().filterNotLeaf(true).build();
            }
        }));
    }

    @Test
    public void cancelInCustomFilterKeepsLookupClosed() {
        assertNull(lookupNumbers("cff_period_batchadd", "reporttype", new TmcBaseBeforeF7SelectListener() {
            @Override
            protected QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
                // Cancelling the event and returning null keeps the lookup closed, so
                // lookupNumbers returns null.
                beforeF7SelectEvent.setCancel(true);
                return null;
            }
        }));
    }
}
