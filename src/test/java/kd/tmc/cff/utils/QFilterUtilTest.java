/*
 * Tests QFilterUtil's searches through a list of query conditions, including conditions nested
 * with and/or, and its naming of entry properties.
 */
package kd.tmc.cff.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import kd.bos.orm.query.QFilter;

public class QFilterUtilTest {

    private final QFilter system = new QFilter("bodysys.id", "=", 5L);
    private final QFilter orgIn = new QFilter("org", "in", Arrays.asList(1L, 2L));
    private final QFilter orgNotIn = new QFilter("org", "not in", Arrays.asList(3L));
    /**
     * The first element nests orgNotIn ahead of orgIn inside an or, and both sit under enable=1;
     * system is a separate second element.
     */
    private final List<QFilter> filters = Arrays.asList(new QFilter("enable", "=", "1").and(orgNotIn.or(orgIn)), system);

    @Test
    public void findsNestedConditionsDepthFirst() {
        // Both nested conditions use the key org, and the one reached first, orgNotIn, is
        // returned.
        assertSame(orgNotIn, QFilterUtil.getQFilterByKey(filters, "org"));
        // Adding the compare sign "in" skips the "not in" condition.
        assertSame(orgIn, QFilterUtil.getQFilterByKeyAndCp(filters, "org", "in"));
        // Only the containing match finds "bodysys.id" from "bodysys"; the exact-key lookup below
        // returns null.
        assertSame(system, QFilterUtil.containQFilterByKey(filters, "bodysys"));
        assertNull(QFilterUtil.getQFilterByKey(filters, "bodysys"));
    }

    @Test
    public void entryPropertiesAreNamedWithTheirEntry() {
        // Each property of the entry is returned prefixed with the entry key, as a set.
        assertEquals(new HashSet<>(Arrays.asList("entryentity.impactname", "entryentity.impactdesc")),
                QFilterUtil.getEntryPropertyS("cff_impactfactor", "entryentity"));
    }
}
