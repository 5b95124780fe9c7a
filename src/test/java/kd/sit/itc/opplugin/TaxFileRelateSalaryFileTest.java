/*
 * Runs the relatesalaryfile operation of TaxFileRelateSalaryFileOp through OpCase against seeded
 * tax files and salary files. It then checks the messages for each row and which tax file each
 * salary file ends up pointing to. relate wraps the given tables and selected rows in a fixed
 * request, so each test supplies only those two fragments.
 */
package kd.sit.itc.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import host.OperationRunner.Result;
import org.junit.jupiter.api.Test;

/** Linking the persons' salary files to their tax files. */
class TaxFileRelateSalaryFileTest {

    static Result relate(String data, String rows) {
        // This text block is a format string: data goes inside the data object and rows inside the
        // rows array. Callers therefore pass JSON without the outer braces or brackets.
        return OpCase.run("""
                {"user":1,"entity":"itc_taxfile","operation":"relatesalaryfile","type":"donothing",
                 "plugins":["kd.sit.itc.opplugin.web.tax.TaxFileRelateSalaryFileOp"],"data":{%s},"rows":[%s]}
                """.formatted(data, rows));
    }

    @Test
    void linkSalaryFiles() {
        Result r = relate("""
                "itc_taxfile":[{"id":10,"boid":10,"number":"F010","person":100,"status":"C","iscurrentversion":true},
                  {"id":11,"boid":11,"number":"F011","person":101,"status":"C","iscurrentversion":true},
                  {"id":12,"boid":12,"number":"F012","person":102,"status":"E","iscurrentversion":true}],
                 "hsas_salaryfile":[{"id":900,"person":100},{"id":901,"person":100}]""", """
                {"id":10},{"id":11},{"id":12}""");
        // Messages come back as one list per selected row, in row order. File 10 links with no
        // message, person 101 has no salary file, and file 12 has status E and is refused as
        // abandoned.
        assertEquals(List.of(List.of(), List.of("人员李四（个税档案F011）没有薪资档案，无法关联。"),
                List.of("人员个税档案为已废弃，无法关联人员薪资档案。")), r.messages());
        // Both salary files of person 100 now point to tax file 10, so one tax file links every
        // salary file of its person.
        assertEquals(List.of(10L, 10L), OpCase.column("hsas_salaryfile", "taxfile"));
    }

    /** A person with two current, not abandoned files (in the batch or stored) links none of them. */
    @Test
    void duplicatePersons() {
        // Persons 100 and 101 each have two current files that are not status E: files 10 and 11
        // are both in the batch, and file 12 has a stored twin, file 13. Person 102's other files
        // are file 15 with status E and row 16, which is not current, so file 14 links.
        Result r = relate("""
                "itc_taxfile":[{"id":10,"boid":10,"number":"F010","person":100,"status":"C","iscurrentversion":true},
                  {"id":11,"boid":11,"number":"F011","person":100,"status":"C","iscurrentversion":true},
                  {"id":12,"boid":12,"number":"F012","person":101,"status":"C","iscurrentversion":true},
                  {"id":13,"boid":13,"number":"F013","person":101,"status":"A","iscurrentversion":true},
                  {"id":14,"boid":14,"number":"F014","person":102,"status":"C","iscurrentversion":true},
                  {"id":15,"boid":15,"number":"F015","person":102,"status":"E","iscurrentversion":true},
                  {"id":16,"boid":14,"number":"F014","person":102,"status":"C"}],
                 "hsas_salaryfile":[{"id":900,"person":100},{"id":901,"person":101},{"id":902,"person":102}]""", """
                {"id":10},{"id":11},{"id":12},{"id":14}""");
        String twice = "同一管理属地下，个税人员%s存在多个人员个税档案，无法批量关联人员薪资档案。";
        assertEquals(List.of(List.of(twice.formatted("张三")), List.of(twice.formatted("张三")),
                List.of(twice.formatted("李四")), List.of()), r.messages());
        // Arrays.asList is used because List.of rejects nulls. Salary files 900 and 901 stay
        // unlinked, and 902 gets tax file 14.
        assertEquals(Arrays.asList(null, null, 14L), OpCase.column("hsas_salaryfile", "taxfile"));
    }
}
