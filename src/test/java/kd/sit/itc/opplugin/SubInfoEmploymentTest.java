/*
 * Checks the employment save plug-in's rules on hire, quit and effective dates, on the
 * employment-situation field, and against the tax file's version whose taxstatus is 0. Each test
 * asserts one message list per row and then reads the stored rows back, confirming that only rows
 * with an empty list were saved.
 */
package kd.sit.itc.opplugin;

import static kd.sit.itc.opplugin.SubInfoSaveTest.FILES;
import static kd.sit.itc.opplugin.SubInfoSaveTest.assertMessages;
import static kd.sit.itc.opplugin.SubInfoSaveTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Employment rules: dates, the 2020-07 situation rule, the file's stop-tax version. */
class SubInfoEmploymentTest {

    @Test
    void fieldRules() {
        // Row 1 quits 2024-02-29, before hiring on 2024-03-01; row 2 takes effect 2024-03-01,
        // after quitting; row 3 is type 1050 with a situation; row 4 was hired 2020-06-30, before
        // July 2020; rows 5 and 6 pass.
        var r = run("itc_employment", "save", "tax.EmploymentSaveOp", """
                "data":{%s},
                "rows":[{"taxfile":10,"emptype":1010,"empdate":"2024-03-01","quitdate":"2024-02-29","bsed":"2024-01-01"},
                  {"taxfile":10,"emptype":1010,"empdate":"2024-01-01","quitdate":"2024-02-29","bsed":"2024-03-01"},
                  {"taxfile":10,"emptype":1050,"empdate":"2024-01-01","empsituation":"1","bsed":"2024-01-01"},
                  {"taxfile":10,"emptype":1010,"empdate":"2020-06-30","empsituation":"1","bsed":"2024-01-01"},
                  {"taxfile":10,"emptype":1030,"empdate":"2020-07-01","empsituation":"1","quitdate":"2024-01-01","bsed":"2024-01-01"},
                  {"taxfile":11,"emptype":1050,"bsed":"2024-01-01"}]""".formatted(FILES));
        String situation = "只有当任职受雇从业类型为“雇员”、“保险营销员”、“证券经纪人”，且任职受雇从业日期大于等于2020年7月时可填写入职年度就业情形。";
        // Type 1030 hired 2020-07-01 passes with a situation, so the month itself is allowed while
        // 1050 is refused whatever the date.
        assertMessages(r, List.of("离职日期不能早于任职受雇日期。"), List.of("生效日期不能晚于离职日期。"),
                List.of(situation), List.of(situation), List.of(), List.of());
        // Rows 5 and 6, of files 10 and 11, are the only ones stored.
        assertEquals(List.of(10L, 11L), OpCase.column("itc_employment", "taxfile"));
    }

    @Test
    void stopTaxVersionAndFirstBsed() {
        // file 12: versions from 2023-01-01, stopped (taxstatus 0) from 2024-06-01
        String data = """
                "data":{"itc_taxfile":[{"id":12,"boid":12,"number":"F3","bsed":"2024-06-01","taxstatus":"0","datastatus":"1"},
                  {"id":13,"boid":12,"number":"F3","bsed":"2023-01-01","bsled":"2024-05-31","taxstatus":"1","datastatus":"1"}]},""";
        // Row 1 has no quit date although the file stops from 2024-06-01; row 2 quits 2024-06-02,
        // one day after; row 3 takes effect 2022-12-31, a day before the earliest version
        // 2023-01-01; row 4 passes.
        var r = run("itc_employment", "save", "tax.EmploymentSaveOp", data + """
                "rows":[{"taxfile":12,"emptype":1010,"empdate":"2023-01-01","bsed":"2024-01-01"},
                  {"taxfile":12,"emptype":1010,"empdate":"2023-01-01","quitdate":"2024-06-02","bsed":"2024-01-01"},
                  {"taxfile":12,"emptype":1010,"empdate":"2022-01-01","quitdate":"2024-06-01","bsed":"2022-12-31"},
                  {"taxfile":12,"emptype":1050,"bsed":"2023-01-01"}]""");
        // Row 3 quits on 2024-06-01 itself and fails only on its effective date, so a quit date
        // equal to the stop date is accepted.
        assertMessages(r, List.of("档案停止算税日期为2024-06-01，请维护离职日期。"),
                List.of("离职日期不能晚于档案基础信息中停止算税的生效日期2024-06-01。"),
                List.of("任职受雇从业信息的生效日期不能早于档案的最早生效日期2023-01-01。"), List.of());
        assertEquals(1, OpCase.rows("itc_employment").size());
    }
}
