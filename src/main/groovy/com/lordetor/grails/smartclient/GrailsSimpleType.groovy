/*
 * Wraps a SmartClient simple type so its values are checked by the Grails validators, returning
 * the value a validator substitutes, if any.
 */
package com.lordetor.grails.smartclient

import com.isomorphic.datasource.IType
import com.isomorphic.datasource.SimpleType
import com.isomorphic.datasource.ValidationContext
import com.isomorphic.util.ErrorReport
import com.isomorphic.xml.XML
import org.w3c.dom.Element

class GrailsSimpleType extends SimpleType implements IType {

    GrailsSimpleType(SimpleType type) {
        super(type.name, type.validators)
    }

    synchronized Object validateValue(Object value, ValidationContext context) throws Exception {
        // XML input arrives as a DOM element; turn it into a plain value first
        if(value instanceof Element) {
            value = XML.toSimpleValue((Element) value)
        }

        String fieldName = context.fieldName
        Map currentRecord = context.currentRecord
        // Only the error stored under this field's name is passed to the context; the validators
        // come from the wrapped type.
        ErrorReport errors = GrailsDefaultValidators.validateField(currentRecord, fieldName, validators, context, null, value)
        if (errors != null) {
            Object error = errors.get(fieldName)
            if (error != null) {
                context.addError(error)
            }
        }

        // The resulting value is cleared once read, so it cannot carry over into the next value
        // this context validates.
        if (context.resultingValueIsSet()) {
            value = context.resultingValue
            context.clearResultingValue()
        }
        return value
    }
}
