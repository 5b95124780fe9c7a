/*
 * Runs tax file imports through the import plug-in followed by the save plug-in with
 * ITCFILE_ACTIONWAY 2, and checks the per-row messages, the stored files and versions, the contact
 * built from outer info, and the serial of code rule 9001. importRows builds the case for tests
 * that only vary user, data and rows. The common import test uses a different plug-in and its
 * action option to show when a run is cancelled. The last test adds data permissions for a user
 * who is not a super user.
 */
package kd.sit.itc.opplugin;

import static kd.sit.itc.opplugin.TaxFileRows.byNumber;
import static kd.sit.itc.opplugin.TaxFileRows.file;
import static kd.sit.itc.opplugin.TaxFileRows.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import host.OperationRunner.Result;
import org.junit.jupiter.api.Test;

/** Importing tax files; numbers from the code rule and the data permission of imports. */
class TaxFileImportTest {

    /**
     * rest supplies user, data and rows after the options and plugins, starting with a key; the
     * helper adds the closing brace.
     */
    static Result importRows(String rest) {
        return OpCase.run("""
                {"entity":"itc_taxfile","operation":"save","type":"save","options":{"ITCFILE_ACTIONWAY":"2"},
                 "plugins":["kd.sit.itc.opplugin.web.tax.TaxFileImportOp","kd.sit.itc.opplugin.web.tax.TaxFileSaveOp"],
                """ + rest + "}");
    }

    /**
     * Issued numbers advance this serial: one TF0001 in importFiles leaves it at 2.
     */
    static Object nextSerial() {
        return OpCase.row("bos_coderule", 9001).get("nextserial");
    }

    @Test
    void importFiles() {
        // Row 1 is a new 2025-01-01 version of F010; row 2 a new file for E101; row 3 has unknown
        // E999; row 4 dates F010 at 2023-06-01, before its current 2024-01-01; row 5 gives a name
        // that does not match E102.
        Result r = OpCase.run("""
                {"user":1,"entity":"itc_taxfile","operation":"save","type":"save",
                 "plugins":["kd.sit.itc.opplugin.web.tax.TaxFileImportOp","kd.sit.itc.opplugin.web.tax.TaxFileSaveOp"],
                 "options":{"ITCFILE_ACTIONWAY":"2","outerInfo":{"10":{"itc_taxcontact":{"phone":"13700000000"}}}},
                 "data":{"itc_taxfile":[
                  {"id":10,"boid":10,"number":"F010","person":100,"taxregion":1000001,"taxunit":2001,"status":"C","datastatus":"1","iscurrentversion":true,"bsed":"2024-01-01","bsled":"2999-12-31"},
                  {"id":11,"boid":10,"number":"F010","person":100,"taxregion":1000001,"taxunit":2001,"status":"C","datastatus":"1","bsed":"2024-01-01","bsled":"2999-12-31"}]},
                 "rows":[{"number":"F010","personnumber":"E100","taxunit":2001,"bsed":"2025-01-01"},
                  {"personnumber":"E101","taxunit":2001,"bsed":"2024-03-01"},
                  {"personnumber":"E999","bsed":"2024-03-01"},
                  {"number":"F010","personnumber":"E100","taxunit":2001,"bsed":"2023-06-01"},
                  {"personnumber":"E102","personname":"王八","bsed":"2024-03-01"}]}
                """);
        List<List<String>> m = r.messages();
        // Rows 1 and 2 pass.
        assertEquals(List.of(List.of(), List.of()), m.subList(0, 2));
        // Row 3 gets two messages: no person, and no primary assignment.
        assertEquals(List.of("没有人员信息。", "人员无主任职，请检查人员信息。"), m.get(2));
        assertEquals(List.of("档案“F010”的生效日期须晚于其当前版本的生效日期2024-01-01。"), m.get(3));
        assertEquals(List.of("工号对应的姓名和填写的姓名不一致。"), m.get(4));
        // a new file: person by work number, defaults, a number from the code rule
        Map<String, Object> added = byNumber("TF0001");
        // The new file takes person 101 for E101 and its own id as boid, is current with status A,
        // runs to 2999-12-31 and gets taxregion 1000001 though the row set none.
        assertEquals(List.of(101L, added.get("id"), true, "A", "2999-12-31", 1000001L),
                values(added, "person", "boid", "iscurrentversion", "status", "bsled", "taxregion"));
        // TF0001 was issued and the next serial is 2.
        assertEquals(2, nextSerial());
        // a new version of file 10: the one before ends the day before, the current row takes its values
        List<Map<String, Object>> versions = OpCase.rows("itc_taxfile").stream().filter(f -> f.get("boid").equals(10L)).toList();
        // File 10 had two rows under boid 10, and the new version adds a third.
        assertEquals(3, versions.size());
        // Row 11, the version before, now ends 2024-12-31, the day before 2025-01-01.
        assertEquals(List.of("2024-01-01", "2024-12-31"), values(file(11), "bsed", "bsled"));
        // The current row 10 takes the new bsed and stays current.
        assertEquals(List.of("2025-01-01", true), values(file(10), "bsed", "iscurrentversion"));
        // The added row runs to 2999-12-31, is not current, has datastatus 1 and sourcevid 10, the
        // current row's id.
        assertEquals(List.of("2025-01-01", "2999-12-31", false, "1", 10L),
                values(versions.get(2), "bsed", "bsled", "iscurrentversion", "datastatus", "sourcevid"));
        // outerInfo for file 10 becomes a contact row with the new version's bsed 2025-01-01.
        assertEquals(List.of(10L, "13700000000", "2025-01-01"),
                values(OpCase.rows("itc_taxcontact").get(0), "taxfile", "phone", "bsed"));
    }

    @Test
    void commonImportCancelsOnAction1() {
        // Row 1 adds file F100; row 2 sets file 10 to status B.
        String rest = """
                "data":{"itc_taxfile":[{"id":10,"boid":10,"number":"F010","person":100,"status":"A","bsled":"2999-12-31"}]},
                 "rows":[{"number":"F100","person":101},{"id":10,"status":"B"}]}""";
        String head = """
                {"user":1,"entity":"itc_taxfile","operation":"save","type":"save",
                 "plugins":["kd.sit.itc.opplugin.web.tax.TaxFileCommonImportOp"],"options":{"action":"%s"},""";
        // Action 1 cancels the run, leaving file 10 at A.
        assertTrue(OpCase.run(head.formatted("1") + rest).cancelled());
        assertEquals(List.of("A"), OpCase.column("itc_taxfile", "status"));
        // With action 0 the run goes through.
        assertFalse(OpCase.run(head.formatted("0") + rest).cancelled());
        // File 10 becomes B and the new file is stored with an empty status.
        assertEquals(List.of("B", ""), OpCase.column("itc_taxfile", "status"));
    }

    /**
     * An empty number or one of the rule's form gets the rule's next number (and must then be free); any other
     * number is kept; only current versions hold a number. Without a rule an empty number is refused.
     */
    @Test
    void numbers() {
        // Row 1 has no number and gets TF0001; row 2's TF0099 has the rule's form; row 3's X011
        // matches only row 11, which is not a current version.
        Result r = importRows("""
                "user":1,"data":{"itc_taxfile":[{"id":10,"boid":10,"number":"TF0002","person":100,"status":"C","iscurrentversion":true},
                  {"id":11,"boid":10,"number":"X011","person":100,"status":"C"}]},
                 "rows":[{"personnumber":"E100","taxunit":2001},{"number":"TF0099","personnumber":"E101"},{"number":"X011","personnumber":"E102"}]""");
        // Row 2's number is replaced by the next rule number TF0002, which file 10 already holds,
        // so row 2 is refused; row 3 keeps X011.
        assertEquals(List.of(List.of(), List.of("编码规则生成的编码“TF0002”已被占用，请检查编码规则断号表并重试。"), List.of()),
                r.messages());
        // Stored: the two existing rows, row 1 as TF0001 and row 3 as X011.
        assertEquals(List.of("TF0002", "X011", "TF0001", "X011"), OpCase.column("itc_taxfile", "number"));
        // Row 1 resolves E100 to person 100 and row 3 E102 to 102.
        assertEquals(List.of(100L, 100L, 100L, 102L), OpCase.column("itc_taxfile", "person"));
        // The refused row still used serial 2, so the next serial is 3.
        assertEquals(3, nextSerial());

        // With this bos_coderule row in the data, tax files have no usable rule.
        r = importRows("""
                "user":1,"data":{"bos_coderule":[{"id":9001,"entitynumber":"none"}]},
                 "rows":[{"personnumber":"E100"},{"number":"X1","personnumber":"E101"}]""");
        // Row 1's empty number is refused; row 2 keeps its own X1.
        assertEquals(List.of(List.of("人员个税档案无可用的编码规则。"), List.of()), r.messages());
        assertEquals(List.of("X1"), OpCase.column("itc_taxfile", "number"));
    }

    /** A user who is not a super user imports only into permitted groups (of tax business) and tax units. */
    @Test
    void permission() {
        // Row 1 uses the permitted group 7 and unit 2001; row 2's group 8 is not permitted; group
        // 9 has no itc business type; unit 2002 is not permitted; row 5 edits file 10, which is in
        // status E.
        Result r = importRows("""
                "user":2,"data":{"bos_user":[{"id":2,"name":"clerk"}],
                  "perm_userdataperm":[{"id":1,"user":2,"permtype":"empgroup","dataid":7},{"id":2,"user":2,"permtype":"taxunit","dataid":2001}],
                  "hrpi_empgroup":[{"id":7,"number":"G7","businesstype":"itc"},{"id":8,"number":"G8","businesstype":"itc"},{"id":9,"number":"G9"}],
                  "sitbs_taxunit":[{"id":2002,"number":"TU02"}],
                  "itc_taxfile":[{"id":10,"boid":10,"number":"F010","person":100,"status":"E","iscurrentversion":true}]},
                 "rows":[{"personnumber":"E100","empgroup":7,"taxunit":2001},{"personnumber":"E101","empgroup":8},
                  {"personnumber":"E102","empgroup":9},{"personnumber":"E102","taxunit":2002},{"id":10,"empgroup":7}]""");
        assertEquals(List.of(List.of(), List.of("您没有该个税人员组“G8”的操作权限，请联系管理员。"),
                List.of("请填写所属业务类型为“个税管理”的个税人员组。"), List.of("您没有该纳税单位“TU02”的操作权限，请联系管理员。"),
                List.of("已废弃状态下的单据不允许修改")), r.messages());
        // Only row 1 is stored, taking TF0001, person 100 for E100 and group 7.
        assertEquals(List.of(100L, 7L), values(byNumber("TF0001"), "person", "empgroup"));
        // With file 10, the table holds two rows.
        assertEquals(2, OpCase.rows("itc_taxfile").size());
    }
}
