/*
 * Runs save and delete operations on accumulated results against a shared fixture of a country,
 * accumulators and three tax files. Each case then checks the messages given to each request row
 * and what remains stored. The fixture string is spliced into every request with formatted.
 */
package kd.sit.itc.opplugin;

import static kd.sit.itc.opplugin.SubInfoSaveTest.assertMessages;
import static kd.sit.itc.opplugin.SubInfoSaveTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Accumulated results. */
class AccResultTest {
    /**
     * File 10 meets every save rule; file 11 is untaxed, has no tax unit and lies in country
     * 1000002; file 12 is taxed with a unit but has no region. Accumulator 2 has no country.
     */
    static final String DATA = """
            "bd_country":[{"id":1000002,"name":"X"}],
            "sitbs_accumulator":[{"id":1,"name":"累计收入","country":1000001},{"id":2,"name":"无国家"}],
            "itc_taxfile":[{"id":10,"boid":10,"number":"F1","taxstatus":"1","taxunit":2001,"taxregion":1000001},
              {"id":11,"boid":11,"number":"F2","taxstatus":"0","taxregion":1000002},
              {"id":12,"boid":12,"number":"F3","taxstatus":"1","taxunit":2001}]""";

    @Test
    void save() {
        // The second row has no tax file, so it gets only the first message and is not saved; the
        // first row, for file 10, is the only one stored.
        var r = run("itc_accresult", "save", "accresult.AccResultSaveOp", """
                "data":{%s},"rows":[{"taxfile":10,"accumulator":1,"accvalue":12.5},{"accumulator":1}]""".formatted(DATA));
        assertMessages(r, List.of(), List.of("请填写“个税档案”。"));
        assertEquals(List.of(10L), OpCase.column("itc_accresult", "taxfile"));
    }

    @Test
    void saveRules() {
        var r = run("itc_accresult", "save", "accresult.AccResultSaveOp", """
                "data":{%s},"rows":[{"taxfile":11,"accumulator":1},{"taxfile":12,"accumulator":2}]""".formatted(DATA));
        String region = "个税档案的个税管理属地与累计器的国家或地区不一致。";
        // Row one (file 11, accumulator 1) breaks all three rules; row two (file 12, accumulator
        // 2) breaks only the region rule because both ids are 0.
        assertMessages(r, List.of("个税档案未计税，不允许保存累计结果。", "个税档案未填写纳税单位，不允许保存累计结果。", region),
                List.of(region));
        assertEquals(List.of(), OpCase.rows("itc_accresult"));
    }

    @Test
    void delete() {
        // Deleting 30 and 31: 31 has instancenum 2 and is refused, while 30 goes with its details
        // 40 and 42; result 32 and detail 43 were never targeted.
        var r = run("itc_accresult", "delete", "accresult.AccResultDeleteOp", """
                "data":{%s,"itc_accresult":[{"id":30,"taxfile":10,"accumulator":1},
                  {"id":31,"taxfile":10,"accumulator":1,"instancenum":2},{"id":32,"taxfile":11,"accumulator":1}],
                  "itc_accdetail":[{"id":40,"accresult":30},{"id":41,"accresult":31},{"id":42,"accresult":30},
                  {"id":43,"accresult":32}]},
                "rows":[{"id":30},{"id":31}]""".formatted(DATA));
        assertMessages(r, List.of(), List.of("个税档案“F1”的累计器“累计收入”的累计结果已被计算实例引用，不允许删除。"));
        assertEquals(List.of(31L, 32L), OpCase.column("itc_accresult", "id"));
        assertEquals(List.of(41L, 43L), OpCase.column("itc_accdetail", "id"));
    }
}
