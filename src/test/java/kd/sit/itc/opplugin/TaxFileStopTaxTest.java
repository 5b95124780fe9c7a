/*
 * Checks the stop-tax path of TaxFileSaveOp: when option bsed is given, each selected file is
 * asked to stop calculating tax from that date. Tests seed files with employment, tax period, tax
 * task and raw-data rows, then run the save. They compare the messages for each row with the
 * stored taxstatus, bsed and bsled of each file and of its non-current versions. One test first
 * saves employment through EmploymentSaveOp, then passes the tables that run leaves
 * (OpCase.tables()) into the stop run, so the two operations are exercised in sequence.
 */
package kd.sit.itc.opplugin;

import static kd.sit.itc.opplugin.TaxFileRows.file;
import static kd.sit.itc.opplugin.TaxFileRows.values;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.LongStream;

import host.OperationRunner.Result;
import org.junit.jupiter.api.Test;

/** Stop tax calculation from a date (option bsed) with TaxFileSaveOp, and its rules. */
class TaxFileStopTaxTest {
    /**
     * Expected when a stopped file has no usable quit date or employment type to justify the stop.
     */
    static final String QUIT = "请先维护任职受雇从业信息中的离职日期。";

    @Test
    void stopTaxCalculation() {
        // Stop date 2024-06-01. File 10 quit on 2024-05-20, before that date, so it stops. File 11
        // has status B and is refused. File 12 quits on 2024-07-20, after the stop date, and is
        // refused.
        Result r = OpCase.run("""
                {"user":1,"entity":"itc_taxfile","operation":"save","type":"save",
                 "plugins":["kd.sit.itc.opplugin.web.tax.TaxFileSaveOp"],"options":{"bsed":"2024-06-01","skipValidateTaxRecord":"1"},
                 "data":{"itc_taxfile":[
                  {"id":10,"boid":10,"number":"F010","person":100,"status":"C","taxstatus":"1","datastatus":"1","iscurrentversion":true,"bsed":"2024-01-01","bsled":"2999-12-31"},
                  {"id":11,"boid":11,"number":"F011","person":101,"status":"B","taxstatus":"1","datastatus":"1","iscurrentversion":true,"bsed":"2024-01-01","bsled":"2999-12-31"},
                  {"id":12,"boid":12,"number":"F012","person":102,"status":"C","taxstatus":"1","datastatus":"1","iscurrentversion":true,"bsed":"2024-01-01","bsled":"2999-12-31"}],
                  "itc_employment":[{"id":800,"taxfile":10,"bsed":"2024-01-01","bsled":"2999-12-31","datastatus":"1","quitdate":"2024-05-20"},
                   {"id":802,"taxfile":12,"bsed":"2024-01-01","bsled":"2999-12-31","datastatus":"1","quitdate":"2024-07-20"}]},
                 "rows":[{"id":10},{"id":11},{"id":12}]}
                """);
        assertEquals(List.of(List.of(), List.of("档案状态为暂存或已提交或已废弃，不允许停止算税。"),
                List.of("停止算税的生效日期不能早于任职受雇从业信息的离职日期2024-07-20。")), r.messages());
        // the stop is a new version of file 10: the first one ends the day before, the current row takes its values
        assertEquals(List.of("0", "2024-06-01", "2999-12-31"), values(file(10), "taxstatus", "bsed", "bsled"));
        // versions returns the non-current rows of boid 10. The earlier version now ends
        // 2024-05-31, the day before the stop date, and keeps taxstatus 1.
        assertEquals(List.of(List.of("2024-01-01", "2024-05-31", "1"), List.of("2024-06-01", "2999-12-31", "0")),
                versions(10L).stream().map(v -> values(v, "bsed", "bsled", "taxstatus")).toList());
        // The refused file 12 keeps calculating tax from its original start date.
        assertEquals(List.of("1", "2024-01-01"), values(file(12), "taxstatus", "bsed"));
    }

    /** Employment saved through its own operation (bsled by the history model), then stop tax on that file. */
    @Test
    void employmentSavedThenStopTax() {
        // The employment row gives no bsled, so its end date comes from the save. Its quit date of
        // 2024-06-20 falls after the stop date used below.
        OpCase.run("""
                {"user":1,"entity":"itc_employment","operation":"save","plugins":["kd.sit.itc.opplugin.web.tax.EmploymentSaveOp"],
                 "data":{"itc_taxfile":[{"id":10,"boid":10,"number":"F010","person":100,"status":"C","taxstatus":"1",
                  "datastatus":"1","iscurrentversion":true,"bsed":"2024-01-01","bsled":"2999-12-31"}]},
                 "rows":[{"taxfile":10,"emptype":1010,"empdate":"2024-01-01","bsed":"2024-01-01","quitdate":"2024-06-20"}]}
                """);
        String stop = """
                {"user":1,"entity":"itc_taxfile","operation":"save","plugins":["kd.sit.itc.opplugin.web.tax.TaxFileSaveOp"],
                 "options":{"bsed":"2024-06-01","skipValidateTaxRecord":"1"},"data":%s,"rows":[{"id":10}]}""";
        // The stop request is filled with the tables left by the employment save, so it sees the
        // stored employment row.
        Result r = OpCase.run(stop.formatted(OpCase.tables()));
        assertEquals(List.of(List.of("停止算税的生效日期不能早于任职受雇从业信息的离职日期2024-06-20。")), r.messages());
        // The refused stop leaves file 10 unchanged.
        assertEquals(List.of("1", "2024-01-01"), values(file(10), "taxstatus", "bsed"));
    }

    /**
     * Returns the earlier, non-current versions that share a boid. The Boolean cast requires every
     * stored row to carry iscurrentversion, because a null cannot be unboxed.
     */
    static List<Map<String, Object>> versions(long boid) {
        return OpCase.rows("itc_taxfile").stream()
                .filter(f -> f.get("boid").equals(boid) && !(Boolean) f.get("iscurrentversion")).toList();
    }

    /**
     * The month must be after the first version's; a quit date (or employment type 1050) is needed and may
     * equal the date; raw data (not abandoned) in that month blocks; an API may not add a stopped file.
     */
    @Test
    void stopRules() {
        // File 10's first version starts in June 2024, the same month as the stop. File 11 has
        // type 1010 and no quit date. File 12 has type 1050 but raw data with status C in 202406.
        // File 13 quits on the stop date and its raw data has status E. File 14 has type 1050 and
        // no raw data. File 15 has no employment. F200 is a new file added through SYNAPI.
        Result r = OpCase.run("""
                {"user":1,"entity":"itc_taxfile","operation":"save","type":"save",
                 "plugins":["kd.sit.itc.opplugin.web.tax.TaxFileSaveOp"],"options":{"bsed":"2024-06-01","src":"SYNAPI"},
                 "data":{"itc_taxfile":[
                  {"id":10,"boid":10,"number":"F010","person":100,"status":"C","iscurrentversion":true,"bsed":"2024-06-10","datastatus":"1"},
                  {"id":11,"boid":11,"number":"F011","person":101,"status":"C","iscurrentversion":true,"bsed":"2024-01-01","datastatus":"1"},
                  {"id":12,"boid":12,"number":"F012","person":102,"status":"C","iscurrentversion":true,"bsed":"2024-01-01","datastatus":"1"},
                  {"id":13,"boid":13,"number":"F013","person":100,"status":"C","iscurrentversion":true,"bsed":"2024-01-01","datastatus":"1"},
                  {"id":14,"boid":14,"number":"F014","person":101,"status":"C","iscurrentversion":true,"bsed":"2024-01-01","datastatus":"1"},
                  {"id":15,"boid":15,"number":"F015","person":102,"status":"C","iscurrentversion":true,"bsed":"2024-01-01","datastatus":"1"}],
                  "itc_employment":[
                   {"id":801,"taxfile":11,"bsed":"2024-01-01","bsled":"2999-12-31","datastatus":"1","emptype":1010},
                   {"id":802,"taxfile":12,"bsed":"2024-01-01","bsled":"2999-12-31","datastatus":"1","emptype":1050},
                   {"id":803,"taxfile":13,"bsed":"2024-01-01","bsled":"2999-12-31","datastatus":"1","quitdate":"2024-06-01"},
                   {"id":804,"taxfile":14,"bsed":"2024-01-01","bsled":"2999-12-31","datastatus":"1","emptype":1050}],
                  "sitbs_taxperiod":[{"id":70,"perioddate":"2024-06-01"}],
                  "itc_taxtask":[{"id":71,"taxperiod":70,"taxstartdate":"2024-06-01","taxenddate":"2024-06-30"}],
                  "itc_taxrawdatabasic":[{"id":72,"taxtask":71,"yearmonth":202406,"taxfile":12,"status":"C"},
                   {"id":73,"taxtask":71,"yearmonth":202406,"taxfile":13,"status":"E"}]},
                 "rows":[{"id":10},{"id":11},{"id":12},{"id":13},{"id":14},{"id":15},
                  {"number":"F200","person":102,"taxregion":1000001,"iscurrentversion":true}]}
                """);
        List<List<String>> m = r.messages();
        assertEquals(List.of("停止算税生效日期所在年月须晚于档案第一个版本生效日期所在年月202406。"), m.get(0));
        assertEquals(List.of(QUIT), m.get(1));
        assertEquals(List.of("保存失败，停止算税生效日期所在的个税期间存在个税源数据记录。"), m.get(2));
        // Files 13 and 14 pass, and file 15, with no employment row, gets the quit-date message.
        assertEquals(List.of(List.of(), List.of(), List.of(QUIT)), m.subList(3, 6));
        // Only the first message of the new row is checked.
        assertEquals("新增档案的时候，不允许停止算税。", m.get(6).get(0));
        // Only files 13 and 14 switch to 0. The others read as empty because no taxstatus was
        // seeded for them.
        assertEquals(List.of("", "", "", "0", "0", ""),
                LongStream.rangeClosed(10, 15).mapToObj(id -> file(id).get("taxstatus")).toList());
    }

    @Test
    void aNewStoppedFileWithoutQuitDateGetsOnlyThatMessage() {
        // A new file saved with taxstatus 0 and no employment gets only the quit-date message, not
        // the new-file stop message.
        Result r = OpCase.run("""
                {"user":1,"entity":"itc_taxfile","operation":"save","type":"save",
                 "plugins":["kd.sit.itc.opplugin.web.tax.TaxFileSaveOp"],
                 "rows":[{"number":"F100","person":101,"status":"A","taxstatus":"0","bsed":"2024-01-01","iscurrentversion":true}]}
                """);
        assertEquals(List.of(List.of(QUIT)), r.messages());
    }
}
