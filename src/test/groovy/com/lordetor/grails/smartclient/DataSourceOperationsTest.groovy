/*
 * Sends Book requests through the endpoint's JSON protocol. The rollback and security tests
 * instead call GrailsDataSource.execute directly inside withSession. All tests share one host and
 * one in-memory database, so each test gives its books a title prefix and filters on it. That
 * keeps rows from other tests out of the results.
 */
package com.lordetor.grails.smartclient

import com.isomorphic.datasource.DSRequest
import com.isomorphic.datasource.DSResponse
import com.lordetor.grails.smartclient.security.DefaultSecurityManager
import org.junit.Test
import org.springframework.orm.hibernate3.SessionFactoryUtils

import static groovy.test.GroovyAssert.shouldFail

class DataSourceOperationsTest extends ExampleHostTestCase {

    /**
     * A criterion that keeps only this test's own books, matched by title prefix.
     */
    private static Map startsWith(String prefix) {
        [fieldName: 'title', operator: 'startsWith', value: prefix]
    }

    @Test
    void fetchFiltersPagesSortsAndJoinsAssociations() {
        // Each addBook call also adds a new author named Ann, so every book has its own author.
        ['page-b', 'page-a', 'page-c'].each { addBook(it) }
        Map criteria = [_constructor: 'AdvancedCriteria', operator: 'and', criteria: [startsWith('page-'), [fieldName: 'pages', operator: 'greaterThan', value: 50]]]

        // Sorting by -title orders the rows page-c, page-b, page-a. Rows 0 to 2, with the end
        // excluded, return the first two, while totalRows still counts all three.
        Map firstPage = send(dataSource: 'Book', operationType: 'fetch', data: criteria, startRow: 0, endRow: 2, sortBy: ['-title'])
        assert firstPage.status == DSResponse.STATUS_SUCCESS
        assert firstPage.data*.title == ['page-c', 'page-b']
        assert [firstPage.startRow, firstPage.endRow, firstPage.totalRows] == [0, 2, 3]
        // In ascending order, row 2 is the last of three, so the window from 2 to 4 holds only
        // page-c.
        assert fetchTitles(criteria, [startRow: 2, endRow: 4, sortBy: 'title']) == ['page-c']
        // The Book DataSource's config asks for fetchMode JOIN on author, so the author comes loaded.
        assert firstPage.data[0].author.name == 'Ann'
    }

    @Test
    void criteriaOperators() {
        addBook('op-one', [genre: 'poetry', pages: 10])
        addBook('op-two', [genre: 'essay', pages: 20])
        addBook('op-three', [pages: 30])
        // The books have pages 10, 20 and 30 and genres poetry, essay and novel. For example,
        // between 10 and 30 excludes both ends and keeps only 20. notEndsWith 'e' drops op-one and
        // op-three.
        Map cases = [
                equals: [[operator: 'equals', fieldName: 'pages', value: 20], ['op-two']],
                iEquals: [[operator: 'iEquals', fieldName: 'title', value: 'OP-ONE'], ['op-one']],
                notEqual: [[operator: 'notEqual', fieldName: 'pages', value: 20], ['op-one', 'op-three']],
                greaterOrEqual: [[operator: 'greaterOrEqual', fieldName: 'pages', value: 20], ['op-two', 'op-three']],
                lessThan: [[operator: 'lessThan', fieldName: 'pages', value: 20], ['op-one']],
                iContains: [[operator: 'iContains', fieldName: 'title', value: 'T'], ['op-two', 'op-three']],
                notEndsWith: [[operator: 'notEndsWith', fieldName: 'title', value: 'e'], ['op-two']],
                inSet: [[operator: 'inSet', fieldName: 'genre', value: ['poetry', 'essay']], ['op-one', 'op-two']],
                notInSet: [[operator: 'notInSet', fieldName: 'genre', value: ['poetry', 'essay']], ['op-three']],
                betweenInclusive: [[operator: 'betweenInclusive', fieldName: 'pages', start: 15, end: 30], ['op-two', 'op-three']],
                between: [[operator: 'between', fieldName: 'pages', start: 10, end: 30], ['op-two']],
                isNull: [[operator: 'isNull', fieldName: 'publisher'], ['op-one', 'op-two', 'op-three']],
                or: [[_constructor: 'AdvancedCriteria', operator: 'or', criteria: [
                        [operator: 'equals', fieldName: 'pages', value: 10], [operator: 'equals', fieldName: 'pages', value: 30]]], ['op-one', 'op-three']],
        ]
        cases.each { name, expectation ->
            Map criteria = [_constructor: 'AdvancedCriteria', operator: 'and', criteria: [startsWith('op-'), expectation[0]]]
            // Sorting by pages puts the expected lists in the order op-one, op-two, op-three; the
            // case name serves as the assertion message.
            assert fetchTitles(criteria, [sortBy: 'pages']) == expectation[1], name
        }
    }

    @Test
    void addSavesValidValuesAndAnswersErrorsForInvalidOnes() {
        // pages is sent as the string '250' and comes back as the Integer 250, so the add converts
        // the value before saving.
        Map added = addBook('add-ok', [pages: '250'])
        assert added.status == DSResponse.STATUS_SUCCESS && added.data.id != null
        assert added.data.pages == 250

        // Each invalid value breaks one constraint: isbn fails the pattern, genre is not in the
        // list, pages is below 1, and 1.234 exceeds scale 2. The valid title adds no error.
        Map refused = addBook('add-bad', [isbn: 'x', genre: 'comic', pages: 0, price: 1.234])
        assert refused.status == DSResponse.STATUS_VALIDATION_ERROR
        assert refused.errors.keySet() == ['isbn', 'genre', 'pages', 'price'] as Set
        // The domain class's own constraints are checked too: a book belongs to an author.
        Map orphan = addBook('add-orphan', [author: null])
        assert orphan.status == DSResponse.STATUS_VALIDATION_ERROR && orphan.errors.keySet() == ['author'] as Set
        // Neither refused book was stored.
        assert fetchTitles(startsWith('add-')) == ['add-ok']
    }

    @Test
    void updateChangesAnExistingRecord() {
        def id = addBook('update-old').data.id
        // The update sends only id, title and pages; the other fields keep their stored values.
        Map updated = send(dataSource: 'Book', operationType: 'update', data: [id: id, title: 'update-new', pages: 300])
        assert updated.status == DSResponse.STATUS_SUCCESS
        assert fetchTitles(startsWith('update-')) == ['update-new']
        assert send(dataSource: 'Book', operationType: 'fetch', data: [fieldName: 'id', operator: 'equals', value: id]).data[0].pages == 300
        // An empty string for author fails the belongsTo author and is reported under author
        // alone.
        Map refused = send(dataSource: 'Book', operationType: 'update', data: [id: id, author: ''])
        assert refused.status == DSResponse.STATUS_VALIDATION_ERROR && refused.errors.keySet() == ['author'] as Set
    }

    @Test
    void aFailedRequestIsRolledBack() {
        def id = addBook('rollback').data.id
        GrailsDataSource books = dataSource('Book')
        // withSession binds one session, so the failing execute and the transaction check that
        // follows both see it.
        host.withSession {
            // An unknown author id is bound as a change of the author's identifier, which Hibernate refuses at commit.
            shouldFail { books.execute(new DSRequest(dataSource: books, operationType: 'update', values: [id: id, author: [id: -1]])) }
            // After the failure, no transaction is left active on the bound session.
            assert !SessionFactoryUtils.getSession(getHost().sessionFactory, false).transaction.active
        }
    }

    @Test
    void removeDeletesTheRecordWithThePrimaryKey() {
        def id = addBook('remove-me').data.id
        addBook('remove-keep')
        Map removed = send(dataSource: 'Book', operationType: 'remove', data: [id: id])
        assert removed.status == DSResponse.STATUS_SUCCESS && removed.data == [id: id]
        assert fetchTitles(startsWith('remove-')) == ['remove-keep']
    }

    @Test
    void securityManagerGuardsEachOperationAndReadsPersistentProperties() {
        def book = host.application.getDomainClass('example.Book')
        def manager = host.context.getBean('smartGwtSecurityManager')
        assert manager instanceof DefaultSecurityManager
        // id and version are not among the readable properties; the belongsTo author and the
        // publisher reference are.
        assert manager.getReadableProperties(book) as Set == ['title', 'isbn', 'genre', 'pages', 'price', 'publisher', 'author'] as Set
        assert manager.getWriteableProperties(book) == manager.getReadableProperties(book)

        Map guarded = addBook('guarded')
        GrailsDataSource books = dataSource('Book')
        Closure refuse = { gdc, request -> false }
        // The replacement is set only on this loaded DataSource instance. Coercing the map to
        // DefaultSecurityManager overrides just the four named checks, each of which refuses.
        books.smartGwtSecurityManager = [canExecuteFetch: refuse, canExecuteAdd: refuse, canExecuteUpdate: refuse, canExecuteRemove: refuse] as DefaultSecurityManager
        // The add copies the guarded book's valid values under a new title, so only the security
        // check can refuse it. The fetch sends no criteria.
        [fetch: null, add: guarded.data.subMap(['isbn', 'genre', 'pages', 'price']) + [title: 'guarded-new', author: [id: guarded.data.author.id]],
                update: [id: guarded.data.id, title: 'guarded-changed'], remove: [id: guarded.data.id]].each { operation, values ->
            DSResponse response = getHost().withSession { books.execute(new DSRequest(dataSource: books, operationType: operation, values: values, criteria: values)) }
            assert response.status == DSResponse.STATUS_LOGIN_REQUIRED, operation
        }
        // Only the original guarded book remains, so no guarded-new row was added and the title
        // was not changed.
        assert fetchTitles(startsWith('guarded')) == ['guarded']
    }
}
