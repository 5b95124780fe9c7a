/*
 * Audit validator whose validate override runs no checks and adds no messages.
 */
package kd.sit.itc.opplugin.validator.taxfile;

import kd.bos.entity.validate.AbstractValidator;

public class TaxContactAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
    }
}
