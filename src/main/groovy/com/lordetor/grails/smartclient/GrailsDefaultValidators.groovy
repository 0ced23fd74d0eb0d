/*
 * Validates one field of a record by running its configured validators in order and collecting
 * their error messages into an ErrorReport. Each validator entry becomes a GrailsValidator, either
 * from a bare type name or from a parameter map. Entries with an 'applyWhen' condition run only
 * when the record matches it on the context's current data source. Before each run, the validator,
 * record, value and data source are placed in the ValidationContext's template context. Processing
 * stops early after a failure when the entry sets stopIfFalse.
 */
package com.lordetor.grails.smartclient

import com.isomorphic.datasource.DataSource
import com.isomorphic.datasource.ValidationContext
import com.isomorphic.log.Logger
import com.isomorphic.util.DataTools
import com.isomorphic.util.DefaultValidators
import com.isomorphic.util.ErrorMessage
import com.isomorphic.util.ErrorReport
import com.isomorphic.util.ValidatorException
import com.isomorphic.velocity.Velocity

/**
 * DefaultValidators variant that wraps each field validator in a GrailsValidator.
 */
public class GrailsDefaultValidators extends DefaultValidators {

    private static Logger log = new Logger(GrailsDefaultValidators.class.getName())

    public GrailsDefaultValidators(Map theValidators) {
        super(theValidators)
    }


    // Runs each validator of the field and collects the resulting errors
    public static ErrorReport validateField(Map record, String fieldName, List fieldValidators, ValidationContext context, ErrorReport report, Object value) throws ValidatorException {

        // The report is created only when the first error appears, so a field that passes returns
        // the caller's report unchanged, which may be null.
        ErrorReport errorReport = report
        ValidationContext validationContext = context
        // A missing context is replaced so that the template-context calls and the data source
        // lookup below have an object to work on.
        if(validationContext == null)
            validationContext = new ValidationContext()

        validationContext.clearResultingValue()
        DataSource dataSource = validationContext.getCurrentDataSource()

        // Each entry is either a validator type name or a map of validator parameters.
        for (Object fieldValidator : fieldValidators) {

            Boolean stopIfFalse = Boolean.FALSE

            GrailsValidator grailsValidator
            String type = null

            if (fieldValidator instanceof String) {
                // A bare type name has no parameters, so stopIfFalse stays false for it.
                type = fieldValidator
                grailsValidator = new GrailsValidator()

            } else {
                grailsValidator = new GrailsValidator((Map) fieldValidator)
                type = grailsValidator.getType()
                stopIfFalse = grailsValidator.isStopIfFalse()
            }

            Object rawCondition = grailsValidator.get("applyWhen")
            if (rawCondition != null && !(rawCondition instanceof Map)) {
                log.warn("on field: '" + fieldName + "' for validator type '" + type + "', bad 'applyWhen' ignored: " + DataTools.prettyPrint(rawCondition))
            } else if (rawCondition != null) {

                Map condition = rawCondition

                if (log.isDebugEnabled()) {
                    log.debug("on field: '" + fieldName + "' for validator type '" + type + "', 'applyWhen' is:\n" + DataTools.prettyPrint(condition) + "\nrecord is:\n" + DataTools.prettyPrint(record))
                }

                // a validator with an 'applyWhen' condition is skipped when the record does not match the condition
                try {
                    // A non-matching record skips this validator, and an exception while
                    // evaluating the condition also skips it, with a warning instead of a failure.
                    if (!validationContext.getCurrentDataSource().matchesCriteria(record, condition))
                        continue
                } catch (Exception e) {
                    log.warn("on field: '" + fieldName + "' for validate type '" + type + "' evaluation of 'applyWhen' " + "threw exception, ignoring validator.\n" + DataTools.getStackTrace(e))
                    continue
                }


            }


            if (validationContext != null) {
                // These entries are refreshed for every validator, so the processing of each one
                // sees its own validator alongside the shared record, value and data source.
                validationContext.addToTemplateContext("validator", new GrailsValidator(grailsValidator))
                validationContext.addToTemplateContext("record", record)
                validationContext.addToTemplateContext("value", value)
                validationContext.addToTemplateContext("dataSource", dataSource)
                validationContext.addToTemplateContext(Velocity.getServletContextMap(validationContext.getRPCManager()))
            }

            // A non-null message from the inherited processValidator means this validator failed.
            ErrorMessage error = processValidator(type, value, fieldName, record, grailsValidator, validationContext)
            if (error != null) {
                if (errorReport == null) {
                    errorReport = new ErrorReport()
                }

                errorReport.addError(fieldName, error)

                // For example, with ["required", [type: "lengthRange", stopIfFalse: true],
                // "integer"], a lengthRange failure is recorded and "integer" never runs.
                if (stopIfFalse)
                    break

            }
        }

        return errorReport
    }
}
