/*
 * Drives TaxFileSaveOp through OpCase with the save and saveafteraudit operations. Each test
 * checks the messages for each row and the stored itc_taxfile and sub-info rows afterwards. A test
 * seeds data tables, then lists rows: a row with an id selects a stored file, and a row without
 * one adds a new file. Options such as status, src, outerInfo and bsed are optional. Results are
 * read back through the TaxFileRows helpers and OpCase, so a failed row shows both as a message
 * and as a row that was left unwritten.
 */
package kd.sit.itc.opplugin;

import static kd.sit.itc.opplugin.TaxFileRows.byNumber;
import static kd.sit.itc.opplugin.TaxFileRows.file;
import static kd.sit.itc.opplugin.TaxFileRows.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import host.OperationRunner.Result;
import org.junit.jupiter.api.Test;

/** TaxFileSaveOp: adding, status C and saveafteraudit, and the business key and sub-info date rules of every save. */
class TaxFileSaveTest {
    /**
     * Expected message when a second current, non-abandoned file has the same person, tax region
     * and tax unit. Used in addOnPage and in both runs of businessKey.
     */
    static final String KEY = "同一个人员，不允许个税管理属地相同、纳税单位相同的个税档案存在。";

    @Test
    void addOnPage() {
        // Six new rows. F100 for person 101 passes. F101 clashes with stored file 10 on person,
        // region and unit. F010 repeats a stored number. The empty number is refused. Person 103
        // has iit_person data yet gets two messages about missing person info. The last F100
        // repeats the first row's number, so numbers are checked within the batch too.
        Result r = OpCase.run("""
                {"user":1,"entity":"itc_taxfile","operation":"save","type":"save",
                 "plugins":["kd.sit.itc.opplugin.web.tax.TaxFileSaveOp"],
                 "data":{"itc_taxfile":[{"id":10,"boid":10,"number":"F010","person":100,"taxregion":1000001,"taxunit":2001,"status":"C","iscurrentversion":true}],
                  "hrpi_person":[{"id":103,"name":"赵六","number":"E103"}],
                  "iit_person":[{"id":143,"person":103,"name":"赵六","credentialstype":1010,"credentialsnum":"110101199404044567",
                   "nationality":1000001,"gender":"1","birthday":"1994-04-04","startdate":"2020-01-01"}]},
                 "rows":[{"number":"F100","person":101,"taxregion":1000001,"taxunit":2001,"status":"A","iscurrentversion":true},
                  {"number":"F101","person":100,"taxregion":1000001,"taxunit":2001,"status":"A","iscurrentversion":true},
                  {"number":"F010","person":102,"status":"A","iscurrentversion":true},
                  {"number":"","person":101,"status":"A","iscurrentversion":true},
                  {"number":"F102","person":103,"status":"A","iscurrentversion":true},
                  {"number":"F100","person":100,"status":"A","iscurrentversion":true}]}
                """);
        assertEquals(List.of(List.of(), List.of(KEY), List.of("编码“F010”已存在。"), List.of("档案编号不能为空"),
                List.of("人员没有证件、国籍及任职信息，请检查人员信息。", "人员无主任职，请检查人员信息。"), List.of("编码“F100”已存在。")), r.messages());
        // Only stored file 10 and the new F100 remain, because every other row failed.
        assertEquals(2, OpCase.rows("itc_taxfile").size());
        Map<String, Object> added = byNumber("F100");
        // A new file gets a boid equal to its own id.
        assertEquals(added.get("id"), added.get("boid"));
        // person's credential, nationality and primary employment, and the matching tax credential type
        assertEquals(List.of(111L, 121L, 131L, 3001L), values(added, "percre", "pernontsprop", "empposorgrel", "taxcrdltype"));
    }

    @Test
    void saveWithStatusCIsRefusedByTheLicence() {
        // With option status C, both the new row and the edit of file 10 set taxstatus 1, and both
        // receive the licence refusal.
        Result r = OpCase.run("""
                {"user":1,"entity":"itc_taxfile","operation":"save","type":"save",
                 "plugins":["kd.sit.itc.opplugin.web.tax.TaxFileSaveOp"],"options":{"status":"C"},
                 "data":{"itc_taxfile":[{"id":10,"boid":10,"number":"F010","person":100,"status":"C","taxstatus":"0","iscurrentversion":true}]},
                 "rows":[{"number":"F100","person":101,"status":"A","taxstatus":"1","iscurrentversion":true},{"id":10,"taxstatus":"1"}]}
                """);
        List<String> refused = List.of("没有计税证书许可，不能为人员申请或使用计税证书。");
        assertEquals(List.of(refused, refused), r.messages());
        // Neither row is written: the table still holds one file, and file 10 keeps taxstatus 0.
        assertEquals(1, OpCase.rows("itc_taxfile").size());
        assertEquals("0", file(10).get("taxstatus"));
    }

    @Test
    void saveAfterAuditStoresSubInfoFromTheApi() {
        // outerInfo is keyed by file id and then by sub-table name. File 10 gets a new contact
        // from 2024-03-01, and file 11 names a table that does not exist.
        Result r = OpCase.run("""
                {"user":1,"entity":"itc_taxfile","operation":"saveafteraudit","type":"save",
                 "plugins":["kd.sit.itc.opplugin.web.tax.TaxFileSaveOp"],
                 "options":{"src":"SYNAPI","outerInfo":{"10":{"itc_taxcontact":{"phone":"13700000000","bsed":"2024-03-01"}},"11":{"itc_nosuch":{}}}},
                 "data":{"itc_taxfile":[
                  {"id":10,"boid":10,"number":"F010","person":100,"status":"C","taxstatus":"1","datastatus":"1","iscurrentversion":true,"bsed":"2024-01-01"},
                  {"id":11,"boid":11,"number":"F011","person":101,"status":"C","taxstatus":"1","datastatus":"1","iscurrentversion":true,"bsed":"2024-01-01"},
                  {"id":12,"boid":12,"number":"F012","person":102,"status":"B","taxstatus":"1","datastatus":"1","iscurrentversion":true,"bsed":"2024-01-01"}],
                  "itc_taxcontact":[{"id":700,"taxfile":10,"bsed":"2024-01-01","bsled":"2999-12-31","datastatus":"1","iscurrentversion":true,"phone":"13900000000"}]},
                 "rows":[{"id":10},{"id":11,"taxunit":2001},{"id":12,"taxstatus":"0"}]}
                """);
        // File 12 has status B, so setting its taxstatus to 0 is refused like any stop-tax change.
        assertEquals(List.of(List.of(), List.of("itc_nosuch不是个税档案的子表。"),
                List.of("档案状态为暂存或已提交或已废弃，不允许停止算税。")), r.messages());
        // The stored contact 700 now ends the day before the new one takes effect. Since 2024 is a
        // leap year, that day is 2024-02-29, and 700 is no longer the current version.
        assertEquals(List.of("2024-01-01", "2024-02-29", false),
                values(OpCase.row("itc_taxcontact", 700), "bsed", "bsled", "iscurrentversion"));
        // The new contact is found as the only row whose id is not 700.
        Map<String, Object> contact = OpCase.rows("itc_taxcontact").stream().filter(c -> !c.get("id").equals(700L)).findFirst().orElseThrow();
        assertEquals(List.of(10L, "13700000000", "2024-03-01", "2999-12-31", true),
                values(contact, "taxfile", "phone", "bsed", "bsled", "iscurrentversion"));
        // File 11's taxunit change is not stored, because its row failed on the unknown sub-table.
        assertNull(file(11).get("taxunit"));
        // File 12 keeps taxstatus 1 after the refusal.
        assertEquals("1", file(12).get("taxstatus"));
    }

    /** Same person, tax region and tax unit: only current, not abandoned files count, and the batch itself. */
    @Test
    void businessKey() {
        // F100 passes because stored file 10 has status E. F101 passes because stored file 11 is
        // not the current version. F102 clashes with F101 in the same batch. F103 has no tax unit,
        // so its key differs.
        Result r = OpCase.run("""
                {"user":1,"entity":"itc_taxfile","operation":"save","type":"save",
                 "plugins":["kd.sit.itc.opplugin.web.tax.TaxFileSaveOp"],
                 "data":{"itc_taxfile":[
                  {"id":10,"boid":10,"number":"F010","person":100,"taxregion":1000001,"taxunit":2001,"status":"E","iscurrentversion":true},
                  {"id":11,"boid":11,"number":"F011","person":101,"taxregion":1000001,"taxunit":2001,"status":"C","iscurrentversion":false}]},
                 "rows":[{"number":"F100","person":100,"taxregion":1000001,"taxunit":2001,"status":"A","iscurrentversion":true},
                  {"number":"F101","person":101,"taxregion":1000001,"taxunit":2001,"status":"A","iscurrentversion":true},
                  {"number":"F102","person":101,"taxregion":1000001,"taxunit":2001,"status":"A","iscurrentversion":true},
                  {"number":"F103","person":101,"taxregion":1000001,"status":"A","iscurrentversion":true}]}
                """);
        assertEquals(List.of(List.of(), List.of(), List.of(KEY), List.of()), r.messages());
        // F102 is the only row that is missing from the stored numbers.
        assertEquals(List.of("F010", "F011", "F100", "F101", "F103"), OpCase.column("itc_taxfile", "number"));
        // new files from the api have no id or boid yet while they are checked
        r = OpCase.run("""
                {"user":1,"entity":"itc_taxfile","operation":"saveafteraudit","type":"save",
                 "plugins":["kd.sit.itc.opplugin.web.tax.TaxFileSaveOp"],
                 "rows":[{"number":"F100","person":101,"taxregion":1000001,"taxunit":2001,"status":"A","iscurrentversion":true},
                  {"number":"F101","person":101,"taxregion":1000001,"taxunit":2001,"status":"A","iscurrentversion":true}]}
                """);
        // Only the second row is refused, even though neither row has an id or boid.
        assertEquals(List.of(List.of(), List.of(KEY)), r.messages());
    }

    /** Sub-info of a draft file (given or stored) may not take effect before the file; same day passes. */
    @Test
    void subInfoNotBeforeTheFile() {
        // File 10's employment starts 2023-12-31, one day before the file, and fails. File 11's
        // contact starts on the file's own date and passes. File 12 has status B, so its earlier
        // contact passes. File 13 fails on its stored bank card dated 2023-06-01.
        Result r = OpCase.run("""
                {"user":1,"entity":"itc_taxfile","operation":"save","type":"save",
                 "plugins":["kd.sit.itc.opplugin.web.tax.TaxFileSaveOp"],
                 "options":{"outerInfo":{"10":{"itc_employment":{"bsed":"2023-12-31"}},
                  "11":{"itc_taxcontact":{"phone":"13700000000","bsed":"2024-01-01"}},"12":{"itc_taxcontact":{"phone":"13700000000","bsed":"2023-12-01"}}}},
                 "data":{"itc_taxfile":[{"id":10,"boid":10,"number":"F010","person":100,"status":"A","iscurrentversion":true,"bsed":"2024-01-01"},
                  {"id":11,"boid":11,"number":"F011","person":101,"status":"A","iscurrentversion":true,"bsed":"2024-01-01"},
                  {"id":12,"boid":12,"number":"F012","person":102,"status":"B","iscurrentversion":true,"bsed":"2024-01-01"},
                  {"id":13,"boid":13,"number":"F013","person":100,"status":"A","iscurrentversion":true,"bsed":"2024-01-01"}],
                  "itc_bankcard":[{"id":900,"taxfile":13,"bsed":"2023-06-01","datastatus":"1"}]},
                 "rows":[{"id":10},{"id":11},{"id":12},{"id":13}]}
                """);
        assertEquals(List.of(List.of("任职受雇从业信息的生效日期不能早于档案的最早生效日期。"), List.of(), List.of(),
                List.of("银行卡信息的生效日期不能早于档案的最早生效日期。")), r.messages());
        // Nothing from the failed employment is stored, while the contacts of files 11 and 12 are.
        assertEquals(List.of(), OpCase.rows("itc_employment"));
        assertEquals(Arrays.asList(11L, 12L), OpCase.column("itc_taxcontact", "taxfile"));
    }
}
