/*
 * Subclasses the SmartClient validation context without adding or overriding any members.
 */
package com.lordetor.grails.smartclient

import com.isomorphic.datasource.ValidationContext

class GrailsValidationContext extends ValidationContext {

}
