/*
 * The constraints of this domain class become DataSource validators. Its smartclient closure
 * titles isbn 'ISBN', joins author on fetch, and hides price only in BookSummary.
 */
package example

class Book {

    // Overrides part of the generated DataSource, and adds a second one with its own ID.
    static smartclient = {
        DataSource {
            fields {
                isbn(title: 'ISBN')
                author(fetchMode: 'JOIN')
            }
        }
        DataSource(ID: 'BookSummary') {
            fields {
                price(hidden: true)
            }
        }
    }

    String title
    String isbn
    String genre
    Integer pages
    BigDecimal price
    Publisher publisher

    static belongsTo = [author: Author]

    static constraints = {
        title(blank: false)
        isbn(matches: /[0-9]{3}-[0-9]{5}/)
        genre(inList: ['novel', 'poetry', 'essay'])
        pages(min: 1, max: 5000)
        price(min: 0.0, scale: 2)
        publisher(nullable: true)
    }
}
