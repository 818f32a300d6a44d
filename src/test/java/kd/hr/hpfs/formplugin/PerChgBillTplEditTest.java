/*
 * Drives the person-change bill form through a Host loaded from a shared JSON fixture, and checks
 * what each lookup offers by reading the newest journal line. setUp builds a fresh Host before
 * every test, so journal and data never carry over between tests. The tests cover the action
 * lookup, a labour lookup refused when no action is chosen, ranges narrowed by the chosen action's
 * rule, and the cases where the labour-relation lookups stay unfiltered.
 */
package kd.hr.hpfs.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Page;

class PerChgBillTplEditTest {

    private Host host;

    @BeforeEach
    void setUp() {
        host = new Host();
        host.data("perchgbill/data.json");
    }

    /**
     * Returns the newest journal entry; an empty journal would throw, so it is only called after
     * an f7 has logged a line.
     */
    private String last() {
        List<String> lines = host.journal();
        return lines.get(lines.size() - 1);
    }

    @Test
    void actionLookupListsEnabledActionsOfThisBill() {
        host.open("hpfs_perchgbill").f7("affaction");
        // A lookup logs its result at the end of the line as the list of offered row ids.
        assertTrue(last().endsWith(" [11]"), last());
    }

    @Test
    void labourLookupWithoutActionIsCancelled() {
        host.open("hpfs_perchgbill").f7("postype");
        assertTrue(host.journal().contains("[hpfs_perchgbill] tip: 请先选择变动操作。"));
        assertEquals("[hpfs_perchgbill] cancelled f7 postype", last());
    }

    @Test
    void labourLookupsFollowTheRuleValueRange() {
        Page page = host.open("hpfs_perchgbill").set("affaction", 11);
        page.f7("beforelaborreltype");
        assertTrue(last().endsWith(" [101, 103]"), last());
        page.f7("postype");
        assertTrue(last().endsWith(" [301]"), last());
        page.f7("posstatus");
        // Here the journal shows an empty filter list yet only one row, unlike the two lookups
        // above where only the ids are checked.
        assertTrue(last().endsWith(" filters [] rows [401]"), last());
    }

    @Test
    void newModelBillsDoNotLimitLabourRelation() {
        host.open("hpfs_perchgpersonbill").f7("laborreltype");
        assertTrue(last().endsWith(" filters [] rows [101, 102, 103]"), last());
        Page page = host.open("hpfs_perchgbill");
        // A cached businessvalue of "1" lifts the limit, so both status rows come back with no
        // filter.
        page.getPageCache().put("businessvalue", "1");
        page.f7("laborrelstatus");
        assertTrue(last().endsWith(" filters [] rows [201, 202]"), last());
    }
}
