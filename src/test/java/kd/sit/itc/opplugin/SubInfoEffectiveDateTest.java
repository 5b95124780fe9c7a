/*
 * Runs one earliest-effective-date check through four sub-info save plug-ins, one CSV line each:
 * entity, plug-in class, the extra fields a row needs to pass its own rules, and the expected
 * message. Each case saves a row one day before the earliest version and a row on it, first with
 * no options and then with the hr_synapi source.
 */
package kd.sit.itc.opplugin;

import static kd.sit.itc.opplugin.SubInfoSaveTest.assertMessages;
import static kd.sit.itc.opplugin.SubInfoSaveTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** A sub-info row may not take effect before the file's first (not deleted) version; SYNAPI sources may. */
class SubInfoEffectiveDateTest {

    @ParameterizedTest
    @CsvSource(delimiter = '|', textBlock = """
            itc_employment|EmploymentSaveOp|"emptype":1050|任职受雇从业信息的生效日期不能早于档案的最早生效日期2023-06-01。
            itc_specialinfo|SpecialInfoSaveOp|"oldandloney":"1"|其他减免税信息的生效日期不能早于档案的最早生效日期。
            itc_bankcard|BankCardSaveOp|"bankcardnum":"6222020200112233","bank":"B"|银行卡信息的生效日期不能早于档案的最早生效日期。
            itc_overseasperson|OverseasPersonSaveOp|"taxreason":"1"|境外人员信息的生效日期不能早于档案的最早生效日期。
            """)
    void beforeFirstVersion(String entity, String plugin, String fields, String message) {
        // File 10 has three versions under boid 10; the 2020-01-01 one has datastatus -1, so
        // 2023-06-01 counts as earliest and the 2023-05-31 row falls one day before it.
        String data = """
                "data":{"itc_taxfile":[{"id":10,"boid":10,"number":"F1","bsed":"2024-01-01","datastatus":"1"},
                  {"id":11,"boid":10,"number":"F1","bsed":"2023-06-01","datastatus":"1"},
                  {"id":12,"boid":10,"number":"F1","bsed":"2020-01-01","datastatus":"-1"}]},
                "rows":[{"taxfile":10,"bsed":"2023-05-31",%1$s},{"taxfile":10,"bsed":"2023-06-01",%1$s}]"""
                .formatted(fields);
        var r = run(entity, "save", "tax." + plugin, data);
        // Only the employment plug-in puts the date into its message; the other three end without
        // it.
        assertMessages(r, List.of(message), List.of());
        // Only the row dated 2023-06-01 is stored, so a bsed equal to the earliest date is
        // accepted.
        assertEquals(1, OpCase.rows(entity).size());

        // The same rows with src hr_synapi skip the check, and both are stored.
        r = run(entity, "save", "tax." + plugin, data + ",\"options\":{\"src\":\"hr_synapi\"}");
        assertMessages(r, List.of(), List.of());
        assertEquals(2, OpCase.rows(entity).size());
    }
}
