/*
 * Runs the itc_taxtask save and delete operations through SubInfoSaveTest.run, each case seeding
 * tables under "data" and operating on "rows". It then asserts the per-row messages and the rows
 * left in the affected tables.
 */
package kd.sit.itc.opplugin;

import static kd.sit.itc.opplugin.SubInfoSaveTest.assertMessages;
import static kd.sit.itc.opplugin.SubInfoSaveTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Tax task save (category rule, unit list, snapshot) and delete (blocked, cascades). */
class TaxTaskTest {
    /**
     * Shared reference rows (categories 1 and 2, calc rule 3, tax units 5 and 6) spliced through
     * %s into each save case's data block. The two category names are the ones the expected
     * messages quote.
     */
    static final String BASE = """
            "sitbs_taxcategory":[{"id":1,"name":"工资薪金"},{"id":2,"name":"劳务"}],
            "sitbs_calrulebo":[{"id":3}],"sitbs_taxunit":[{"id":5},{"id":6}]""";

    /** taxtask id -> [taxcategory, taxdatanum] of each snapshot row. */
    static Map<Object, List<List<Object>>> snapshots() {
        // Groups snapshot rows by their task id, keeping table order inside each group. This lets
        // one assertEquals compare the whole snapshot table as pairs, for example {60=[[1, 7], [2,
        // 2]]}.
        return OpCase.rows("itc_taxtasksnapshot").stream().collect(Collectors.groupingBy(s -> s.get("taxtask"),
                Collectors.mapping(s -> List.of(s.get("taxcategory"), s.get("taxdatanum")), Collectors.toList())));
    }

    @Test
    void save() {
        // Row 0 edits stored task 60: it swaps unit 6 for unit 5 through taxtaskunitentry and
        // changes its category entries. Row 1 is a new type "1" task whose only entry, category 2,
        // has no calrulebo.
        var r = run("itc_taxtask", "save", "taxtask.TaxTaskSaveOp", """
                "data":{%s,"itc_taxtask":[{"id":60,"taxtasktype":"1","taxunitcol":[{"fbasedataid_id":6}],
                  "taxtaskcatgentry":[{"taxcategory":1,"calrulebo":3,"taxdatanum":4}]}],
                  "itc_taxtasksnapshot":[{"id":70,"taxtask":60,"taxcategory":1,"taxdatanum":4}]},
                "rows":[{"id":60,"taxtaskunitentry":[{"taxunit":5}],"taxtaskcatgentry":[
                    {"taxcategory":1,"calrulebo":3,"taxdatanum":7},{"taxcategory":2,"calrulebo":3,"taxdatanum":2}]},
                  {"taxtasktype":"1","taxtaskcatgentry":[{"taxcategory":2}]}]""".formatted(BASE));
        // The first list is row 0, which passes. The second is row 1, which fails on its ruleless
        // category 2 entry.
        assertMessages(r, List.of(), List.of("劳务的个税种类没有计算规则。"));
        // The failed new row was not stored, so only task 60 remains.
        assertEquals(1, OpCase.rows("itc_taxtask").size());
        // taxunitcol is rebuilt from taxtaskunitentry, so the stored unit 6 is replaced by 5.
        assertEquals(List.of(5L),
                ((List<?>) OpCase.row("itc_taxtask", 60).get("taxunitcol")).stream()
                        .map(u -> ((Map<?, ?>) u).get("fbasedataid_id")).toList());
        // Old snapshot 70 (category 1, datanum 4) is gone and the snapshot now mirrors the saved
        // entries. Category ids compare as Long, while taxdatanum compares as Integer.
        assertEquals(Map.of(60L, List.of(List.of(1L, 7), List.of(2L, 2))), snapshots());
    }

    @Test
    void categoryRuleOnlyForLocalCal() {
        // Row 0 is type "2" and needs no rule. Row 1 is type "1" with a ruleless category 1 entry
        // and, for category 2, one entry with rule 3 and one without.
        var r = run("itc_taxtask", "save", "taxtask.TaxTaskSaveOp", """
                "data":{%s},
                "rows":[{"taxtasktype":"2","taxtaskcatgentry":[{"taxcategory":1,"taxdatanum":1}]},
                  {"taxtasktype":"1","taxtaskcatgentry":[{"taxcategory":1},{"taxcategory":2,"calrulebo":3},{"taxcategory":2}]}]"""
                .formatted(BASE));
        // One message per ruleless entry. The category 2 entry that has a rule does not cover its
        // ruleless twin.
        assertMessages(r, List.of(), List.of("工资薪金的个税种类没有计算规则。", "劳务的个税种类没有计算规则。"));
        // Only the type "2" row was saved.
        assertEquals("2", OpCase.rows("itc_taxtask").get(0).get("taxtasktype"));
        // Its single category entry gives exactly one snapshot row.
        assertEquals(1, snapshots().values().iterator().next().size());
    }

    @Test
    void delete() {
        // Task 60 has isexisttaxrecord set. Task 62 owns snapshots 71 and 72 and taxdatabasic 91,
        // which declare record 96 references.
        var r = run("itc_taxtask", "delete", "taxtask.TaxTaskDeleteOp", """
                "data":{"itc_taxtask":[{"id":60,"isexisttaxrecord":true},{"id":62}],
                  "itc_taxtasksnapshot":[{"id":70,"taxtask":60},{"id":71,"taxtask":62},{"id":72,"taxtask":62}],
                  "itc_taxdatabasic":[{"id":90,"taxtask":60},{"id":91,"taxtask":62}],
                  "itc_persondeclarerecord":[{"id":95,"taxdatabasicid":90},{"id":96,"taxdatabasicid":91}]},
                "rows":[{"id":60},{"id":62}]""");
        // Only row 0 (task 60) is blocked; row 1 is deleted.
        assertMessages(r, List.of("个税任务存在个税记录，不允许删除。"), List.of());
        // Everything tied to 60 survives, while 62's snapshots, basic data and declare record are
        // all removed.
        assertEquals(List.of(60L), OpCase.column("itc_taxtask", "id"));
        assertEquals(List.of(70L), OpCase.column("itc_taxtasksnapshot", "id"));
        assertEquals(List.of(90L), OpCase.column("itc_taxdatabasic", "id"));
        assertEquals(List.of(95L), OpCase.column("itc_persondeclarerecord", "id"));
    }

    @Test
    void deleteBlockedByLiveRawData() {
        // Task 61 has raw data in status "A", task 62 only in status "E", and task 63 has none.
        var r = run("itc_taxtask", "delete", "taxtask.TaxTaskDeleteOp", """
                "data":{"itc_taxtask":[{"id":61},{"id":62},{"id":63}],
                  "itc_taxrawdatabasic":[{"id":80,"taxtask":61,"status":"A"},{"id":81,"taxtask":62,"status":"E"}],
                  "itc_taxtasksnapshot":[{"id":70,"taxtask":61},{"id":71,"taxtask":62}]},
                "rows":[{"id":61},{"id":62},{"id":63}]""");
        // Only status "A" raw data blocks the delete, so 62 and 63 are deleted.
        assertMessages(r, List.of("个税任务存在个税源数据，不允许删除。"), List.of(), List.of());
        assertEquals(List.of(61L), OpCase.column("itc_taxtask", "id"));
        // Snapshot 71 went with deleted task 62.
        assertEquals(List.of(70L), OpCase.column("itc_taxtasksnapshot", "id"));
    }
}
