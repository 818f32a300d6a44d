/*
 * Walks the change-guide wizard to step 3, where a left tree of tactics (hpfs_chgguidelefttree)
 * drives a field page (hpfs_chgguidefield) for the chosen tactic. Data comes from chgguide.json
 * and step3.json. step3() reaches the page through addnew, step1to2 and step2to3, and the helpers
 * re-find the tree and field pages after each label switch. Finishing stores the guide, its action
 * and its rule rows, and modify reloads and updates them. Match and batch-process dialogs write
 * back into the field page and ask for confirmation before discarding changes.
 */
package kd.hr.hpfs.formplugin.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.Page;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.list.ListView;

class ChgGuideStep3Test {

    private Host host;
    private ListView list;

    @BeforeEach
    void setUp() {
        host = new Host();
        host.data("guide/chgguide.json");
        host.data("guide/step3.json");
        list = host.list("hpfs_chgguidebase");
    }

    private boolean logged(String line) {
        return host.journal().contains(line);
    }

    /**
     * Prefix match, used where the rest of the journal line is too long to spell out.
     */
    private boolean loggedStart(String start) {
        return host.journal().stream().anyMatch(l -> l.startsWith(start));
    }

    /**
     * Carrier "1" requires a bill source; carrier "2" does not, so it is set only for "1".
     */
    private Page step3(String carrier) {
        list.op("addnew");
        Page wizard = host.current();
        wizard.set("carrier", carrier).set("chgcategory", 501).set("name", "新调动");
        if ("1".equals(carrier)) {
            wizard.set("billsource", "hpfs_transferbill");
        }
        wizard.op("step1to2");
        wizard.op("step2to3");
        return wizard;
    }

    /**
     * Re-fetched on each call because switching labels redraws the field page.
     */
    private Page field() {
        return host.find("hpfs_chgguidefield");
    }

    private Page tree() {
        return host.find("hpfs_chgguidelefttree");
    }

    /**
     * Rows of rule 901 belong to the fixture and are excluded, so only rows written by the test
     * remain. The format is tactic:chgfile:limittype:entitysource.fieldsource:valuefixed, sorted
     * to ignore storage order; for example a postype row with no source prints
     * "T01:postype:1:.:null".
     */
    private List<String> rules() {
        return host.store("hpfs_chgconfigentry").stream().filter(r -> r.getLong("chgrule.id") != 901L)
            .map(r -> r.getString("chgtactic.number") + ":" + r.getString("chgfile") + ":" + r.getString("limittype")
                + ":" + r.getString("entitysource") + "." + r.getString("fieldsource") + ":" + r.getString("valuefixed"))
            .sorted().collect(Collectors.toList());
    }

    @Test
    void stepThreeShowsTheTacticTreeAndTheFirstFieldPage() {
        // The first tactic label is highlighted. Position draws text, source combo, label, base
        // entity and combo; postype draws text, combo and fixed value; id is not drawn. Position's
        // source is "3" and locked; the fixed value and batchprocess start hidden.
        step3("1");
        assertTrue(loggedStart("[hpfs_chgguidelefttree] redrawn left_tactic_t01: {\"alignItems\":\"stretch\",\"backColor\":\"themeColor|10\""));
        String drawn = host.journal().stream().filter(l -> l.startsWith("[hpfs_chgguidefield] drawn tactic-T01: label-T01(原任职)")).findFirst().get();
        assertTrue(drawn.contains(" text_position sourcecombo-position label-position(指定实体) baseentityap-position combo-position"));
        assertTrue(drawn.contains(" text_postype chgcombopostype fixedval-postype "));
        assertFalse(drawn.contains("text_id "));
        assertEquals("岗位", field().getModel().getValue("text_position"));
        assertEquals("3", field().getModel().getValue("sourcecombo-position"));
        assertFalse(field().isEnabled("sourcecombo-position"));
        assertFalse(field().isVisible("fixedval-postype"));
        assertFalse(field().isVisible("batchprocess"));
    }

    @Test
    void valueSourcesOfTheFieldPage() {
        step3("1");
        Page field = field();
        // Choosing a base entity fills the combo with its fields as name(key).
        field.set("baseentityap-position", "hdm_transferbill");
        assertTrue(logged("[hpfs_chgguidefield] items combo-position: id=id(id), aposition=岗位(aposition), bposition=岗位(bposition), isprimary=主任职(isprimary), remark=备注(remark)"));
        // Source "4" shows the fixed-value input and hides the base-entity one.
        field.set("sourcecombo-description", "4");
        assertTrue(field.isVisible("fixedval-description"));
        assertFalse(field.isVisible("baseentityap-description"));
        // The postype combo shows its fixed value only for "4"; "2" hides it again.
        field.set("chgcombopostype", "4");
        assertTrue(field.isVisible("fixedval-postype"));
        field.set("chgcombopostype", "2");
        assertFalse(field.isVisible("fixedval-postype"));
        // T02 comes preset: position specifies a source ("3") because the tactic allows a range of
        // two positions, while postype is fixed ("4") at "1".
        tree().click("left_tactic_t02");
        field = field();
        // range of two positions: specify source; one value: fixed value
        assertEquals("3", field.getModel().getValue("sourcecombo-position"));
        assertEquals("4", field.getModel().getValue("sourcecombo-postype"));
        assertEquals("1", field.getModel().getValue("fixedval-postype"));
        // The fixed-position lookup is limited to the tactic's range, 1301 and 1302.
        field.f7("fixedval-position");
        assertTrue(logged("[hpfs_chgguidefield] f7 fixedval-position filters [(id in [1301,1302])] rows [1301, 1302]"));
    }

    @Test
    void actionCarrierShowsTheRangeOfAnExternalInput() {
        // For carrier "2" the range is shown through val and labelrange, not through a base
        // entity.
        step3("2");
        tree().click("left_tactic_t02");
        assertEquals("3", field().getModel().getValue("sourcecombo-position"));
        assertTrue(field().isVisible("val-position") && field().isVisible("labelrange-position"));
        assertFalse(field().isVisible("baseentityap-position"));
    }

    @Test
    void switchingLabelsKeepsWhatWasEntered() {
        step3("1");
        // Values entered on T01 survive a switch to T02 and back; the old label is redrawn white
        // and T02's page is drawn.
        field().set("baseentityap-position", "hdm_transferbill").set("combo-position", "aposition");
        tree().click("left_tactic_t02");
        assertTrue(loggedStart("[hpfs_chgguidelefttree] redrawn left_tactic_t01: {\"alignItems\":\"stretch\",\"backColor\":\"white\""));
        assertTrue(loggedStart("[hpfs_chgguidefield] drawn tactic-T02: "));
        tree().click("left_tactic_t01");
        assertEquals("hdm_transferbill", ((DynamicObject) field().getModel().getValue("baseentityap-position")).getString("id"));
        assertEquals("aposition", field().getModel().getValue("combo-position"));
    }

    @Test
    void closingTheWizardClosesTheTreePageWhoseAnswerClosesTheWizard() {
        Page wizard = step3("1");
        field().set("combo-position", "aposition");
        // Closing the wizard closes the tree page first, and the tree's reply then closes the
        // wizard, leaving the guide list current.
        wizard.close();
        List<String> lines = host.journal();
        int tree = lines.indexOf("[hpfs_chgguidelefttree] closed");
        assertTrue(tree >= 0 && tree < lines.indexOf("[hpfs_chgguideconfig] closed"));
        assertEquals("hpfs_chgguidebase", host.current().getFormId());
    }

    @Test
    void finishStoresTheGuideAndModifyUpdatesIt() {
        // T02 must be visited before finishing or its required fields are reported; the position
        // field is mapped from hdm_transferbill.aposition.
        Page wizard = step3("1");
        field().set("baseentityap-position", "hdm_transferbill").set("combo-position", "aposition");
        tree().click("left_tactic_t02");
        wizard.op("finishadd");
        assertTrue(logged("[hpfs_chgguidebase] success: 保存成功！"));
        assertTrue(logged("[hpfs_chgguideconfig] returnData \"1\""));
        // Two list lines: the initial load and the refresh after finish.
        assertEquals(2, host.journal().stream().filter(l -> l.startsWith("[hpfs_chgguidebase] list ")).count());
        DynamicObject guide = host.store("hpfs_chgguidebase").get(2);
        assertEquals("00001", guide.getString("number"));
        assertEquals("新调动", guide.getDynamicObject("chgaction").getString("name"));
        assertEquals("00001_BACK", guide.getDynamicObject("chgaction").getString("backaction.number"));
        // The guide's action and the action of its rule are the same record; the action also has a
        // back action numbered 00001_BACK.
        assertEquals(guide.getLong("chgaction.id"), guide.getLong("chgrule.chgaction.id"));
        List<String> rules = rules();
        // Position is mapped with an empty limittype; postype on T01 has limittype "1" and no
        // value; T02 fixes postype at "1" with limittype "0".
        assertEquals("[T01:position::hdm_transferbill.aposition:, T01:postype:1:.:null, T02:postype:0:.:1]", rules.toString());
        assertEquals(4, host.store("hbss_action").size());

        list.select(guide.getPkValue());
        list.op("modify");
        wizard = host.current();
        // step1to3 skips step 2; the stored mapping is loaded back into the field page.
        wizard.op("step1to3");
        assertEquals("aposition", field().getModel().getValue("combo-position"));
        field().set("combo-position", "bposition");
        // Updating keeps both the guide count and the action count, and changes only aposition to
        // bposition in the rule rows.
        wizard.op("finishupdate");
        assertEquals(3, host.store("hpfs_chgguidebase").size());
        assertEquals(4, host.store("hbss_action").size());
        assertEquals(rules.toString().replace("aposition", "bposition"), rules().toString());
    }

    @Test
    void storedGuideWhoseRowsHaveNoLimitTypeIsRenamed() {
        // Renaming stored guide 1101 also renames its action, while row 922 keeps an empty
        // limittype instead of gaining one.
        list.select(1101L);
        list.op("modify");
        Page wizard = host.current();
        wizard.set("name", "调动指引2");
        wizard.op("step1to3");
        wizard.op("finishupdate");
        assertTrue(logged("[hpfs_chgguidebase] success: 保存成功！"));
        assertEquals("", host.store("hpfs_chgconfigentry").stream().filter(r -> r.getLong("id") == 922L)
            .findFirst().get().getString("limittype"));
        assertEquals("调动指引2", host.store("hbss_action").get(0).getString("name"));
    }

    @Test
    void unsetRequiredTacticOrClashingNameStopsTheSave() {
        // Finishing without visiting T02 reports the required group on the tree page; the wizard
        // stays open and nothing is stored.
        Page wizard = step3("1");
        wizard.op("finishadd");
        assertTrue(logged("[hpfs_chgguidelefttree] error: 请检查以下信息组的必填字段：新任职 "));
        assertEquals(wizard, host.current());
        assertEquals(2, host.store("hpfs_chgguidebase").size());
        assertTrue(rules().isEmpty());

        // clash.json adds an action whose name collides with the new guide, so after T02 is
        // visited the save fails on the name check, and no guide, action or rule is written.
        host.data("guide/clash.json");
        tree().click("left_tactic_t02");
        wizard.op("finishadd");
        assertTrue(logged("[hpfs_chgguidelefttree] error: name exists hbss action"));
        assertEquals(2, host.store("hpfs_chgguidebase").size());
        assertEquals(3, host.store("hbss_action").size());
        assertTrue(rules().isEmpty());
        // the failed save keeps the wizard open; switching labels afterwards only caches
        assertEquals(wizard, host.current());
        assertFalse(logged("[hpfs_chgguidebase] success: 保存成功！"));
        // After the failed save, a label click only records currLabelLeftTree and does not retry
        // the save: the name error is still journalled once.
        tree().click("left_tactic_t01");
        assertEquals("left_tactic_t01", tree().getPageCache().get("currLabelLeftTree"));
        assertEquals(1, host.journal().stream().filter("[hpfs_chgguidelefttree] error: name exists hbss action"::equals).count());
    }

    @Test
    void autoMatchSetsMatchingFieldsAndAsksBeforeClosing() {
        step3("1");
        // Matching targets hrpi_empposorgrel. Changing the source and closing asks first; confirm
        // then applies the match.
        field().op("match");
        Page match = host.current();
        assertEquals("hrpi_empposorgrel", match.getModel().getDataEntity().getString("targetenrity.id"));
        match.set("sourceenrity", "hdm_transferbill");
        match.close();
        assertTrue(logged("[hpfs_chgguidematch] confirm: 检测到您有更改内容，是否不保存直接退出？若直接退出，将丢失这些更改。 [直接退出, 返回编辑]"));
        match.op("confirm");
        match.close();
        Page field = field();
        // isprimary matches exactly (check icon), position is filled with aposition under a
        // warning icon, and description finds no match, so it stays empty with its icon shown.
        assertEquals("isprimary", field.getModel().getValue("combo-isprimary"));
        assertEquals("aposition", field.getModel().getValue("combo-position"));
        assertEquals("", field.getModel().getValue("combo-description"));
        assertTrue(loggedStart("[hpfs_chgguidefield] redrawn matchicon-isprimary: {\"fontClass\":\"kdfont kdfont-gouxuan\""));
        assertTrue(loggedStart("[hpfs_chgguidefield] redrawn matchicon-position: {\"fontClass\":\"kdfont kdfont-zhuangtai_jingshi\""));
        assertTrue(field.isVisible("matchicon-description"));
    }

    @Test
    void batchProcessSetsChosenFieldsToSourceThreeAndAsksBeforeClosing() {
        // Batch process needs carrier "2". The first dialog is discarded with Yes, so description
        // keeps source "4"; the second confirms and sets both chosen fields to "3", which hides
        // the fixed value again.
        step3("2");
        field().set("sourcecombo-description", "4");
        field().op("batchprocess");
        Page batch = host.current();
        assertTrue(loggedStart("[hpfs_chgguidebatchprocess] items targetfield: "));
        batch.set("targetfield", "description,isprimary");
        batch.close();
        assertTrue(logged("[hpfs_chgguidebatchprocess] confirm: 检测到您有更改内容，是否不保存直接退出？若直接退出，将丢失这些更改。 [直接退出, 返回编辑]"));
        batch.answer(MessageBoxResult.Yes);
        assertEquals("4", field().getModel().getValue("sourcecombo-description"));
        field().op("batchprocess");
        host.current().set("targetfield", "description,isprimary");
        host.current().op("confirm");
        host.current().close();
        assertEquals("3", field().getModel().getValue("sourcecombo-description"));
        assertEquals("3", field().getModel().getValue("sourcecombo-isprimary"));
        assertFalse(field().isVisible("fixedval-description"));
    }
}
