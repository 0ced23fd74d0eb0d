/*
 * A domain class that inherits its JSON support from DomainClassSupport.
 */
package example

import com.lordetor.grails.smartclient.DomainClassSupport

class Publisher extends DomainClassSupport {

    String name
}
