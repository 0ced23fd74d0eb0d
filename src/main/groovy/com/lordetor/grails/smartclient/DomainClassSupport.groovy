/*
 * Base class that lets subclasses write themselves as JSON through the Grails converter when
 * SmartClient serializes them.
 */
package com.lordetor.grails.smartclient

import com.isomorphic.js.IToJSON
import com.isomorphic.js.JSTranslater
import grails.converters.JSON

abstract class DomainClassSupport implements IToJSON {

	void toJSON(Writer out, JSTranslater translater) {
		// The named "smartclient" converter configuration applies only inside this closure.
		JSON.use("smartclient") {
			def converter = new JSON(this)
			converter.render(out)
		}
	}


}
