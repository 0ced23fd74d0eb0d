package com.lordetor.grails.smartclient

import com.isomorphic.datasource.Validator

/**
 * A field validator as GrailsDefaultValidators runs it.
 */
class GrailsValidator extends Validator {

    GrailsValidator() {
    }

    GrailsValidator(Map parameters) {
        super(parameters)
    }

    GrailsValidator(GrailsValidator validator) {
        super(validator)
    }
}
