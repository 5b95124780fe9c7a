/*
 * Runs the submit, audit and validate-only plugins over three fixed files, 10, 11 and 12. Each
 * test checks messages, cancellation and the status column of files and sub-info. FILES holds the
 * shared file rows with their status filled in. submit and audit append the caller's extra tables,
 * options and rows before closing the JSON, so rest must close the data object itself. Submit
 * starts from status A and audit from status B. After an audit, a file in these tests reaches C
 * only when none of its sub-info checks failed.
 */
package kd.sit.itc.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import host.OperationRunner.Result;
import org.junit.jupiter.api.Test;

/** Validate only, submit and audit tax files; the audit's checks of the sub-info. */
class TaxFileSubmitAuditTest {
    /**
     * %1$s puts the same status into all three rows, and the trailing comma leaves data open for
     * the caller's tables.
     */
    static final String FILES = """
            "data":{"itc_taxfile":[{"id":10,"boid":10,"number":"F010","person":100,"status":"%1$s","taxstatus":"1","datastatus":"1","iscurrentversion":true,"bsed":"2024-01-01"},
              {"id":11,"boid":11,"number":"F011","person":101,"status":"%1$s","taxstatus":"1","datastatus":"1","iscurrentversion":true,"bsed":"2024-01-01"},
              {"id":12,"boid":12,"number":"F012","person":102,"status":"%1$s","taxstatus":"1","datastatus":"1","iscurrentversion":true,"bsed":"2024-01-01"}],
            """;

    static Result submit(String plugin, String rest) {
        // The request is built from the plugin name in the header, then FILES with status A, then
        // rest, then a closing brace.
        return OpCase.run("""
                {"user":1,"entity":"itc_taxfile","operation":"submit","type":"submit","plugins":["kd.sit.itc.opplugin.web.tax.%s"],
                """.formatted(plugin) + FILES.formatted("A") + rest + "}");
    }

    static Result audit(String rest) {
        return OpCase.run("""
                {"user":1,"entity":"itc_taxfile","operation":"audit","type":"audit","plugins":["kd.sit.itc.opplugin.web.tax.TaxFileAuditOp"],
                """ + FILES.formatted("B") + rest + "}");
    }

    @Test
    void validateOnlySubmitsNothing() {
        Result r = submit("TaxFileValidateOnlyOp", """
                "itc_taxcontact":[]},"options":{"validate":"1"},"rows":[{"id":10},{"id":11}]""");
        // With option validate set to 1, the operation is cancelled and every status stays A.
        assertTrue(r.cancelled());
        assertEquals(List.of("A", "A", "A"), OpCase.column("itc_taxfile", "status"));
    }

    @Test
    void submit() {
        Result r = submit("TaxFileSubmitOp", """
                "itc_taxcontact":[{"id":700,"taxfile":10,"bsed":"2024-01-01","datastatus":"1","phone":"13800000000"}]},
                 "rows":[{"id":10},{"id":11}]""");
        assertEquals(List.of(List.of(), List.of()), r.messages());
        // Only the selected files 10 and 11 move to B, and file 10's contact is submitted along
        // with it.
        assertEquals(List.of("B", "B", "A"), OpCase.column("itc_taxfile", "status"));
        assertEquals(List.of("B"), OpCase.column("itc_taxcontact", "status"));
    }

    @Test
    void audit() {
        // File 10 passes. File 11's employment has datastatus -1, which counts as missing, and its
        // phone 1380000 is malformed. File 12's contact from 2024-01-01 has an empty phone, even
        // though its older contact has a number.
        Result r = audit("""
                "itc_taxcontact":[{"id":700,"taxfile":10,"bsed":"2024-01-01","datastatus":"1","status":"B","phone":"13800000000"},
                  {"id":701,"taxfile":11,"bsed":"2024-01-01","datastatus":"1","status":"B","phone":"1380000"},
                  {"id":702,"taxfile":12,"bsed":"2023-01-01","datastatus":"1","phone":"13900000000"},
                  {"id":703,"taxfile":12,"bsed":"2024-01-01","datastatus":"1","phone":""}],
                 "itc_employment":[{"id":800,"taxfile":10,"bsed":"2024-01-01","datastatus":"1"},
                  {"id":801,"taxfile":11,"bsed":"2024-01-01","datastatus":"-1"},{"id":802,"taxfile":12,"bsed":"2024-01-01","datastatus":"1"}]},
                 "rows":[{"id":10},{"id":11},{"id":12}]""");
        assertEquals(List.of(List.of(),
                List.of("任职受雇从业信息未填写，不能进行审核操作。", "联系信息的手机号码格式错误，不能进行审核操作。"),
                List.of("联系信息的手机号码为空，不能进行审核操作。")), r.messages());
        // the licence refuses the certificate, which does not undo the audit
        assertEquals(List.of("C", "B", "B"), OpCase.column("itc_taxfile", "status"));
        // the audited file's contact is audited with it
        assertEquals(List.of("C", "B", "", ""), OpCase.column("itc_taxcontact", "status"));
    }

    /** On audit only files that calculate tax ask for a certificate; the licence refuses and logs each request. */
    @Test
    void auditAsksCertificatesOnlyForFilesThatCalculateTax() {
        // System.err is redirected to capture the licence log and is restored in finally, so later
        // tests print normally.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            audit("""
                    "itc_employment":[{"id":800,"taxfile":10,"bsed":"2024-01-01","datastatus":"1"},
                      {"id":801,"taxfile":11,"bsed":"2024-01-01","datastatus":"1"}]},
                     "options":{"validatephone":"1","validateoverseainfo":"1"},"rows":[{"id":10},{"id":11,"taxstatus":"0"}]""");
        } finally {
            System.setErr(err);
        }
        // The refused request names a single person, since file 11's row sets taxstatus 0 and so
        // asks no certificate.
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("applyCert refused: app=1, entity=itc_taxfile, persons=[900100]"));
        // Both selected files reach C despite the refusal, while file 12 was not selected and
        // stays B.
        assertEquals(List.of("C", "C", "B"), OpCase.column("itc_taxfile", "status"));
    }

    /**
     * Contact info is needed unless validatephone is given; a person whose credential is not the resident ID
     * card needs overseas-person info unless validateoverseainfo is given.
     */
    @Test
    void auditContactAndOverseasChecks() {
        // File 10 has no contact. File 11's person has credential type 1060 and no overseas-person
        // info. File 12 has both overseas info and contact 702, whose datastatus is 0.
        String rest = """
                "iit_person":[{"id":143,"person":101,"credentialstype":1060,"startdate":"2023-01-01"},
                  {"id":144,"person":102,"credentialstype":1060,"startdate":"2023-01-01"}],
                 "itc_overseasperson":[{"id":600,"taxfile":12,"bsed":"2024-01-01","datastatus":"1"}],
                 "itc_taxcontact":[{"id":701,"taxfile":11,"bsed":"2024-01-01","datastatus":"1","phone":"13800000000"},
                  {"id":702,"taxfile":12,"bsed":"2024-01-01","datastatus":"0","phone":"13800000000"}],
                 "itc_employment":[{"id":800,"taxfile":10,"bsed":"2024-01-01","datastatus":"1"},
                  {"id":801,"taxfile":11,"bsed":"2024-01-01","datastatus":"1"},{"id":802,"taxfile":12,"bsed":"2024-01-01","datastatus":"1"}]},
                 "rows":[{"id":10},{"id":11},{"id":12}]""";
        assertEquals(List.of(List.of("联系信息未填写，不能进行审核操作。"), List.of("境外人员信息未填写，不能进行审核操作。"), List.of()),
                audit(rest).messages());
        assertEquals(List.of("B", "B", "C"), OpCase.column("itc_taxfile", "status"));
        // String.replace inserts both options just before rows, which skips the contact and
        // overseas checks, so all three files reach C.
        Result skipped = audit(rest.replace("\"rows\"", "\"options\":{\"validatephone\":\"1\",\"validateoverseainfo\":\"1\"},\"rows\""));
        assertEquals(List.of(List.of(), List.of(), List.of()), skipped.messages());
        assertEquals(List.of("C", "C", "C"), OpCase.column("itc_taxfile", "status"));
    }
}
