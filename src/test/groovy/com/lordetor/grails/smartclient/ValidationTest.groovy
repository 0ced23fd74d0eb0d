/*
 * Exercises validation at three levels. First, a DataSource field type validates one value. Then
 * GrailsDefaultValidators runs validator lists on pages against a record. Last, full adds through
 * the endpoint run Author's server-side checks.
 */
package com.lordetor.grails.smartclient

import com.isomorphic.datasource.DSResponse
import org.junit.Test

class ValidationTest extends ExampleHostTestCase {

    private static List errorsOf(List validators, Object value, Map record = [genre: 'novel']) {
        def context = new GrailsValidationContext(currentDataSource: dataSource('Book'))
        // Returns null when no error is recorded, because the safe navigation passes on a null
        // result from validateField.
        GrailsDefaultValidators.validateField(record, 'pages', validators, context, null, value)?.get('pages')*.errorString
    }

    @Test
    void fieldTypeValidatesWithTheGeneratedValidatorsAndSubstitutesValues() {
        GrailsDataSource book = dataSource('Book')
        def context = new GrailsValidationContext(currentDataSource: book, currentRecord: [pages: '7'], fieldName: 'pages')
        def type = book.getFieldType('pages', context)
        assert type instanceof GrailsSimpleType
        // The string '7' is returned converted to 7 without any resulting value being flagged on
        // the context.
        assert type.validateValue('7', context) == 7 && !context.resultingValueIsSet()
        assert context.errors.empty
        // The substituted value of one check does not carry over to the next.
        assert type.validateValue(9000, context) == 9000
        assert context.errors*.errorString == ['Value must be between 1 and 5000']
    }

    @Test
    void validatorRules() {
        Map range = [type: 'integerRange', min: 1, max: 10, errorMessage: 'range']
        Map odd = [type: 'isOneOf', list: ['1', '3'], errorMessage: 'odd']
        // required fails for null and stops there, so the range check adds nothing.
        assert errorsOf(['required', range], null) == ['Field is required']
        // stopIfFalse on the failing range skips odd; without it, as the next line shows, both
        // messages are returned.
        assert errorsOf([range + [stopIfFalse: true], odd], 20) == ['range']
        assert errorsOf([range, odd], 20) == ['range', 'odd']
        // 3 is within 1 to 10 and is in the list, so no error is recorded.
        assert errorsOf([range, odd], 3) == null
        // applyWhen: the validator runs only for records that match its condition.
        Map poetryOnly = odd + [applyWhen: [fieldName: 'genre', operator: 'equals', value: 'poetry']]
        assert errorsOf([poetryOnly], 4) == null
        assert errorsOf([poetryOnly], 4, [genre: 'poetry']) == ['odd']
        // A condition that cannot be evaluated skips the validator.
        assert errorsOf([odd + [applyWhen: [fieldName: 'genre', operator: 'unknown']]], 4) == null
    }

    @Test
    void serverCustomChecksCreditCardEmailAndCustomConstraint() {
        Map refused = send(dataSource: 'Author', operationType: 'add',
                data: [name: 'Bo', email: 'not-an-email', contact: 'nobody', cardNumber: '1234'])
        assert refused.status == DSResponse.STATUS_VALIDATION_ERROR
        // name passes, while email, the contact validator and creditCard each fail.
        assert refused.errors.keySet() == ['email', 'contact', 'cardNumber'] as Set

        Map added = send(dataSource: 'Author', operationType: 'add',
                data: [name: 'Bo', email: 'bo@example.com', contact: 'desk@example.com', cardNumber: '4111111111111111'])
        // 4111111111111111 passes the credit card check and is stored as the same string.
        assert added.status == DSResponse.STATUS_SUCCESS && added.data.cardNumber == '4111111111111111'
    }
}
