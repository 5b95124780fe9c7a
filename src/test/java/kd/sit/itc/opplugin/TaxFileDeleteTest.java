/*
 * Runs the tax file delete plug-in on files 10, 11 and 12 every time, with the case data deciding
 * each file's fate. A file in status A loses every version and its sub-info rows and its number
 * lands in bos_coderecycle; other files are set to E unless an approved one has a blocking raw
 * data row or declare record, which gives it a message and leaves it as stored.
 */
package kd.sit.itc.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import host.OperationRunner.Result;
import org.junit.jupiter.api.Test;

/** Deleting draft tax files (every version, sub-info, number back to the rule) or abandoning the others. */
class TaxFileDeleteTest {

    /**
     * The selected ids are fixed to 10, 11 and 12, so the three message lists follow that order;
     * data is the caller's "data" member, placed after the trailing comma.
     */
    static Result delete(String data) {
        return OpCase.run("""
                {"user":1,"entity":"itc_taxfile","operation":"delete","type":"donothing",
                 "plugins":["kd.sit.itc.opplugin.web.tax.TaxFileDeleteOp"],"rows":[{"id":10},{"id":11},{"id":12}],
                """ + data + "}");
    }

    @Test
    void deleteOrAbandon() {
        Result r = delete("""
                "data":{"itc_taxfile":[{"id":10,"boid":10,"number":"TF0007","person":100,"status":"A","iscurrentversion":true},
                  {"id":20,"boid":10,"number":"TF0007","person":100,"status":"A"},
                  {"id":11,"boid":11,"number":"F011","person":101,"status":"C","iscurrentversion":true},
                  {"id":21,"boid":11,"number":"F011","person":101,"status":"C"},
                  {"id":12,"boid":12,"number":"F012","person":102,"status":"C","iscurrentversion":true}],
                  "itc_taxcontact":[{"id":700,"taxfile":10},{"id":701,"taxfile":11}],
                  "itc_taxdatabasic":[{"id":60,"status":"C"}],
                  "itc_persondeclarerecord":[{"id":50,"taxfile":12,"declarestatus":"1","taxdatabasicid":60}]}""");
        // File 12's declare record has declarestatus 1 and hangs on basic row 60 in status C, so
        // file 12 is refused while files 10 and 11 pass.
        assertEquals(List.of(List.of(), List.of(), List.of("个税人员存在已报送的记录")), r.messages());
        // File 10 and its older version 20 are removed; file 11 keeps both versions, giving 11,
        // 21, 12.
        assertEquals(List.of(11L, 21L, 12L), OpCase.column("itc_taxfile", "id"));
        // Both versions of file 11 are set to E, and file 12 stays C.
        assertEquals(List.of("E", "E", "C"), OpCase.column("itc_taxfile", "status"));
        // Only file 11's contact remains.
        assertEquals(List.of(701L), OpCase.column("itc_taxcontact", "id"));
        // TF0007, file 10's number, is recycled.
        assertEquals(List.of("TF0007"), OpCase.column("bos_coderecycle", "number"));
    }

    /**
     * Only approved files are checked: raw data or a submitted declare record blocks them, unless abandoned;
     * a submitted (B) file is abandoned whatever it has.
     */
    @Test
    void whatBlocksAnApprovedFile() {
        // File 10's record hangs on basic row 61 in status E and its raw data row is E, so nothing
        // blocks it; file 11 has raw data row 72 in C; file 12 is in status B, abandoned despite
        // its C raw data and declared record.
        Result r = delete("""
                "data":{"itc_taxfile":[{"id":10,"boid":10,"number":"F010","person":100,"status":"C","iscurrentversion":true},
                  {"id":11,"boid":11,"number":"F011","person":101,"status":"C","iscurrentversion":true},
                  {"id":12,"boid":12,"number":"F012","person":102,"status":"B","iscurrentversion":true}],
                  "itc_taxdatabasic":[{"id":60,"status":"C"},{"id":61,"status":"E"}],
                  "itc_persondeclarerecord":[{"id":50,"taxfile":10,"declarestatus":"1","taxdatabasicid":61},
                   {"id":51,"taxfile":12,"declarestatus":"1","taxdatabasicid":60}],
                  "itc_taxrawdatabasic":[{"id":72,"taxfile":11,"status":"C"},{"id":73,"taxfile":10,"status":"E"},{"id":74,"taxfile":12,"status":"C"}]}""");
        assertEquals(List.of(List.of(), List.of("个税人员存在个税源数据记录"), List.of()), r.messages());
        assertEquals(List.of("E", "C", "E"), OpCase.column("itc_taxfile", "status"));
        // No file was removed outright, so no number is recycled.
        assertEquals(List.of(), OpCase.rows("bos_coderecycle"));
    }
}
