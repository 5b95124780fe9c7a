/*
 * Exercises the unmark plug-in on tax data basic rows together with their person declare records.
 * The unmark helper splices options, basic rows, records and selected ids into one case on the two
 * tax files of this class's FILES. A passing row has its declare status reset and its record
 * cleared; a refused row keeps everything and gets a message prefixed with its file number. Each
 * test checks the per-row messages and then the stored statuses, so a maintainer can see which
 * rule stopped which row.
 */
package kd.sit.itc.opplugin;

import static kd.sit.itc.opplugin.SubInfoSaveTest.assertMessages;
import static kd.sit.itc.opplugin.SubInfoSaveTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.OperationRunner;

/** Undo the declared mark of tax data basic rows and reset their declare records. */
class TaxDataUnmarkTest {
    /**
     * File numbers F1 and F2 appear at the start of each message; file 11 has taxstatus 0 and file
     * 10 has 1.
     */
    static final String FILES = """
            "itc_taxfile":[{"id":10,"boid":10,"number":"F1","taxstatus":"1"},
              {"id":11,"boid":11,"number":"F2","taxstatus":"0"}]""";

    /**
     * Each argument is a bare JSON fragment: options without braces, basic rows and records
     * comma-joined without brackets, and the selected ids.
     */
    static OperationRunner.Result unmark(String options, String basics, String records, String rows) {
        return run("itc_taxdatabasic", "unmark", "taxdata.TaxDataBasicUmmarkOp", """
                "type":"donothing","options":{%s},
                "data":{%s,"itc_taxdatabasic":[%s],"itc_persondeclarerecord":[%s]},"rows":[%s]"""
                .formatted(options, FILES, basics, records, rows));
    }

    /**
     * The January 2024 task period used by the first two tests.
     */
    static final String PERIOD = "\"taxstartdate\":\"2024-01-01\",\"taxenddate\":\"2024-01-31\"";

    @Test
    void unmark() {
        // Record 5's declare month 2024-01-31 is the period's last day and counts as inside it;
        // basic row 2 has declarestatus 0.
        var r = unmark(PERIOD, """
                {"id":1,"taxfile":10,"declarestatus":"1"},{"id":2,"taxfile":11,"declarestatus":"0"}""", """
                {"id":5,"taxdatabasicid":1,"declaremonth":"2024-01-31","declarestatus":"1","declareway":"1"},
                {"id":6,"taxdatabasicid":2,"declaremonth":"2024-01-15","declarestatus":"1","declareway":"1"}""",
                "{\"id\":1},{\"id\":2}");
        // Basic row 2 is refused for not being declared, with F2 in front.
        assertMessages(r, List.of(), List.of("档案编号F2：撤销标记报送失败，请选择报送状态为“已报送”的记录。"));
        Map<String, Object> basic = OpCase.row("itc_taxdatabasic", 1);
        assertEquals("0", basic.get("declarestatus"));
        // The undo also records the case user 1 as modifier and sets a modify time.
        assertEquals(1L, basic.get("modifier"));
        assertNotNull(basic.get("modifytime"));
        Map<String, Object> record = OpCase.row("itc_persondeclarerecord", 5);
        // Record 5 loses its declare month.
        assertNull(record.get("declaremonth"));
        // Its status goes to 0 and its way to an empty string.
        assertEquals(List.of("0", ""), List.of(record.get("declarestatus"), record.get("declareway")));
        // Record 6 belongs to the refused row 2 and keeps status 1.
        assertEquals("1", OpCase.row("itc_persondeclarerecord", 6).get("declarestatus"));
    }

    @Test
    void rowRules() {
        // Row 1's record month 2023-12-31 is before the period; row 2 has no record; rows 3 to 5
        // are blocked by bizstatus 1, preparestatus 1 and srcrefnum 2; row 6 passes although its
        // bizstatus and preparestatus are also 1, with file 11 and srcrefnum 0.
        var r = unmark(PERIOD, """
                {"id":1,"taxfile":10,"declarestatus":"1"},{"id":2,"taxfile":10,"declarestatus":"1"},
                {"id":3,"taxfile":10,"declarestatus":"1","bizstatus":"1"},
                {"id":4,"taxfile":10,"declarestatus":"1","preparestatus":"1"},
                {"id":5,"taxfile":10,"declarestatus":"1","srcrefnum":"2"},
                {"id":6,"taxfile":11,"declarestatus":"1","bizstatus":"1","preparestatus":"1","srcrefnum":"0"}""", """
                {"id":11,"taxdatabasicid":1,"declaremonth":"2023-12-31"},{"id":13,"taxdatabasicid":3,"declaremonth":"2024-01-01"},
                {"id":14,"taxdatabasicid":4,"declaremonth":"2024-01-01"},{"id":15,"taxdatabasicid":5,"declaremonth":"2024-01-01"},
                {"id":16,"taxdatabasicid":6,"declaremonth":"2024-01-01"}""",
                "{\"id\":1},{\"id\":2},{\"id\":3},{\"id\":4},{\"id\":5},{\"id\":6}");
        String period = "撤销标记报送失败，请选择本期变动的记录。";
        assertMessages(r, List.of("档案编号F1：" + period), List.of("档案编号F1：" + period),
                List.of("档案编号F1：已导入专项附加扣除数据的记录，不允许撤销标记报送。"),
                List.of("档案编号F1：已数据准备完成的记录，不允许撤销标记报送。"),
                List.of("档案编号F1：已导入算薪数据，不允许撤销标记报送。"), List.of());
        // Only row 6 ends with declarestatus 0; every refused row keeps 1.
        assertEquals(List.of("1", "1", "1", "1", "1", "0"), OpCase.column("itc_taxdatabasic", "declarestatus"));
    }

    @Test
    void taskPeriodOptions() {
        String basics = "{\"id\":1,\"taxfile\":10,\"declarestatus\":\"1\"}";
        String record = "{\"id\":5,\"taxdatabasicid\":1,\"declaremonth\":\"2024-01-15\"}";
        // taxenddate is missing, so the row is refused for empty task dates.
        var r = unmark("\"taxstartdate\":\"2024-01-01\"", basics, record, "{\"id\":1}");
        assertMessages(r, List.of("档案编号F1：个税任务起止日期存在空值，无法撤销标记报送。"));
        // The row keeps declarestatus 1.
        assertEquals("1", OpCase.row("itc_taxdatabasic", 1).get("declarestatus"));

        // 2024-02-30 is not a real date; the row gets a message, not a run failure, since
        // assertMessages also requires a null failure.
        r = unmark("\"taxstartdate\":\"2024-01-01\",\"taxenddate\":\"2024-02-30\"", basics, record, "{\"id\":1}");
        assertMessages(r, List.of("字符串转日期异常。"));
        assertEquals("1", OpCase.row("itc_taxdatabasic", 1).get("declarestatus"));
    }
}
