/*
 * A domain class enabled for SmartClient by a plain true flag; contact must be null or contain
 * '@'.
 */
package example

class Author {

    static smartclient = true

    String name
    String email
    String contact
    String cardNumber

    static hasMany = [books: Book]

    static constraints = {
        name(blank: false)
        email(email: true)
        contact(nullable: true, validator: { it == null || it.contains('@') })
        cardNumber(nullable: true, blank: true, creditCard: true)
    }
}
