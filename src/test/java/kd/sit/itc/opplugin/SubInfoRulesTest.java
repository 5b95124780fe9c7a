/*
 * Covers the field rules of four more sub-info save plug-ins, one test each, by saving rows on the
 * FILES tax files and asserting the per-row message lists and the rows stored. Several rows get
 * more than one message, and the assertions depend on the order in which the plug-in reports them
 * within that row's list.
 */
package kd.sit.itc.opplugin;

import static kd.sit.itc.opplugin.SubInfoSaveTest.FILES;
import static kd.sit.itc.opplugin.SubInfoSaveTest.assertMessages;
import static kd.sit.itc.opplugin.SubInfoSaveTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Field rules of the overseas person, investor, other tax relief and bank card sub-info. */
class SubInfoRulesTest {

    @Test
    void overseasPerson() {
        // file 10: a Hong Kong/Macau residence permit (cache) and a stored employee (1010) employment
        var r = run("itc_overseasperson", "save", "tax.OverseasPersonSaveOp", """
                "data":{%s,"itc_employment":[{"id":40,"taxfile":10,"emptype":1010,"bsed":"2024-01-01","datastatus":"1"}]},
                "options":{"relateFileKeyInfo":{"10":{"credentialstype":{"id":1060}}}},
                "rows":[{"taxfile":10,"bsed":"2024-02-01"},
                  {"taxfile":10,"bsed":"2024-02-01","taxreason":"1","birthplace":1000001,"firstentrydate":"2024-03-01",
                   "departdate":"2024-02-29","otheridtype":1030,"otheridnumber":"X1"},
                  {"taxfile":11,"otheridnumber":"H12345678"},
                  {"taxfile":11,"bsed":"2024-02-01","taxreason":"1"}]""".formatted(FILES));
        // Row 1 lacks tax reason, birthplace, entry and departure dates and other ID; row 2
        // departs before it enters and its number X1 fails the permit format; row 3 lacks ID type
        // and effective date and is incomplete; row 4 passes.
        assertMessages(r, List.of("请填写“涉税事由”及“出生地（税局）”。", "请填写“首次入境日期”及“预计离境日期”。",
                        "请填写准确的“其他证件类型”及“其他证件号码”。"),
                List.of("预计离境日期不能早于首次入境日期。", "港澳居民来往内地通行证号码格式错误。"),
                List.of("请填写其他证件类型。", "请填写“生效日期”。", "请将“境外人员信息”补充完整。"), List.of());
        // Only row 4, of file 11, is stored; the employment and credential type given for file 10
        // do not let its rows past the field checks.
        assertEquals(List.of(11L), OpCase.column("itc_overseasperson", "taxfile"));
    }

    @Test
    void investor() {
        var r = run("itc_investor", "save", "tax.InvestorSaveOp", """
                "data":{%s},"rows":[{"taxfile":10,"investtotal":100},{"taxfile":10,"investtotal":100,"investratio":100.5},
                  {"taxfile":10,"duty":1},{"taxfile":11,"investtotal":1,"investratio":100}]""".formatted(FILES));
        // Row 1 has a total but no ratio; row 2's ratio 100.5 is outside 0 to 100; row 3 with only
        // duty passes, and row 4 shows that 100 itself is accepted.
        assertMessages(r, List.of("请填写“个人投资比例（%）”。"), List.of("请填写0~100的数字。"), List.of(), List.of());
        // Rows 3 and 4 are stored.
        assertEquals(2, OpCase.rows("itc_investor").size());
    }

    @Test
    void specialInfo() {
        var r = run("itc_specialinfo", "save", "tax.SpecialInfoSaveOp", """
                "data":{%s},"rows":[{"taxfile":10,"bsed":"2024-01-01","disabilitynum":"D1"},
                  {"taxfile":10,"martyrsfamily":"0","martyrsfamilynum":"M1"},{"taxfile":10},
                  {"taxfile":11,"bsed":"2024-01-01","martyrsfamily":"1","martyrsfamilynum":"M1"}]""".formatted(FILES));
        // Row 1 has a disability number without disability set and is incomplete; row 2 has no
        // effective date and a martyrs-family number with martyrsfamily 0; row 3 has no sub-info
        // at all; row 4 passes.
        assertMessages(r, List.of("当“是否残疾”为否时，不允许录入残疾证号。", "请将“其他减免税信息”补充完整。"),
                List.of("请填写“生效日期”。", "当“是否烈属”为否时，不允许录入烈属证号。"),
                List.of("请维护“其他减免税信息“。"), List.of());
        // Only row 4 is stored.
        assertEquals(List.of(11L), OpCase.column("itc_specialinfo", "taxfile"));
    }

    @Test
    void bankCardRequired() {
        var r = run("itc_bankcard", "save", "tax.BankCardSaveOp", """
                "data":{%s},"rows":[{"taxfile":10},{"taxfile":11,"bankcardnum":"622202020011","bank":"B"}]"""
                .formatted(FILES));
        // Both missing-field messages of row 1 go into its one list, so account and bank are
        // checked independently.
        assertMessages(r, List.of("请填写“银行账号”。", "请填写“开户银行”。"), List.of());
        // Row 2 passes with a 12-digit account number.
        assertEquals(List.of(11L), OpCase.column("itc_bankcard", "taxfile"));
    }
}
