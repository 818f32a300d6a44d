/*
 * Clicking configlabel with an l4Number parameter counts the file maps stored for that bill. With
 * exactly one map, record 701 opens in a new tab. Otherwise a bos_list of hpfs_filemapmanager
 * opens, filtered on personnelbusinessbill.
 */
package kd.hr.hpfs.formplugin.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.list.ListShowParameter;

class HpfsChgHrbmExtConfigPluginTest {

    private Host host;

    /**
     * A new Host is built per click, so the showForm line is always journal entry 0, even inside
     * the loop.
     */
    private void clickFor(String billNumber) {
        host = new Host();
        host.data("ext/data.json");
        host.param("l4Number", billNumber);
        host.open("hpfs_chghrbmextconfig").click("configlabel");
    }

    @Test
    void oneFileMapOpensItsRecord() {
        clickFor("B01");
        assertEquals("[hpfs_chghrbmextconfig] showForm hpfs_filemapmanager MainNewTabPage {}", host.journal().get(0));
        assertEquals("hpfs_filemapmanager", host.current().getFormId());
        assertEquals(701L, host.current().getModel().getDataEntity().getLong("id"));
    }

    @Test
    void otherCountsOpenTheFilteredList() {
        // B02 has two maps (702, 703) and B09 none; neither count is one, so both take the list
        // path.
        for (String bill : new String[]{"B02", "B09"}) {
            clickFor(bill);
            assertEquals("[hpfs_chghrbmextconfig] showForm bos_list MainNewTabPage {\"personnelbusinessbill\":\""
                + bill + "\"}", host.journal().get(0));
            ListShowParameter list = (ListShowParameter) host.current().getFormShowParameter();
            assertEquals("hpfs_filemapmanager", list.getBillFormId());
            assertEquals("[hpfs_filemapmanager] list hpfs_filemapmanager: " + ("B02".equals(bill) ? "[702, 703]" : "[]"),
                host.journal().get(1));
        }
    }
}
