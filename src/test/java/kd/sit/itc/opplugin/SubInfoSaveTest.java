/*
 * Holds the helpers that the other sub-info tests import statically (FILES, run and
 * assertMessages) plus one pass-and-fail case per save or audit plug-in. run wraps entity,
 * operation and plug-in class around the caller's data, options and rows and hands the JSON to
 * OpCase.run; each test then checks messages per row and reads the stored rows back. Most cases
 * send one valid row on file 10 and one invalid row on file 11, so the file id shows which row was
 * stored.
 */
package kd.sit.itc.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.OperationRunner;
import kd.bos.login.utils.DateUtils;

/** One short case per sub-info save / audit. */
class SubInfoSaveTest {
    /**
     * Two tax files, 10 and 11, each with its own boid and one version from 2024-01-01; tests
     * splice this fragment into a "data" object via %s, so it stays a bare key and array without
     * braces.
     */
    static final String FILES = """
            "itc_taxfile":[{"id":10,"boid":10,"number":"F1","bsed":"2024-01-01","datastatus":"1"},
            {"id":11,"boid":11,"number":"F2","bsed":"2024-01-01","datastatus":"1"}]""";
    /** A row saved without bsled goes through the history model: it is in force until 2999-12-31. */
    static final Date MAX_DATE = DateUtils.parseDate("2999-12-31");

    /** Runs rows on an entity through one plug-in of kd.sit.itc.opplugin.web; rest holds data/options/rows. */
    static OperationRunner.Result run(String entity, String op, String plugin, String rest) {
        // rest is inserted after the plugins array, where the comma is already written, so it must
        // begin with a key; plugin is relative to kd.sit.itc.opplugin.web, as in
        // tax.BankCardSaveOp.
        return OpCase.run("""
                {"user":1,"entity":"%s","operation":"%s","plugins":["kd.sit.itc.opplugin.web.%s"],%s}"""
                .formatted(entity, op, plugin, rest));
    }

    /** The only stored row of an entity (the row that passed). */
    static Map<String, Object> only(String entity) {
        List<Map<String, Object>> rows = OpCase.rows(entity);
        // Fails with the stored rows in the message when zero or several rows were saved.
        assertEquals(1, rows.size(), entity + " rows: " + rows);
        return rows.get(0);
    }

    static void assertMessages(OperationRunner.Result r, List<?>... expected) {
        // A non-null failure fails the test before any messages are compared.
        assertNull(r.failure());
        // List.of(expected) turns the varargs into one list of per-row lists, so a call needs one
        // list for each row sent, in row order.
        assertEquals(List.of(expected), r.messages());
    }

    @Test
    void contactSave() {
        var r = run("itc_taxcontact", "save", "tax.TaxContactSaveOp", """
                "data":{%s},
                "options":{"relateFileKeyInfo":{"10":{"iit_person.credentialstype":{"id":1010},
                  "iit_person.credentialsnum":"110101199001011234"}}},
                "rows":[{"taxfile":10,"bsed":"2024-01-01","phone":"13800000000","email":" a@b.cn"},
                  {"taxfile":11,"bsed":"2024-01-01","phone":"1380000"}]""".formatted(FILES));
        // Row 2's phone 1380000 has seven digits and is refused.
        assertMessages(r, List.of(), List.of("联系信息的手机号码格式错误。"));
        Map<String, Object> row = only("itc_taxcontact");
        assertEquals(10L, row.get("taxfile"));
        // taxpayernum, absent from the row, is filled from the credential number given for file
        // 10.
        assertEquals("110101199001011234", row.get("taxpayernum"));
        assertEquals("a@b.cn", row.get("email"));
    }

    @Test
    void contactAudit() {
        var r = run("itc_taxcontact", "audit", "tax.TaxContactAuditOp", """
                "data":{%s,"itc_taxcontact":[{"id":50,"taxfile":10,"phone":"13800000000"},{"id":51,"taxfile":11}]},
                "rows":[{"id":50},{"id":51}]""".formatted(FILES));
        // Contact 51 has no phone yet passes, so without status C in the options no phone message
        // is raised.
        assertMessages(r, List.of(), List.of());
        // Both selected contacts move to status C.
        assertEquals(List.of("C", "C"), OpCase.column("itc_taxcontact", "status"));
    }

    @Test
    void employmentSave() {
        var r = run("itc_employment", "save", "tax.EmploymentSaveOp", """
                "data":{%s},
                "rows":[{"taxfile":10,"emptype":1010,"empdate":"2024-01-01","bsed":"2024-01-01","bsled":"2024-06-30"},
                  {"taxfile":11,"emptype":1010,"bsed":"2024-01-01"}]""".formatted(FILES));
        // Row 2 has no empdate.
        assertMessages(r, List.of(), List.of("请填写任职受雇日期。"));
        Map<String, Object> row = only("itc_employment");
        assertEquals(10L, row.get("taxfile"));
        // Row 1 was sent with bsled 2024-06-30 but is stored with MAX_DATE, so the given end date
        // is replaced on save.
        assertEquals(MAX_DATE, row.get("bsled"));
    }

    @Test
    void investorSave() {
        var r = run("itc_investor", "save", "tax.InvestorSaveOp", """
                "data":{%s},
                "rows":[{"taxfile":10,"bsed":"2024-01-01","investtotal":100.456,"investratio":50},
                  {"taxfile":11,"bsed":"2024-01-01"}]""".formatted(FILES));
        // Row 2 carries only taxfile and bsed, which counts as no investor data.
        assertMessages(r, List.of(), List.of("请维护“股东投资者信息”。"));
        // investtotal 100.456 is stored rounded to two places as 100.46, a BigDecimal, so a plain
        // number would not compare equal.
        assertEquals(new BigDecimal("100.46"), only("itc_investor").get("investtotal"));
    }

    @Test
    void overseasPersonSave() {
        var r = run("itc_overseasperson", "save", "tax.OverseasPersonSaveOp", """
                "data":{%s},
                "options":{"relateFileKeyInfo":{"10":{"credentialstype":{"id":1060},"itc_employment.emptype":{"id":1010}},
                  "11":{"iit_person.credentialstype":{"id":1010}}}},
                "rows":[{"taxfile":10,"bsed":"2024-02-01","bsled":"2024-12-31","taxreason":"1","birthplace":1000001,
                  "firstentrydate":"2024-01-01","departdate":"2024-12-31","otheridtype":1030,"otheridnumber":"H12345678"},
                  {"taxfile":11,"bsed":"2024-02-01","taxreason":"1"}]""".formatted(FILES));
        // Row 2 is refused from the credential type given for file 11 under iit_person, while the
        // key info given for file 10 lets row 1 pass.
        assertMessages(r, List.of(), List.of("个人信息中证件类型为“居民身份证”，无需填写境外人员信息。"));
        Map<String, Object> row = only("itc_overseasperson");
        assertEquals(10L, row.get("taxfile"));
        // The given bsled 2024-12-31 is replaced by MAX_DATE.
        assertEquals(MAX_DATE, row.get("bsled"));
    }

    @Test
    void specialInfoSave() {
        var r = run("itc_specialinfo", "save", "tax.SpecialInfoSaveOp", """
                "data":{%s},
                "rows":[{"taxfile":10,"bsed":"2024-03-01","bsled":"2024-12-31","disability":"1","disabilitynum":"D1"},
                  {"taxfile":11,"bsed":"2024-03-01","disability":"1"}]""".formatted(FILES));
        // Row 2 sets disability without a disability number.
        assertMessages(r, List.of(), List.of("请填写“残疾证号”。"));
        Map<String, Object> row = only("itc_specialinfo");
        assertEquals("D1", row.get("disabilitynum"));
        assertEquals(MAX_DATE, row.get("bsled"));
    }

    @Test
    void bankCardSave() {
        var r = run("itc_bankcard", "save", "tax.BankCardSaveOp", """
                "data":{%s},
                "rows":[{"taxfile":10,"bankcardnum":"6222020200112233","bank":"工商银行","bsed":"2024-01-01","bsled":"2024-12-31"},
                  {"taxfile":11,"bankcardnum":"6222-0202","bank":"工商银行","bsed":"2024-01-01"}]""".formatted(FILES));
        assertMessages(r, List.of(), List.of());
        // Both rows pass, including the dashed short number 6222-0202, so this plug-in applies no
        // card-number format check here.
        assertEquals(List.of("6222020200112233", "6222-0202"), OpCase.column("itc_bankcard", "bankcardnum"));
        // The first row's given bsled 2024-12-31 is also replaced by MAX_DATE.
        assertEquals(MAX_DATE, OpCase.rows("itc_bankcard").get(0).get("bsled"));
    }
}
