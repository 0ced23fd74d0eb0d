/*
 * Adapts Apache Commons Validator checks to SmartClient-style validation methods; each method
 * builds a fresh checker per call, so no state is shared between calls.
 */
package com.lordetor.grails.smartclient

import com.isomorphic.datasource.Validator
import org.apache.commons.validator.CreditCardValidator
import org.apache.commons.validator.EmailValidator

class ValidatorSupport {

    /**
     *  Checks the value's string form as a credit card number.
     */
    boolean validateCreditCard(value, Validator validator, String fieldName, Map record) {
        def creditCardValidator = new CreditCardValidator()
        // Only the string form is checked, so a number and a string with the same digits give the
        // same result.
        return creditCardValidator.isValid(value.toString())
    }

    /**
     *  Checks the value's string form as an e-mail address.
     */
    boolean validateEmail(value, Validator validator, String fieldName, Map record) {
        def emailValidator = new EmailValidator()

        return emailValidator.isValid(value.toString())
    }

    /**
     *  Custom constraint; currently checks the value's string form as an e-mail address.
     */
    boolean validateCustomConstraint(value, Validator validator, String fieldName, Map record) {
        def emailValidator = new EmailValidator()

        // Same check as validateEmail, so both accept exactly the same values.
        return emailValidator.isValid(value.toString())
    }
}
